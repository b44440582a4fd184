/*
 * Gate calendar, storage and location actions behind Android runtime permissions. On API 14 to 22
 * permissions are granted at install, so the action runs directly; on API 23 and up the current
 * grant is checked, and if missing the user is asked, either straight away or after a BlockAlert
 * explaining why. Nothing runs below API 14. Calendar requests use code 0 and location requests
 * code 4; results go to the activity's onRequestPermissionsResult, and the methods here do not
 * resume the original action themselves.
 */
package com.elnemex.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.View;

import com.elnemex.components.BlockAlert;
import com.elnemex.components.BlockItem;
import com.elnemex.models.Event;
import com.elnemex.pinevent.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

//classe contenente le funzioni per richiedere il permesso di utilizzo ad alcune sezioni dell'applicazione
public class CommonFunctionsPermission {

    //controlla se c'è il permesso di scrittura nel calendario. Se risulta negativo chiede all'utente se concedere il permesso all'applicazione
    public static void checkForCalendarPermission(Event e, Activity context, View v, int action) {
        // SDK >= 14
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // SDK < 23
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Action 2 adds the event to the calendar and action 3 deletes its entry by event
                // id; any other action does nothing.
                if (action==2) {
                    CommonFunctionsEvent.addEventToCalendar(e, context);
                }else if (action==3){
                    CommonFunctionsEvent.deleteCalendarEntry(context, e.id);
                }
            } else {
                // Both READ_CALENDAR and WRITE_CALENDAR must be granted; one alone counts as
                // missing.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    if (action==2) {
                        CommonFunctionsEvent.addEventToCalendar(e, context);
                    }else if (action==3){
                        CommonFunctionsEvent.deleteCalendarEntry(context, e.id);
                    }
                } else {
                    // Without permission only an add leads to a request, and the add is not
                    // retried here once permission arrives; a delete just returns.
                    if (action==2) {
                        requestForCalendarPermission(e, context, v);
                    }
                }
            }
        }
    }

    /**
     * Rationale dialog with two items: id 0 requests both calendar permissions with request code
     * 0, id 1 makes no request.
     */
    public static void explainPermissionCalendar(final Activity context) {
        BlockAlert alert = new BlockAlert(context) {
            @Override
            public Boolean touchInterceptor(MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    return true;
                }
                return false;
            }
        };
        alert.setHeaderTitle(context.getString(R.string.permission_denied));
        alert.setHeaderMessage(context.getString(R.string.permission_calendar_rationale));
        alert.add(0, context.getString(R.string.richiedi), 0);
        alert.add(1, context.getString(R.string.iam_sure), 1);
        alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem item) {
                if (item.getItemId() == 0) {
                    ActivityCompat.requestPermissions(context,
                            new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 0);
                } else {
                    switch (item.getItemId()) {
                        case 1:
                            break;
                    }
                }
            }
        });
        alert.show();
    }

    public static void requestForCalendarPermission(Event e, Activity context, View v) {
        // The rationale is shown only when the system advises it for both permissions, which
        // happens after the user has denied them once; on a first request the system dialog is
        // requested directly, and after a permanent denial the system answers without showing it.
        if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.READ_CALENDAR) &&
                ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_CALENDAR)) {
            //ti spiego la motivazione per cui hai bisogno dei permessi
            //quindi chiedi i permessi
            PLog.d("shouldShowRequestPermissionRationale true");
            explainPermissionCalendar(context);
        } else {
            //qua puoi richiedere il permesso e il programma continua..
            PLog.d("devo chiedere il permesso");
            ActivityCompat.requestPermissions(context,
                    new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 0);
        }
    }

    //controlla se c'è il permesso di scrittura nella memoria esterna. Se risulta negativo chiede all'utente se concedere il permesso all'applicazione
    public static void checkForWriteExternalStoragePermission(Activity context, String url, View v) {
        // SDK >= 14
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // SDK < 23
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // On API 14 to 22 the image is downloaded and saved at once.
                actionPermissionWrite(url, context, v);
            } else {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    actionPermissionWrite(url, context, v);
                } else {
                    // Without WRITE_EXTERNAL_STORAGE the request goes to CommonFunctions and no
                    // download starts.
                    CommonFunctions.requestForWriteExternalStoragePermission(context);
                }
            }
        }
    }

    /** Picasso holds its targets weakly: the target of the photo being saved is kept here. */
    private static Target saving;

    /**
     * Downloads url with Picasso and, when the bitmap arrives, passes it with the url and view to
     * addImageToGallery; a failed load does nothing. Storing the target in the static field keeps
     * it reachable until the load ends or the next call replaces it.
     */
    public static void actionPermissionWrite(final String url, final Activity context, final View v) {
        Picasso.with(context).load(url).into(saving = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                CommonFunctionsEvent.addImageToGallery(url, context, bitmap, v);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        });
    }

    //controlla se c'è il permesso di fare la localizzazione
    public static boolean checkForLocalizationPermission(Context context, int action) {
        PLog.d("checkForLocalizationPermission");
        // Only checks, never asks: returns true solely for action 4 on API 14 to 22 or when
        // ACCESS_FINE_LOCATION is granted. Action 4 on API 25 without the grant gives false, and
        // so do action 3 on API 21 and any call below API 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // SDK < 23
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (action == 4) {
                    return true;
                }
            } else {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (action == 4) {
                        return true;
                    }
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Rationale dialog for location with a caller-supplied explanation; item 0 requests
     * ACCESS_FINE_LOCATION with request code 4, the same number checkForLocalizationPermission
     * takes as its action, and item 1 makes no request.
     */
    public static void explainPermissionLocalization(final Activity context, String expl) {
        PLog.d("Dialog explainPermissionLocalization");
        BlockAlert alert = new BlockAlert(context) {
            @Override
            public Boolean touchInterceptor(MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    return true;
                }
                return false;
            }
        };
        alert.setHeaderTitle(context.getString(R.string.permission_denied));
        alert.setHeaderMessage(expl);
        alert.add(0, context.getString(R.string.richiedi), 0);
        alert.add(1, context.getString(R.string.iam_sure), 1);
        alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem item) {
                if (item.getItemId() == 0) {
                    ActivityCompat.requestPermissions(context,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 4);
                } else {
                    switch (item.getItemId()) {
                        case 1:
                            break;
                    }
                }
            }
        });
        alert.show();
    }
}
