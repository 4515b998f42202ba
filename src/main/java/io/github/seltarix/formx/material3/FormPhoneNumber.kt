/*
 * Phone number split into country, dialing code and national digits, each checked at construction.
 */
package io.github.seltarix.formx.material3

public data class FormPhoneNumber(
    val countryIsoCode: String,
    val dialingCode: String,
    val nationalNumber: String,
) {
    init {
        require(countryIsoCode.length == 2) { "countryIsoCode must use ISO 3166-1 alpha-2 format." }
        require(dialingCode.startsWith('+')) { "dialingCode must start with '+'." }
        // An empty nationalNumber passes, because all() is true for an empty string.
        require(nationalNumber.all(Char::isDigit)) { "nationalNumber must contain only digits." }
    }

    /**
     * Joins with no separator, e.g. "+44" and "7700" give "+447700".
     */
    public val internationalNumber: String
        get() = "$dialingCode$nationalNumber"
}
