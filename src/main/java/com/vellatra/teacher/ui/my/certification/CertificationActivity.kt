/*
 * Hosts the certification screen by placing one CertificationFragment in R.id.container and
 * building a CertificationPresenter for it. After a rebuild it reuses the fragment saved under the
 * "CertificationFragment" key instead of creating a new one.
 */
package com.vellatra.teacher.ui.my.certification

import android.os.Bundle
import com.vellatra.teacher.R
import com.vellatra.teacher.base.BaseActivity

class CertificationActivity : BaseActivity() {
    private var fragment: CertificationFragment? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved state means the fragment manager still holds the instance stored in
        // onSaveInstanceState, so it is looked up by the same key.
        fragment = if (null != savedInstanceState) {
            supportFragmentManager.getFragment(
                savedInstanceState,
                "CertificationFragment"
            ) as CertificationFragment
        } else {
            CertificationFragment()
        }
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment!!).commit()
        // A new presenter is built on each onCreate, including after a rebuild. The activity keeps
        // no reference to it.
        CertificationPresenter(fragment!!)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // fragment is always set in onCreate before this runs, which lets the key written here be
        // restored there.
        supportFragmentManager.putFragment(outState, "CertificationFragment", fragment!!)
    }

    override fun getContentViewId(): Int {
        return R.layout.container
    }
}
