/*
 * Keeps one process-wide stack of activities in a companion field shared by every instance.
 * Callers push each activity in addActivity and later finish the newest one, one by class, several
 * classes, or all of them. Only addActivity creates the stack, and every other method dereferences
 * it with !!, so calling them first throws.
 */
package com.vellatra.teacher.base

import android.app.Activity

import java.util.Stack

class ActivityManager {

    /**
     * 添加Activity
     */
    fun addActivity(activity: Activity) {
        if (activityStack == null) {
            activityStack = Stack()
        }
        activityStack!!.add(activity)
    }

    /**
     * 获取当前Activity
     */
    fun currentActivity(): Activity {
        // The most recently added activity counts as current; lastElement throws on an empty
        // stack.
        return activityStack!!.lastElement()
    }

    /**
     * 结束当前Activity
     */
    fun finishActivity() {
        finishActivity(activityStack!!.lastElement())
    }

    /**
     * 结束指定的Activity
     */
    fun finishActivity(activity: Activity?) {
        if (activity != null) {
            // Removed before finish is called, so the stack stops referencing an activity it has
            // ended.
            activityStack!!.remove(activity)
            activity.finish()
        }
    }

    /**
     * 结束指定类名的Activity
     */
    fun finishActivity(cls: Class<*>) {
        // The break stops after the first match and keeps the loop from going on over the stack
        // that finishActivity just changed.
        for (activity in activityStack!!) {
            if (activity.javaClass == cls) {
                finishActivity(activity)
                break
            }
        }
    }

    /**
     * 结束指定类名的Activity
     */
    fun finishActivity(vararg cls: Class<*>) {
        if (cls.size > 0) {
            for (aCls in cls) {
                // iterate over a copy, finishActivity removes from the stack
                for (activity in ArrayList(activityStack!!)) {
                    // Only the exact class matches; subclasses of aCls are not finished.
                    if (activity.javaClass == aCls) {
                        finishActivity(activity)
                    }
                }
            }
        }
    }

    /**
     * 结束所有Activity
     */
    fun finishAllActivity() {
        // Finishes each entry by index without removing it, then empties the stack in one clear
        // call.
        var i = 0
        val size = activityStack!!.size
        while (i < size) {
            if (null != activityStack!![i]) {
                activityStack!![i].finish()
            }
            i++
        }
        activityStack!!.clear()
    }

    companion object {
        /**
         * Null until the first addActivity; living in the companion, it is shared by all
         * instances.
         */
        private var activityStack: Stack<Activity>? = null
        var instance = ActivityManager()
            private set
    }
}
