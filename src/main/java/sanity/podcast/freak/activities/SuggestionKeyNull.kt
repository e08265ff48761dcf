/*
 * Function object that ignores its argument and returns null for every item.
 */
package sanity.podcast.freak.activities

object SuggestionKeyNull : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
