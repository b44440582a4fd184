/*
 * Static helpers used across the app: text styling, MD5 hex hashing, date building and day
 * differences, dp and pixel conversion, and keyboard hiding. There is also a location settings
 * check that can prompt the user, bitmap cropping and view rendering, remote image loading through
 * Universal Image Loader or Picasso, and child fragment replacement. The helpers are independent
 * of one another, except that getDiffDays for Dates uses getCalendar. The only shared mutable
 * state is the static lastSearchType.
 */
package com.elnemex.utility;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.scheda_evento.SchedaEventoMappaFragment;
import com.squareup.picasso.Picasso;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utils {
	
	/**
	 * ORDER_NONE is -1, so it cannot collide with either real sort order.
	 */
	public static final int ORDER_DATE = 0;
	public static final int ORDER_DISTANCE = 1;
	public static final int ORDER_NONE = -1;
	
	public static final int MENU_FB = 1;
	public static final int MENU_LK = 2;
	public static final int MENU_DELETE = 3;
	public static final int MENU_MSG = 4;
	
	/**
	 * Mutable static shared by every caller in the process; no method in this class reads or
	 * writes it.
	 */
	public static int lastSearchType;

	/**
	 * Keeps the existing paint flags and adds subpixel text positioning; a null typeface with a
	 * style selects the default family in that style.
	 */
	public static void setNimbusFont(TextView txt) {
		txt.setPaintFlags(txt.getPaintFlags()
				| Paint.SUBPIXEL_TEXT_FLAG);
		txt.setTypeface(null, Typeface.NORMAL);
	}

	public static void setNimbusFontBold(TextView txt) {
		txt.setPaintFlags(txt.getPaintFlags()
				| Paint.SUBPIXEL_TEXT_FLAG);
		txt.setTypeface(null, Typeface.BOLD);
	}

	/**
	 * Hashes the bytes of s in the platform default charset and renders each of the 16 digest
	 * bytes as two lowercase hex digits, giving 32 characters. It returns an empty string only
	 * when the MD5 algorithm is unavailable.
	 */
	public final static String md5(final String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF turns a negative byte such as -1 into 255, which gives ff
				// instead of a sign-extended value; a byte of 10 gives a, which the loop pads to
				// 0a.
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Formats in the default locale and time zone with the caller's pattern; for example, 0 with
	 * dd/MM/yyyy gives 01/01/1970 when the zone is UTC.
	 */
	public static String getDate(long milliSeconds, String dateFormat) {
		SimpleDateFormat dateformat = new SimpleDateFormat(dateFormat);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		return dateformat.format(calendar.getTime());
	}

	public static Calendar getCalendar(Date date) {
		Calendar cal = Calendar.getInstance(Locale.US);
		cal.setTime(date);
		return cal;
	}

	/**
	 * Computes d1 minus d2 in whole days, truncated toward zero: 36 hours apart gives 1, and minus
	 * 36 hours gives -1. The Locale.US calendar wraps the same instant, so it does not change the
	 * millisecond values.
	 */
	public static int getDiffDays(Date d1, Date d2) {
		Calendar c1 = getCalendar(d1);
		Calendar c2 = getCalendar(d2);
		return (int) ((c1.getTimeInMillis() - c2.getTimeInMillis()) / (24 * 60 * 60 * 1000));
	}
	
	/**
	 * Subtracts the first argument from the second, the reverse order of the Date overload; with
	 * today 47 hours after minDate the result is 1.
	 */
	public static int getDiffDays(Calendar minDate, Calendar today) {
		int ggDiff = (int) (( today.getTimeInMillis() - minDate.getTimeInMillis()) / (24 * 60 * 60 * 1000));
		PLog.d("getDiffDays: "+ggDiff);
		return ggDiff;
	}

	/**
	 * Does nothing for a null activity or when no view has focus, since the window token comes
	 * from the focused view.
	 */
	public static void hideKeyboard(Activity activity) {
		if (activity != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			if(activity.getCurrentFocus()!=null)
			imm.hideSoftInputFromWindow(activity.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Scales by the horizontal physical density xdpi over 160 and rounds; with xdpi 320, 10 dp
	 * gives 20 px.
	 */
	public static int dpToPx(Context context, int dp) {
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}

	/**
	 * Divides by the same xdpi factor as dpToPx; with xdpi 320, 25 px gives 12.5, which rounds to
	 * 13 dp.
	 */
	public static int pxToDp(Context context, int px) {
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return dp;
	}
	
	 /**
	  * Builds a one-off client for the location API and checks whether the current settings meet a
	  * high accuracy request. When the user can fix the settings, it shows the system dialog, and
	  * the activity gets the outcome in onActivityResult with request code 999. The connection
	  * callbacks are empty, and the client is disconnected inside the result callback.
	  */
	 public static void displayPromptForEnablingGPS(
             final Activity activity)
	 {
		 PLog.d("displayPromptForEnablingGPS");
		 final GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(activity)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onConnected(Bundle connectionHint) {
					}
					
					@Override
					public void onConnectionSuspended(int cause) {
					}
				})
				.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
					@Override
					public void onConnectionFailed(ConnectionResult result) {
					}
					
				})
				.build();
		 mGoogleApiClient.connect();
		 
	   	 LocationRequest mLocationRequest = LocationRequest.create();
	     mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		 
		 LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
		     .addLocationRequest(mLocationRequest);
		 
		 PendingResult<LocationSettingsResult> result =
		     LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
		 result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
		
		     @Override
		     public void onResult(LocationSettingsResult result) {
		         mGoogleApiClient.disconnect(); // the client served this one check
		         final Status status = result.getStatus();
		         final LocationSettingsStates state = result.getLocationSettingsStates();
		         switch (status.getStatusCode()) {
		             case LocationSettingsStatusCodes.SUCCESS:
		                 // All location settings are satisfied. The client can initialize location
		                 // requests here.
		                 break;
		             case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
		                 // Location settings are not satisfied. But could be fixed by showing the user
		                 // a dialog.
		                 PLog.d(activity, "Location Resolution required");
		                 try {
		                     // Show the dialog by calling startResolutionForResult(),
		                     // and check the result in onActivityResult().
		                     status.startResolutionForResult(activity, 999);
		                 } catch (IntentSender.SendIntentException e) {
		                     // Ignore the error.
		                 }
		                 break;
		             case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
		                 // Location settings are not satisfied. However, we have no way
		                 // to fix the settings so we won't show the dialog.
		                 break;
		             }
		         }
		     });
	     
	 }

	/**
	 * Crops the centered square whose side is the shorter dimension. A 400 by 300 bitmap starts at
	 * x 200 minus 150, which is 50, giving 300 by 300; a 300 by 500 bitmap starts at y 100.
	 */
	public static Bitmap squareBitmap(Bitmap mBitmap) {
		if (mBitmap.getWidth() >= mBitmap.getHeight()) {

			mBitmap = Bitmap.createBitmap(mBitmap, mBitmap.getWidth() / 2
					- mBitmap.getHeight() / 2, 0, mBitmap.getHeight(),
					mBitmap.getHeight());

		} else {

			mBitmap = Bitmap.createBitmap(mBitmap, 0, mBitmap.getHeight() / 2
					- mBitmap.getWidth() / 2, mBitmap.getWidth(),
					mBitmap.getWidth());
		}
		return mBitmap;
	}

	/**
	 * Rejects empty text and the literal words null or (null) in any letter case, such as NULL; a
	 * null reference throws a NullPointerException.
	 */
	public static boolean isValidId(String idEvent) {
		return idEvent.length() > 0 && idEvent.compareToIgnoreCase("null") != 0
				&& idEvent.compareToIgnoreCase("(null)") != 0;
	}

	/**
	 * Reports whether the package manager knows pkgName; only NameNotFoundException maps to false.
	 */
	public static boolean isPackageInstalled(Context context, String pkgName) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Replaces the view's layout params, measures the view without limits, and lays it out at the
	 * given width and its measured height. It then draws the view's own background, or bgColor
	 * when the view has none, beneath the view itself. A measured height of 0 makes createBitmap
	 * throw IllegalArgumentException.
	 */
	public static Bitmap getBitmapFromView(View v, int bgColor, int width) {
		v.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		
		PLog.d(v.getContext(), "width, height: "+width+","+v.getHeight());
		// Under UNSPECIFIED the width is only a hint for measuring; the layout call below is what
		// fixes the view to this width.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.UNSPECIFIED);
		
		v.measure(widthSpec, heightSpec);
		int actualHeight = v.getMeasuredHeight();
		
		v.layout(0, 0, width, actualHeight);

		Bitmap temp = Bitmap.createBitmap(width, actualHeight, Bitmap.Config.ARGB_8888);

		Canvas c = new Canvas(temp);
		
		Drawable bgDrawable =v.getBackground();
		if (bgDrawable!=null) 
			bgDrawable.draw(c);
		else 
			c.drawColor(bgColor);
		v.draw(c);
		return temp;	
	}
	
	/**
	 * Renders the part of the view right of x and below y, scaled by 1 over zoomLevel. For
	 * example, width 1000, height 800, x 100, y 200 and zoomLevel 2 give a 450 by 300 bitmap. The
	 * canvas is shifted by -50, -100 and halved, so view point 100, 200 lands at 0, 0.
	 */
	public static Bitmap drawViewToBitmap(View v, int width, int height, float x, float y, int zoomLevel) {
		 float zoom = 1/(float)zoomLevel;
	     Bitmap temp = Bitmap.createBitmap((int)(width*zoom-x/zoomLevel), (int)(height*zoom-y/zoomLevel),Bitmap.Config.ARGB_8888);
	     Canvas canvas = new Canvas(temp);

	     canvas.translate(-x/zoomLevel, -y/zoomLevel);
	     // At zoomLevel 1 the scale would be the identity, so skipping it changes nothing.
	     if(zoomLevel>1)
	    	 canvas.scale(zoom, zoom);

	     v.draw(canvas);
	     return temp;
	 }
	
	/**
	 * Rebuilds the current local time through text and parsing, which drops the milliseconds.
	 * Calendar.MONTH is zero-based, hence the +1. Returns null if parsing fails.
	 */
	public static Date getDateAndHourOfToday() {
		Calendar c = Calendar.getInstance();

		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);

		Date myDate = null;

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss");
		try {
			myDate = sdf.parse(day + "/" + month + "/" + year + " - " + hour
					+ ":" + minute + ":" + second);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return myDate;
	}
	
	
	public static Date getDateAndHourOfTodayPlusOneHour() {
		Calendar c = Calendar.getInstance();

		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		// At 23 this gives hour 24, and the default lenient SimpleDateFormat rolls that over, so
		// 23:10 on 31/12 becomes 00:10 on 1 January of the next year.
		int hour = c.get(Calendar.HOUR_OF_DAY) + 1;
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);

		Date myDate = null;

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss");
		try {
			myDate = sdf.parse(day + "/" + month + "/" + year + " - " + hour
					+ ":" + minute + ":" + second);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return myDate;
	}
	
	/**
	 * Works on a Calendar in the default zone and returns a new Date, leaving the argument
	 * untouched.
	 */
	public static Date addHourToDate(Date myDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(myDate);
		cal.add(Calendar.HOUR, 1);
		return cal.getTime();
	}
	
	/**
	 * Gives the start of today in the default zone, with milliseconds cleared along with the other
	 * time fields.
	 */
	public static Calendar getDateOfToday() {
		Calendar c = Calendar.getInstance();

		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}
	
	/**
	 * The pattern uses hh, the 12-hour field, and parsing is lenient by default. Returns null when
	 * the text does not fit the pattern, for example when the time part is missing.
	 */
	public static Date getDateFromString(String dateStr) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm");
		Date date = null;
		try {
			date = dateFormat.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	
	/**
	 * The else branches belong to the inner if, so a null image view is ignored. A url of 15
	 * characters or fewer counts as missing: the view is hidden when setInvisible is true and
	 * otherwise shows the placeholder. Loaded images are cached on disk but not in memory.
	 */
	public static void setRemoteImagePic(ImageView imgProfilePic, String url,
			boolean setInvisible) {
		if (imgProfilePic != null)
			if (url != null && url.length() > 15) {
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.imageScaleType(ImageScaleType.EXACTLY)
						.showImageOnFail(R.drawable.placeholder)
						.showImageForEmptyUri(R.drawable.placeholder)
						.cacheInMemory(false)
						.cacheOnDisk(true).build();
				ImageLoader.getInstance().displayImage(url, imgProfilePic, options);
			} else if (setInvisible)
				imgProfilePic.setVisibility(View.INVISIBLE);
			else
				imgProfilePic.setImageResource(R.drawable.placeholder);
	}
	
	/**
	 * Picasso path: a url needs more than 10 characters. The image is resized to 300 by 300 and
	 * center-cropped, and the placeholder shows while loading and on error.
	 */
	public static void setSmallRemoteImagePic(ImageView imgProfilePic, String url, int placeholderResource, Context context) {
		if (imgProfilePic != null)
			if (url != null && url.length() > 10) {
				Picasso.with(context).load(url).placeholder(placeholderResource).error(placeholderResource)
					.resize(300, 300).centerCrop()
					.into(imgProfilePic);
			} else {
				imgProfilePic.setImageResource(placeholderResource);
			}
	}
	
	/**
	 * Same as the small variant, but the image keeps its own size.
	 */
	public static void setRemoteImagePic(ImageView imgProfilePic, String url, int placeholderResource, Context context) {
		if (imgProfilePic != null)
			if (url != null && url.length() > 10) {
				Picasso.with(context).load(url).placeholder(placeholderResource).error(placeholderResource)
					.into(imgProfilePic);
			} else {
				imgProfilePic.setImageResource(placeholderResource);
			}
	}

	/**
	 * Universal Image Loader variant whose placeholder also shows while loading, with the same
	 * more-than-10-character url threshold.
	 */
	public static void setRemoteImagePic(ImageView imgProfilePic, String url, int placeholderId) {
		if (imgProfilePic != null)
			if (url != null && url.length() > 10) {
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.imageScaleType(ImageScaleType.EXACTLY)
						.showImageOnFail(placeholderId)
						.showImageOnLoading(placeholderId)
						.showImageForEmptyUri(placeholderId)
						.cacheInMemory(false)
						.cacheOnDisk(true).build();
				ImageLoader.getInstance().displayImage(url, imgProfilePic, options);
			} else {
				imgProfilePic.setImageResource(placeholderId);
			}
	}

	/**
	 * Uses mappa's child fragment manager, so containerId must refer to a view inside that
	 * fragment's layout; commit schedules the replacement rather than running it at once.
	 */
	public static void replaceMainFragment(SchedaEventoMappaFragment mappa, Fragment mainScreen,
			int containerId) {
		FragmentTransaction fragmentTransaction = mappa.getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(containerId, mainScreen);
        fragmentTransaction.commit();
	}

}
