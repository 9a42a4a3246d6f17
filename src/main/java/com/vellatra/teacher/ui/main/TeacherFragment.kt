package com.vellatra.teacher.ui.main

/**
 * These keys are private to this file, so the same names in StudentFragment.kt don't clash.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
