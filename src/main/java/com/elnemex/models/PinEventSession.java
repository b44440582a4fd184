/*
 * Holds the signed-in user's profile, consent flags, badge counters and in-memory lists of events,
 * contacts, messages and notifications as one mutable object. The lists are public fields, so a
 * screen that fills one, such as the contacts fragment, changes state seen by every other holder
 * of the session. setId also pushes the id and guest or logged status to Firebase Analytics. In
 * release builds it sends the id, mail and full name to Crashlytics, so mail and names should be
 * set before it.
 */
package com.elnemex.models;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.utility.PLog;

import java.util.ArrayList;

public class PinEventSession {
	private String id;
	private String pic = "";
	private String title = "";
	private String companyName = "";
	private boolean isFacebook = false;
	private boolean isLinkedin = false;
	private boolean isTwitter = false;
	private String firstName = "";
	private String lastName = "";
	private String mail = "";	
	private boolean logged = false;
	private String pushChannel="1111111111111111";
	private int textBadgeMessages = 0;
	private int textBadgeNotification = 0;
	public ArrayList<Event> listaEventi = new ArrayList<>();
	public ArrayList<Event> listaEventiVisibili = new ArrayList<>();
	public ArrayList<PinEventUser> listaContatti = new ArrayList<>();

	private int singleEid=0;

	/**
	 * All five flags start at 0. Each is written by a setFlag method whose name differs from the
	 * field name.
	 */
	private int authFlag=0;
	private int geoFlag=0;
	private int profileFlag=0;
	private int marketingFlag=0;
	private int thirdMarketingFlag=0;

	/**
	 * Package-private, and null until their setters run.
	 */
	String lastSidMessage = null;
	String lastRidMessage = null;

	public ArrayList<PinEventMessage> listaMessaggi = new ArrayList<>();
	public ArrayList<PinEventNotification> listaNotifiche = new ArrayList<>();
	

	public boolean isFacebook() {
		return isFacebook;
	}
	public void setIsFacebook(boolean isFacebook) {
		this.isFacebook = isFacebook;
	}
	public boolean isLinkedin() {
		return isLinkedin;
	}
	public void setIsLinkedin(boolean isLinkedin) {
		this.isLinkedin = isLinkedin;
	}
	public boolean isTwitter() {
		return isTwitter;
	}
	public void setIsTwitter(boolean isTwitter) {
		this.isTwitter = isTwitter;
	}
	public String getPic() {
		return pic;
	}
	public void setPic(String pic) {
		this.pic = pic;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	/**
	 * Stores the id, then reports it. An empty or non-positive id marks the user as Guest User in
	 * Analytics; otherwise the user is Logged User and the id_utente property is set. Example: "0"
	 * gives Guest User, while "42" gives Logged User with id_utente 42. The id must be empty or a
	 * decimal integer, because Integer.valueOf throws on other text. The empty check runs first,
	 * so "" never reaches valueOf.
	 */
	public void setId(String id, Context context) {
		PLog.d(context, "setto uid: " + id);
		this.id = id;

		FirebaseAnalytics mFirebaseAnalytics = PineventApplication.getInstance().getDefaultTracker();
		if(id.equals("") || Integer.valueOf(id) <= 0) {
			mFirebaseAnalytics.setUserProperty("utente_guest_loggato", "Guest User");
		} else{
			mFirebaseAnalytics.setUserProperty("utente_guest_loggato", "Logged User");
			mFirebaseAnalytics.setUserProperty("id_utente", id);
		}

		// Crash-report identity is set only when the build is not debuggable. It reads mail,
		// firstName and lastName as they are at this moment, so later changes reach Crashlytics
		// only when setId runs again.
		if(!PLog.isDebuggable(context)) {

			   Crashlytics.getInstance().core.setUserEmail(mail);
			   Crashlytics.getInstance().core.setUserIdentifier(id);
			   Crashlytics.getInstance().core.setUserName(firstName+" "+lastName);
		}
	}
	public String getId() {
		return id;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getMail() {
		return mail;
	}
	public void setMail(String mail) {
		this.mail = mail;
	}
	public boolean isLogged() {
		return logged;
	}
	public void setLogged(boolean logged) {
		this.logged = logged;
	}
	public String getPushChannel() {
		return pushChannel;
	}
	public void setPushChannel(String pushChannel) {
		this.pushChannel=pushChannel;
	}
	public int getTextBadgeMessages() {
		return textBadgeMessages;
	}
	public void setTextBadgeMessages(int textBadge) {
		this.textBadgeMessages = textBadge;
	}
	public int getTextBadgeNotification() {
		return textBadgeNotification;
	}
	public void setTextBadgeNotification(int textBadge) {
		this.textBadgeNotification = textBadge;
	}
	public int getSingleEid() {
		return singleEid;
	}
	public void setSingleEid(int singleEid) {
		this.singleEid = singleEid;
	}
	public String getLastSidMessage() {
		return lastSidMessage;
	}
	public void setLastSidMessage(String lastSid) {
		this.lastSidMessage = lastSid;
	}
	public String getLastRidMessage() {
		return lastRidMessage;
	}
	public void setLastRidMessage(String lastRid) {
		this.lastRidMessage = lastRid;
	}
	/**
	 * The privacy flag is stored in authFlag and read back through getAuthFlag.
	 */
	public void setFlagPrivacy(int flag) {
		this.authFlag=flag;
	}
	public void setFlagGeo(int flag) {
		this.geoFlag=flag;
	}
	public void setFlagProfile(int flag) {
		this.profileFlag=flag;
	}
	public void setFlagMarketing(int flag) {
		this.marketingFlag=flag;
	}
	public void setFlagThirdMarketing(int flag) {
		this.thirdMarketingFlag=flag;
	}
	public int getAuthFlag() {
		return authFlag;
	}
	public int getGeoFlag() {
		return geoFlag;
	}
	public int getProfileFlag() {
		return profileFlag;
	}
	public int getMarketingFlag() {
		return marketingFlag;
	}
	public int getThirdMarketingFlag() {
		return thirdMarketingFlag;
	}
	
}
