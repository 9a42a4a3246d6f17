/*
 * Hosts one Teacher2Fragment in the container layout, keeps that same instance across recreation
 * through the saved state, and binds a new TeacherPresenter to it on each onCreate.
 */
package com.vellatra.teacher.ui.teacher

import android.os.Bundle
import com.vellatra.teacher.R
import com.vellatra.teacher.base.BaseActivity

class TeacherActivity: BaseActivity()
{
    private var fragment: Teacher2Fragment? = null

    override fun getContentViewId(): Int = R.layout.container

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        fragment = if (savedInstanceState != null)
        {
            supportFragmentManager.getFragment(savedInstanceState, "Teacher2Fragment") as Teacher2Fragment
        }
        else
        {
            Teacher2Fragment()
        }
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment!!).commit()
        // The presenter's init calls setPresenter on the fragment, so no reference is kept here; a
        // new presenter is built after every recreation.
        TeacherPresenter(fragment)
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        super.onSaveInstanceState(outState)
        // Stored under the key that onCreate reads back, so the restored fragment is the one shown
        // before.
        supportFragmentManager.putFragment(outState, "Teacher2Fragment", fragment!!)
    }
}
