package io.github.seltarix.formx.compose

import io.github.seltarix.formx.FormKey
import io.github.seltarix.formx.FormState
import io.github.seltarix.formx.ListKey

/**
 * Says how the values of a form are saved across recreation. A value without a saver of its own
 * is saved as it is, which suits the types a Bundle takes (String, Int, Long...).
 */
public class FormValueSaversBuilder internal constructor(private val form: FormState) {
    private val savers = HashMap<String, Pair<() -> Any?, (Any?) -> Unit>>()

    init {
        @Suppress("UNCHECKED_CAST")
        form.fields.keys.forEach { key -> value(key as FormKey<Any?>, save = { it }, restore = { it }) }
        @Suppress("UNCHECKED_CAST")
        form.lists.keys.forEach { key -> value(key as ListKey<Any?>, save = { it }, restore = { it }) }
    }

    public fun <T> value(key: FormKey<T>, save: (T?) -> Any?, restore: (Any?) -> T?) {
        savers["field:${key.name}"] = Pair({ save(form[key]) }, { saved -> form[key] = restore(saved) })
    }

    public fun <T> value(key: ListKey<T>, save: (T) -> Any?, restore: (Any?) -> T) {
        savers["list:${key.name}"] = Pair(
            { ArrayList(form[key].map(save)) },
            { saved -> form.listEntry(key).replaceAll((saved as List<*>).map(restore)) },
        )
    }

    internal fun save(): HashMap<String, Any?> = savers.mapValuesTo(HashMap()) { (_, saver) -> saver.first() }

    internal fun restore(saved: Map<String, Any?>) {
        saved.forEach { (name, value) -> savers[name]?.second?.invoke(value) }
    }
}
