// Stand-in for FloatingSearchView (com.github.arimorty:floatingsearchview), which is served only
// as a pre-AndroidX AAR (support library classes) and so can't be used here. A search bar: an
// EditText whose IME search action (or Enter) hands the query to the OnSearchListener.
package com.arlib.floatingsearchview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

public class FloatingSearchView extends FrameLayout {

    private final EditText queryInput;
    private OnSearchListener onSearchListener;

    public FloatingSearchView(Context context) {
        this(context, null);
    }

    public FloatingSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        queryInput = new EditText(context);
        queryInput.setSingleLine(true);
        queryInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The layout's android:hint becomes the input's hint.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
        queryInput.setHint(a.getText(0));
        a.recycle();
        queryInput.setOnEditorActionListener((v, actionId, event) -> {
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter) return false;
            setSearchFocused(false);
            if (onSearchListener != null) {
                onSearchListener.onSearchAction(queryInput.getText().toString());
            }
            return true;
        });
        addView(queryInput, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnSearchListener(OnSearchListener listener) {
        onSearchListener = listener;
    }

    /**
     * Focuses the input and shows the keyboard, or clears the focus and hides it.
     *
     * @return whether the focus changed
     */
    public boolean setSearchFocused(boolean focused) {
        if (focused == queryInput.hasFocus()) return false;
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focused) {
            queryInput.requestFocus();
            if (imm != null) imm.showSoftInput(queryInput, InputMethodManager.SHOW_IMPLICIT);
        } else {
            queryInput.clearFocus();
            if (imm != null) imm.hideSoftInputFromWindow(queryInput.getWindowToken(), 0);
        }
        return true;
    }

    public interface OnSearchListener {
        void onSuggestionClicked(SearchSuggestion searchSuggestion);

        void onSearchAction(String currentQuery);
    }
}
