/*
 * Handles the notification tap broadcast. It clears the stored "app_notification_type" value, then
 * opens HelpDetailActivity with the MessageModel from the "data" extra.
 */
package com.vellatra.teacher.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.vellatra.teacher.model.MessageModel
import com.vellatra.teacher.ui.my.HelpDetailActivity
import com.vellatra.teacher.utils.SPUtil

import kotlin.TypeCastException

@Deprecated("")
class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context throws here, before anything is stored or started.
        SPUtil.put(context!!, "app_notification_type", "")
        val detailIntent = Intent(context, HelpDetailActivity::class.java)
        // If the intent or its "data" extra is missing, a TypeCastException is thrown and no
        // activity starts.
        detailIntent.putExtra("message",
                intent?.getParcelableExtra<MessageModel>("data")
                        ?: throw TypeCastException("null cannot be cast to non-null type com.vellatra.teacher.model.MessageModel"))
        detailIntent.putExtra("type", "message")
        // NEW_TASK is needed because the activity is started from a receiver context rather than
        // an activity.
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(detailIntent)
    }
}
