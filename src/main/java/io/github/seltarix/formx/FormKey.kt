package io.github.seltarix.formx

/** Identifies a field of a [FormState]; the field's value is `T?`. */
public data class FormKey<T>(public val name: String)

/** Identifies a list of a [FormState]; its items are `T`. */
public data class ListKey<T>(public val name: String)
