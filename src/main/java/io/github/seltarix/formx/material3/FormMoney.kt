/*
 * Pairs a Long amount with a currency code; construction throws unless the code has exactly three
 * characters.
 */
package io.github.seltarix.formx.material3

public data class FormMoney(
    val amountMinor: Long,
    val currencyCode: String,
) {
    init {
        require(currencyCode.length == 3) { "currencyCode must be an ISO 4217 code." }
    }
}
