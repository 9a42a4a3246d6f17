/*
 * Stores each clicked dialog item index in index[0], so later clicks overwrite earlier ones.
 */
package com.vellatra.teacher.ui.my.edit

import android.content.DialogInterface

class ChoiceClickListener(val index: IntArray) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        index[0] = which
    }
}
