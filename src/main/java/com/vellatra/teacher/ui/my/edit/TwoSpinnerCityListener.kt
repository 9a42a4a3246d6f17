package com.vellatra.teacher.ui.my.edit

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

class TwoSpinnerCityListener(
    val select: Array<String>,
    private val b: Ref.ObjectRef<ArrayList<String>>
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
        // b.element is read at selection time. It follows whichever grade list the province
        // listener stored last.
        select[1] = b.element[p2]
    }

    override fun onNothingSelected(p0: AdapterView<*>?) {

    }
}
