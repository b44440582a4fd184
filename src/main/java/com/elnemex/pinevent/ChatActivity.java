/*
 * Shows one chat conversation, with a single user or as an event broadcast, and lets the user send
 * text and photos. The messages live in the session's shared listaMessaggi list, which the list
 * adapter displays. Every server answer, whether from a fetch, a text send or a photo upload, goes
 * through afterSendMessage, which rebuilds that list from the JSON "messages" array. Photos take a
 * chain of steps: selectImg, then the permission checks, then the gallery pick or the camera
 * capture, then onActivityResult, then decodeUri or decodeFile, and finally sendMessageImage, a
 * multipart upload. The camera's output file is saved in the instance state so the result can
 * still find it after the activity is re-created.
 */
package com.elnemex.pinevent;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elnemex.adapters.MessageListViewAdapter;
import com.elnemex.components.BlockAlert;
import com.elnemex.components.BlockItem;
import com.elnemex.models.PinEventMessage;
import com.elnemex.models.PinEventScreen;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * selectedMessagesUser holds the open conversation's user id; the empty string means no
 * conversation is open, and then updateMessages does nothing.
 */
public class ChatActivity extends BaseActivity {

    Activity context;
    RelativeLayout progressBar;
    TextView chatViewPlaceholder;
    ListView chatListView;
    ImageButton addPhoto;
    EditText editMsg;
    Button sendMsgButton;
    RelativeLayout parentView;
    /**
     * eid and broadcast come from the intent extras; a broadcast of 0 makes uploads use
     * req=upload, while any other value switches to broadcast_upload and adds the eid.
     */
    int eid;
    int broadcast;
    /**
     * The camera output file: dispatchTakePictureIntentHighQuality creates it, onActivityResult
     * reads it for code 2, and onSaveInstanceState carries it across re-creation.
     */
    File file;

    /**
     * Read by afterSendMessage, which marks this notification as read whenever it is nonzero; it
     * is not reset after use, so it stays in force until updateMessages stores another value.
     */
    int pushId = 0; // to get push id in updateMessages
    Toolbar toolbar;

    String selectedMessagesUser = "";


