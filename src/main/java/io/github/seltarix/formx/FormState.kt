package io.github.seltarix.formx

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The texts shown with a field or a list. */
public data class FieldMetadata(
    public val label: String? = null,
    public val placeholder: String? = null,
    public val description: String? = null,
)

/** The texts shown with a group. */
public data class GroupMetadata(
    public val title: String? = null,
    public val description: String? = null,
)

/**
 * A form: the fields, lists and groups that [define] declares, and their current values.
 *
 * Values are snapshot state, so Compose code that reads them follows their changes.
 */
public class FormState(define: FormState.() -> Unit = {}) {
    internal val fields: MutableMap<FormKey<*>, FieldEntry<*>> = LinkedHashMap()
    internal val lists: MutableMap<ListKey<*>, ListEntry<*>> = LinkedHashMap()
    internal val groups: MutableMap<String, GroupEntry> = LinkedHashMap()

    /** Whether the form's fields take input; a caller turns it off while, say, it submits. */
    public var isEnabled: Boolean by mutableStateOf(true)

    /** True while a field or a list holds other values than it started with. */
    public val isDirty: Boolean
        get() = fields.values.any { it.value != it.initial } || lists.values.any { it.values != it.initial }

    init {
        define()
    }

    /**
     * Declares the field [key]. [validators] run on its value when that is not null;
     * [asyncValidator] too, each time the value changes, while the form is shown.
     */
    public fun <T> field(
        key: FormKey<T>,
        initial: T? = null,
        label: String? = null,
        placeholder: String? = null,
        description: String? = null,
        validators: List<Validator<T>> = emptyList(),
        asyncValidator: (suspend (T) -> ValidationError?)? = null,
    ) {
        fields[key] = FieldEntry(FieldMetadata(label, placeholder, description), initial, validators, asyncValidator)
    }

    /** Declares the list [key]; [validators] run on each of its items. */
    public fun <T> list(
        key: ListKey<T>,
        initial: List<T> = emptyList(),
        label: String? = null,
        description: String? = null,
        validators: List<Validator<T>> = emptyList(),
    ) {
        lists[key] = ListEntry(FieldMetadata(label = label, description = description), initial, validators)
    }

    /** Declares the group [name], whose [rule] checks its fields together. */
    public fun group(
        name: String,
        title: String? = null,
        description: String? = null,
        rule: Validator<FormState>,
    ) {
        groups[name] = GroupEntry(GroupMetadata(title, description), rule)
    }

    public operator fun <T> get(key: FormKey<T>): T? = fieldEntry(key).value

    public operator fun <T> set(key: FormKey<T>, value: T?) {
        fieldEntry(key).value = value
    }

    public operator fun <T> get(key: ListKey<T>): List<T> = listEntry(key).values

    @Suppress("UNCHECKED_CAST")
    internal fun <T> fieldEntry(key: FormKey<T>): FieldEntry<T> =
        requireNotNull(fields[key]) { "The form has no field '${key.name}'." } as FieldEntry<T>

    @Suppress("UNCHECKED_CAST")
    internal fun <T> listEntry(key: ListKey<T>): ListEntry<T> =
        requireNotNull(lists[key]) { "The form has no list '${key.name}'." } as ListEntry<T>
}

internal class FieldEntry<T>(
    val metadata: FieldMetadata,
    val initial: T?,
    private val validators: List<Validator<T>>,
    val asyncValidator: (suspend (T) -> ValidationError?)?,
) {
    var value: T? by mutableStateOf(initial)

    fun errors(): List<ValidationError> =
        value?.let { value -> validators.mapNotNull { it.validate(value) } }.orEmpty()
}

internal class ListEntry<T>(
    val metadata: FieldMetadata,
    val initial: List<T>,
    private val validators: List<Validator<T>>,
) {
    private var nextId = 0L
    val items: MutableList<Pair<Long, T>> = mutableStateListOf()
    val values: List<T>
        get() = items.map { it.second }

    init {
        initial.forEach(::add)
    }

    fun add(value: T) {
        items.add(nextId++ to value)
    }

    fun remove(id: Long) {
        items.removeAll { it.first == id }
    }

    fun replaceAll(values: List<T>) {
        items.clear()
        values.forEach(::add)
    }

    fun errors(value: T): List<ValidationError> = validators.mapNotNull { it.validate(value) }
}

internal class GroupEntry(val metadata: GroupMetadata, val rule: Validator<FormState>)
