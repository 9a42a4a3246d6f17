package com.vellatra.teacher.ui.my.edit

import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.vellatra.teacher.R
import com.vellatra.teacher.model.DemandGrade
import kotlin.jvm.internal.Ref

/**
 * provinces and data are parallel lists, and position indexes both. grades and spinner2Adapter are
 * shared holders, so TwoSpinnerCityListener sees the new grade list.
 */
class TwoSpinnerProvinceListener(
    private val select: Array<String>,
    private val provinces: ArrayList<String>,
    private val grades: Ref.ObjectRef<ArrayList<String>>,
    private val data: ArrayList<DemandGrade>,
    private val spinner2Adapter: Ref.ObjectRef<ArrayAdapter<String>>,
    private val context: Context,
    private val sp2: Spinner
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        select[0] = provinces[position]
        // grades now points at the grades list itself; no copy is made.
        grades.element = data[position].grades
        spinner2Adapter.element =
            ArrayAdapter(context, R.layout.spinner_item_select, grades.element)
        spinner2Adapter.element.setDropDownViewResource(R.layout.spinner_item_drop)
        sp2.adapter = spinner2Adapter.element
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }
}
