/*
 * Copies each multi-choice dialog toggle into checks at the item's index; which must fall within
 * checks.
 */
package com.vellatra.teacher.ui.my.edit

import android.content.DialogInterface

class SubjectChoiceListener(val checks: BooleanArray) : DialogInterface.OnMultiChoiceClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int, isChecked: Boolean) {
        checks[which] = isChecked

    }
}
