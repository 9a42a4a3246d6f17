/*
 * Subclassing TypeToken keeps the generic type List<Demand> at runtime, so Gson can turn a JSON
 * array into a list of Demand objects.
 */
package com.vellatra.teacher.ui.main

import com.google.gson.reflect.TypeToken
import com.vellatra.teacher.model.Demand

class StudentListTypeToken : TypeToken<List<Demand>>()
