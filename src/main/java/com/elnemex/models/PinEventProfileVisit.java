/*
 * The constructor sets user, tipo and date. timestamp is set separately through setTimestamp and
 * stays 0 until then.
 */
package com.elnemex.models;

/**
 * One visit to the user's profile: who, how (tipo) and when; timestamp is in seconds.
 */
public class PinEventProfileVisit {
	public PinEventUser user;
	public int tipo;
	public String date;
	private long timestamp;

	public PinEventProfileVisit(PinEventUser user, int tipo, String date) {
		this.user = user;
		this.tipo = tipo;
		this.date = date;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
