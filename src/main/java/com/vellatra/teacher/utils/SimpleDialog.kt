/*
 * Builds a centered loading dialog once, on demand, that a touch outside does not cancel.
 * showLoading only creates the dialog and showDialog then displays it, so calling showDialog first
 * does nothing.
 */
package com.vellatra.teacher.utils

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import com.vellatra.teacher.R

class SimpleDialog(val context: Context) {

    private var dialog: Dialog? = null

    fun showLoading(v: ViewGroup){
        // Because of this guard, later calls reuse the first dialog and ignore the new parent.
        if(dialog == null){
            dialog = Dialog(context)
            val view = LayoutInflater.from(context).inflate(R.layout.view_loading, v, false)
            dialog?.setContentView(view)
            val window = dialog?.window!!
            window.setGravity(Gravity.CENTER)
            dialog?.setCanceledOnTouchOutside(false)
        }
    }

    fun showDialog(){
        dialog?.show()
    }

    fun dismiss(){
        dialog?.dismiss()
    }

}
