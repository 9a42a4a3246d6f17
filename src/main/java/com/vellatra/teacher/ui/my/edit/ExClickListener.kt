/*
 * On click, asks the presenter to show its time picker with code 3, passing the activity,
 * container and start and end text views.
 */
package com.vellatra.teacher.ui.my.edit

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity

class ExClickListener(
    private val presenter: TeacherEditPresenter, private val context: FragmentActivity,
    private val viewGroup: ViewGroup, private val tvStart: TextView, private val tvEnd: TextView
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // SchoolClickListener makes the same call with code 1; the code is the only difference.
        presenter.showTime(context, viewGroup, 3, tvStart, tvEnd)
    }

}
