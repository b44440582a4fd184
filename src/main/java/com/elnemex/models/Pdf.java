/*
 * Plain holder for one PDF attached to an event. It has an id, a link, a title, a description and
 * a relator, plus flags for download, presale, enabled, visibility without check-in and visibility
 * before the event starts. The only constructor assigns all ten fields, so the values written on
 * the field declarations are always overwritten. Every field has a plain getter and setter.
 */
package com.elnemex.models;

public class Pdf {

	private int pdfId=-1;
	private boolean downloadPdf=false;
	private String linkPdf=null;
	private String title=null;
	private boolean presale=false;
	private boolean enable=false;
	private String description=null;
	private String relator=null;
	private boolean pdfVisibleAlsoWithoutCheckin=false;
	private boolean pdfVisibleBeforeStartingEvent=false;
	
	/**
	 * Argument order differs from field order: downloadPdf comes before pdfId, and the two
	 * visibility flags come last.
	 */
	public Pdf(boolean downloadPdf,int pdfId,String linkPdf,String title,boolean presale,boolean enable, 
			String description, String relator, boolean pdfVisibleAlsoWithoutCheckin,boolean pdfVisibleBeforeStartingEvent){
		super();
		this.downloadPdf=downloadPdf;
		this.pdfId=pdfId;
		this.linkPdf=linkPdf;
		this.title=title;
		this.presale=presale;
		this.enable=enable;
		this.description = description;
		this.relator = relator;
		
		this.pdfVisibleAlsoWithoutCheckin = pdfVisibleAlsoWithoutCheckin;
		this.pdfVisibleBeforeStartingEvent = pdfVisibleBeforeStartingEvent;
	}
	
	public boolean isPresale() {
		return presale;
	}
	public void setPresale(boolean presale) {
		this.presale = presale;
	}
	public boolean isDownloadPdf() {
		return downloadPdf;
	}
	public void setDownloadPdf(boolean downloadPdf) {
		this.downloadPdf = downloadPdf;
	}
	public String getLinkPdf() {
		return linkPdf;
	}
	public void setLinkPdf(String linkPdf) {
		this.linkPdf = linkPdf;
	}
	public int getPdfId() {
		return pdfId;
	}
	public void setPdfId(int pdfId) {
		this.pdfId = pdfId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public boolean isEnable() {
		return enable;
	}
	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getRelator() {
		return relator;
	}

	public void setRelator(String relator) {
		this.relator = relator;
	}

	/**
	 * The accessors for this flag are spelled with a lowercase p (ispdfVisibleAlsoWithoutCheckin,
	 * setpdfVisibleAlsoWithoutCheckin), and callers must use that spelling.
	 */
	public boolean ispdfVisibleAlsoWithoutCheckin() {
		return pdfVisibleAlsoWithoutCheckin;
	}

	public void setpdfVisibleAlsoWithoutCheckin(boolean pdfVisibleAlsoWithoutCheckin) {
		this.pdfVisibleAlsoWithoutCheckin = pdfVisibleAlsoWithoutCheckin;
	}

	public boolean isPdfVisibleBeforeStartingEvent() {
		return pdfVisibleBeforeStartingEvent;
	}

	public void setPdfVisibleBeforeStartingEvent(boolean pdfVisibleBeforeStartingEvent) {
		this.pdfVisibleBeforeStartingEvent = pdfVisibleBeforeStartingEvent;
	}
}
