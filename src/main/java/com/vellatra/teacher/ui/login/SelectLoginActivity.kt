/*
 * Records which login role the user chose and hands over to LoginActivity. Each role view writes
 * its own app_type value into SPUtil preferences, opens LoginActivity and finishes this screen.
 * The back arrow only finishes it. The layout is set with setContentView because this class
 * extends AppCompatActivity, not BaseActivity.
 */
package com.vellatra.teacher.ui.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.vellatra.teacher.R
import com.vellatra.teacher.utils.SPUtil

class SelectLoginActivity : AppCompatActivity(), View.OnClickListener {
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_login)

        val ivLogin_back: ImageView = findViewById(R.id.ivLogin_back)
        ivLogin_back.setOnClickListener(this)
        //老师
        val tvLogin_teacher: TextView = findViewById(R.id.tvLogin_teacher)
        tvLogin_teacher.setOnClickListener(this)
        //家长
        val tvLogin_j: TextView = findViewById(R.id.tvLogin_j)
        tvLogin_j.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivLogin_back -> {
                finish()
            }
            R.id.tvLogin_teacher -> {
                // tvLogin_teacher stores "2" and tvLogin_j stores "1". MainFragment lets
                // ivMain_active open DemandActivity only when app_type is "1", which is also its
                // default when nothing is stored.
                SPUtil.put(this, "app_type", "2")
                startActivity(Intent(this, LoginActivity::class.java))
                // Finishing after startActivity takes this chooser off the back stack, so Back
                // from LoginActivity does not return to it.
                finish()
            }
            R.id.tvLogin_j -> {
                SPUtil.put(this, "app_type", "1")
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
        }
    }
}
