/*
 * Shows the photo gallery of the event held by the parent SchedaEventoFragmentCommon, and lets the
 * user add photos from the device gallery or the camera. getPhotoGallery downloads the photo list
 * into the parent's event, and refresh rebuilds the grid adapter and the header from that list;
 * onResume starts this cycle on every return to the screen. Adding a photo first asks for the
 * permissions it needs, then starts a picker or camera intent, and onActivityResult sends the
 * picked or captured image to the upload endpoint as a multipart request. The parent fragment is
 * shared state throughout: the event, its photo list, eid and the progress bar all live there.
 */
package com.elnemex.pinevent.scheda_evento;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elnemex.adapters.GalleryGridViewAdapter;
import com.elnemex.adapters.SampleScrollListener;
import com.elnemex.components.BlockAlert;
import com.elnemex.components.BlockItem;
import com.elnemex.models.Event;
import com.elnemex.models.Photo;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.MultipartRequest;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.Constants;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.LikeListener;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives like taps from the grid adapter through LikeListener; refresh registers this fragment
 * on each adapter it creates.
 */
public class SchedaEventoGalleryFragment extends Fragment implements LikeListener{

    /**
     * Owner of the event, its photo list, eid and the progress bar pb; almost every method reads
     * through it, so they expect onCreateView to have found a parent of this type.
     */
    private SchedaEventoFragmentCommon parentFragment;
    TextView placeHolder;
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout containerLayout;
    TextView peopleViewTextHeader;
    int cameraCount = 0;

    private GalleryGridViewAdapter galleryGridViewAdapter;

    private AppCompatButton buttonOrdina;
    /**
     * Holds either "date" or "like"; orderPhoto switches between the two and hands the value to
     * the adapter.
     */
    private String currentOrder;

    public GridView gridView;
    /**
     * Set by dispatchTakePictureIntentHighQuality and read by onActivityResult for request code 2,
     * so it is the only link between the camera launch and the upload of the captured file.
     */
    private File file;

