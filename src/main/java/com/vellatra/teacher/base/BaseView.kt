/*
 * Hands a view its presenter; in T makes the type contravariant.
 */
package com.vellatra.teacher.base

interface BaseView<in T> {

    fun setPresenter(presenter: T)

}
