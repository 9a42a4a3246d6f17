/*
 * Hosts one TeacherDataFragment in the container layout. When the activity is recreated, it reuses
 * the instance saved under the key "TeacherDataFragment" instead of making a new one. A
 * TeacherDataPresenter is then built around whichever fragment is shown, and onSaveInstanceState
 * writes that same fragment back under the same key.
 */
package com.vellatra.teacher.ui.my.data

import android.os.Bundle

import com.vellatra.teacher.R
import com.vellatra.teacher.base.BaseActivity

class TeacherDataActivity : BaseActivity() {
    override fun getContentViewId() = R.layout.container
    private var fragment: TeacherDataFragment? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getFragment here and putFragment below must use the same key string, or the restored
        // lookup would not find this fragment.
        fragment = if (savedInstanceState != null) {
            supportFragmentManager.getFragment(savedInstanceState, "TeacherDataFragment") as TeacherDataFragment
        } else TeacherDataFragment()
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment!!).commit()
        TeacherDataPresenter(fragment!!)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        supportFragmentManager.putFragment(
            outState,
            "TeacherDataFragment",
            fragment!!
        )
    }
}
