package io.github.seltarix.formx.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import io.github.seltarix.formx.FormKey
import io.github.seltarix.formx.FormState
import io.github.seltarix.formx.ListKey
import io.github.seltarix.formx.ValidationError
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** What an error summary shows of a form. */
public interface FormErrorScope {
    /** The form's current errors: its fields', list items', groups' and input errors. */
    public val errors: List<ValidationError>

    /** True while an async validator is still running. */
    public val isPending: Boolean
}

/** A form as its Compose fields see it; get one with [rememberComposeFormState]. */
public class ComposeFormState internal constructor(form: FormState) : FormErrorScope {
    private val fields = form.fields.mapValues { (_, entry) -> ComposeFieldState(form, entry) }
    private val lists = form.lists.mapValues { (_, entry) -> ComposeListState(form, entry) }
    private val groups = form.groups.mapValues { (_, entry) -> FormGroupState(form, entry) }
    private val pending = mutableIntStateOf(0)

    override val errors: List<ValidationError>
        get() = (fields.values.map { it.validation } + lists.values.map { it.validation } +
            groups.values.map { it.validation }).flatMap { it.errors.values }

    override val isPending: Boolean
        get() = pending.intValue > 0

    @Suppress("UNCHECKED_CAST")
    public fun <T> field(key: FormKey<T>): ComposeFieldState<T> =
        requireNotNull(fields[key]) { "The form has no field '${key.name}'." } as ComposeFieldState<T>

    @Suppress("UNCHECKED_CAST")
    public fun <T> list(key: ListKey<T>): ComposeListState<T> =
        requireNotNull(lists[key]) { "The form has no list '${key.name}'." } as ComposeListState<T>

    public fun group(name: String): FormGroupState =
        requireNotNull(groups[name]) { "The form has no group '$name'." }

    internal suspend fun validateAsync(): Unit = coroutineScope {
        fields.values.forEach { field -> launch { field.validateAsync(pending) } }
    }
}

/** Whether a form has changes; see [rememberFormStatus]. */
public class FormStatus internal constructor(form: FormState) {
    public val isDirty: Boolean by derivedStateOf { form.isDirty }
}

@Composable
public fun FormState.rememberFormStatus(): FormStatus = remember(this) { FormStatus(this) }

/**
 * The Compose states of this form's fields, lists and groups. Its values are kept across
 * recreation through [savers], and its async validators run while it is in composition.
 */
@Composable
public fun FormState.rememberComposeFormState(
    savers: FormValueSaversBuilder.() -> Unit = {},
): ComposeFormState {
    val form = this
    val builder = remember(form) { FormValueSaversBuilder(form).apply(savers) }
    rememberSaveable(
        form,
        saver = Saver<FormState, HashMap<String, Any?>>(
            save = { builder.save() },
            restore = { saved -> form.also { builder.restore(saved) } },
        ),
    ) { form }
    val state = remember(form) { ComposeFormState(form) }
    LaunchedEffect(state) { state.validateAsync() }
    return state
}
