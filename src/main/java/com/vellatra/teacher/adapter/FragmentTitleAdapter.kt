/*
 * Serves a fixed list of fragments to a pager, taking titles from mTitles by index; the page count
 * comes from fragments, so mTitles needs at least that many entries.
 */
package com.vellatra.teacher.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class FragmentTitleAdapter(fm: FragmentManager, private val fragments: ArrayList<Fragment>, private val mTitles: Array<String>) :
    FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return mTitles[position]
    }
}
