/*
 * Enables a button only while every watched EditText holds text, rechecking after each edit to any
 * of them.
 */
package com.draritia.pppbase;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

/**
 * Keeps a button enabled only while every watched field holds text.
 */
public class FieldWatcher implements TextWatcher {
	private final Button button;
	private EditText[] fields = {};

	FieldWatcher(Button button) {
		this.button = button;
	}

	void watch(EditText... fields) {
		this.fields = fields;
		for (EditText field : fields)
			field.addTextChangedListener(this);
		// Sets the button's state at once, before any typing; the null Editable is never read.
		afterTextChanged(null);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable ignored) {
		boolean filled = true;
		// With no fields, filled stays true and the button is enabled.
		for (EditText field : fields)
			filled &= field.getText().length() > 0;
		button.setEnabled(filled);
	}
}
