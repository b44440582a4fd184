/*
 * Serializable event model filled either by the long constructor or by setParameters;
 * setParameters also builds the display date string boxDateAB from start and end timestamps in
 * seconds. Both paths parse the date strings with the pattern dd/MM/yyyy HH:mm into dataObject and
 * dataObjectEnd, leaving a field null when its string does not match. distanceFromHere starts at
 * -1 and is refreshed by recalculateDistancesFrom, and the event comparators sort on it. The rest
 * are plain accessors for flags, lists and counters that come from the server.
 */
package com.elnemex.models;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.elnemex.pinevent.PineventApplication;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Event implements Serializable {
	public Integer id;
    public String name;
    public String desc;
    public String city;
    public String place;
    public String location;
    public int numeroPartecipanti;
    public int paid;
    public String date;
    public String dateEnd;
    /**
     * Stays "" unless setParameters runs; tryShareEvent puts it into the shared event description.
     */
    private String boxDateAB = "";
    public double latitude;
    public double longitude;
    public boolean checked;
    public boolean fav;
    public boolean featured;
    public int macro_id;
    public ArrayList<Integer> eventCategory;
    public Date dataObject;
    public Date dataObjectEnd;
    public String hashtag;
    public String link = null;
    public int type;
	private ArrayList<PinEventUser> listaRelatori = null;
	private ArrayList<PinEventUser> listaPartecipanti = null;
	/**
	 * -1 until a position is known; both comparators sort on this value.
	 */
	public float distanceFromHere = -1;
	private ArrayList<String> listaFotoPartecipanti;
	private boolean isOrganizer = false;
	private PinEventUser organizerUser;
	private Long timestampStart;
	private Long timestampEnd;
	private String boxA;
	private String boxB;
	private boolean showPdfAfterFollow;
	public String img = null;
	private boolean gallery;
	public String organizer = null;
	public String screenNameOrganizer = null;
	public Boolean followOrganizer = false;
	/**
	 * Starts as an empty list, not null, so callers can iterate it before any gallery is set.
	 */
	private ArrayList<Photo> photoGallery = new ArrayList<>();
	public int geolocated_checkin;
	/**
	 * Unlike the constructor, this sets the timestamps, boxDateAB, the PDF count,
	 * showPdfAfterFollow, the QR-only check-in flag and organizerUser, but it does not set
	 * allow_upload_photo.
	 */
	public void setParameters(int id, String name, String desc, String city, String place,
			String location, String date, String dateEnd, String boxA, String boxB, int type,
			boolean fav, boolean checked,boolean featured, String hashtag, int macro_id, String imgUrl, String organizer,
			ArrayList<Integer> eventCategory, int paid, int numeroPartecipanti, ArrayList<String> listaFotoPartecipanti, int showPoll, int showPdf, Long timestampStart, Long timestampEnd,
			boolean showPdfAfterFollow, double latitude, double longitude, boolean checkinOnlyWithQrcodeApp) {
		this.id = id;
		this.name = name;
		this.desc = desc;
		this.city = city;
		this.place = place;
		this.type = type;
		this.location = location;
		this.date = date;
		this.dateEnd = dateEnd;
		this.boxA = boxA;
		this.boxB = boxB;
		Calendar timestampStartCalendar = null;
		Calendar timestampEndCalendar = null;
		// Timestamps are in seconds and are multiplied by 1000L to get milliseconds; each calendar
		// is built only when its box string is non-null, and that timestamp must then be non-null
		// too, since unboxing a null Long throws.
		if (boxA != null) {
			timestampStartCalendar = Calendar.getInstance();
			timestampStartCalendar.setTimeInMillis(1000L*timestampStart);
		}
		if (boxB != null) {
			timestampEndCalendar = Calendar.getInstance(Locale.ENGLISH);
			timestampEndCalendar.setTimeInMillis(1000L*timestampEnd);
		}
		// When start and end fall on the same calendar day, one date with the weekday is shown,
		// e.g. the weekday name followed by " - 05 Mar". Otherwise a range is built, e.g. "05 Mar
		// - 07 Mar". Month and weekday names follow the default locale.
		if (timestampStartCalendar != null && timestampEndCalendar != null && timestampStartCalendar.get(Calendar.YEAR) == timestampEndCalendar.get(Calendar.YEAR) && timestampStartCalendar.get(Calendar.MONTH) == timestampEndCalendar.get(Calendar.MONTH) && timestampStartCalendar.get(Calendar.DAY_OF_MONTH) == timestampEndCalendar.get(Calendar.DAY_OF_MONTH)) {
			Date date1 = timestampStartCalendar.getTime();
			SimpleDateFormat sdf = new SimpleDateFormat("EEEE - dd MMM");
			boxDateAB = sdf.format(date1);
		}
		else {
			Date date1 = timestampStartCalendar.getTime();
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM");
			String dateStr = sdf.format(date1) + " - ";
			date1 = timestampEndCalendar.getTime();
			sdf = new SimpleDateFormat("dd MMM");
			dateStr += sdf.format(date1);
			boxDateAB = dateStr;
		}
		this.img = imgUrl;
		this.organizer = organizer;
		this.eventCategory = eventCategory;
		this.numeroPartecipanti = numeroPartecipanti;
		this.latitude = latitude;
		this.longitude = longitude;
		this.paid = paid;
		// A null list keeps the previous value, which is null on a fresh object.
		if (listaFotoPartecipanti != null)
			this.listaFotoPartecipanti = listaFotoPartecipanti;
		Date dataI = null;
        Date dataF = null;
        // Both date strings must be day/month/year with 24-hour time; a string that does not match
        // prints the stack trace and leaves its Date field null.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        try {
            dataI = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        dataObject = dataI; 
        try {
            dataF = sdf.parse(dateEnd);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        dataObjectEnd = dataF;
        this.checked = checked;
        this.fav = fav;
        this.featured = featured;
        this.hashtag = hashtag;
        this.macro_id = macro_id;
        // showPoll is stored as poll and showPdf as pdfCount.
        this.poll = showPoll;
        this.pdfCount = showPdf;
        this.timestampStart = timestampStart;
        this.timestampEnd = timestampEnd;
        this.showPdfAfterFollow = showPdfAfterFollow;
        // organizerUser becomes a new PinEventUser with only its id set, taken from the current
        // session user and not from the organizer argument.
        organizerUser = new PinEventUser();
        organizerUser.id = PineventApplication.getInstance().getSession().getId();
        this.checkinOnlyViaQrCodeApp = checkinOnlyWithQrcodeApp;
	}

	private boolean checkinOnlyViaQrCodeApp = false;

	public boolean isCheckinOnlyWithQrcodeApp() {
		return checkinOnlyViaQrCodeApp;
	}

	public void setCheckinOnlyWithQrcodeApp(boolean checkinOnlyViaQrCodeApp) {
		this.checkinOnlyViaQrCodeApp = checkinOnlyViaQrCodeApp;
	}

	public int getGeolocated_checkin() {
		return geolocated_checkin;
	}

	public void setGeolocated_checkin(int geolocated_checkin) {
		this.geolocated_checkin = geolocated_checkin;
	}

	public boolean isGallery() {
		return gallery;
	}
	
	public void setGallery(boolean gallery) {
		this.gallery = gallery;
	}
	
	public ArrayList<String> getListaFotoPartecipanti() {
		return listaFotoPartecipanti;
	}
	public void setListaFotoPartecipanti(ArrayList<String> listaFotoPartecipanti) {
		this.listaFotoPartecipanti = listaFotoPartecipanti;
	}
	
	/**
	 * Starts as an empty list; getPdfList returns this same list, so changes made through it
	 * change the event.
	 */
	private List<Pdf> pdfList = new ArrayList<>();
	
	public List<Pdf> getPdfList() {
		return pdfList;
	}

	public void setPdfList(List<Pdf> pdfList) {
		this.pdfList = pdfList;
	}

	private int poll = 0;
	
	private int pdfCount = 0;
	
	public int getPoll() {
		return poll;
	}

	public void setPoll(int poll) {
		this.poll = poll;
	}

	public int getPdfCount() { return pdfCount; }

	public boolean isShowPdfAfterFollow() { return showPdfAfterFollow; }

	public ArrayList<PinEventUser> getListaRelatori() {
		return listaRelatori;
	}

	public void setListaRelatori(ArrayList<PinEventUser> listaRelatori) {
		this.listaRelatori = listaRelatori;
	}

	public String getAccessCode() {
		return accessCode;
	}

	public void setAccessCode(String accessCode) {
		this.accessCode = accessCode;
	}

	public boolean isReserved() {
		return reserved;
	}

	public void setReserved(boolean reserved) {
		this.reserved = reserved;
	}

	public ArrayList<PinEventUser> getListaPartecipanti() {
		return listaPartecipanti;
	}

	public void setListaPartecipanti(ArrayList<PinEventUser> listaPartecipanti) {
		this.listaPartecipanti = listaPartecipanti;
	}

	/**
	 * qrcodeCheckin and reserved are true until a setter changes them; accessCode starts as null.
	 */
	private boolean qrcodeCheckin = true;
	private boolean reserved = true;
	private String accessCode = null;

	public boolean isQrcodeCheckin() {
		return qrcodeCheckin;
	}

	public void setQrcodeCheckin(boolean qrcodeCheckin) {
		this.qrcodeCheckin = qrcodeCheckin;
	}
	
	
	
	public ArrayList<Photo> getPhotoGallery() {
		return photoGallery;
	}

	public void setPhotoGallery(ArrayList<Photo> photoGallery) {
		this.photoGallery = photoGallery;
	}

	
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	public void setFav(boolean fav) {
		this.fav = fav;
	}
	
	/**
	 * Returns metres from Location.distanceBetween (distance[0]; the other slots hold bearings). A
	 * null position returns -1, the value both comparators sort first.
	 */
	public float distanceFrom(LatLng myPosition) {			//Calcola la distanza dell'evento da una certa posizione
		float[] distance = new float[3];
		if (myPosition != null) {
			Location.distanceBetween(myPosition.latitude, myPosition.longitude, this.latitude, this.longitude, distance);
			return distance[0];
		}
		else
			return -1;	//-1 vuol dire che ancora non si è trovata la posizione
	}
	
	/**
	 * Updates each event in place; with a null position every distance becomes -1, and an empty
	 * list changes nothing.
	 */
	public static void recalculateDistancesFrom(LatLng myPosition, ArrayList<Event> events) {		//Prende in input la posizione da cui si vuole calcolare la distanza e la lista degli eventi e per ogni evento calcola e setta la distanza 
		for (Event e : events) {
			e.distanceFromHere = e.distanceFrom(myPosition);
		}
	}	
	
	public Event() {
		
	}
	
	/**
	 * boxDateAB stays "" and the timestamps and organizerUser stay null, because only
	 * setParameters fills them.
	 */
	public Event(int id,String name, String desc, String city, String place, String location, 
			String date, String dateEnd, String boxA, String boxB,double latitude, double longitude,int type, boolean fav, boolean checked, 
			boolean featured, String hashtag, int macro_id, String imgUrl, String organizer,
			ArrayList<Integer> eventCategory, int paid,int numeroPartecipanti, ArrayList<String> listaFotoPartecipanti,int poll, boolean allowUploadPhoto ) {
		this.id = id;
		this.name = name;
		this.desc = desc;
		this.city = city;
		this.place = place;
		this.type = type;
		this.location = location;
		this.date = date;
		this.dateEnd = dateEnd;
		this.boxA = boxA;
		this.boxB = boxB;
		this.latitude = latitude;
		this.longitude = longitude;
		this.img = imgUrl;
		this.organizer = organizer;
		this.eventCategory = eventCategory;
		this.numeroPartecipanti = numeroPartecipanti;
		this.paid = paid;
		if (listaFotoPartecipanti != null)
			this.listaFotoPartecipanti = listaFotoPartecipanti;
		Date dataI = null;
        Date dataF = null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        try {
            dataI = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        dataObject = dataI; 
        try {
            dataF = sdf.parse(dateEnd);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        dataObjectEnd = dataF;
        this.checked = checked;
        this.fav = fav;
        this.featured = featured;
        this.hashtag = hashtag;
        this.macro_id = macro_id;
        this.poll = poll;
        this.allow_upload_photo = allowUploadPhoto;
	}
	public String getBoxDateAB() {
		return boxDateAB;
	}
	public Long getTimestampEnd() {
		return timestampEnd;
	}
	public Long getTimestampStart() {
		return timestampStart;
	}
	
	public PinEventUser getOrganizerUser() {
		return organizerUser;
	}
	public void setOrganizerUser(PinEventUser organizerUser) {
		this.organizerUser = organizerUser;
	}
	
	public boolean isOrganizer() {
		return isOrganizer;
	}
	public void setIsOrganizer(boolean isOrganizer) {
		this.isOrganizer = isOrganizer;
	}
	public void setAllowUploadPhoto(boolean allow_upload_photo) {
		this.allow_upload_photo  = allow_upload_photo;
	}
	private boolean allow_upload_photo;
	public boolean isAllowUploadPhoto() {
		return allow_upload_photo;
	}
	private ArrayList<Sponsor> sponsors;
	/**
	 * Copies the list into a new array; setSponsors must have been called first, because sponsors
	 * has no starting value.
	 */
	public Sponsor[] getSponsors() {
		Sponsor[] out = new Sponsor[sponsors.size()];
		return sponsors.toArray(out);
	}
	public void setSponsors(ArrayList<Sponsor> sponsors) {
		this.sponsors = sponsors;
	}

	public boolean isAllowModerationPhoto() {
		return allowModerationPhoto;
	}

	public void setAllowModerationPhoto(boolean allowModerationPhoto) {
		this.allowModerationPhoto = allowModerationPhoto;
	}

	private boolean allowModerationPhoto;


	
}
