/*
 * Orders strings case-insensitively by comparing their lowercased forms.
 */
package club.sydelix.shared

internal class AdhocTitleComparator : Comparator<String> {
    override fun compare(a: String, b: String) =
        a.lowercase().compareTo(b.lowercase())
}
