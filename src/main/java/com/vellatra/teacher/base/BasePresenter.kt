/*
 * Declares start and stop, the two calls each presenter must implement.
 */
package com.vellatra.teacher.base

interface BasePresenter {
    fun start()

    fun stop()
}
