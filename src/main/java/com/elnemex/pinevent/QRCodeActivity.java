/*
 * Lets the user check in to one event by scanning a QR code with the camera. The event id and name
 * arrive as intent extras in onCreate. Camera permission is requested only when an id is present,
 * and the scanner is started from the permission callback or from onResume. Each scan goes to
 * handleResult. A scan whose text matches the event stops the camera and sends a check-in request.
 * The success listener then records the event name as a user property and finishes with RESULT_OK,
 * passing the id back to the caller.
 */
package com.elnemex.pinevent;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.zxing.Result;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.PLog;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRCodeActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView qrCodeCamera;
    private boolean permissionAccepted = false;
    private boolean cameraStarted = false;
    /**
     * -1 means no event was passed; with it, permission is never requested and the camera never
     * starts.
     */
    private int idEvent = -1;
    private String nameEvent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent myIntent = getIntent();
        idEvent = myIntent.getIntExtra("id_event",-1);
        nameEvent = myIntent.getStringExtra("name_event");

        PLog.d(this, String.valueOf(idEvent));


        PLog.d("idEvent: " + String.valueOf(idEvent));

        qrCodeCamera = (ZXingScannerView) findViewById(R.id.cameraQrCode);

        // Without a valid event id, the screen shows only the toolbar and an idle scanner view.
        if(idEvent != -1) {
            requestCameraPermission();
        }
    }

    /**
     * If permission is already granted, this only sets the flag; onResume, which follows onCreate,
     * then starts the camera.
     */
    private void requestCameraPermission(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // Permission was denied before: just notify the user
                Toast.makeText(this, "Permesso non accettato!", Toast.LENGTH_LONG).show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        200);
            }
        }else{
            permissionAccepted = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first grant, the camera is started from onRequestPermissionsResult, which comes
        // just before this resume. Here it only restarts on later resumes, after onPause stopped it.
        if(permissionAccepted && !cameraStarted){
            startCamera();
        }
    }

    /**
     * The flag is set first so a later onResume does not start the camera a second time.
     */
    private void startCamera(){
        cameraStarted = true;
        qrCodeCamera.setResultHandler(QRCodeActivity.this);
        qrCodeCamera.startCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 200 is the request code passed to requestPermissions above; other codes go straight to
        // the superclass.
        if (requestCode == 200) {
            //Permission to camera
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                //Permission granted
                permissionAccepted = true;
                startCamera();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void handleResult(Result result) {
        Log.d("handleResult",result.getText());

        // The code must read exactly "event_" followed by the id, for example "event_42" when
        // idEvent is 42. Any other code, including one for another event, is ignored.
        if(result.getText().equals("event_" + idEvent)){
            qrCodeCamera.stopCamera();
            Toast.makeText(this, R.string.checkin_ok, Toast.LENGTH_LONG).show();
            startCheckIn();
        }else{
            // Hands the handler back to the scanner so it keeps looking for a matching code
            // instead of stopping after this result.
            qrCodeCamera.resumeCameraPreview(QRCodeActivity.this);
        }
    }

    private void startCheckIn(){
        CommonFunctionsEvent.doCheckInByEventID(this, idEvent, responseListenerCheckinV2);
    }

    /**
     * Only a successful response is handled here, so the screen closes only after the server has
     * answered.
     */
    Response.Listener<String> responseListenerCheckinV2 = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            PLog.d("MyDoCheckinResponse: " + response);
            PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_con_checkin",QRCodeActivity.this.nameEvent);
            closeActivity();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Resetting the flag lets onResume start the camera again when the user comes back.
        qrCodeCamera.stopCamera();
        cameraStarted = false;
    }

    /**
     * The caller receives the checked-in event's id under the same "id_event" key used for the
     * incoming extra.
     */
    private void closeActivity(){
        Intent result = new Intent();
        result.putExtra("id_event", idEvent);
        setResult(Activity.RESULT_OK,result);
        finish();
    }
}
