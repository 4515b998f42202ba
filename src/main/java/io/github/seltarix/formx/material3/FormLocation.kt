/*
 * Holds a labeled geographic point; construction throws IllegalArgumentException when latitude or
 * longitude lies outside its degree range.
 */
package io.github.seltarix.formx.material3

public data class FormLocation(
    val id: String,
    val label: String,
    val latitude: Double,
    val longitude: Double,
) {
    init {
        require(latitude in -90.0..90.0) { "latitude must be between -90 and 90." }
        require(longitude in -180.0..180.0) { "longitude must be between -180 and 180." }
    }
}
