/*
 * Splits on commas, trims each piece and drops blank pieces. Empty or all-comma input therefore
 * gives an empty string.
 */
package text

object Strings {
    // A job label in the feed's form: order numbers joined by ", " ("A12 ,B7" gives "A12, B7").
    @JvmStatic
    fun normalize(label: String): String =
        label.split(',').map { it.trim() }.filter { it.isNotEmpty() }.joinToString(", ")
}
