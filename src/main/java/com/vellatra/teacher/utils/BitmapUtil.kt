package com.vellatra.teacher.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import java.io.ByteArrayOutputStream

object BitmapUtil {

    /**
     * The picture at filePath as Base64 text of its JPEG bytes, the form uploads carry it in.
     */
    fun bitmapToString(filePath: String): String {
        val bitmap = BitmapFactory.decodeFile(filePath)
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
