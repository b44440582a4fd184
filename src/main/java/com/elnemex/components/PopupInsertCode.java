/*
 * Builds a fixed-width text-entry dialog in onCreate. The width is 300 scaled pixels converted
 * through the display's scaledDensity. The OK button is relabeled, the field is made single-line,
 * and the title view shows the string resource given to the constructor.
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
import android.widget.TextView;

import com.elnemex.pinevent.R;

/**
 * Dialog with a single-line text field and a title taken from the string resource id
 * resourceString. Subclasses override onTextEntered().
 */
public class PopupInsertCode extends AppCompatDialog implements View.OnClickListener {

	private WindowManager mWindowManager;
	private float mScale;
	public static final int CHECK = 0;
	public static final int SHARE_LINKEDIN = 1;

	AppCompatEditText et;
	int type;
	Context context;
	TextView title;
	int resourceString;

	public PopupInsertCode(Context c, int type, int resourceString) {
		super(c);
		this.type = type;
		context = c;
		this.resourceString = resourceString;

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
		// 300 × scaledDensity, e.g. 900 pixels at density 3.0; the height wraps the content.
		int width = ((int) (mWidth * mScale));
		getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		AppCompatButton btn_ok = (AppCompatButton) findViewById(R.id.ok);
		btn_ok.setText(getContext().getString(R.string.ok));

		Button btn_annulla = (Button) findViewById(R.id.annulla);
		et = (AppCompatEditText) findViewById(R.id.editText);
		et.setSingleLine(true);
		// The id comes from the Facebook SDK's R class, so popup_one_button must contain a view
		// with that id, or the next line fails on a null view.
		title = (TextView) findViewById(com.facebook.R.id.title);
		title.setVisibility(View.VISIBLE);
		// resourceString must be a valid string resource id, or getString throws
		// Resources.NotFoundException.
		title.setText(getContext().getString(resourceString));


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
		// Empty input keeps the dialog open and onTextEntered() is not called.
		if (!et.getText().toString().equals("")) {
			onTextEntered(et.getText().toString());
			dismiss();
		}
	}

	public void onTextEntered(String string) {
	}
}
