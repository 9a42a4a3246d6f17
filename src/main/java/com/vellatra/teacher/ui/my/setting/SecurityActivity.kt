/*
 * Security settings screen: it sets the security layout and routes clicks from the back icon and
 * the password row to one onClick, which dispatches by view id.
 */
package com.vellatra.teacher.ui.my.setting

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.vellatra.teacher.R
import com.vellatra.teacher.base.BaseActivity

class SecurityActivity: BaseActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_security)
        findViewById<ImageView>(R.id.ivSecurity_back).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.lyLayout_password).setOnClickListener(this)
    }

    override fun getContentViewId() = R.layout.activity_security

    override fun onClick(v: View?) {
        when(v?.id) {
            // The back icon closes the screen; a null view or any other id matches nothing.
            R.id.ivSecurity_back -> finish()
            R.id.lyLayout_password -> {
            }
        }
    }
}
