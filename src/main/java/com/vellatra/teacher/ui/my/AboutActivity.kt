/*
 * Shows activity_about through the getContentViewId override of BaseActivity and wires two
 * anonymous click listeners in onCreate. The back arrow finishes the activity, and tvAbout_xie
 * opens WebActivity on a bundled HTML page. tvAbout_version gets its text once.
 */
package com.vellatra.teacher.ui.my

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.vellatra.teacher.R
import com.vellatra.teacher.base.BaseActivity
import com.vellatra.teacher.ui.WebActivity

class AboutActivity : BaseActivity() {
    protected override fun getContentViewId(): Int {
        return R.layout.activity_about
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //返回
        val ivAbout_back: ImageView = findViewById(R.id.ivAbout_back)
        ivAbout_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        //隐私
        val tvAbout_xie: TextView = findViewById(R.id.tvAbout_xie)
        tvAbout_xie.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent: Intent = Intent(this@AboutActivity, WebActivity::class.java)
                intent.putExtra("url", "file:///android_asset/private_data.html")
                startActivity(intent)
            }

        })
        //版本号
        val tvAbout_version: TextView = findViewById(R.id.tvAbout_version)
        // The version shown is the literal "1.1.2" formatted here, not read from the installed
        // package, so it changes only when this line does.
        tvAbout_version.text = String.format("版本号: %s", "1.1.2")
    }
}
