/*
 * Supplies RxJava's shared io Scheduler through one eagerly created instance; the private
 * constructor leaves getInstance as the only way in.
 */
package com.vellatra.teacher.utils.schedulers

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

class SchedulerProvider private constructor() : BaseSchedulerProvider {

    override fun io(): Scheduler = Schedulers.io()

    companion object {
        private val INSTANCE = SchedulerProvider()

        @JvmStatic
        fun getInstance(): SchedulerProvider = INSTANCE
    }
}
