/*
 * Serializable record of one push notification, with ids id and eid, the timestamp kept as text,
 * the push type, the message and the read state as an int, all set by the constructor.
 */
package com.elnemex.models;

import java.io.Serializable;

public class PinEventNotification implements Serializable{  
	public Long id;
	public Long eid;
	public String timestamp;  
	public int push_type;
	public String message;
    public int read;
    

    public PinEventNotification(Long id,Long eid,String timestamp,int push_type, String message,int read)  
    {  
    	this.id = id;
    	this.eid=eid;
    	this.timestamp=timestamp;  
    	this.push_type=push_type;
    	this.message = message;
    	this.read=read;
    }   
 
}
