/*
 * Maps numeric status codes to enum constants; fromInt throws NoSuchElementException for unmatched
 * values.
 */
package com.galdemex.android.jobj

enum class AppStatus(var value: Int) {
    DeActive(0),
    Active(1);

    companion object {
        fun fromInt(value: Int) = AppStatus.values().first { it.value == value }
    }
}
