/*
 * Opens a full-screen image viewer: a zoomable TouchImageView on black becomes the whole content
 * view and is filled from the remote "url" extra.
 */
package com.elnemex.utility;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.elnemex.components.TouchImageView;
import com.elnemex.pinevent.R;

/**
 * Full-screen, zoomable view of the chat image at the "url" extra. The image is the shared
 * element "transizione_icona" of the transition from the chat row.
 */
public class PhotoPage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in code, so there is no attribute set to pass.
        TouchImageView image = new TouchImageView(this, null);
        image.setBackgroundColor(Color.BLACK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Transition names exist only from Lollipop on. The name must equal the one on the
            // chat row's view for the shared-element animation to link the two.
            image.setTransitionName("transizione_icona");
        }
        setContentView(image);
        Utils.setRemoteImagePic(image, getIntent().getStringExtra("url"), R.drawable.placeholder_img, this);
    }
}
