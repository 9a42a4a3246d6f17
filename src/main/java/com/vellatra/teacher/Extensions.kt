package com.vellatra.teacher

import android.content.Context
import android.widget.Toast

import androidx.fragment.app.Fragment

fun showToast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}

fun showToast(fragment: Fragment, msg: String) {
    showToast(fragment.requireContext(), msg)
}

@JvmName("contextShowToast")
fun Context.showToast(msg: String) {
    showToast(this, msg)
}

@JvmName("fragmentShowToast")
fun Fragment.showToast(msg: String) {
    showToast(this, msg)
}

private val SUBJECT_IMAGES = mapOf(
        "数学" to R.drawable.ic_subject_math,
        "英语" to R.drawable.ic_subject_english,
        "语文" to R.drawable.ic_subject_chinese,
        "物理" to R.drawable.ic_subject_physics,
        "化学" to R.drawable.ic_subject_chemistry,
        "生物" to R.drawable.ic_subject_biology,
        "政治" to R.drawable.ic_subject_politics,
        "历史" to R.drawable.ic_subject_history,
        "地理" to R.drawable.ic_subject_geography,
        "奥数" to R.drawable.ic_subject_olympiad,
        "科学" to R.drawable.ic_subject_science,
        "不限" to R.drawable.ic_subject_all
)

/**
 * The icon of a subject name; names the app does not know get a default icon.
 */
fun getSubjectImage(subject: String): Int {
    return SUBJECT_IMAGES[subject] ?: R.drawable.ic_subject_default
}

@JvmName("stringGetSubjectImage")
fun String.getSubjectImage(): Int = getSubjectImage(this)

private val REGION_SUFFIXES = charArrayOf('省', '市', '区', '县')

/**
 * Drops one trailing 省/市/区/县, so "上海市" becomes "上海". A name without one, such as an
 * already trimmed "上海", is returned as it is.
 */
fun removeLastWord(s: String): String {
    return if (s.isNotEmpty() && s.last() in REGION_SUFFIXES) s.dropLast(1) else s
}

@JvmName("stringRemoveLastWord")
fun String.removeLastWord(): String = removeLastWord(this)
