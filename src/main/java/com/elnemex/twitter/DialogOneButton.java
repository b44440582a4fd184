/*
 * A dialog that collects a short hashtag-like text. onCreate sets the layout and a fixed window
 * width. onStart wires the two buttons and a text watcher, so et stays null until the dialog has
 * started. The text starts as "#", loses its spaces and is capped at 50 characters while typing.
 * The confirm button passes the text to onTextEntered, which subclasses override, and then closes
 * the dialog.
 */
package com.elnemex.twitter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elnemex.pinevent.R;

public class DialogOneButton extends Dialog implements View.OnClickListener {

    Context context;
    private WindowManager mWindowManager;
    private float mScale;
    /**
     * Window width in scaled pixels; onCreate multiplies it by scaledDensity, so at a density of 2
     * the window is 600 pixels wide.
     */
    private int mWidth=300;
    EditText et;

    public DialogOneButton(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_one_button);

        DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        mScale = metrics.scaledDensity;

        int width = (int) (mWidth * mScale);

        // Only the width is fixed; the height wraps the content, so a taller layout grows the
        // dialog downward.
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onStart()
    {
        Button b = (Button) findViewById(R.id.ok);
        Button cancel = (Button)findViewById(R.id.annulla);
        b.setText(context.getText(R.string.suggest));
        b.setOnClickListener(this);
        et = (EditText)findViewById(R.id.editText);
        et.setMinHeight(50);
        et.setText("#");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                 {
                    // setText inside the watcher calls this watcher again. The second pass finds
                    // no spaces, so the toast appears once. The cursor is moved to the end because
                    // setText resets it.
                    String result = s.toString().replaceAll(" ", "");
                    if (!s.toString().equals(result)) {
                        et.setText(result);
                        et.setSelection(result.length());
                        // alert the user
                        Toast.makeText(getContext(), getContext().getText(R.string.hashtag_spazio), Toast.LENGTH_SHORT).show();
                    }
                     // A 60-character text is cut to its first 50. That setText fires the watcher
                     // again, which then sees 50 characters and leaves the text alone.
                     if (result.length()>50){
                         et.setText(result.substring(0,50));
                     }
                }
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        // An empty field does nothing and keeps the dialog open. Any other text is passed on,
        // including the lone prefilled "#".
        if (!et.getText().toString().equals("")) {
            onTextEntered(et.getText().toString());
            this.dismiss();
        }
    }

    /**
     * Empty hook; subclasses override it to receive the confirmed text before the dialog closes.
     */
    public void onTextEntered(String reply)
    {
    }

}
