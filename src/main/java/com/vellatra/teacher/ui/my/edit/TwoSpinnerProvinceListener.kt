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
 * provinces and data are parallel lists, and position p2 indexes both. b and spinner2Adapter are
 * shared holders, so TwoSpinnerCityListener sees the new grade list.
 */
class TwoSpinnerProvinceListener(
    private val select: Array<String>,
    private val provinces: ArrayList<String>,
    private val b: Ref.ObjectRef<ArrayList<String>>,
    private val data: ArrayList<DemandGrade>,
    private val spinner2Adapter: Ref.ObjectRef<ArrayAdapter<String>>,
    private val context: Context,
    private val sp2: Spinner
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
        select[0] = provinces[p2]
        // b now points at the grades list itself; no copy is made.
        b.element = data[p2].grades
        spinner2Adapter.element =
            ArrayAdapter(context, R.layout.spinner_item_select, b.element)
        spinner2Adapter.element.setDropDownViewResource(R.layout.spinner_item_drop)
        sp2.adapter = spinner2Adapter.element
    }

    override fun onNothingSelected(p0: AdapterView<*>?) {

    }
}
