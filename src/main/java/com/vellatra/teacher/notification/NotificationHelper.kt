/*
 * Builds and posts message notifications. On Android O and later the constructor registers the
 * "消息" channel that every builder from getNotification targets, so a helper must be constructed
 * before its notifications are posted. getNotification puts the MessageModel into a broadcast
 * intent that fires when the notification is tapped, and notify builds the result and posts it
 * under the caller's id.
 */
package com.vellatra.teacher.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.os.Build

import androidx.core.app.NotificationCompat

import com.vellatra.teacher.R
import com.vellatra.teacher.model.MessageModel

class NotificationHelper(ctx: Context) : ContextWrapper(ctx) {

    private val manager: NotificationManager by lazy {
        getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the id given to the Builder below, or the notification has
            // no channel on O and later.
            val channel = NotificationChannel("消息", "新消息", NotificationManager.IMPORTANCE_DEFAULT)
            channel.lightColor = Color.GREEN
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            manager.createNotificationChannel(channel)
        }
    }

    fun getNotification(data: MessageModel): NotificationCompat.Builder {
        val intent = Intent("android.intent.action.MY_NOTIFICATION_BROADCAST")
        // Setting the package limits delivery of the broadcast to receivers inside this app.
        intent.setPackage(packageName)
        intent.putExtra("type", "message")
        intent.putExtra("data", data)
        // Request code 0 and a fixed action make every call match the same PendingIntent.
        // FLAG_CANCEL_CURRENT cancels the earlier one and creates a new one that carries this
        // message's extras.
        val pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(applicationContext, "消息")
            .setContentTitle(data.name)
            .setContentText(data.mark)
            .setColor(Color.parseColor("#44C35B"))
            .setSmallIcon(smallIcon)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
    }

    fun notify(id: Int, notification: NotificationCompat.Builder) {
        manager.notify(id, notification.build())
    }

    private val smallIcon: Int
        get() = R.drawable.ic_notify_logo
}
