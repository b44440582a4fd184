/*
 * Shows a yes/no dialog whose texts are fixed at construction and put into the layout in onCreate.
 * Each button first dismisses the dialog and then calls its hook, ok() or no(). Both hooks do
 * nothing here, so a caller reacts by overriding them.
 */
package com.elnemex.utility;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elnemex.pinevent.R;

/**
 * Dialog with a title, a message and two buttons. Subclasses override ok() and no(); each button
 * closes the dialog and then calls its method. Closing it any other way (back, outside touch)
 * calls neither.
 */
public class DialogTwoButton extends Dialog {

    /**
     * Kept until onCreate, because the views they fill exist only once setContentView has run.
     */
    private final String title;
    private final String message;
    private final String okLabel;
    private final String noLabel;

    public DialogTwoButton(Context context, String title, String message, String okLabel, String noLabel) {
        super(context);
        this.title = title;
        this.message = message;
        this.okLabel = okLabel;
        this.noLabel = noLabel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_two_button);
        // Same width as the one-button popups: 300 scaled pixels.
        int width = (int) (300 * getContext().getResources().getDisplayMetrics().scaledDensity);
        // Set after setContentView so the window already holds the layout; with a scaledDensity of
        // 2 the dialog is 600 px wide, and its height follows the content.
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        ((TextView) findViewById(R.id.dialog_message)).setText(message);
        Button ok = (Button) findViewById(R.id.dialog_ok);
        Button no = (Button) findViewById(R.id.dialog_no);
        ok.setText(okLabel);
        no.setText(noLabel);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is already dismissed when the hook runs, so an override that opens
                // another dialog or leaves the screen does not have to close this one.
                dismiss();
                ok();
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                no();
            }
        });
    }

    /**
     * Empty by default, so a plain instance just closes on either button.
     */
    public void ok() {
    }

    public void no() {
    }
}
