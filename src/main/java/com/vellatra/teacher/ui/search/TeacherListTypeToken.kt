/*
 * Gives Gson the generic list type for parsing teacher search replies.
 */
package com.vellatra.teacher.ui.search

import com.google.gson.reflect.TypeToken
import com.vellatra.teacher.model.TeacherModel

class TeacherListTypeToken : TypeToken<List<TeacherModel?>?>()
