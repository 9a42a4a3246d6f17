package com.vellatra.teacher.ui.main

/**
 * File-private key. Code that writes and reads this argument must use the same string.
 */
private const val ARG_TYPE = "type"
