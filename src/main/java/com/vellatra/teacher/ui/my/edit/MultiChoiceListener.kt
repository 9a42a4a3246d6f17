package com.vellatra.teacher.ui.my.edit

import android.content.DialogInterface

/**
 * description: 多选对话框新状态切换
 */
class MultiChoiceListener(private val checked: BooleanArray) :
    DialogInterface.OnMultiChoiceClickListener {
    /**
     * The index which must be within checked. The array must be at least as long as the dialog's item
     * list.
     */
    override fun onClick(dialog: DialogInterface?, which: Int, isChecked: Boolean) {
        checked[which] = isChecked
    }

}
