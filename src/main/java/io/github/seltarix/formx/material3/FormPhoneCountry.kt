/*
 * Phone country entry whose construction throws unless isoCode has two characters and dialingCode
 * starts with '+'.
 */
package io.github.seltarix.formx.material3

public data class FormPhoneCountry(
    val isoCode: String,
    val dialingCode: String,
    val label: String,
) {
    init {
        require(isoCode.length == 2) { "isoCode must use ISO 3166-1 alpha-2 format." }
        require(dialingCode.startsWith('+')) { "dialingCode must start with '+'." }
    }
}
