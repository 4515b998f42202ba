/*
 * Holds a date range as start and end epoch milliseconds.
 */
package io.github.seltarix.formx.material3

public data class FormDateRange(
    val startEpochMillis: Long,
    val endEpochMillis: Long,
)
