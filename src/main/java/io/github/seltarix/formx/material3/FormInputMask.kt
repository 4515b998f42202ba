/*
 * Applies a digit mask in which each '#' slot takes one digit and other characters are literals;
 * format normalizes input first, then walks the pattern.
 */
package io.github.seltarix.formx.material3

public data class FormInputMask(
    public val pattern: String,
) {
    private val slotCount: Int
        get() = pattern.count { it == '#' }

    init {
        require(pattern.contains('#')) { "A mask must contain at least one '#' placeholder." }
    }

    /**
     * Keeps only digits, capped at the slot count; pattern "###-##" turns "a1b2c3d4e5f6" into
     * "12345".
     */
    public fun normalize(value: String): String = value.filter { it.isDigit() }.take(slotCount)

    public fun format(value: String): String {
        val digits = normalize(value)
        var digitIndex = 0
        return buildString {
            pattern.forEach { patternCharacter ->
                if (patternCharacter == '#') {
                    // With pattern "###-##", "1234" gives "123-4" but "123" gives "123", since a
                    // literal needs a digit after it.
                    if (digitIndex < digits.length) {
                        append(digits[digitIndex])
                        digitIndex += 1
                    }
                } else if (digitIndex > 0 && digitIndex < digits.length) {
                    // Literal mask characters are only emitted between digits, never leading or trailing.
                    append(patternCharacter)
                }
            }
        }
    }
}
