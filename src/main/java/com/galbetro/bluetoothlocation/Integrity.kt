/*
 * Maps one-letter mode codes to enum values with case-sensitive matching; any other value,
 * including null for a missing trailing field, yields null.
 */
package com.galbetro.bluetoothlocation

enum class Integrity {
    AUTONOMOUS,
    DIFFERENTIAL,
    ESTIMATED,
    NOT_VALID,
    SIMULATOR;

    companion object {
        fun parse(s: String?): Integrity? {
            return when (s) {
                "A" -> AUTONOMOUS
                "D" -> DIFFERENTIAL
                "E" -> ESTIMATED
                "N" -> NOT_VALID
                "S" -> SIMULATOR
                else -> null
            }
        }
    }
}
