package io.github.seltarix.formx.material3

internal object FormPickersFormTimePickerFieldClosure1x1 : (Int) -> String {
    override fun invoke(value: Int): String = formatFormTime(value)
}
