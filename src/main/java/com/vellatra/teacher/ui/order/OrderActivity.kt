/*
 * Hosts the order screen. It puts an OrderFragment into R.id.container, reusing the instance saved
 * in the state bundle after a recreation, and builds an OrderPresenter around that fragment.
 */
package com.vellatra.teacher.ui.order

import android.os.Bundle

import com.vellatra.teacher.R
import com.vellatra.teacher.base.BaseActivity

class OrderActivity : BaseActivity() {

    private var fragment: OrderFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fragment = if (savedInstanceState != null) {
            supportFragmentManager.getFragment(savedInstanceState, OrderFragment::class.java.simpleName) as OrderFragment
        } else {
            OrderFragment()
        }
        // commit() only schedules the transaction, so the presenter on the next line is created
        // before the fragment reaches onActivityCreated.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment!!).commit()
        OrderPresenter(fragment)
    }

    override fun getContentViewId() = R.layout.container

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key must match the one getFragment reads in onCreate, or the restored lookup fails.
        supportFragmentManager.putFragment(outState, OrderFragment::class.java.simpleName, fragment!!)
    }

}
