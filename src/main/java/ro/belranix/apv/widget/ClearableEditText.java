/*
 * Puts a clear icon in the end slot of an EditText while it holds text, and empties the field when
 * a touch lifts over that icon. The widget listens to its own text changes and touches. Setting
 * the text to empty fires onTextChanged, which hides the icon again.
 */
package ro.belranix.apv.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * An EditText that shows a clear icon at its end while it holds text; touching the icon empties it.
 */
public class ClearableEditText extends EditText implements TextWatcher, View.OnTouchListener {

	private Drawable imgClear;

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		imgClear = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_close_clear_cancel);
		// The bounds must be set because setCompoundDrawables, unlike its WithIntrinsicBounds
		// variant, draws a drawable only within the bounds already set on it.
		imgClear.setBounds(0, 0, imgClear.getIntrinsicWidth(), imgClear.getIntrinsicHeight());
		addTextChangedListener(this);
		setOnTouchListener(this);
		setClearIconVisible(false);
	}

	private void setClearIconVisible(boolean visible) {
		Drawable[] d = getCompoundDrawables();
		// Keeps the start, top and bottom drawables and swaps only the end one.
		setCompoundDrawables(d[0], d[1], visible ? imgClear : null, d[3]);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A touch counts only while the icon is shown and lands right of the icon's left edge.
		// Down and move events there are consumed too, so they do not move the cursor.
		if (getCompoundDrawables()[2] != null && event.getX() > getWidth() - getPaddingRight() - imgClear.getIntrinsicWidth()) {
			if (event.getAction() == MotionEvent.ACTION_UP)
				setText("");
			return true;
		}
		return false;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		setClearIconVisible(s.length() > 0);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
