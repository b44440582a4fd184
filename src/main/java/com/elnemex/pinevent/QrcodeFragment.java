/*
 * Shows a QR code image inside MainActivity's tab layout. When the view is created, it makes the
 * host's toolbar visible, sets the tab title, and starts an image request. The returned bitmap is
 * placed in the ImageView.
 */
package com.elnemex.pinevent;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.PLog;

public class QrcodeFragment extends Fragment {
    ImageView qrcode;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View vista = inflater.inflate(R.layout.qrcode_view, container, false);
        // The host activity must be a MainActivity, or this cast throws ClassCastException.
        MainActivity activity = (MainActivity) getActivity();
        activity.toolbar.setVisibility(View.VISIBLE);
        activity.title.setText(getString(R.string.title_tab_qrcode));

        qrcode = (ImageView) vista.findViewById(R.id.qrcode);

        // The request is sent again every time the view is created.
        getImage();

        return vista;
    }

    private void getImage(){
        Response.Listener<Bitmap> myBitmapListener = new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                qrcode.setImageBitmap(response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only logged; the image stays empty and the user sees no
                // message.
                PLog.sendException(new RuntimeException("Errore listener event detail v2: " + error.toString() + " --- " +  error.getMessage()));
            }
        };

        // This catch covers only exceptions thrown while the request is being set up. Failures
        // that come back later go to errorListener instead.
        try{
            CommonFunctions.getImageRequest(myBitmapListener,errorListener, true, getActivity());
        }catch(Exception ex){
            PLog.sendException(ex);
            Toast.makeText(getContext(), getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * position is ignored; each call returns a new, identical fragment.
     */
    public static Fragment newInstance(int position) {
        return new QrcodeFragment();
    }
}
