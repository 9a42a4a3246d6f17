package com.vellatra.teacher.ui.my.edit

import android.content.DialogInterface

/**
 * description: 多选对话框新状态切换
 */
class MultiChoiceListener(private val checked: BooleanArray) :
    DialogInterface.OnMultiChoiceClickListener {
    /**
     * The index p1 must be within checked. The array must be at least as long as the dialog's item
     * list.
     */
    override fun onClick(p0: DialogInterface?, p1: Int, p2: Boolean) {
        checked[p1] = p2
    }

}
