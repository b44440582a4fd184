/*
 * Value object for one chat entry, holding either a bitmap or text, plus whether it is the user's
 * own, a display date, a numeric timestamp and an integer type.
 */
package com.elnemex.models;

import android.graphics.Bitmap;

public class PinEventMessage {
	public boolean isMine;  
    public String message;
    public boolean special = false;
    public String date; 
    public long timestamp;
    Bitmap bmp=null;
    private int type=0;
    
    /**
     * Image entry: message stays null. The timestamp must be null or a decimal long, since
     * parseLong throws otherwise; null leaves it at 0.
     */
    public PinEventMessage(boolean isMine, Bitmap bmp, String date, String timestamp, int type)  
    {  
    	this.isMine = isMine;  
        this.message = null;
        this.bmp=bmp;
        this.date = date;  
        this.type=type;
        this.special=false;
        if(timestamp!=null)
        {
        	this.timestamp = Long.parseLong(timestamp);
        }
    }   
    
    public PinEventMessage(boolean isMine, String message, String date, String timestamp, int type)  
    {  
    	this.isMine = isMine;  
        this.message = message;  
        this.date = date;  
        this.type=type;
        this.special=false;
        if(timestamp!=null)
        {
        	this.timestamp = Long.parseLong(timestamp);
        }
    }
    
    /**
     * Text entry with an explicit special marker. No timestamp is taken here, so it stays 0, and
     * bmp keeps its null default.
     */
    public PinEventMessage(boolean isMine, String message, String date, boolean special, int type)  
    {  
    	this.isMine = isMine;  
        this.message = message;
        this.type=type;
        this.date = date;
        this.special = special;
    }   

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
    
}
