/*
 * Checks user text for emptiness, e-mail shape and emoji, using plain string and regex tests.
 */
package com.jalvetec.framework.utils.dataValidation

import java.util.regex.Pattern

object FormatValidationTools {
    private val EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")

    /**
     * Text made only of whitespace does not count as empty here.
     */
    fun isEmpty(str: CharSequence?): Boolean = str == null || str.isEmpty()

    fun isEmail(str: String?): Boolean = str != null && EMAIL.matcher(str.trim()).matches()

    /**
     * True if any code point lies outside the Basic Multilingual Plane (emoji and other
     * supplementary symbols) or in the symbol blocks that hold the older emoji.
     */
    fun containsEmoji(str: String?): Boolean {
        if (str == null) return false
        var i = 0
        while (i < str.length) {
            // codePointAt joins a surrogate pair into one code point, and charCount below then
            // steps past both chars.
            val cp = str.codePointAt(i)
            // U+200D is the Unicode zero-width joiner and U+FE00..U+FE0F are the variation
            // selectors; both appear inside emoji sequences.
            if (Character.isSupplementaryCodePoint(cp) || cp in 0x2600..0x27BF || cp in 0x2B00..0x2BFF || cp == 0x200D || cp in 0xFE00..0xFE0F) {
                return true
            }
            i += Character.charCount(cp)
        }
        return false
    }
}
