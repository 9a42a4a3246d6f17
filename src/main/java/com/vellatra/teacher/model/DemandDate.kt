/*
 * Pairs a week label with an array of Boolean flags. Equality and hashing are overridden so that
 * instances with equal labels and element-wise equal arrays match.
 */
package com.vellatra.teacher.model

import java.util.Arrays

data class DemandDate (
        val week: String,
        var ch : Array<Boolean>
) {
    // compare the array by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DemandDate

        if (week != other.week) return false
        if (!Arrays.equals(ch, other.ch)) return false

        return true
    }

    /**
     * Combines the label hash with the array's content hash, so instances that are equal by equals
     * always hash alike.
     */
    override fun hashCode(): Int {
        var result = week.hashCode()
        result = 31 * result + Arrays.hashCode(ch)
        return result
    }
}
