/*
 * Builds a fixed-width text-entry dialog whose OK label and prefilled text depend on type.
 * REPLY_TWITTER prefixes nomePostOriginale with "@", and SHARE_LINKEDIN uses it unchanged. Any
 * other type keeps the layout's defaults. OK passes non-empty text to onTextEntered and then
 * dismisses.
 */
package com.elnemex.components;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.elnemex.pinevent.R;

/**
 * Text-entry dialog. type selects the button label and prefilled text, and subclasses override
 * onTextEntered() to receive the text.
 */
public class PopupOneButton extends AppCompatDialog implements View.OnClickListener {

	private WindowManager mWindowManager;
	private float mScale;
	public static final int REPLY_TWITTER = 0;
	public static final int SHARE_LINKEDIN = 1;

	AppCompatEditText et;
	String name;
	String nomePostOriginale;
	int type;
	Context context;

	public PopupOneButton(Context c,String name, String nomePostOriginale, int type) {
		super(c);
		this.type = type;
		context = c;
		this.name = name;
		this.nomePostOriginale =nomePostOriginale;
	}

	private int mWidth = 300;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_one_button);
		DisplayMetrics metrics = new DisplayMetrics();
		mWindowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		mWindowManager.getDefaultDisplay().getMetrics(metrics);
		mScale = metrics.scaledDensity;
		// 300 scaled pixels times scaledDensity, e.g. 600 pixels at density 2.0; the height wraps
		// the content.
		int width = ((int) (mWidth * mScale));
		getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		AppCompatButton  btn_ok = (AppCompatButton) findViewById(R.id.ok);
		final Button btn_annulla = (Button) findViewById(R.id.annulla);
		et = (AppCompatEditText) findViewById(R.id.editText);
		if (type == REPLY_TWITTER) {
			btn_ok.setText(R.string.tweet);
			// E.g. nomePostOriginale "abc" prefills the field with "@abc".
			et.setText("@" + nomePostOriginale);
		}else if (type== SHARE_LINKEDIN){
			btn_ok.setText(R.string.condividi_lk);
			et.setText(nomePostOriginale);
		}
		btn_annulla.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		btn_ok.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Only an exactly empty field keeps the dialog open; whitespace-only text is passed to
		// onTextEntered.
		if (!et.getText().toString().equals("")) {
			onTextEntered(et.getText().toString());
			dismiss();
		}
	}

	public void onTextEntered(String string) {
	}
}
