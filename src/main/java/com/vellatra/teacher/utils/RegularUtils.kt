package com.vellatra.teacher.utils

object RegularUtils {
    private val MOBILE_EXACT = Regex("^1[3-9]\\d{9}$")
    private val ID_CARD15 = Regex("^[1-9]\\d{7}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}$")
    private val ID_CARD18 = Regex("^[1-9]\\d{5}(18|19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}[\\dXx]$")

    /**
     * A mainland mobile number: 11 digits starting with 13 to 19.
     */
    fun isMobileExact(input: CharSequence?): Boolean {
        return input != null && MOBILE_EXACT.matches(input)
    }

    /**
     * An 18-digit ID card number: area, yyyyMMdd birth date, sequence, and a digit or X.
     */
    fun isIDCard18(input: String?): Boolean {
        return input != null && ID_CARD18.matches(input)
    }

    /**
     * A 15-digit ID card number of the old form: area, yyMMdd birth date, sequence.
     */
    fun isIDCard15(input: String?): Boolean {
        return input != null && ID_CARD15.matches(input)
    }
}
