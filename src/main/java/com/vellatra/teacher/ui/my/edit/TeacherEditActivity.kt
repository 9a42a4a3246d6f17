/*
 * Hosts one TeacherEditFragment in the container layout, restoring the saved instance under the
 * key "TeacherEditFragment" when recreated. It then builds a TeacherEditPresenter for that
 * fragment, and saves the fragment under the same key whenever instance state is written.
 */
package com.vellatra.teacher.ui.my.edit

import android.os.Bundle

import com.vellatra.teacher.R
import com.vellatra.teacher.base.BaseActivity

class TeacherEditActivity : BaseActivity() {
    override fun getContentViewId() = R.layout.container

    private var fragment: TeacherEditFragment? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fragment = if (savedInstanceState != null) {
            supportFragmentManager.getFragment(
                savedInstanceState,
                "TeacherEditFragment"
            ) as TeacherEditFragment
        } else TeacherEditFragment()
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment!!).commit()
        // Runs after the fragment transaction is committed, so the presenter is bound before the
        // fragment's onActivityCreated reads it.
        TeacherEditPresenter(fragment!!)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        supportFragmentManager.putFragment(
            outState,
            "TeacherEditFragment",
            fragment!!
        )
    }


}
