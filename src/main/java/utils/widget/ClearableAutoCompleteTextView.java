/*
 * Adds a clear icon to an autocomplete field. A text watcher puts the icon in the right
 * compound-drawable slot while the field holds text. Lifting a finger over that icon empties the
 * field, which in turn hides the icon.
 */
package utils.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * The place-search field: an AutoCompleteTextView with an "x" at its right end, shown while it
 * holds text, that empties it when tapped.
 */
public class ClearableAutoCompleteTextView extends AutoCompleteTextView {
    private Drawable mClear;

    public ClearableAutoCompleteTextView(Context context) {
        super(context);
        init();
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mClear = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_close_clear_cancel);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showClear(s.length() > 0);
            }
        });
        // Sets the icon for text the superclass constructor has already placed, such as text given
        // in the layout.
        showClear(getText().length() > 0);
    }

    private void showClear(boolean show) {
        Drawable[] d = getCompoundDrawables();
        // Slots run left, top, right, bottom; only the right one changes, so the other drawables
        // are kept.
        setCompoundDrawablesWithIntrinsicBounds(d[0], d[1], show ? mClear : null, d[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        // With width 500, right padding 20 and a 48-pixel icon, a lift at x 432 or more clears the
        // field; the superclass still handles the event first.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - mClear.getIntrinsicWidth()) {
            setText("");
        }
        return handled;
    }
}
