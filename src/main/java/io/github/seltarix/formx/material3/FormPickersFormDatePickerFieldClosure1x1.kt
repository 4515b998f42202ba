package io.github.seltarix.formx.material3

internal object FormPickersFormDatePickerFieldClosure1x1 : (Long) -> String {
    override fun invoke(value: Long): String = formatFormDate(value)
}