    /**
     * Counts how many times the camera permission was denied; the explanation dialog is shown only
     * on the first denial.
     */
    int cameraCount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages_view);

        // Kept as a field so the anonymous listeners below can show toasts and make calls with the
        // activity.
        context = this;
        // The photo's file, when the camera's answer comes to a re-created activity.
        if (savedInstanceState != null) file = (File) savedInstanceState.getSerializable("file");

        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.CHAT_MESSAGGI);

        progressBar = (RelativeLayout)findViewById(R.id.progress_bar);
        chatViewPlaceholder = (TextView)findViewById(R.id.chatViewPlaceholder); // placeholder
        chatListView = (ListView)findViewById(R.id.chatListView);
        addPhoto = (ImageButton) findViewById(R.id.add_photo);
        editMsg = (EditText)findViewById(R.id.editMsg);
        sendMsgButton = (Button)findViewById(R.id.sendMsgButton);

        parentView = (RelativeLayout)findViewById(R.id.parent_view);

        Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        PLog.d(this, "Toolbar " + toolbar);
        if (toolbar != null) {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // getExtras() must not be null here; the starting intent is expected to carry userId,
        // username, eid and broadcast.
        String userId = getIntent().getExtras().getString("userId");

        final String username = getIntent().getExtras().getString("username");

        eid = getIntent().getExtras().getInt("eid");
        broadcast = getIntent().getExtras().getInt("broadcast");

        PLog.d(this, "apro chat, eid: " + eid + ", broadcast: " + broadcast);

        selectedMessagesUser = "";
        MessageListViewAdapter adapter = new MessageListViewAdapter(this, R.layout.message_list_item);

        chatListView.setAdapter(adapter);

        // The first argument is null instead of message text, as opposed to clickSend, which
        // passes its text through this same helper; the answer comes back through
        // responseListenerMessages.
        CommonFunctions.getMessages(null, userId, broadcast, eid, responseListenerMessages, errorListenerMessages, context);

        // Set after the request is queued; the answer is delivered later, so updateMessages and
        // uploads already see this id by the time it arrives.
        selectedMessagesUser = userId;

        if (username != null) {
            toolbar.setTitle(username);
        }

        // Empties the messages of any previously opened conversation; the fetch above answers
        // asynchronously, so the list is cleared before afterSendMessage refills it.
        PineventApplication.getInstance().getSession().listaMessaggi.clear();

        ((MessageListViewAdapter)chatListView.getAdapter()).notifyDataSetChanged();

        CommonFunctions.analyticsSendEvent("Conversazioni", "Apri conversazione", null, this);

        // Resets the shared pending-notification type; onResume does the same on each return.
        MainActivity.typeNotification = -1;
        PLog.d(this, "ONCREATE controllo se sto aprendo una push -> type: " + MainActivity.typeNotification);

        sendMsgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSend();
            }
        });

        addPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPhoto();
            }
        });

    }

    /**
     * Each return to the foreground fetches the conversation again and resets pushId to 0, so the
     * first start fetches once here and once in onCreate.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        updateMessages(0);// controllare come mai mi viene passato 0
    }

    /**
     * Only refreshes the adapter from the shared list; no scrolling happens.
     */
    public void aggiornaListaMessaggiEScrolla() {
        ((MessageListViewAdapter) chatListView.getAdapter()).notifyDataSetChanged();

        // QUI DEVO SCROLLARE +++++++++++++++++++++++
    }// end aggiornalistatoMessaggi +++++++++++++++++++++++++++++

    /**
     * Stores the push id before fetching so that afterSendMessage can mark that notification as
     * read once the answer arrives.
     */
    public void updateMessages(int push_id) {
        PLog.d(context, "selectedMessagesUser: " + selectedMessagesUser);
        PLog.d(context, "updateMessages: " + eid);
        this.pushId = push_id;
        if (!selectedMessagesUser.equals("")) {
            PLog.d("qui");
            CommonFunctions.getMessages(null, selectedMessagesUser, broadcast, eid, responseListenerMessages, errorListenerMessages, context);
        }
    }

    /**
     * Parses the unread counters started by afterSendMessage; getInt throws JSONException when
     * "badge" or "push_badge" is missing, and then the badges already set stay as they are.
     */
    Response.Listener<String> responseListenerPush = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            PLog.d("MyUnreadResponse: " + response);
            JSONObject object = JSONParser.getObject(response);
            if (object != null) {
                try {
                    PineventApplication
                            .getInstance()
                            .getSession()
                            .setTextBadgeMessages(object.getInt("badge"));

                    PineventApplication
                            .getInstance()
                            .getSession()
                            .setTextBadgeNotification(object.getInt("push_badge"));

                    PLog.d("unreadMessages, notification: " + PineventApplication.getInstance().getSession().getTextBadgeMessages() + ", " + PineventApplication.getInstance().getSession().getTextBadgeNotification());

                } catch (JSONException e) {
                    PLog.sendException(e);
                } catch (Exception e) {
                    PLog.sendException(e);
                }
            }
        }
    };

    // Chiamata subito dopo aver inviato un messaggio
    Response.Listener<String> responseListenerMessages = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            PLog.d(context, "MyMsgResponse: " + response + ", " + eid);
            afterSendMessage(response);
        }
    };

    /**
     * Hides the spinner and tells the user the conversation could not be loaded; the shared list
     * keeps whatever it held.
     */
    Response.ErrorListener errorListenerMessages = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            progressBar.setVisibility(View.GONE);
            PLog.sendException(new RuntimeException("Errore listener messages: " + error.toString() + " --- " + error.getMessage()));
            Toast.makeText(context, context.getString(R.string.recupero_convers), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Adds the text to the list at once as a local echo (last argument 0, where images use 1);
     * afterSendMessage later replaces the whole list with the server's copy.
     */
    public void clickSend() {

        // identifico il messaggio
        if (CommonFunctions.isOnline(getBaseContext())) {
            // Trimmed, so text made only of whitespace is never sent.
            String msg = editMsg.getText().toString().trim();
            if (msg.length() > 0) {
                PineventApplication.getInstance().getSession().listaMessaggi.add(new PinEventMessage(true, msg, "", null, 0));
                aggiornaListaMessaggiEScrolla(); // aggiorno listatoMessaggi e scrollo list view

                CommonFunctions.getMessages(msg, selectedMessagesUser, broadcast, eid, responseListenerMessages, errorListenerMessages, context);
                // The field is cleared only after the text has been handed to the request.
                editMsg.setText("");

                //update firebase
                if (PineventApplication.getInstance() != null
                        && PineventApplication.getInstance().getSession() != null
                        && PineventApplication.getInstance().getSession().getMail() != null)
                    CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(), PineventApplication.getInstance().getSession().getMail(), null, "CHAT_MESSAGE", getBaseContext());

                CommonFunctions.analyticsSendEvent("Messaggi", "Invia messaggio", null, this);

                CommonFunctions.sendProfileVisit(3, selectedMessagesUser, this);
            }
        } else {
            Toast.makeText(context, R.string.errore_connessione, Toast.LENGTH_SHORT).show();
        }

    }// end clickSend

    /**
     * Item ids 0, 1 and 2 are gallery, camera and cancel, matched in the listener below.
     */
    public void selectImg() {
        final BlockAlert alertDialog = new BlockAlert(context);
        alertDialog.setHeaderTitle(getString(R.string.seleziona_immagine));
        alertDialog.add(0, getString(R.string.seleziona_galleria), 0);
        alertDialog.add(1, getString(R.string.scatta_foto), 0);
        alertDialog.add(2, getString(R.string.annulla), 0);

        alertDialog.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem item) {

                int itemId = item.getItemId();
                if(itemId == 0)
                {
                   // The 3 matches the code that onActivityResult treats as a gallery pick; the
                   // answer to the permission request comes back in onRequestPermissionsResult as
                   // code 1.
                   CommonFunctions.checkForReadExternalStoragePermission(context, 3);
                }
                else if(itemId == 1)
                {
                  checkForCameraPermission(context);
                }
                else if(itemId == 2)
                {
                    // Annulla
                    CommonFunctions.analyticsSendEvent("Utente", "Invia Foto", "Annulla", context);
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Below M, permissions are granted at install time, so the flow goes straight to the storage
     * check; from M on, a missing camera grant is requested and its answer returns as code 8.
     * Below ICE_CREAM_SANDWICH nothing happens.
     */
    public void checkForCameraPermission(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                checkForWriteExternalStoragePermission(this);

            } else {
                int hasForCameraPermission = ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.CAMERA);

                if (hasForCameraPermission == PackageManager.PERMISSION_GRANTED) {
                    checkForWriteExternalStoragePermission(this);

                } else {
                    CommonFunctions.requestForCameraPermission(context);
                }
            }
        }
    }// end method


    /**
     * Creates an empty target file and asks the camera app to write the full-size photo into it
     * through a content URI; the result returns to onActivityResult as code 2.
     */
    public void dispatchTakePictureIntentHighQuality(Activity context) {

        CommonFunctions.analyticsSendEvent("Utente", "Invia Foto", "Scatta", context);
        // The folder lies in the app's own external files directory, so no storage permission is
        // needed to create it there.
        File folder = new File(context.getExternalFilesDir(null), "photos");

        if (!folder.exists())
            folder.mkdir();

        file = new File(folder, "IMG_" + CommonFunctions.getTimestamp());

        // Whether or not the name already exists, the method ends up with a new empty file for the
        // camera to fill.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                PLog.sendException(e);
            }
        } else {
            file.delete();
            try {
                file.createNewFile();
            } catch (IOException e) {
                PLog.sendException(e);
            }
        }

        // The authority is the package name plus ".provider", which must match the FileProvider
        // declared for the app, or getUriForFile throws.
        Uri fileUri = FileProvider.getUriForFile(
                context,
                context.getApplicationContext()
                        .getPackageName() + ".provider", file);

        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        context.startActivityForResult(i, 2);
    }// end

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PLog.d("onRequestPermissionsResult ChatActivity");
        // Code 1, the read-storage answer, goes on to the gallery action whatever the grant result
        // was.
        if (requestCode == 1) {
            PLog.d("Received response for READ_EXTERNAL_STORAGE permission request.");
            CommonFunctions.actionPermission(context, 3);
        }// end REQUEST_READ_EXTERNAL_STORAGE
        else if (requestCode == 9) {
            PLog.d("Received response for WRITE_EXTERNAL_STORAGE permission request.");
            dispatchTakePictureIntentHighQuality(this);

        } else if (requestCode == 8) {
            PLog.d("Received response for CAMERA permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PLog.d("CAMERA permission has now been granted. Showing preview.");
                int hasForCameraPermission = ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA);

                if (hasForCameraPermission == PackageManager.PERMISSION_GRANTED) {
                    checkForWriteExternalStoragePermission(this);
                }

            } else {
                PLog.d("CAMERA permission was NOT granted.");
                // The first denial shows an explanation, and later denials only increase the
                // counter.
                if (cameraCount == 0) {
                    // ALERT
                    CommonFunctions.explainPermissionCamera(this);
                }
                cameraCount++;
            }
        }
    }// end


    /**
     * Decodes the picked image in two passes, first reading only its size and then decoding at a
     * power-of-two reduction chosen so that both sides fall below 1024.
     */
    public void decodeUri(Uri selectedImage) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = getContentResolver().openFileDescriptor(selectedImage, "r");

            final int REQUIRED_SIZE = 1024;
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels
            // are allocated.
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, o);

            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int  scale =1;
            // The loop halves both sides until both are below 1024. For example, 4000x3000 becomes
            // 2000x1500 with scale 2, then 1000x750 with scale 4, so inSampleSize is 4. An image
            // whose size is unknown reports -1, which ends the loop at once with scale 1.
            while (true) {
                if (width_tmp < REQUIRED_SIZE && height_tmp < REQUIRED_SIZE) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, o2);

            // A local echo holding the bitmap, with type 1 as used for images.
            PineventApplication.getInstance().getSession().listaMessaggi.add(new PinEventMessage(true, bitmap, "", null, 1));

            PLog.d("listaMessaggi dopo: " + PineventApplication.getInstance().getSession().listaMessaggi.size());
            aggiornaListaMessaggiEScrolla(); // aggiorno listatoMessaggi e scrollo list view

            // The upload's own answer carries the refreshed list (afterSendMessage).
            sendMessageImage(3, null, bitmap);
            CommonFunctions.analyticsSendEvent("Messaggi", "Invia messaggio", null, this);

            CommonFunctions.sendProfileVisit(3, selectedMessagesUser, this);

        } catch (IOException e) {

        } finally {
            // Closes the descriptor on every path, including after a decoding failure.
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {/* ignored */}
            }
        }
    }


    @Override
    public void onActivityResult(int code, int resultCode, Intent data) {
        PLog.d("onActivityResult-  code: " + code);

        // Cancelled captures and picks are ignored; only RESULT_OK goes further.
        if (resultCode == RESULT_OK) {// -1 == result ok
            if (code == 3) {

                // A gallery pick always carries its content URI in data.
                Uri selectedImage = data.getData();
                decodeUri(selectedImage);

            } else if (code == 2) {// CAMERA_CAPTURE definito come 2 QUI

                // file must be non-null here; it is restored in onCreate when the activity was
                // re-created while the camera was open.
                PLog.d("CodiceResult.CAMERA_CAPTURE - " + file.getAbsolutePath());

                BitmapFactory.Options options = new BitmapFactory.Options();

                // Halves each side when decoding, so a 4000x3000 photo becomes a 2000x1500 bitmap;
                // a file that cannot be decoded yields null, and mode 4 then writes nothing.
                options.inSampleSize = 2; //may reduce by one half size according to your requirement(option)
                sendMessageImage(4, "", BitmapFactory.decodeFile(file.getAbsolutePath(), options));
                // The echo for the camera photo carries empty text, not the bitmap, so it shows
                // only until the upload's answer rebuilds the list.
                PineventApplication.getInstance().getSession().listaMessaggi.add(new PinEventMessage(true, "", "", null, 1));
                aggiornaListaMessaggiEScrolla(); // aggiorno listatoMessaggi e scrollo list view
                // The upload's own listener refreshes the list through afterSendMessage.

                editMsg.setText("");

                CommonFunctions.analyticsSendEvent("Messaggi", "Invia messaggio", null, this);

                CommonFunctions.sendProfileVisit(3, selectedMessagesUser, this);
            }
        }
    }// end

    /**
     * Follows the same pattern as the camera check: below M it opens the camera directly, from M
     * on it requests the permission if missing, and the answer returns as code 9.
     */
    public void checkForWriteExternalStoragePermission(Activity context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                actionPermissionWrite();
            } else {

                int hasForWriteStoragePermission = ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (hasForWriteStoragePermission == PackageManager.PERMISSION_GRANTED) {
                    actionPermissionWrite();

                } else {
                    CommonFunctions.requestForWriteExternalStoragePermission(context);
                }
            }
        }
    }// end

    public void actionPermissionWrite() {
        dispatchTakePictureIntentHighQuality(context);
    }// end actionPermission


    /**
     * Builds the request parameters, writes the image into a cache file and posts both as a
     * multipart request to messages.php, with the same parameters also URL-encoded in the query
     * string.
     */
    private void sendMessageImage(int mode, String url, Bitmap bitmap) {
        PLog.d("sendMessageImage Chat con modalita " + mode);
        File imageFile;
        Map<String, String> params = new HashMap<String, String>();

        params.put("uid", "" + PineventApplication.getInstance().getSession().getId());
        params.put("req", "upload");
        // For a broadcast, "req" is overwritten and the eid is added; in direct chats no eid is
        // sent.
        if (broadcast == 0) {
            params.put("req", "upload");
        } else {
            params.put("req", "broadcast_upload");
            params.put("eid", "" + eid);
        }
        params.put("udid", PreferencesManager.getSharePreferenceUdid(context));
        params.put("receiver", selectedMessagesUser);
        params.put("token", PreferencesManager.getSharePreferenceToken(context));

        PLog.d("parametri aggiunti");
        //should change the name with timestamp
        imageFile = new File(context.getCacheDir(), "image.png");

        try {
            imageFile.createNewFile();
        } catch (IOException e) {
            PLog.sendException(e);
        }

        params.put("token", PreferencesManager.getSharePreferenceToken(context));

        // Modes 0, 1 and 2 only set a type (fb, lk, tw, the last with tw_url) and write no image;
        // this class calls only modes 3 and 4, both sent as type "load".
        if (mode == 0) {
            params.put("type", "fb");
            CommonFunctions.analyticsSendEvent("Utente", "Cambia Foto", "Facebook", context);

        } else if (mode == 1) {
            params.put("type", "lk");
            CommonFunctions.analyticsSendEvent("Utente", "Cambia Foto", "Linkedin", context);

        } else if (mode == 2) {
            params.put("type", "tw");
            params.put("tw_url", url);
        }
        else if (mode == 3) {//un altro caso tra cui manca il controllo di errore sulla dimensone e il resize
            params.put("type", "load");// qui va su tipo load'
            FileOutputStream fOut;
            if (bitmap != null) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();

                    options.inSampleSize = 2;//may reduce by one half size according to your requirement(option)

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The bytes are JPEG at quality 80, whatever the file's name says.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80 /*ignored for PNG*/, stream);
                    byte[] byteArray = stream.toByteArray();

                    // A FileOutputStream truncates the file, so the previous upload's bytes are
                    // replaced.
                    fOut = new FileOutputStream(imageFile);
                    fOut.write(byteArray);
                    fOut.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        else if (mode == 4) {// immagine scattata con la fotocamera
            params.put("type", "load");// qui va su tipo load'

            FileOutputStream fOut;

            // A null bitmap, such as an undecodable camera file, skips writing, and the upload
            // continues with the existing file.
            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80 /*ignored for PNG*/, stream);
                byte[] byteArray = stream.toByteArray();

                try {// write file on local storage
                    fOut = new FileOutputStream(imageFile);
                    fOut.write(byteArray);
                    fOut.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Success requires "error" to be 0, and the same response must then hold the "messages"
        // array that afterSendMessage rebuilds the list from; a missing "error" key or a non-JSON
        // body shows the failure toast.
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PLog.d(context, "Chat: MyChangePicResponse: " + response);
                JSONObject json = JSONParser.getObject(response);
                if (json != null) {
                    int error = -1;

                    try {
                        error = json.getInt("error");
                        if (error == 0) {
                            //success
                            afterSendMessage(response);// aggiorno a view
                        } else {
                            Toast.makeText(context, context.getString(R.string.errore_operazione), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context, context.getString(R.string.errore_operazione), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.errore_operazione), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // A network or HTTP failure leaves the local echo in the list until the next refresh.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PLog.d("Chat: error");
                PLog.sendException(new RuntimeException("Errore listener cambia img profilo: " + error.toString() + " --- " + error.getMessage()));
                Toast.makeText(context, context.getString(R.string.errore_operazione), Toast.LENGTH_SHORT).show();
            }
        };

        PLog.d(context, "prima di multipart request");

        // Joins the encoded pairs with "&" and leaves out any null value, such as tw_url when url
        // is null. HashMap order is unspecified, so the pairs can appear in any order, for example
        // "uid=12&req=upload&receiver=7".
        String query = "";
        if (params.size() != 0) {
            for (String key : params.keySet()) {
                String value = params.get(key);
                if (value != null) {
                    try {
                        value = URLEncoder.encode(value, "utf-8");
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                    PLog.d(key + " --> " + value);
                    if (query.equals("")) {
                        query += key + "=" + value;
                    } else {
                        query += "&" + key + "=" + value;
                    }
                }
            }
        }

        MultipartRequest mr = new MultipartRequest(CommonFunctions.getAbsoluteUrl("messages.php") + "?" + query, imageFile, Response.class, params, listener, errorListener) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                // risposte grandi non vanno in cache
                if (response.data.length > 10000) {
                    setShouldCache(false);
                }
                return super.parseNetworkResponse(response);
            }

            @Override
            public int compareTo(Object another) {
                // Returning 0 makes the request queue treat this request as equal to any other
                // when ordering, instead of comparing priority and sequence.
                return 0;
            }
        };

        RequestQueue mRequestQueue = CommonFunctions.getRequestQueue(context);
        // The timeout is 60000 ms with one retry and a backoff multiplier of 1.0, so the retry
        // also waits 60 s, about 120 s in the worst case.
        mr.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        mRequestQueue.add(mr);

    }// end

    public void addPhoto() {
        selectImg();
    }// end addPhoto

    /**
     * Turns any server answer into the displayed list, refreshes the unread badges and, when
     * pushId is set, marks that notification as read.
     */
    private void afterSendMessage(String responsePost) {
        try {
            try {// aggiorno quelli letti alla riceizione
                // Requested first and in its own try, so a failure here does not stop the list
                // from being rebuilt.
                CommonFunctions.getUnread(context, responseListenerPush);
            } catch (Exception e) {
                PLog.sendException(e);
            }

            JSONObject mainObject = new JSONObject(responsePost);
            JSONArray messages = mainObject.getJSONArray("messages");

            // Clearing happens before parsing each item; a missing field in any message throws
            // JSONException, which leaves the list partly filled and the placeholder and
            // visibility unchanged.
            PineventApplication.getInstance().getSession().listaMessaggi.clear();

            for (int i = 0; i < messages.length(); i++) {
                JSONObject c = messages.getJSONObject(i);
                PinEventMessage msg = new PinEventMessage(c.getBoolean("property"),
                        c.getString("message"),
                        c.getString("date"),
                        c.getString("timestamp"),
                        c.getInt("type"));
                PLog.d(context, "Aggiungo " +  msg.message.toString());
                // Inserting at index 0 reverses the server's order: a server array [a, b, c]
                // becomes the list [c, b, a].
                PineventApplication.getInstance().getSession().listaMessaggi.add(0, msg);
            }

            PLog.d(context, "MESSAGGI: ");
            for(int i = 0; i < PineventApplication.getInstance().getSession().listaMessaggi.size(); i++) {
                PLog.d(context, PineventApplication.getInstance().getSession().listaMessaggi.get(i).message);

            }


            // An empty conversation shows the placeholder text in place of the list.
            if (PineventApplication.getInstance().getSession().listaMessaggi.size() == 0) {
                chatViewPlaceholder.setVisibility(View.VISIBLE);
                chatListView.setVisibility(View.GONE);
            } else {
                chatListView.setVisibility(View.VISIBLE);
                chatViewPlaceholder.setVisibility(View.GONE);
            }

            ((MessageListViewAdapter)chatListView.getAdapter()).notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached on both success and parse failure, so the spinner always disappears.
        progressBar.setVisibility(View.GONE);

        if (pushId != 0) {
            Response.Listener<String> readListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    PLog.d("Notification Response: " + response);
                }
            };

            CommonFunctions.readNotification(pushId, readListener, context);
        }
    }

    /**
     * Any menu item, including the up arrow, clears the conversation id and goes back; with the id
     * cleared, later updateMessages calls fetch nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        selectedMessagesUser = "";
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.CHAT_MESSAGGI);// set the current view
        //controllo se sto aprendo una push

        MainActivity.typeNotification = -1;
        PLog.d(this, "ONRESUME controllo se sto aprendo una push -> type, eid: " + MainActivity.typeNotification);
    }

    /**
     * Runs the slide-out animation on each back navigation, including the one from
     * onOptionsItemSelected.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate so that the camera's result can find its target file
        // after the activity is re-created.
        outState.putSerializable("file", file);
    }

    @Override
    public void receiverPush(int type, int push_id) {
        super.receiverPush(type, push_id);
        PLog.d("receiverPush di ChatActivity");
        // Reacts only to type 1 pushes whose inherited sid equals the open conversation; the badge
        // is zeroed first, and the push id is passed so that afterSendMessage marks it as read.
        if(selectedMessagesUser.equals(sid) && type==1) {
            PineventApplication.getInstance().getSession().setTextBadgeMessages(0); // setto badge a zero per permettere una corretta lettura da parte di updateMessages()
            updateMessages(push_id);
        }
    }

}
