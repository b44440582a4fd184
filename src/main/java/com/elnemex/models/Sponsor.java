/*
 * Its fields match the server's JSON keys, and it is Serializable so it can travel with an event.
 * Only logoEsteso has a default; the other fields are null when missing.
 */
package com.elnemex.models;

import java.io.Serializable;

/**
 * A sponsor of an event; logoEsteso, the wide logo, stays "" when the server leaves it out.
 */
public class Sponsor implements Serializable {

	private String name;
	private String link;
	private String descrizione;
	private String logo;
	private String logoEsteso = "";

	public String getName() {
		return name;
	}

	public String getLink() {
		return link;
	}

	public String getDescrizione() {
		return descrizione;
	}

	public String getLogo() {
		return logo;
	}

	public String getLogoEsteso() {
		return logoEsteso;
	}
}
