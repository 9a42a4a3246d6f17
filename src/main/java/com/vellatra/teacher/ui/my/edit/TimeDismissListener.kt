/*
 * Closes the given bottom sheet dialog when the view this listener is attached to is clicked.
 */
package com.vellatra.teacher.ui.my.edit

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * description: 时间选择器隐藏
 */
class TimeDismissListener(private val dialog: BottomSheetDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }

}
