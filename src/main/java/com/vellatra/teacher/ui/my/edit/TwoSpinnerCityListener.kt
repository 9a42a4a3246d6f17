package com.vellatra.teacher.ui.my.edit

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

class TwoSpinnerCityListener(
    val select: Array<String>,
    private val grades: Ref.ObjectRef<ArrayList<String>>
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // grades.element is read at selection time. It follows whichever grade list the province
        // listener stored last.
        select[1] = grades.element[position]
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }
}
