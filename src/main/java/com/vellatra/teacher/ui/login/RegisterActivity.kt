/*
 * Shows activity_register, whose id comes from the getContentViewId override of BaseActivity, and
 * sends taps on the back arrow, tvRegister_code and btnRegister to one listener, the activity
 * itself, registered in onCreate.
 */
package com.vellatra.teacher.ui.login

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.vellatra.teacher.R
import com.vellatra.teacher.base.BaseActivity

class RegisterActivity : BaseActivity(), View.OnClickListener {
    protected override fun getContentViewId(): Int {
        return R.layout.activity_register
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //返回
        val ivRegister_back: ImageView = findViewById(R.id.ivRegister_back)
        ivRegister_back.setOnClickListener(this)
        //获取验证码
        val tvRegister_code: TextView = findViewById(R.id.tvRegister_code)
        tvRegister_code.setOnClickListener(this)
        //注册
        val btnRegister: Button = findViewById(R.id.btnRegister)
        btnRegister.setOnClickListener(this)
    }

    /**
     * The handler tells the views apart by id. A null view gives a null id and matches no branch.
     * The back arrow closes the screen with finish.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivRegister_back -> {
                finish()
            }
            R.id.tvRegister_code -> {}
            R.id.btnRegister -> {}
        }
    }
}
