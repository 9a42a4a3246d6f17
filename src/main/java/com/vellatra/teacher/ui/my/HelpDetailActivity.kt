/*
 * Shows the full text of either a help entry or a message, chosen by the "type" extra. The value
 * "help" reads a Help from the "help" extra and shows its title. Any other value reads a
 * MessageModel from the "message" extra and shows its name and time instead.
 */
package com.vellatra.teacher.ui.my

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Html
import android.text.Html.FROM_HTML_MODE_LEGACY
import android.view.View
import com.vellatra.teacher.R
import com.vellatra.teacher.base.BaseActivity
import com.vellatra.teacher.model.Help
import com.vellatra.teacher.model.MessageModel
import kotlinx.android.synthetic.main.activity_help_detail.*

/**
 * 使用帮助详情界面
 */
class HelpDetailActivity : BaseActivity() {

    override fun getContentViewId(): Int {
        return R.layout.activity_help_detail
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ivHelpDetail_back.setOnClickListener { finish() }
        if (intent.getStringExtra("type") == "help"){
            tvHelpDetail_title.text = "使用帮助"
            val help = intent.getParcelableExtra<Parcelable>("help") as Help
            tvHelpDetail_t2.visibility = View.GONE
            tvHelpDetail_time.visibility = View.GONE
            tvHelpDetail_t.text = help.title
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                // The body is HTML. The flagged fromHtml overload exists from API 24 (N), so older
                // devices use the one-argument form.
                tvHelpDetail_c.text = Html.fromHtml(help.nContent,FROM_HTML_MODE_LEGACY)
            }else{
                tvHelpDetail_c.text = Html.fromHtml(help.nContent)
            }
        }else {
            // Hides the help title row and shows the sender and time rows, the reverse of the help
            // branch.
            tvHelpDetail_t.visibility = View.GONE
            tvHelpDetail_t2.visibility = View.VISIBLE
            tvHelpDetail_time.visibility = View.VISIBLE
            tvHelpDetail_title.text = "我的消息"
            val messageInfo = intent.getParcelableExtra<Parcelable>("message") as MessageModel
            tvHelpDetail_t2.text = messageInfo.name
            tvHelpDetail_time.text = messageInfo.stampDate
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                tvHelpDetail_c.text = Html.fromHtml(messageInfo.nContent,FROM_HTML_MODE_LEGACY)
            }else{
                tvHelpDetail_c.text = Html.fromHtml(messageInfo.nContent)
            }
        }
    }


}
