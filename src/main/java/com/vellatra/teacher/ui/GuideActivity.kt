/*
 * First-run walkthrough that shows three images in a ViewPager. Tapping the last page opens
 * MainActivity and closes the guide. The page-change callbacks are registered but do nothing.
 */
package com.vellatra.teacher.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.vellatra.teacher.R
import com.vellatra.teacher.base.BaseActivity
import com.vellatra.teacher.utils.SPUtil

class GuideActivity : BaseActivity(), ViewPager.OnPageChangeListener {
    override fun getContentViewId(): Int = R.layout.activity_guide

    private val mHandler = Handler()
    private val mRunnable = Runnable {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flag is stored as soon as the guide opens, so SplashActivity skips the guide on
        // later launches even if the user leaves early.
        SPUtil.put(this, "app_first_start", true)
        val list: ArrayList<Int> = ArrayList()
        list.add(R.drawable.guide_1)
        list.add(R.drawable.guide_2)
        list.add(R.drawable.guide_3)

        // With three pages, a limit of 2 keeps every page instantiated once the pager has laid
        // them out.
        findViewById<ViewPager>(R.id.vpGuide).offscreenPageLimit = 2
        findViewById<ViewPager>(R.id.vpGuide).adapter = GuideAdapter(list)
        findViewById<ViewPager>(R.id.vpGuide).currentItem = 0
        findViewById<ViewPager>(R.id.vpGuide).addOnPageChangeListener(this)
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {

    }

    inner class GuideAdapter(val images: ArrayList<Int>) : PagerAdapter() {
        override fun getCount(): Int = images.size

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Each instantiation creates a new ImageView, and that view is also the key returned
            // to the pager.
            val iv = ImageView(this@GuideActivity)
            iv.setImageResource(images[position])
            iv.scaleType = ImageView.ScaleType.FIT_CENTER
            iv.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            iv.setOnClickListener {
                // Index 2 is the last page only while the list holds exactly three images.
                if (position == 2) {
                    // Removing before posting means several quick taps leave only one pending
                    // launch of MainActivity.
                    mHandler.removeCallbacks(mRunnable)
                    mHandler.postDelayed(mRunnable, 10)
                }
            }
            container.addView(iv)
            return iv
        }

        /**
         * Identity comparison works because instantiateItem returns the view itself as the page
         * key.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }
    }

}
