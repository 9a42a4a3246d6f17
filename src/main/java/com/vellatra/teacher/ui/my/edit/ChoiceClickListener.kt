package com.vellatra.teacher.ui.my.edit

import android.content.DialogInterface

/**
 * The last clicked position overwrites index[0]. Earlier clicks are not kept.
 */
class ChoiceClickListener(val index: IntArray) : DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {
        index[0] = p1
    }
}
