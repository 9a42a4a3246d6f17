/*
 * Contact settings screen: onCreate makes the activity the one click listener for the back icon
 * and two rows, and onClick dispatches by view id. One row hands a number to the dialer via
 * dialPhoneNumber. The other copies text with clip and shows a Snackbar whose action checks with
 * isInstalled that a fixed package exists, then either launches it through openCLD or shows a
 * toast.
 */
package com.vellatra.teacher.ui.my.setting

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import com.google.android.material.snackbar.Snackbar
import com.vellatra.teacher.R
import com.vellatra.teacher.base.BaseActivity
import com.vellatra.teacher.showToast

class ContactActivity: BaseActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<ImageView>(R.id.ivContact_back).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlContact_phone).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlContact_weixin).setOnClickListener(this)
    }

    override fun getContentViewId() = R.layout.activity_contact

    override fun onClick(v: View?) {
        // A null view yields a null id, which matches no branch, so the click is ignored.
        when(v?.id) {
            R.id.ivContact_back -> {
                finish()
            }
            R.id.rlContact_phone -> {
                dialPhoneNumber("000-00000000")
            }
            R.id.rlContact_weixin -> {
                clip(this)
                // The Snackbar is anchored to the tapped row; its action runs only if tapped while
                // the Snackbar is still showing.
                Snackbar.make(this.findViewById(R.id.rlContact_weixin),
                "微信公众号复制成功",
                Snackbar.LENGTH_LONG)
                    .setAction("打开微信", object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // openCLD is reached only for a package that isInstalled found among
                            // the installed packages.
                            if (isInstalled(this@ContactActivity, "com.tencent.mm"))
                                openCLD("com.tencent.mm", this@ContactActivity)
                            else showToast(this@ContactActivity, "微信未安装")
                        }
                    }).show()
            }
        }
    }

    /**
     * ACTION_DIAL fills the number into the dialer without placing the call, so no call permission
     * is needed; if no activity handles the tel: Uri, the tap does nothing.
     */
    private fun dialPhoneNumber(number: String) {
        val call = Intent(Intent.ACTION_DIAL).apply {
            data = Uri.parse("tel:$number")
        }
        if (call.resolveActivity(packageManager) != null)
            startActivity(call)
    }

    private fun clip(context: Context) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The new plain-text clip replaces whatever clip was current.
        val clipData = ClipData.newPlainText("simple text", "example01")
        cm.setPrimaryClip(clipData)
    }

    /**
     * 查看某个应用是否已经被安装;
     *
     * @param pageName 要查看的应用的包名
     */
    private fun isInstalled(context: Context, pageName: String?): Boolean {
        // Scans every installed package visible to the app, comparing names one by one; a null
        // name never matches, so the result is false.
        val getPackage =
            context.packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)
        for (info in getPackage) {
            if (pageName != null && pageName == info.packageName) {
                return true
            }
        }
        return false
    }

    /**
     * 打开其他app
     *
     * @param packageName 打开app的包名
     * @param context     打开的Context
     */
    private fun openCLD(packageName: String, context: Context) {
        val packageManager = context.packageManager
        var packageinfo: PackageInfo? = null
        try {
            packageinfo = packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            Toast.makeText(context, "微信未安装", Toast.LENGTH_SHORT).show()
        }
        // Finds the target package's MAIN/LAUNCHER activities, and the first one returned becomes
        // the class to start.
        val resolveIntent = Intent(Intent.ACTION_MAIN, null)
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        resolveIntent.setPackage(packageinfo!!.packageName)
        val resolveinfoList = packageManager.queryIntentActivities(resolveIntent, 0)
        val resolveinfo = resolveinfoList.iterator().next()
        val className = resolveinfo.activityInfo.name
        // Explicit component intent; FLAG_ACTIVITY_NEW_TASK opens the other app in its own task
        // rather than on top of this activity.
        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            component = ComponentName(packageName, className)
        }
        context.startActivity(intent)
    }
}
