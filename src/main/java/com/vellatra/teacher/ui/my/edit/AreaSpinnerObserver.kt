package com.vellatra.teacher.ui.my.edit

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.fragment.app.FragmentActivity
import com.vellatra.teacher.R
import com.vellatra.teacher.removeLastWord
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * onNext ignores the emitted string. It rebuilds both spinners from presenter.mCitesDataMap and
 * writes the current choices into select[0] and select[1].
 */
class AreaSpinnerObserver(
    private val presenter: TeacherEditPresenter,
    private val context: FragmentActivity,
    private val sp1: Spinner,
    private val sp2: Spinner,
    private val select: Array<String>
) : Observer<String> {
    override fun onNext(t: String) {
        val provinces: ArrayList<String> = ArrayList()
        val cities: ArrayList<String> =
            ArrayList()
        // The first spinner lists the map keys in the map's own iteration order. The position in
        // the listener below indexes this same list provinces.
        for (s in presenter.mCitesDataMap.keys) {
            provinces.add(s)
        }
        var spinner1Adapter =
            ArrayAdapter(context, R.layout.spinner_item_select, provinces)
        spinner1Adapter.setDropDownViewResource(R.layout.spinner_item_drop)
        sp1.adapter =
            spinner1Adapter
        var spinner2Adapter =
            ArrayAdapter(context, R.layout.spinner_item_select, cities)
        spinner2Adapter.setDropDownViewResource(R.layout.spinner_item_drop)
        sp2.adapter = spinner2Adapter
        sp1.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                select[0] = provinces[position]
                // cities backs the second spinner, so it is refilled here before a new adapter is set.
                // That keeps select[1] = cities[position] in step with what is shown.
                cities.clear()

                // A city without districts gets a single empty entry
                var city = if (presenter.mCitesDataMap[provinces[position]]?.isEmpty() != false) {
                    arrayOf("")
                } else {
                    presenter.mCitesDataMap[provinces[position]]
                }

                try {
                    cities.addAll(city!!)
                    spinner2Adapter =
                        ArrayAdapter(context, R.layout.spinner_item_select, cities)
                    spinner2Adapter.setDropDownViewResource(R.layout.spinner_item_drop)
                    sp2.adapter = spinner2Adapter
                } catch (e:NullPointerException) {
                    e.printStackTrace()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }


        }
        sp2.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // cities holds the districts of the city picked last in the first spinner. position always
                // refers to that list.
                select[1] = cities[position]
                // After this step, area holds exactly two entries: first the city, then the
                // district. Both pass through removeLastWord.
                if (presenter.area?.isEmpty() == true || presenter.area == null) {
                    presenter.area = ArrayList()
                } else {
                    presenter.area?.clear()
                }

                presenter.area?.add(
                    removeLastWord(
                        select[0]
                    )
                )
                presenter.area?.add(
                    removeLastWord(
                        select[1]
                    )
                )
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }

    override fun onSubscribe(d: Disposable) {

    }

    /**
     * On error the spinners are left as they are.
     */
    override fun onError(e: Throwable) {

    }

    override fun onComplete() {

    }

}
