/*
 * Shows a full-screen, swipeable pager over a list of photos passed in as JSON, with actions on
 * each photo. onCreate decodes the "gallery" extra with Gson, opens the pager at "index" and wires
 * the save, favourite, like and, when "approv" is true, approve and reject buttons. Every handler
 * acts on the photo at the pager's current position, and the page change listener keeps the
 * favourite star and the save target in step with the visible page. Favourite and approval changes
 * go to the server through CommonFunctions.getRequest. A successful approve or reject closes the
 * screen, while a photo's favourite flag changes only when the server's reply arrives.
 */
package com.elnemex.pinevent.scheda_evento;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.elnemex.adapters.GalleryPagerAdapter;
import com.elnemex.models.Photo;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.CommonFunctionsPermission;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityGallery extends AppCompatActivity {

    ViewPager image;
    /**
     * Decoded once in onCreate and indexed by pager position in every handler; each Photo's
     * favourite and like flags are changed in place.
     */
    ArrayList<Photo> gallery;
    ImageButton saveButton;
    Toolbar toolbar;
    RelativeLayout externalLayout;
    LikeButton favouriteButton;
    private ImageButton approveButton;
    private ImageButton rejectButton;
    private ImageButton likeButton;
    /**
     * Taken from the "eid" string extra, "" when absent, and sent only with approval requests.
     */
    private String eid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout);
        this.image = (ViewPager) findViewById(R.id.image);
        this.saveButton = (ImageButton) findViewById(R.id.save);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.externalLayout = (RelativeLayout) findViewById(R.id.coordinator);
        this.favouriteButton = (LikeButton) findViewById(R.id.favourite_button);
        this.approveButton = (ImageButton) findViewById(R.id.accept_button);
        this.rejectButton = (ImageButton) findViewById(R.id.reject_button);
        this.likeButton = (ImageButton) findViewById(R.id.like_button);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        // getExtras() must be non-null here. "gallery" is a JSON array of Photo objects and
        // "index" is the page to open; it defaults to 0 when absent.
        String json = getIntent().getExtras().getString("gallery");
        int index = getIntent().getExtras().getInt("index");
        this.eid = getIntent().getExtras().getString("eid", "");


        // Both checks must pass, so the approve and reject buttons appear only when "approv" is
        // present and true; otherwise the layout's own visibilities stay.
        if (getIntent().hasExtra("approv") && getIntent().getBooleanExtra("approv", true)){
            this.favouriteButton.setVisibility(View.GONE);
            this.saveButton.setVisibility(View.GONE);
            this.likeButton.setVisibility(View.GONE);
            this.approveButton.setVisibility(View.VISIBLE);
            this.rejectButton.setVisibility(View.VISIBLE);
        }



        // The TypeToken carries the generic List<Photo> type to Gson, so the elements are built as
        // Photo objects.
        this.gallery = new Gson().fromJson(json, new TypeToken<List<Photo>>() {
        }.getType());
        final GalleryPagerAdapter adapter = new GalleryPagerAdapter(this, gallery, index, favouriteButton);

        this.image.setAdapter(adapter);
        // The current item is set before it is read below, so the star's first state comes from
        // the photo at "index"; the page listener is added only later, so this first page is
        // synced by hand.
        this.image.setCurrentItem(index);

        Photo currentItem = gallery.get(image.getCurrentItem());
        PLog.d("currentItem: " + currentItem + currentItem.is_favourite());


        this.favouriteButton.setUnlikeDrawableRes(R.drawable.ic_grade_white_24dp);
        if (currentItem.is_favourite()) {
            this.favouriteButton.setLiked(true);
        } else {
            this.favouriteButton.setLiked(false);
        }


        // Bound to the current position at click time; onPageSelected replaces it with a listener
        // bound to the selected position.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonFunctionsPermission.checkForWriteExternalStoragePermission(ActivityGallery.this, gallery.get(image.getCurrentItem()).getPath(), externalLayout);
            }
        });

        // Both callbacks only send the new state; the Photo's flag is updated in favourite()'s
        // response handler.
        this.favouriteButton.setOnLikeListener(new OnLikeListener() {
            @Override
            public void liked(LikeButton likeButton) {
                PLog.d("liked");

                Photo photo = gallery.get(image.getCurrentItem());

                favourite(photo.getPhoto_id(), 1);

            }

            @Override
            public void unLiked(LikeButton likeButton) {
                PLog.d("unliked");
                Photo photo = gallery.get(image.getCurrentItem());
                favourite(photo.getPhoto_id(), 0);

            }
        });

        // Only the liked case sets an icon here; an unliked photo keeps the layout's default
        // image.
        if (this.gallery.get(this.image.getCurrentItem()).isLike()) {
            this.likeButton.setImageResource(R.drawable.ic_like);
        }
        final Activity activity = this;
        this.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // toggle like
                boolean like = !gallery.get(image.getCurrentItem()).isLike();
                gallery.get(image.getCurrentItem()).setLike(like);
                // The flag is flipped on the Photo before the request is sent, and the icon
                // follows that local value; the server reply is only logged.
                CommonFunctionsEvent.setLike(gallery.get(image.getCurrentItem()), activity, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        PLog.d("response: " + response);
                    }
                });

                if (like) {
                    likeButton.setImageResource(R.drawable.ic_like);
                } else {
                    likeButton.setImageResource(R.drawable.ic_like_white);
                }

            }
        });

        this.image.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                PLog.d("onPageSelected: " + position);

                // Runs on every page change, so the star always reflects the favourite flag of the
                // visible photo.
                if (gallery.get(position).is_favourite()) {
                    PLog.d("favourite ");
                    favouriteButton.setLiked(true);
                } else {
                    favouriteButton.setLiked(false);
                }

                // Captures the selected position, so a save during this page stores that photo's
                // path.
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonFunctionsPermission.checkForWriteExternalStoragePermission(ActivityGallery.this, gallery.get(position).getPath(), externalLayout);
                    }
                });

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        this.rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both buttons act on the photo shown on the current page.
                String id = gallery.get(image.getCurrentItem()).getPhoto_id();
                sendAcceptanceForPicture(id, false);

            }
        });

        this.approveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = gallery.get(image.getCurrentItem()).getPhoto_id();
                sendAcceptanceForPicture(id, true);
            }
        });

    }

    /**
     * Posts approve_gallery with acceptance "1" or "0", the photo id, the stored token, the user
     * id and eid. Status 0 finishes the activity. Any other status, an unparsable body or a
     * network error shows a toast and leaves the screen open so the user can press again.
     */
    private void sendAcceptanceForPicture(String id, boolean acceptance) {

        HashMap<String, String> m = new HashMap<String, String>();

        m.put("action", "approve_gallery");
        m.put("photo_id", id);
        if (acceptance)
            m.put("acceptance", "1");
        else
            m.put("acceptance", "0");


        m.put("token", PreferencesManager.getSharePreferenceToken(this));
        m.put("uid", String.valueOf(PineventApplication.getInstance().getSession().getId()));
        m.put("eid", eid);
        final Activity activity = this;
        Response.Listener<String> response = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                PLog.d("sendResponseForPicture: " + response);
                try {
                    JSONObject json = new JSONObject(response);
                    int status = JSONParser.getInt(json, "status");
                    if (status == 0) {
                        closeActivity();
                    } else {
                        Toast.makeText(activity, "Si è verificato un errore. riprova.", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(activity, "Si è verificato un errore. riprova", Toast.LENGTH_LONG).show();

                }


            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PLog.d("sendResponseForPicture error:" + error.getMessage());
                Toast.makeText(activity, "Si è verificato un errore. riprova", Toast.LENGTH_LONG).show();
            }
        };

        try {
            CommonFunctions.getRequest("organizer.php", response, error, m, true, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeActivity() {

        finish();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * Posts set_favourite to gallery.php with favourite 1 or 0. The token here is an MD5 of the
     * session id joined to a fixed string, not the preferences token used for approvals. When any
     * reply arrives, it sets the flag on the photo at the current position: 1 sets true, 0 sets
     * false.
     */
    private void favourite(String photo_id, int favourite) {

        HashMap<String, String> m = new HashMap<String, String>();
        m.put("uid", "" + PineventApplication.getInstance().getSession().getId());
        m.put("action", "set_favourite");
        m.put("token", Utils.md5(PineventApplication.getInstance().getSession().getId() + "TOKEN_SALT_PLACEHOLDER"));
        m.put("photo_id", photo_id);
        m.put("favourite", "" + favourite);

        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();

                }
            }
        });

        Response.Listener<String> response = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                if (gallery != null && gallery.get(image.getCurrentItem()) != null) {
                    Photo photo = gallery.get(image.getCurrentItem());

                    if (favourite == 1)
                        photo.setIs_favourite(true);
                    else
                        photo.setIs_favourite(false);

                    gallery.set(image.getCurrentItem(), photo);
                }


                PLog.d("MyDetailsResponse: " + response);

            }

        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only reported through PLog.sendException, and the photo's
                // flag is left as it was.
                PLog.sendException(new RuntimeException("Errore listener event detail v2: " + error.toString() + " --- " + error.getMessage()));
            }
        };

        try {
            CommonFunctions.getRequest("gallery.php", response, error, m, true, this);
        } catch (Exception e) {
            // Catches exceptions thrown while building or queueing the request, not server errors,
            // which go to the listener above.
            PLog.sendException(e);
            Toast.makeText(this, getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Immersive flags exist from KitKat on; reapplying them whenever the window gains focus
        // brings full-screen mode back after another window has taken focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any menu item, not only Up, is handled as back, with the same exit animation.
        onBackPressed();

        return super.onOptionsItemSelected(item);
    }
}
