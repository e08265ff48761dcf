/*
 * Applies the transform to the list item at a given index; out-of-range indices throw.
 */
package sanity.podcast.freak.activities

class SuggestionIndexMapperAlt(
    private val transform: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = transform(items[index])
}
