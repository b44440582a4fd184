/*
 * Contact or participant record built from server data: identity and profile text, social links,
 * checked and friend flags, an optional skills list and a blurred image. The image is marked
 * transient, so serializers that honour the modifier skip it.
 */
package com.elnemex.models;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class PinEventUser {
	public String id;  
	public String name;  
	public String surname;
	public String role;
	public String company;
	public String pic;
	public String fbid;
	public String lkurl;
	public String twurl;
	public boolean checked;
	public boolean friend;
	public transient Bitmap blurImage;
	private boolean isChat = false;
	private String fbUrl;
	public ArrayList<String> skills;

	/**
	 * Leaves every field null or false, including isChat.
	 */
	public PinEventUser(){
		
	}
    public PinEventUser(String id, String name, String surname, 
    		String company, String role, String pic, String fbid,
    		String lkurl, String twurl, boolean checked, boolean friend,ArrayList<String>skills)  
    {  
        this.id=id;
        this.name = name;  
        this.surname = surname;  
        this.company=company;
        this.role=role;
        this.pic=pic;
        // The three link arguments must be non-null. The text "null" or "(null)", in any letter
        // case, becomes a real null, so readers only need to test for null. Example: "NULL" gives
        // null, while "abc" is kept.
        this.fbid=(fbid.compareToIgnoreCase("null")==0 || fbid.compareToIgnoreCase("(null)")==0) ? null : fbid;
        this.lkurl=(lkurl.compareToIgnoreCase("null")==0 || lkurl.compareToIgnoreCase("(null)")==0) ? null : lkurl;
        this.twurl=(twurl.compareToIgnoreCase("null")==0 || twurl.compareToIgnoreCase("(null)")==0) ? null : twurl;

        this.checked=checked;
        this.friend=friend;
        this.skills = skills;

    }   

	public boolean isChat() {
		return isChat;
	}

	public void setIsChat(boolean isChat) {
		this.isChat = isChat;
	}

	public String getFbUrl() {
		return fbUrl;
	}

	public void setFbUrl(String fbUrl) {
		this.fbUrl = fbUrl;
	}
}
