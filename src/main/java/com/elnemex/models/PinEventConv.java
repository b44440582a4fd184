/*
 * Serializable record for one conversation entry: the other party's uid, name, surname, company,
 * role and picture, the last message with its date and type, unread state as both a flag and a
 * counter, plus eidBroadcast and the relator flag. All fields are public and can be changed.
 */
package com.elnemex.models;

import java.io.Serializable;

public class PinEventConv implements Serializable {
	public String uid;
	public String name;
	public String surname;
	public String company;
	public String role;
	public int eidBroadcast;
	public String pic;
	public String lastMessage;
	public String lastMessageDate;
	public boolean unread;
	public boolean relator;
	public int unread_counter;
	public int typeLastMessage;
	
	/**
	 * Parameter order differs from field order: eidBroadcast and relator come after the unread
	 * values, and typeLastMessage comes last.
	 */
	public PinEventConv(String uid,String name,String surname,String company,String role, String pic,String lastMessage,
			String lastMessageDate, boolean unread, int unread_counter, int eidBroadcast, boolean relator, int typeLastMessage) {
		this.uid = uid;
		this.name = name;
		this.surname = surname;
		this.company = company;
		this.role = role;
		this.eidBroadcast = eidBroadcast;
		this.pic = pic;
		this.lastMessage = lastMessage;
		this.lastMessageDate = lastMessageDate;
		this.unread = unread;
		this.relator = relator;
		this.unread_counter = unread_counter;
		this.typeLastMessage = typeLastMessage;
	}
}
