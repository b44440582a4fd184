/*
 * A read-only holder filled by Gson from the poll JSON, with field names matching its keys; it has
 * no setters.
 */
package com.elnemex.models;

/**
 * One answer of a poll question; counter is the number of votes it got.
 */
public class Answer {

	private int answer_id;
	private String description;
	private int counter;

	public int getAnswer_id() {
		return answer_id;
	}

	public String getDescription() {
		return description;
	}

	public int getCounter() {
		return counter;
	}
}
