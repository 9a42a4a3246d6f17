/*
 * Shows activity_forget, whose id comes from the getContentViewId override of BaseActivity, and
 * sends taps on the back arrow, btnForget and btnForget_code to one listener, the activity itself,
 * registered in onCreate.
 */
package com.vellatra.teacher.ui.login

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.vellatra.teacher.R
import com.vellatra.teacher.base.BaseActivity

class ForgetActivity : BaseActivity(), View.OnClickListener {
    protected override fun getContentViewId(): Int {
        return R.layout.activity_forget
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //返回
        val ivForget_back: ImageView = findViewById(R.id.ivForget_back)
        ivForget_back.setOnClickListener(this)
        //找回密码
        val btnForget: Button = findViewById(R.id.btnForget)
        btnForget.setOnClickListener(this)
        //获取验证码
        val btnForget_code: TextView = findViewById(R.id.btnForget_code)
        btnForget_code.setOnClickListener(this)
    }

    /**
     * The handler tells the views apart by id. A null view gives a null id and matches no branch.
     * The back arrow closes the screen with finish.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivForget_back -> {
                finish()
            }
            R.id.btnForget -> {

            }
            R.id.btnForget_code -> {

            }
        }
    }
}
