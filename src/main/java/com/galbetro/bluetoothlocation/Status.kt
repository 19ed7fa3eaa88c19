/*
 * Parses status letter "A" as VALID, "V" as INVALID, anything else null.
 */
package com.galbetro.bluetoothlocation

enum class Status {
    VALID, INVALID;

    companion object {
        fun parse(s: String?) = when (s) {
            "A" -> VALID
            "V" -> INVALID
            else -> null
        }
    }
}
