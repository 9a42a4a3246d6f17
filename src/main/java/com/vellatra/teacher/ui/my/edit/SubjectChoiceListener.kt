package com.vellatra.teacher.ui.my.edit

import android.content.DialogInterface

class SubjectChoiceListener(val checks: BooleanArray) : DialogInterface.OnMultiChoiceClickListener {
    /**
     * Each toggle is mirrored into checks at the dialog item's position. checks needs one slot per
     * item.
     */
    override fun onClick(p0: DialogInterface?, p1: Int, p2: Boolean) {
        checks[p1] = p2

    }
}
