/*
 * Supplies the Scheduler for background work, so callers can take another implementation.
 */
package com.vellatra.teacher.utils.schedulers

import io.reactivex.Scheduler

interface BaseSchedulerProvider {
    fun io(): Scheduler
}
