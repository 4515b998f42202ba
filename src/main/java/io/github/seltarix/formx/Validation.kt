package io.github.seltarix.formx

/** A failed check: a [code] that names it and the [arguments] that a message about it can use. */
public data class ValidationError(
    public val code: String,
    public val arguments: Map<String, Any?> = emptyMap(),
)

/** Checks one value: returns the error found, or null when the value passes. */
public fun interface Validator<T> {
    public fun validate(value: T): ValidationError?
}
