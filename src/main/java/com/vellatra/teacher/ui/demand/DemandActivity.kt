/*
 * Shows a DemandFragment in the container layout and creates a DemandPresenter for it. When the
 * activity is recreated, it takes back the same fragment instance from the state that
 * onSaveInstanceState stored.
 */
package com.vellatra.teacher.ui.demand

import android.os.Bundle

import com.vellatra.teacher.R
import com.vellatra.teacher.base.BaseActivity

class DemandActivity : BaseActivity() {

    private var fragment: DemandFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The "DemandFragment" key must match the one onSaveInstanceState writes, or the saved
        // fragment is not found.
        fragment = if (savedInstanceState != null) {
            supportFragmentManager.getFragment(savedInstanceState, "DemandFragment") as DemandFragment
        } else {
            DemandFragment()
        }

        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment!!)
            .commit()

        // The presenter is not stored here; only the fragment is passed to it.
        DemandPresenter(fragment)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        supportFragmentManager.putFragment(outState, "DemandFragment", fragment!!)
    }

    override fun getContentViewId(): Int {
        return R.layout.container
    }
}
