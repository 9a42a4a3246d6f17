/*
 * Hosts a DataFragment in the container layout, either restored from the saved state bundle after
 * recreation or created fresh, and then builds a DataPresenter around it.
 */
package com.vellatra.teacher.ui.my.intro

import android.os.Bundle

import com.vellatra.teacher.R
import com.vellatra.teacher.base.BaseActivity

class DataActivity: BaseActivity(){
    private var fragment: DataFragment? = null
    override fun getContentViewId() = R.layout.container
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //1、初始化操作
        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState, or the restore step will
            // find nothing.
            fragment = supportFragmentManager.getFragment(savedInstanceState, "DataFragment") as DataFragment
        } else {
            fragment = DataFragment();
        }
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment!!).commit()
        // The activity keeps no reference to the presenter it creates here.
        DataPresenter(fragment)
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        supportFragmentManager.putFragment(outState, "DataFragment", fragment!!)
    }
}