    /**
     * Inflates the layout and wires buttons and listeners, but loads no data; the grid is filled
     * later by refresh, which getPhotoGallery calls from onResume. If the parent is not a
     * SchedaEventoFragmentCommon-backed fragment (null), every view field stays null and only the
     * bare layout is returned.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View rootView = inflater.inflate(R.layout.scheda_evento_gallery_fragment, container,false);
        // The cast means this fragment works only when nested inside a SchedaEventoFragmentCommon;
        // any other parent type throws ClassCastException here.
        this.parentFragment = (SchedaEventoFragmentCommon)this.getParentFragment();

        if (this.parentFragment != null) {

            placeHolder = (TextView) rootView.findViewById(R.id.peopleViewPlaceholder);
            peopleViewTextHeader = (TextView) rootView.findViewById(R.id.peopleViewTextHeader);
            peopleViewTextHeader.setText(getString(R.string.event_gallery_placeholder));

            swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
            // The swipe layout that holds the grid stays hidden until refresh finds at least one
            // photo; until then the placeholder text is what the user sees.
            swipeRefreshLayout.setVisibility(View.GONE);

            gridView = (GridView) rootView.findViewById(R.id.gridview);

            containerLayout = (LinearLayout) rootView.findViewById(R.id.container);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(final AdapterView<?> parent, View v, int position, long id) {
                    // A tap on a cell only shows a toast with its position, for example "click3"
                    // for the fourth photo.
                    Toast.makeText(getContext(), "click" + position, Toast.LENGTH_SHORT).show();
                }
            });

            DisplayMetrics outMetrics = new DisplayMetrics();
            this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

            final AppCompatButton buttonAddPhoto = (AppCompatButton)rootView.findViewById(R.id.buttonAddPhoto);
            // The add-photo listener is attached only for events that allow uploads, so on other
            // events the button does nothing even if the layout shows it.
            if (this.parentFragment.event.isAllowUploadPhoto()) {
                buttonAddPhoto.setVisibility(View.VISIBLE);
                buttonAddPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PLog.d("onClick: fab clicked");
                        addNewPhotoInGallery();
                    }
                });
            }

            // The gallery starts sorted by date; the button's initial label comes from the layout.
            this.currentOrder = "date";
            buttonOrdina = (AppCompatButton)rootView.findViewById(R.id.buttonOrdina);
            buttonOrdina.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    orderPhoto();
                }
            });
        }
        return rootView;
    }

    /**
     * Switches the sort between date and like and relabels the button with the order the next tap
     * will give, then asks the existing adapter to re-sort. Before refresh has run there is no
     * adapter, so only the label and the stored order change.
     */
    private void orderPhoto() {

        // Example: with currentOrder "date" a tap sets "like" and labels the button "order by
        // date"; the next tap restores "date" and the "order by like" label.
        if ("date".equals(this.currentOrder))
        {
            this.currentOrder = "like";
            buttonOrdina.setText(R.string.ordina_per_data);
            buttonOrdina.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_order_by_date, 0, 0);
        }
        else
        {
            this.currentOrder = "date";
            buttonOrdina.setText(R.string.ordina_per_like);
            buttonOrdina.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_order_by_like, 0, 0);

        }

        if (this.galleryGridViewAdapter != null) {
            this.galleryGridViewAdapter.changeOrderType(this.currentOrder);
            if (this.parentFragment.event.getPhotoGallery().size() > 0)
            {
                // The jump to the first cell is posted 100 ms later so that it runs after the grid
                // has had a chance to redraw with the new order; it is skipped when the gallery is
                // empty.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        gridView.setSelection(0);
                    }
                }, 100);
            }
        }
    }

    /**
     * Offers three choices in a BlockAlert: item 0 picks from the gallery, item 1 takes a photo,
     * item 2 cancels and only sends an analytics event.
     */
    private void addNewPhotoInGallery()
    {
        String title = getString(R.string.seleziona_immagine);
        BlockAlert alert = new BlockAlert(this.getActivity());
        alert.setHeaderTitle(title);
        alert.add(0, this.getString(R.string.seleziona_galleria), 0);
        alert.add(1, this.getString(R.string.scatta_foto), 0);
        alert.add(2, this.getString(R.string.annulla), 0);
        alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem item) {
                switch (item.getItemId()) {
                    case 0:
                        // Request code 3 covers gallery picking: when the read permission is
                        // already held, CommonFunctions.actionPermission is called at once;
                        // otherwise checkForPermissions has started a request and
                        // onRequestPermissionsResult calls actionPermission with the same code.
                        if (checkForPermissions(3)) {
                            CommonFunctions.actionPermission(getActivity(), 3);
                        }
                        break;
                    case 1:
                        // Request code 2 covers the camera: it needs both CAMERA and
                        // WRITE_EXTERNAL_STORAGE before dispatchTakePictureIntentHighQuality may
                        // run.
                        if (checkForPermissions(2))
                        {
                            dispatchTakePictureIntentHighQuality(getActivity());
                        }
                        break;
                    case 2:
                        CommonFunctions.analyticsSendEvent("Utente", "Invia Foto", "Annulla", SchedaEventoGalleryFragment.this.getActivity());
                        break;
                }
            }
        });
        alert.show();
    }

    /**
     * Returns true only when every permission tied to the request code is already granted. Code 2
     * checks camera and external write, code 3 checks external read, and any other code always
     * returns true. Missing permissions are requested through the activity with the same code, and
     * the method returns false so the caller waits for onRequestPermissionsResult.
     */
    private boolean checkForPermissions(int requestCode) {

        List<String> permissionsRequired = new ArrayList<>();

        if (requestCode == 2) {
            int cameraPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
            if (cameraPermission == PackageManager.PERMISSION_DENIED) {
                permissionsRequired.add(Manifest.permission.CAMERA);
            }
        }
        if (requestCode == 2) {
            int writeExtPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (writeExtPermission == PackageManager.PERMISSION_DENIED) {
                permissionsRequired.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        // READ_EXTERNAL_STORAGE is only checked on API 16 and later; on older versions code 3
        // finds nothing missing and returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (requestCode == 3) {
                int readExtPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
                if (readExtPermission == PackageManager.PERMISSION_DENIED) {
                    permissionsRequired.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            }
        }

        // Only the missing permissions are requested, which is why onRequestPermissionsResult has
        // to check every entry of grantResults.
        if (permissionsRequired.size() > 0) {
            ActivityCompat.requestPermissions(getActivity(), permissionsRequired.toArray(new String[permissionsRequired.size()]), requestCode);

            return false;
        }
        return true;
    }

    /**
     * Chains the camera check into the write check and finally into actionPermissionWrite, which
     * launches the camera. Between API 14 and 22 permissions are granted at install time, so the
     * chain goes straight to the write check; from API 23 a missing CAMERA permission is requested
     * through CommonFunctions and the chain stops here. Below API 14 nothing happens.
     */
    public void checkForCameraPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                checkForWriteExternalStoragePermission(this.getActivity());
            }
            else
            {
                int permissionCheckCamera  = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
                if (permissionCheckCamera != PackageManager.PERMISSION_GRANTED)
                {
                    CommonFunctions.requestForCameraPermission(activity);
                }
                else
                {
                    checkForWriteExternalStoragePermission(this.getActivity());
                }
            }
        }
    }

    /**
     * Prepares an empty file in the app's external files directory and starts the camera so that
     * it writes its full-size picture there instead of returning a thumbnail. The result arrives
     * with request code 2, and onActivityResult then uploads the file kept in the file field.
     */
    public void dispatchTakePictureIntentHighQuality(final Activity activity) {
        CommonFunctions.analyticsSendEvent("Utente", "Invia Foto", "Scatta", activity);


        // getExternalFilesDir is app-specific storage, so the photos subdirectory is created
        // lazily on the first capture.
        File externalPath = new File(activity.getExternalFilesDir(null), "photos");
        if (!externalPath.exists()) {
            externalPath.mkdir();
        }

        file = new File(externalPath, "IMG_" + CommonFunctions.getTimestamp() + ".jpg");
        // A file with the same timestamped name is deleted and created again, so the camera always
        // writes into an empty file; creation errors are only reported and the intent is still
        // started.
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

        // The authority is the package name plus ".provider", and it has to match a FileProvider
        // declared in the manifest, or getUriForFile throws IllegalArgumentException.
        Uri fileUri = FileProvider.getUriForFile(activity,
                activity.getApplicationContext().getPackageName() + ".provider", file);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name

        // Launched on the activity, so the result reaches the activity's onActivityResult with
        // code 2; this fragment receives it only if the activity passes it on.
        activity.startActivityForResult(intent, 2);

    }

    /**
     * Handles results for the request codes of checkForPermissions. Code 3 proceeds to
     * actionPermission whatever the user chose; code 2 starts the camera only when every requested
     * permission was granted, and otherwise shows the camera explanation.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PLog.d("onRequestPermissionsResult MainActivity");

        if (requestCode == 3) {
            // For code 3 the grant results are not inspected here; the handling of a refused read
            // permission is left to CommonFunctions.actionPermission.
            CommonFunctions.actionPermission(this.getActivity(), 3);
        }
       else  if (requestCode == 2) {

            // vengono richiesti solo i permessi mancanti: controllo tutti i risultati
            boolean allPermissionsGranted = grantResults.length > 0;
            // An empty grantResults array, which Android delivers when the request is interrupted,
            // already leaves the flag false, so the camera is not started.
            for (int grantResult : grantResults) {
                if (grantResult != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                }
            }

            if (allPermissionsGranted) {
                dispatchTakePictureIntentHighQuality(this.getActivity());
            } else {
                CommonFunctions.explainPermissionCamera(this.getActivity());
            }
        }
    }

    public void actionPermissionWrite()
    {
        dispatchTakePictureIntentHighQuality(this.getActivity());
    }

    /**
     * Only successful results are handled; a cancelled picker or camera leaves the gallery as it
     * was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PLog.d("onActivityResult scheda evento");
        Log.d("onActivityResult", "request code: " + requestCode);

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 3) {
                PLog.d("pick image!");
                // For code 3 the picked image is identified by the Uri in the result intent, which
                // decodeUri opens through the content resolver.
                Uri image_uri = data.getData();
                decodeUri(image_uri);
            }
            else if (requestCode == 2) {
                // For code 2 the camera wrote into the file prepared before the launch, so the
                // result intent itself is not read; the upload goes to the parent's eid.
                sendMessageImageWithExif(this.file, this.parentFragment.eid);
            }
        }
    }

    /**
     * Shrinks the captured photo, writes it back over the same file and uploads that file. The
     * server reply is shown as a toast: on status 0 a success message appears only for events with
     * photo moderation, any other status, unparseable reply or network error shows the generic
     * failure message.
     */
    private void sendMessageImageWithExif(File file, int eid) {
        String urlString = null;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", ""+PineventApplication.getInstance().getSession().getId());
        params.put("req", "upload_gallery");
        params.put("udid", PreferencesManager.getSharePreferenceUdid(this.getActivity()));
        params.put("eid", String.valueOf(eid));
        params.put("token", PreferencesManager.getSharePreferenceToken(this.getActivity()));
        params.put("type", "load");

        // The same parameters go into both the query string and the multipart body, so the server
        // can read them from either.
        urlString = convertParametersToString(params);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 2 halves each side, so a 4000x3000 photo decodes as 2000x1500, a quarter of
        // the pixels, before being re-encoded as JPEG at quality 80.
        options.inSampleSize = 2;
        Bitmap bmFile = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bmFile == null) return; // a camera file that does not decode has no photo to send
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmFile.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        byte[] bitmapdata = bos.toByteArray();
        try {
// prendo il vecchio exif
            ExifInterface oldexif;
            // The original EXIF has to be read before the file is overwritten, because the
            // re-encoded bitmap carries no EXIF and the orientation would otherwise be lost.
            oldexif = new ExifInterface(file.getAbsolutePath());

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bitmapdata);
            fos.close();

