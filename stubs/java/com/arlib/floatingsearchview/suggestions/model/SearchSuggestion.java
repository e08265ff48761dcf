// Stand-in for FloatingSearchView's com.arlib.floatingsearchview.suggestions.model.SearchSuggestion
// (com.github.arimorty:floatingsearchview, served only pre-AndroidX): the type of a clicked
// suggestion. This stand-in lists no suggestions.
package com.arlib.floatingsearchview.suggestions.model;

public interface SearchSuggestion {
}
