package com.vellatra.teacher.utils

object RegularUtils {
    private val MOBILE_EXACT = Regex("^1[3-9]\\d{9}$")
    private val ID_CARD15 = Regex("^[1-9]\\d{7}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}$")
    private val ID_CARD18 = Regex("^[1-9]\\d{5}(18|19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}[\\dXx]$")
    private val ID_WEIGHTS = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    private const val ID_CHECK_CODES = "10X98765432"

    /**
     * A mainland mobile number: 11 digits starting with 13 to 19.
     */
    fun isMobileExact(input: CharSequence?): Boolean {
        return input != null && MOBILE_EXACT.matches(input)
    }

    /**
     * An 18-digit ID card number whose last character is the checksum of the first 17.
     */
    fun isIDCard18(input: String?): Boolean {
        if (input == null || !ID_CARD18.matches(input)) return false
        var sum = 0
        for (i in 0 until 17) {
            sum += (input[i] - '0') * ID_WEIGHTS[i]
        }
        return ID_CHECK_CODES[sum % 11] == input[17].uppercaseChar()
    }

    /**
     * A 15-digit ID card number of the old form: area, yyMMdd birth date, sequence.
     */
    fun isIDCard15(input: String?): Boolean {
        return input != null && ID_CARD15.matches(input)
    }
}
