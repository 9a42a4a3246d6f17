/*
 * Password-change screen with two fixed, equal-width tabs over a ViewPager, each page a fragment:
 * one for the password route and one for the verification-code route.
 */
package com.vellatra.teacher.ui.my.update

import android.os.Bundle

import androidx.fragment.app.Fragment

import com.google.android.material.tabs.TabLayout
import com.vellatra.teacher.R
import com.vellatra.teacher.adapter.FragmentTitleAdapter
import com.vellatra.teacher.base.BaseActivity

import kotlinx.android.synthetic.main.activity_update_password.*

import java.util.ArrayList

class UpdatePasswordActivity : BaseActivity() {
    override fun getContentViewId(): Int {
        return R.layout.activity_update_password
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tabUpdate.tabGravity = TabLayout.GRAVITY_FILL
        tabUpdate.tabMode = TabLayout.MODE_FIXED
        // The tabs are linked to the pager before the adapter is set. Fragments and titles are
        // passed as parallel lists, so index 0 of each belongs to the same page.
        tabUpdate.setupWithViewPager(vpUpdate)
        val fragmentList = ArrayList<Fragment>()
        val titleList : Array<String> = arrayOf("密码修改","验证码修改")
        fragmentList.add(UpdatePasswordFragment())
        fragmentList.add(UpdateCodeFragment())
        val adapter = FragmentTitleAdapter(supportFragmentManager, fragmentList, titleList)
        vpUpdate.adapter = adapter
        vpUpdate.currentItem = 0
    }

}
