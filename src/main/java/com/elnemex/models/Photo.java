/*
 * Holds the fields whose names match the server's JSON keys. Only likes, like and is_favourite can
 * be changed after loading; the other fields are read-only.
 */
package com.elnemex.models;

import java.io.Serializable;

/**
 * One gallery photo as the server sends it. Events keep their photos, so this is Serializable too.
 */
public class Photo implements Serializable {

	private String photo_id;
	private String path;
	private String path_thumb;
	/** "yyyy-MM-dd HH:mm:ss" */
	private String timestamp;
	private int likes;
	private boolean like;
	private boolean is_favourite;

	public String getPhoto_id() {
		return photo_id;
	}

	public String getPath() {
		return path;
	}

	public String getPath_thumb() {
		return path_thumb;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public int getLikes() {
		return likes;
	}

	public void setLikes(int likes) {
		this.likes = likes;
	}

	public boolean isLike() {
		return like;
	}

	public void setLike(boolean like) {
		this.like = like;
	}

	public boolean is_favourite() {
		return is_favourite;
	}

	public void setIs_favourite(boolean is_favourite) {
		this.is_favourite = is_favourite;
	}
}
