package sanity.podcast.freak.activities

// Maps a list index to the value the transform yields for the item at that index.
class SuggestionIndexMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = transform(items[index])
}