// aggiungo exif
            ExifInterface newexif;
            // Only the orientation tag is copied back, so a rotated shot still displays the right
            // way up; all other metadata of the original is dropped.
            newexif = new ExifInterface(file.getAbsolutePath());
            newexif.setAttribute(ExifInterface.TAG_ORIENTATION, oldexif.getAttribute(ExifInterface.TAG_ORIENTATION));
            newexif.saveAttributes();


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Response.Listener<String> responseListenerUpload = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PLog.d(getActivity(),"Response upload image gallery: "+ response);

                JSONObject jObj = JSONParser.getObject(response);
                if (jObj != null) {
                    // json success tag
                    try {
                        int status = jObj.getInt("status");

                        // Status 0 means the upload was accepted; without moderation the success
                        // path shows no toast.
                        if (status == 0) {
                            if (SchedaEventoGalleryFragment.this.parentFragment.event.isAllowModerationPhoto()) {
                                Toast.makeText(getActivity(), getActivity().getString(R.string.photo_gallery_success), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), getActivity().getString(R.string.suggest_no), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), getActivity().getString(R.string.suggest_no), Toast.LENGTH_SHORT).show();
                    }

                    return;
                }

                Toast.makeText(getActivity(), getActivity().getString(R.string.suggest_no), Toast.LENGTH_SHORT).show();
                return;
            }
        };

        // The log line prints the server body when there is one and the error text otherwise; the
        // same failure toast as for a bad status is shown.
        Response.ErrorListener errorListenerUpload = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PLog.d("Chat: error: "+(error.networkResponse != null ? new String(error.networkResponse.data) : error.toString()));
                PLog.sendException(new RuntimeException("Errore listener cambia img profilo: "+error.toString()+" --- "+error.getMessage()));
                Toast.makeText(getActivity(), getActivity().getString(R.string.suggest_no), Toast.LENGTH_SHORT).show();
            }
        };

        // The request carries the file as multipart content and the URL-encoded parameters after
        // "?" on the upload script's absolute URL.
        MultipartRequest multipartRequest = new MultipartRequest(CommonFunctions.getAbsoluteUrl("upload_photo_gallery.php")  +"?" + urlString, file, Response.class, params, responseListenerUpload, errorListenerUpload) {
            @Override
            public int compareTo(Object another) {
                return 0;
            }

            @Override
            protected com.android.volley.Response<String> parseNetworkResponse(com.android.volley.NetworkResponse response) {
                PLog.d("OK good: " + new String(response.data));
                // Replies larger than 10000 bytes are marked as not cacheable before Volley parses
                // them.
                if (response.data.length > 10000) {
                    setShouldCache(false);
                }
                return super.parseNetworkResponse(response);
            }
        };

        RequestQueue mRequestQueueWireless = CommonFunctions.getRequestQueue(getActivity());
        // A 60-second timeout, one retry and a backoff multiplier of 1.0, so the retry uses the
        // same 60-second timeout.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        mRequestQueueWireless.add(multipartRequest);
    }

    /**
     * Joins the non-null entries as key=value pairs separated by "&", with values URL-encoded as
     * UTF-8 and keys left as they are. Null or empty maps give "". HashMap iteration order decides
     * the order of the pairs, so {eid="12", type="load"} may become either "eid=12&type=load" or
     * "type=load&eid=12".
     */
    private String convertParametersToString(HashMap<String, String> params) {
        String parametersString = "";
        if (params != null && params.size() != 0) {

            for (String keyword : params.keySet()) {

                String value = params.get(keyword);

                if (value != null) {
                    try {
                        // UTF-8 is a charset every Java platform must support, so the catch does
                        // not run in practice; if it did, the raw value would be appended.
                        value = URLEncoder.encode(value, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (parametersString.equals("")) {
                        parametersString=parametersString+keyword+"="+value;
                    } else {
                        parametersString=parametersString+"&"+keyword+"="+value;
                    }
                }
            }
        }
        return parametersString;
    }

    /**
     * Last link of the camera permission chain: from API 23 a missing external-write permission is
     * requested through CommonFunctions and the chain stops, otherwise actionPermissionWrite
     * launches the camera. Between API 14 and 22 it launches directly; below API 14 it does
     * nothing.
     */
    public void checkForWriteExternalStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                actionPermissionWrite();
            }
            else
            {
                int permissionCheckWrite  = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionCheckWrite != PackageManager.PERMISSION_GRANTED)
                {
                    CommonFunctions.requestForWriteExternalStoragePermission(activity);
                }
                else
                {
                    actionPermissionWrite();
                }
            }
        }
    }

    /**
     * Decodes a picked image at a reduced size and uploads it in mode 3 of sendMessageImage. It
     * reads the bounds first, then decodes with a power-of-two sample size chosen so that both
     * sides end up below 1024 pixels. Any IOException, including a Uri that cannot be opened, ends
     * the method with nothing sent.
     */
    public void decodeUri(Uri selectedImage) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(selectedImage, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();


            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds only outWidth and outHeight are filled and no pixel memory
            // is allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

            // Calculate inSampleSize
            int width = options.outWidth;
            int height = options.outHeight;
            int inSampleSize = 1;

            // Example: a 4032x3024 image halves to 2016x1512, then to 1008x756, so inSampleSize is
            // 4. A side of exactly 1024 still triggers a halving because the test is >=.
            while (width >= 1024 || height >= 1024) {
                width /= 2;
                height /= 2;
                inSampleSize *= 2;
            }


            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = inSampleSize;
            // A fresh Options object is used so that inJustDecodeBounds is off and the sample size
            // chosen above applies.
            Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options2);

            // The event id comes from parentFragment.event.id, while the camera path uses
            // parentFragment.eid.
            sendMessageImage(3, null, image, this.parentFragment.event.id);

        } catch (IOException e) {
            // immagine non leggibile: nessun invio
        } finally {
            // The descriptor is closed in every case, including after a failed decode; a failure
            // to close is ignored.
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Delegates back navigation to the parent, which must be set.
     */
    public void onBackPressed()
    {
        this.parentFragment.onBackPressedSuper();
    }

    /**
     * Rebuilds the grid from the photo list currently stored in the parent's event and switches
     * between grid and placeholder. It does nothing while the fragment is detached or has no
     * parent or event, which matters because network callbacks call it after the fragment may have
     * left the screen.
     */
    public void refresh()
    {
        if(this.parentFragment != null && this.parentFragment.event != null && isAdded()) {

            // A new adapter is created on every call, and the fragment registers itself for like
            // taps on it.
            galleryGridViewAdapter = new GalleryGridViewAdapter(this.getActivity(), this.parentFragment.event.getPhotoGallery(), 1);
            galleryGridViewAdapter.setLikeListener(this);
            gridView.setAdapter(galleryGridViewAdapter);

            final SampleScrollListener scrollListener = new SampleScrollListener(this.getActivity());
            gridView.setOnScrollListener(scrollListener);

            // A null or empty list shows the placeholder; otherwise the grid appears and
            // pull-to-refresh is enabled.
            if (this.parentFragment.event.getPhotoGallery() == null || this.parentFragment.event.getPhotoGallery().size() <= 0) {
                swipeRefreshLayout.setVisibility(View.GONE);
                placeHolder.setVisibility(View.VISIBLE);
            } else {
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setOnRefreshListener(
                        new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                Handler handler = new Handler();
                                // The reload is posted with zero delay so that it runs after the
                                // current refresh callback returns.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getPhotoGallery();
                                    }
                                }, 0);
                            }
                        }
                );

                placeHolder.setVisibility(View.GONE);
            }

            // The header is recomputed on every refresh, so changes such as a check-in or a new
            // favourite show up after each reload.
            updatePartecipantiHeader(this.parentFragment.event);
        }
    }

    /**
     * Metodo per l'invio al server di un'immagine per la galleria dell'evento
     * @param mode
     * @param twUrl
     * @param bm
     * @param eid
     */
    private void sendMessageImage(int mode, String twUrl, Bitmap bm, Integer eid) {

        // Sends one image to the gallery upload endpoint; the mode selects the type parameter: 0
        // "fb", 1 "lk", 2 "tw" with twUrl, 3 and 4 "load" from bm. In this file only decodeUri
        // calls it, with mode 3. The image travels in image.jpg in the cache directory, so each
        // upload reuses the same file. Replies are handled as in sendMessageImageWithExif.
        PLog.d("sendMessageImage Chat con modalita "+mode);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", ""+PineventApplication.getInstance().getSession().getId());
        params.put("req", "upload_gallery");
        params.put("udid", PreferencesManager.getSharePreferenceUdid(this.getActivity()));
        params.put("eid", String.valueOf(eid));
        params.put("token", PreferencesManager.getSharePreferenceToken(getActivity()));
        PLog.d("parametri aggiunti");

        // createNewFile fails quietly if the file is already there, so the existing file is
        // reused; errors are only reported.
        File file = new File(getActivity().getCacheDir(), "image.jpg");
        try {
            file.createNewFile();
        } catch (IOException e) {
            PLog.sendException(e);
        }

        // Putting the same key again replaces the earlier value in the HashMap, so the request
        // still carries a single token.
        params.put("token", PreferencesManager.getSharePreferenceToken(this.getActivity()));

        // Modes 0 and 1 also send an analytics event; none of 0 to 2 writes an image into the
        // file.
        if (mode == 0) {
            params.put("type", "fb");
            CommonFunctions.analyticsSendEvent("Utente", "Cambia Foto", "Facebook", this.getActivity());
        } else if (mode == 1){
            params.put("type", "lk");
            CommonFunctions.analyticsSendEvent("Utente", "Cambia Foto", "Linkedin", this.getActivity());
        } else if (mode == 2){

            params.put("type", "tw");
            params.put("tw_url", twUrl);
        } else if (mode == 3) {

            params.put("type", "load");
            // A null bitmap is skipped, so the request is still sent with whatever the cache file
            // contains.
            if (bm != null) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                    byte[] bitmapdata = bos.toByteArray();
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(bitmapdata);
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (mode == 4){

            // Mode 4 compresses bm without a null check, so callers of this mode must pass a
            // bitmap.
            params.put("type", "load");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            byte[] bitmapdata = bos.toByteArray();
            try {
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(bitmapdata);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Response.Listener<String> responseListenerUpload = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PLog.d(getActivity(),"Response upload image gallery: "+ response);

                JSONObject jObj = JSONParser.getObject(response);
                if (jObj != null) {
                    // json success tag
                    try {
                        int status = jObj.getInt("status");

                        if (status == 0) {
                            if (SchedaEventoGalleryFragment.this.parentFragment.event.isAllowModerationPhoto()) {
                                Toast.makeText(getActivity(), getActivity().getString(R.string.photo_gallery_success), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), getActivity().getString(R.string.suggest_no), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), getActivity().getString(R.string.suggest_no), Toast.LENGTH_SHORT).show();
                    }

                    return;
                }

                Toast.makeText(getActivity(), getActivity().getString(R.string.suggest_no), Toast.LENGTH_SHORT).show();
                return;
            }
        };

        Response.ErrorListener errorListenerUpload = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PLog.d("Chat: error");
                PLog.sendException(new RuntimeException("Errore listener cambia img profilo: "+error.toString()+" --- "+error.getMessage()));
                Toast.makeText(getActivity(), getActivity().getString(R.string.suggest_no), Toast.LENGTH_SHORT).show();
            }
        };

        PLog.d(this.getActivity(),"prima di multipart request");

        // Builds the query string the same way as convertParametersToString, but also logs each
        // encoded pair.
        String urlString = "";
        if (params != null && params.size() != 0) {

            for (String keyword : params.keySet()) {

                String value = params.get(keyword);

                if (value != null) {
                    try {
                        value = URLEncoder.encode(value, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    PLog.d(keyword + " --> "+value);

                    if (urlString.equals("")) {
                        urlString=urlString+keyword+"="+value;
                    } else {
                        urlString=urlString+"&"+keyword+"="+value;
                    }
                }
            }
        }

        // Same multipart request, caching rule and retry policy as in sendMessageImageWithExif.
        MultipartRequest multipartRequest = new MultipartRequest(CommonFunctions.getAbsoluteUrl("upload_photo_gallery.php")  +"?" + urlString, file, Response.class, params, responseListenerUpload, errorListenerUpload) {
            @Override
            public int compareTo(Object another) {
                return 0;
            }

            @Override
            protected com.android.volley.Response<String> parseNetworkResponse(com.android.volley.NetworkResponse response) {
                if (response.data.length > 10000) {
                    setShouldCache(false);
                }
                return super.parseNetworkResponse(response);
            }
        };

        RequestQueue mRequestQueueWireless = CommonFunctions.getRequestQueue(this.getActivity());
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        mRequestQueueWireless.add(multipartRequest);

    }

    /**
     * Sets the header text above the grid from the login state and the event's status. Logged-out
     * users get a link to log in; logged-in users get the first matching message in a fixed order:
     * ended with check-in, ended without check-in, checked in, check-in possible, running
     * elsewhere, favourite, or a link to add the event to favourites.
     */
    public void updatePartecipantiHeader(final Event event)
    {
        // The logged-out branch is taken only while the fragment is attached, because it needs
        // getString; a logged-in user is handled by the branches below even when detached.
        if (!PineventApplication.getInstance().getSession().isLogged() && this.isAdded()) {


            // The format string receives an opening tag for blue underlined text and its closing
            // tag, so the link part of the sentence is styled when Html.fromHtml renders it.
            String htmlString = String.format(getString(R.string.fai_login_linkedin0), "<font color=blue> <u>", "</u> </font>");
            peopleViewTextHeader.setText(Html.fromHtml(htmlString));

            peopleViewTextHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In single-event mode the login invite is shown by MainActivity, so the cast
                    // requires that activity; otherwise CommonFunctionsEvent shows it.
                    if (PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.SINGLE_EVENTS) {
                        ((MainActivity)getActivity()).invitoALoginSuLinkedin(getActivity(), getString(R.string.vuoi_fare_login));
                    } else {
                        CommonFunctionsEvent.invitoALoginSuLinkedin(getActivity(), getString(R.string.vuoi_fare_login));
                    }
                }
            });
        }
        else
        {
            // The end date comes from the parent's event while the check-in flag comes from the
            // argument; refresh passes the same event for both.
            if (event != null && this.parentFragment.event.dataObjectEnd != null && Utils.getDateAndHourOfToday().after(this.parentFragment.event.dataObjectEnd) && event.checked) {
                peopleViewTextHeader.setText(getString(R.string.partecipants_header_event_finished_and_checkin));
            }
            else if (event != null && this.parentFragment.event.dataObjectEnd != null && Utils.getDateAndHourOfToday().after(this.parentFragment.event.dataObjectEnd) && !event.checked) {
                peopleViewTextHeader.setText(getString(R.string.partecipants_header_event_finished));
            }
            else if (event != null && event.checked)
            {
                peopleViewTextHeader.setText(getString(R.string.fai_networking));
            }
            else if (event != null && CommonFunctionsEvent.canDoCheckin(event, this.getContext()))
            {
                peopleViewTextHeader.setText(getString(R.string.fai_checkin));
            }
            else if (event != null && CommonFunctionsEvent.isEventInThisMoment(event) && !event.checked && event.type != Constants.tipoEventi.WEBINAR7 && event.type != Constants.tipoEventi.WEBINAR4 && event.getGeolocated_checkin() != 0)
            {
                // Shown when the event is running but the user cannot check in here, only for
                // types other than WEBINAR7 and WEBINAR4 and only with geolocated check-in
                // enabled.
                peopleViewTextHeader.setText(getString(R.string.partecipants_header_event_in_this_moment_but_other_place));
            }
            else if (event != null && event.fav)
            {
                peopleViewTextHeader.setText(getString(R.string.aggiunto_ai_favoriti));
            }
            else
            {
                // Fallback for events that are not yet favourites: the underlined part becomes a
                // link that calls aggiungiPreferito.
                String htmlString = String.format(getString(R.string.aggiungi_ai_favoriti), "<font color=blue> <u>", "</u> </font>");
                peopleViewTextHeader.setText(Html.fromHtml(htmlString));
                peopleViewTextHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        aggiungiPreferito();
                    }
                });
            }
        }
    }

    /**
     * Saves the event to the user's favourites through CommonFunctionsEvent; the success path
     * continues in responseListenerFavourite.
     */
    public void aggiungiPreferito()
    {
        CommonFunctionsEvent.aggiungiPreferito(this.parentFragment.event, getActivity(), responseListenerFavourite, containerLayout, "In agenda dai partecipanti");
    }

    /**
     * Created with the fragment, so every favourite request made from here shares this single
     * listener.
     */
    final Response.Listener<String> responseListenerFavourite = new Response.Listener<String>()
    {
        @Override
        public void onResponse(String response)
        {
            // The reply can arrive after the fragment has been detached or lost its event; in that
            // case it is ignored.
            if (SchedaEventoGalleryFragment.this.parentFragment != null && SchedaEventoGalleryFragment.this.parentFragment.event != null && isAdded()) {
                PLog.d("MyRestResponse: " + response);
                SchedaEventoGalleryFragment.this.parentFragment.event.fav = true;
                Toast.makeText(getActivity(), getString(R.string.salvato_in_agenda), Toast.LENGTH_LONG).show();
                // Marking fav locally first means the reload and the following refresh show the
                // "added to favourites" header even before the server list comes back.
                getPhotoGallery();
                parentFragment.updateButtonBookmark();
            }
        }
    };

    /**
     * Downloads the event's photo list from the gallery endpoint, replaces the parent's list with
     * it and calls refresh. The parent's progress bar is shown while loading and hidden on
     * success, error and send failure. On success the pull-to-refresh spinner is also stopped; on
     * a network error the old list is kept and refresh is not called.
     */
    public void getPhotoGallery()
    {
        // The spinner is shown only when an activity is present and the fragment is attached,
        // because the call can come from network callbacks.
        if (this.getActivity() != null && this.parentFragment.pb != null && isAdded()) {
            this.parentFragment.pb.setVisibility(View.VISIBLE);
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", "" + PineventApplication.getInstance().getSession().getId());
        params.put("eid", "" + this.parentFragment.event.id);
        params.put("action", "get");
        // The token is an MD5 hash of the user id joined to a fixed string, computed on the
        // client.
        params.put("token", Utils.md5(PineventApplication.getInstance().getSession().getId() + "stringafissa"));

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PLog.d("MyDetailsResponse: " + response);

                // The swipe layout is hidden first; refresh shows it again if the new list has
                // photos.
                swipeRefreshLayout.setVisibility(View.GONE);

                if (getActivity() != null && isAdded()) {
                    if (PineventApplication.getInstance() != null) {

                        try {
                            JSONObject jObj = new JSONObject(response);
                            ArrayList<Integer> eventIdList = new ArrayList<>();
                            // Only status 0 replaces the list; any other status leaves the
                            // previous photos in place.
                            if (JSONParser.getInt(jObj, "status") == 0) {

                                // The list is cleared before filling, so an empty or missing
                                // "gallery" array leaves the event with no photos and refresh
                                // shows the placeholder.
                                SchedaEventoGalleryFragment.this.parentFragment.event.getPhotoGallery().clear();

                                JSONArray galleryArray = JSONParser.getArray(jObj, "gallery");
                                if (galleryArray != null && galleryArray.length() > 0) {

                                    for (int i = 0; i < galleryArray.length(); i++) {
                                        Photo photo = CommonFunctionsEvent.fromJsonObjectToPhoto(galleryArray.getJSONObject(i));
                                        SchedaEventoGalleryFragment.this.parentFragment.event.getPhotoGallery().add(photo);
                                    }
                                }


                            }
                        } catch (Exception e1) {
                            PLog.sendException(e1);
                        }
                    }
                }


                if (getActivity() != null && isAdded()) {
                    if (SchedaEventoGalleryFragment.this.parentFragment.pb != null) {

                        SchedaEventoGalleryFragment.this.parentFragment.pb.setVisibility(View.GONE);
                    }
                }
                // refresh is called even after a failed parse; it checks isAdded itself, so a late
                // reply does nothing harmful to a detached fragment.
                refresh();

                if (swipeRefreshLayout != null) {

                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() != null && isAdded()) {
                    if (SchedaEventoGalleryFragment.this.parentFragment.pb != null) {
                        SchedaEventoGalleryFragment.this.parentFragment.pb.setVisibility(View.GONE);
                    }
                }

                // Errors are only reported and the grid keeps its current content.
                PLog.sendException(new RuntimeException("Errore listener event detail v2: "+error.toString()+" --- "+error.getMessage()));

                if (swipeRefreshLayout != null) {

                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        };

        // An exception while building or queuing the request hides the spinner and shows a
        // connection error toast.
        try {
            CommonFunctions.getRequest("gallery.php", responseListener, errorListener, params, true, this.getActivity());

        } catch (Exception e) {
            PLog.sendException(e);
            if (getActivity() != null && isAdded()) {
                if (SchedaEventoGalleryFragment.this.parentFragment.pb != null) {

                    SchedaEventoGalleryFragment.this.parentFragment.pb.setVisibility(View.GONE);
                }
            }
            Toast.makeText(getActivity(), getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reloads the gallery every time the fragment resumes, which also covers returning from the
     * picker, the camera or a permission dialog.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null && this.parentFragment != null && this.parentFragment.event != null)
        {
            getPhotoGallery();
        }
    }

    /**
     * Sends the like to the server through CommonFunctionsEvent; the reply is only logged and the
     * grid is not reloaded here.
     */
    @Override
    public void onClickOnLikeListener(int position, Photo photo, boolean like) {

        CommonFunctionsEvent.setLike(photo, this.getActivity(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("onLikeListener", response);
            }
        });
    }
}
