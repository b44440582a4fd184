/*
 * Gson fills it from each element of the questions array in PollOrganization's get_poll reply, so
 * the field names must match the JSON keys. Only hide and disabled have setters, so they are the
 * only fields changed after loading.
 */
package com.elnemex.models;

import java.util.List;

/**
 * One poll question. type 0 is a choice among answers (up to max_answers), 1 an open answer;
 * mandatory, hide and disabled are 0/1 flags; counter is the number of replies.
 */
public class Question {

	private int question_id;
	private String description;
	private int type;
	private int mandatory;
	private int max_answers;
	private int counter;
	/**
	 * Gson leaves this null when the JSON has no answers key.
	 */
	private List<Answer> answers;
	private int hide;
	private int disabled;

	public int getQuestion_id() {
		return question_id;
	}

	public String getDescription() {
		return description;
	}

	public int getType() {
		return type;
	}

	public int getMandatory() {
		return mandatory;
	}

	public int getMax_answers() {
		return max_answers;
	}

	public int getCounter() {
		return counter;
	}

	public List<Answer> getAnswers() {
		return answers;
	}

	public int getHide() {
		return hide;
	}

	public void setHide(int hide) {
		this.hide = hide;
	}

	public int getDisabled() {
		return disabled;
	}

	public void setDisabled(int disabled) {
		this.disabled = disabled;
	}
}
