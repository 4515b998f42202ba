package io.github.seltarix.formx.compose

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import io.github.seltarix.formx.FieldEntry
import io.github.seltarix.formx.FieldMetadata
import io.github.seltarix.formx.FormState
import io.github.seltarix.formx.GroupEntry
import io.github.seltarix.formx.GroupMetadata
import io.github.seltarix.formx.ListEntry
import io.github.seltarix.formx.ValidationError
import kotlinx.coroutines.flow.collectLatest

/** The current errors of a field, list, item or group, by code. */
public class ValidationState(errors: List<ValidationError>) {
    public val errors: Map<String, ValidationError> = errors.associateBy { it.code }
}

/** One field of a form as its Compose fields see it: value, texts, focus, touched and errors. */
public class ComposeFieldState<T> internal constructor(
    private val form: FormState,
    private val entry: FieldEntry<T>,
) {
    public val value: T?
        get() = entry.value

    public val metadata: FieldMetadata
        get() = entry.metadata

    public val isEnabled: Boolean
        get() = form.isEnabled

    /** Whether the user has been at this field: it lost focus, or a choice was made in it. */
    public var isTouched: Boolean by mutableStateOf(false)
        private set

    /** Reported by the text fields; losing focus marks the field touched. */
    public var isFocused: Boolean = false
        set(focused) {
            if (field && !focused) markTouched()
            field = focused
        }

    private var inputErrors: List<ValidationError> by mutableStateOf(emptyList())
    private var asyncError: ValidationError? by mutableStateOf(null)

    /** Input errors first, then those of the validators. */
    public val validation: ValidationState
        get() = ValidationState(inputErrors + entry.errors() + listOfNotNull(asyncError))

    public fun update(value: T?) {
        entry.value = value
    }

    public fun markTouched() {
        isTouched = true
    }

    /** Records errors of the text as typed, such as one that does not parse, until [clearInputErrors]. */
    public fun setInputErrors(vararg errors: ValidationError) {
        inputErrors = errors.toList()
    }

    public fun clearInputErrors() {
        inputErrors = emptyList()
    }

    /** Runs the field's async validator on each new value, counting it in [pending] while it runs. */
    internal suspend fun validateAsync(pending: MutableIntState) {
        val validator = entry.asyncValidator ?: return
        snapshotFlow { entry.value }.collectLatest { value ->
            asyncError = null
            if (value != null) {
                pending.intValue++
                try {
                    asyncError = validator(value)
                } finally {
                    pending.intValue--
                }
            }
        }
    }
}

/** One item of a list, with its own errors. */
public class ComposeListItem<T> internal constructor(
    public val id: Long,
    public val value: T,
    public val isEnabled: Boolean,
    public val validation: ValidationState,
)

/** One list of a form as its Compose fields see it. */
public class ComposeListState<T> internal constructor(
    private val form: FormState,
    private val entry: ListEntry<T>,
) {
    public val items: List<ComposeListItem<T>>
        get() = entry.items.map { (id, value) ->
            ComposeListItem(id, value, form.isEnabled, ValidationState(entry.errors(value)))
        }

    public val metadata: FieldMetadata
        get() = entry.metadata

    /** The errors of all its items. */
    public val validation: ValidationState
        get() = ValidationState(entry.values.flatMap(entry::errors))

    public fun add(value: T) {
        entry.add(value)
    }

    public fun remove(id: Long) {
        entry.remove(id)
    }
}

/** One group of a form: its texts and the errors of its own rule. */
public class FormGroupState internal constructor(
    private val form: FormState,
    private val entry: GroupEntry,
) {
    public val metadata: GroupMetadata
        get() = entry.metadata

    public val validation: ValidationState
        get() = ValidationState(listOfNotNull(entry.rule.validate(form)))
}
