/*
 * Settings screen whose rows all go through one click handler. Login state lives in SPUtil
 * preferences: onCreate reads app_login to show or hide the exit row, and feedback checks user_id.
 * Exit and clear-cache both ask for confirmation in a dialog before acting. Confirming exit
 * removes the stored login keys and all local users, then finishes.
 */
package com.vellatra.teacher.ui.my.setting

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.vellatra.teacher.R
import com.vellatra.teacher.db.UsersLocalDataSource
import com.vellatra.teacher.ui.login.SelectLoginActivity
import com.vellatra.teacher.utils.SPUtil
import com.vellatra.teacher.utils.schedulers.SchedulerProvider

import kotlinx.android.synthetic.main.activity_setting.*

class SettingActivity : AppCompatActivity(), View.OnClickListener {

    // Disk cache has to be cleared off the main thread
    private val mRunnable = { Glide.get(this@SettingActivity).clearDiskCache() }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivSetting_back -> finish()
            R.id.tvSetting_night, R.id.tvSetting_update -> {
            }
            R.id.tvSetting_feedback ->
                if (SPUtil[this, "user_id", ""].isNotEmpty()) {
                    startActivity(Intent(this, FeedbackActivity::class.java))
                } else {
                    startActivity(Intent(this, SelectLoginActivity::class.java))
                }
            R.id.tvSetting_g -> try {
                // The market: scheme asks an installed store app to open this package's page; if
                // no app handles it, startActivity throws ActivityNotFoundException and a short
                // toast is shown instead.
                val uri = Uri.parse("market://details?id=" + packageName)
                intent = Intent(Intent.ACTION_VIEW, uri)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, "无法启动市场", Toast.LENGTH_SHORT).show()
            }
            R.id.tvSetting_clear -> showClear()
            R.id.tvSetting_exit -> showExit()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        // The exit row is visible only while app_login is stored as true; the default false hides
        // it.
        if (SPUtil[this, "app_login", false]) {
            tvSetting_exit.visibility = View.VISIBLE
        } else {
            tvSetting_exit.visibility = View.GONE
        }
        tvSetting_night.setOnCheckedChangeListener { _, _ -> }
        ivSetting_back.setOnClickListener(this)
        tvSetting_update.setOnClickListener(this)
        tvSetting_feedback.setOnClickListener(this)
        tvSetting_g.setOnClickListener(this)
        tvSetting_clear.setOnClickListener(this)
        tvSetting_exit.setOnClickListener(this)
    }

    private fun showExit() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("退出登录")
        builder.setMessage("是否确认退出登录")
        builder.setIcon(R.drawable.ic_exit_to_app_black_24dp)
        builder.setPositiveButton(R.string.confirm) { dialog, _ ->
            SPUtil.remove(this, "user_id")
            SPUtil.remove(this, "user_mobile")
            SPUtil.remove(this, "app_login")
            SPUtil.remove(this, "app_type")
            SPUtil.remove(this, "app_private_protocol")
            SPUtil.remove(this, "user_authState")
            // Besides the preference keys, every locally stored user row is deleted, so nothing of
            // the previous account remains after finishing.
            UsersLocalDataSource.getInstance(this, SchedulerProvider.getInstance()).deleteAllUsers()
            tvSetting_exit.visibility = View.GONE
            dialog.dismiss()
            finish()
        }
        builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    private fun showClear() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("清除缓存")
        builder.setMessage("是否确认清除缓存")
        builder.setIcon(R.drawable.ic_warning_black_24dp)
        builder.setPositiveButton(R.string.confirm) { dialog, _ ->
            Thread(mRunnable).start()
            Glide.get(this).clearMemory()
            dialog.dismiss()
        }
        builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
        builder.show()
    }
}
