/*
 * Dismisses the held dialog whenever the view it is attached to is clicked.
 */
package com.vellatra.teacher.ui.my.edit

import android.app.Dialog
import android.view.View

class TypeDismissListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
