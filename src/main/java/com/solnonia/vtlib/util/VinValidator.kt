/*
 * Checks a VIN in two stages, first its shape by regex and then its check digit. Each character is
 * mapped to a number, weighted by position and summed, and the sum mod 11 is compared with the
 * ninth character.
 */
package com.solnonia.vtlib.util

object VinValidator {

    private class VinCharGroup(val keys: Array<Char>, val value: Int)

    // Per-position weights for the check digit sum
    private val WEIGHTS = intArrayOf(8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2)
    /**
     * I, O and Q are in no group, so transliterate returns null for them and the VIN is rejected.
     */
    private val TRANSLITERATIONS = listOf(
        VinCharGroup(arrayOf('A', 'J'), 1),
        VinCharGroup(arrayOf('B', 'K', 'S'), 2),
        VinCharGroup(arrayOf('C', 'L', 'T'), 3),
        VinCharGroup(arrayOf('D', 'M', 'U'), 4),
        VinCharGroup(arrayOf('E', 'N', 'V'), 5),
        VinCharGroup(arrayOf('F', 'W'), 6),
        VinCharGroup(arrayOf('G', 'P', 'X'), 7),
        VinCharGroup(arrayOf('H', 'Y'), 8),
        VinCharGroup(arrayOf('R', 'Z'), 9)
    )

    fun isValidVin(vin: String?): Boolean {
        if (vin.isNullOrEmpty()) return false

        /**
         * The string must hold exactly 17 letters or digits with at least one of each, after an
         * optional leading dash.
         */
        val vinRegex = "^-?(?=.*[0-9])(?=.*[a-zA-Z])[0-9a-zA-Z]{17}$"

        if (Regex(vinRegex).containsMatchIn(vin).not()) {
            return false
        }

        val vinWithoutDashes = vin.removePrefix("-")

        val transliteratedCharacters = vinWithoutDashes.map { transliterate(it) ?: return false }

        var sum = 0
        transliteratedCharacters.forEachIndexed { index, v ->
            sum += v * WEIGHTS[index]
        }

        // The ninth character is the check digit; a remainder of 10 is written as 'X'
        val remainder = sum % 11
        val c = vinWithoutDashes[8]

        /**
         * A sum of 351 leaves remainder 10, so the ninth character must be 'X' or 'x'; a sum of
         * 350 needs the digit 9.
         */
        return if (remainder == 10 && c.uppercaseChar() == 'X') {
            true
        } else {
            c.isDigit() && remainder == c.digitToInt()
        }
    }

    private fun transliterate(character: Char): Int? {
        return if (character.isDigit()) {
            character.digitToInt()
        } else {
            val upperChar = character.uppercaseChar()
            TRANSLITERATIONS.find {
                it.keys.contains(upperChar)
            }?.value
        }
    }
}
