/*
 * Confirmation screen shown after an application, where both the back icon and the complete button
 * just finish it. The launching intent's "label" extra picks the wording.
 */
package com.vellatra.teacher.ui

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import com.vellatra.teacher.R
import com.vellatra.teacher.base.BaseActivity

class ApplySuccessActivity : BaseActivity() {
    override fun getContentViewId(): Int = R.layout.activity_apply_success

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<ImageView>(R.id.ivApply_back).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.tvApply_complete).setOnClickListener {
            finish()
        }

        // A null or unmatched label falls through the when, so the layout's default texts stay.
        val type = intent.getStringExtra("label")
        when (type) {
            "老师预约" -> {
                findViewById<TextView>(R.id.tvApply_successful).text = "预约成功"
                findViewById<TextView>(R.id.tvApply_1_s).text = "预约成功"
            }
        }
    }
}
