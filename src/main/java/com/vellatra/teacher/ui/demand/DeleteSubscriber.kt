/*
 * Shows the outcome of a delete request as a toast: the response string is parsed as JSON, a "ret"
 * of "1" means success and any other value means failure, and a stream error also shows failure.
 */
package com.vellatra.teacher.ui.demand

import android.content.Context

import com.vellatra.teacher.showToast

import org.json.JSONException
import org.json.JSONObject
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription

class DeleteSubscriber(private val context: Context): Subscriber<String> {
    override fun onComplete() {
    }
    override fun onSubscribe(s: Subscription?) {
        s?.request(10)
        subscription = s
    }

    var subscription: Subscription? = null

    override fun onNext(t: String?) {
        try {
            val json = JSONObject(t!!)
            val result = json.getString("ret")
            if (result == "1") {
                context.showToast("删除成功")
            } else {
                context.showToast("删除失败")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
        // Cancels after the first item, so no later items from this request are handled.
        subscription?.cancel()
    }

    override fun onError(t: Throwable?) {
        context.showToast("删除失败")
    }


}
