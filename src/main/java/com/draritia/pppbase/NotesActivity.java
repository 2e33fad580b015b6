package com.draritia.pppbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.draritia.PPPThurstonCountyMedicOne.R;

/**
 * Edits the note of one entry: "text" and "UID" in, "note" and "UID" back on Save.
 */
public class NotesActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notes);

		final EditText text = findViewById(R.id.notesText);
		// A missing "text" extra leaves the field empty.
		text.setText(getIntent().getStringExtra("text"));

		// Only Save sets a result; leaving any other way returns RESULT_CANCELED with no data.
		findViewById(R.id.notesSaveButton).setOnClickListener(v -> {
			Intent result = new Intent();
			result.putExtra("note", text.getText().toString());
			// The UID is handed back so the caller knows whose note this is; -1 when the intent
			// had none.
			result.putExtra("UID", getIntent().getIntExtra("UID", -1));
			setResult(RESULT_OK, result);
			finish();
		});
	}
}
