/*
 * Holds the setup screen's colours as packed ARGB Ints. toInt keeps the bits, so opaque colours
 * come out negative; for example, fieldColor is -1.
 */
package app.ui

/** Colours of the setup screen. */
object Palette {
    const val background = 0xFFF3F4F6.toInt()
    const val titleColor = 0xFF111827.toInt()
    // The error line under the field.
    const val subtitleColor = 0xFFB91C1C.toInt()
    const val hintColor = 0xFF6B7280.toInt()
    const val fieldColor = 0xFFFFFFFF.toInt()
    const val buttonColor = 0xFF0F766E.toInt()
    val strokeColor: Int? = 0xFFD1D5DB.toInt()
}
