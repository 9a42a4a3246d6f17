package com.vellatra.teacher.base

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * Sets the subclass's layout before anything else, so views exist as soon as super.onCreate
 * returns, then hands the starting intent to handleIntent.
 */
abstract class BaseActivity : AppCompatActivity() {

    protected abstract fun getContentViewId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getContentViewId())
        handleIntent(intent)
    }

    protected open fun handleIntent(intent: Intent) {}
}
