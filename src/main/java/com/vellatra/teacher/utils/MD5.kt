package com.vellatra.teacher.utils

import java.security.MessageDigest

object MD5 {

    /**
     * The MD5 of the UTF-8 bytes as 32 lowercase hex digits.
     */
    fun stringToMD5(s: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { String.format("%02x", it) }
    }
}
