/*
 * Page-number dialog whose views are inflated and wired in onStart. OK passes non-empty field text
 * to onTextEntered and then dismisses; cancel only dismisses.
 */
package com.elnemex.components;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elnemex.pinevent.R;
import com.elnemex.utility.PLog;

/**
 * Page-number dialog. Subclasses override onTextEntered() to receive the entered text.
 */
public class DialogGoToPage extends Dialog implements View.OnClickListener {
	int value = 0;
	EditText number;
	Context context;

	public DialogGoToPage(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onStart() {

		PLog.d(context, "onStart");
		super.onStart();
		// Set in onStart rather than onCreate, so the views, and the field's contents, are rebuilt
		// each time the dialog starts.
		setContentView(R.layout.dialog_insert_page);
		Button btn_ok = (Button) findViewById(R.id.ok);
		Button btn_annulla = (Button) findViewById(R.id.annulla);
		number = (EditText) findViewById(R.id.number);
		btn_ok.setOnClickListener(this);
		btn_annulla.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Empty text leaves the dialog open and skips onTextEntered; any other text is passed
		// exactly as typed, without parsing.
		if (number != null && number.getText() != null
				&& !number.getText().toString().equals("")) {
			onTextEntered(number.getText().toString());
			dismiss();
		}
	}

	public void onTextEntered(String string) {
	}
}
