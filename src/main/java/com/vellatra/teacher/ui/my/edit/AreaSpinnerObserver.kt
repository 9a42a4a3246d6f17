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
        val p: ArrayList<String> = ArrayList()
        val c: ArrayList<String> =
            ArrayList()
        // The first spinner lists the map keys in the map's own iteration order. Position p2 in
        // the listener below indexes this same list p.
        for (s in presenter.mCitesDataMap.keys) {
            p.add(s)
        }
        var spinner1Adapter =
            ArrayAdapter(context, R.layout.spinner_item_select, p)
        spinner1Adapter.setDropDownViewResource(R.layout.spinner_item_drop)
        sp1.adapter =
            spinner1Adapter
        var spinner2Adapter =
            ArrayAdapter(context, R.layout.spinner_item_select, c)
        spinner2Adapter.setDropDownViewResource(R.layout.spinner_item_drop)
        sp2.adapter = spinner2Adapter
        sp1.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                select[0] = p[p2]
                // c backs the second spinner, so it is refilled here before a new adapter is set.
                // That keeps select[1] = c[p2] in step with what is shown.
                c.clear()

                // A city without districts gets a single empty entry
                var city = if ((presenter.mCitesDataMap[p[p2]] as Array<*>?)?.isEmpty() != false) {
                    arrayOf("")
                } else {
                    presenter.mCitesDataMap[p[p2]]
                }

                try {
                    c.addAll(city!! as Array<out String>)
                    spinner2Adapter =
                        ArrayAdapter(context, R.layout.spinner_item_select, c)
                    spinner2Adapter.setDropDownViewResource(R.layout.spinner_item_drop)
                    sp2.adapter = spinner2Adapter
                } catch (e:NullPointerException) {
                    e.printStackTrace()
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {

            }


        }
        sp2.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                // c holds the districts of the city picked last in the first spinner. p2 always
                // refers to that list.
                select[1] = c[p2]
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

            override fun onNothingSelected(p0: AdapterView<*>?) {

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
