package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.util.InfoException;
import com.normenix.util.StringUtil;

public abstract class Trigger {
	public final static char DELIM = '|';
	private String project;
	private String name;

	private boolean persisted = false;

	private String[] author;
	private String[] responsible;
	private String[] state;
	private String[] category;
	private String[] severity;
	private String[] priority;

	public Trigger(String project, String name) {
		this.project = project;
		this.name = name;
	}

	/**
	 * @return Returns the project.
	 */
	public String getProject() {
		return project;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return Returns the author.
	 */
	public String[] getAuthor() {
		return author;
	}

	/**
	 * @return Returns the authorAsString.
	 */
	public String getAuthorAsString() {
		return toString(author);
	}

	/**
	 * @param author
	 *            The author to set.
	 */
	public void setAuthor(String[] author) {
		this.author = author;
	}

	/**
	 * @param author
	 *            The author to set.
	 */
	public void setAuthor(String author) {
		this.author = StringUtil.makeArray(author, DELIM);
	}

	/**
	 * @return Returns the responsible.
	 */
	public String[] getResponsible() {
		return responsible;
	}

	/**
	 * @return Returns the responsibleAsString.
	 */
	public String getResponsibleAsString() {
		return toString(responsible);
	}

	/**
	 * @param responsible
	 *            The responsible to set.
	 */
	public void setResponsible(String[] responsible) {
		this.responsible = responsible;
	}

	/**
	 * @param responsible
	 *            The responsible to set.
	 */
	public void setResponsible(String responsible) {
		this.responsible = StringUtil.makeArray(responsible, DELIM);
	}

	/**
	 * @return Returns the state.
	 */
	public String[] getState() {
		return state;
	}

	/**
	 * @return Returns the stateAsString.
	 */
	public String getStateAsString() {
		return toString(state);
	}

	/**
	 * @param state
	 *            The state to set.
	 */
	public void setState(String[] state) {
		this.state = state;
	}

	/**
	 * @param state
	 *            The state to set.
	 */
	public void setState(String state) {
		this.state = StringUtil.makeArray(state, DELIM);
	}

	/**
	 * @return Returns the category.
	 */
	public String[] getCategory() {
		return category;
	}

	/**
	 * @return Returns the categoryAsString.
	 */
	public String getCategoryAsString() {
		return toString(category);
	}

	/**
	 * @param category
	 *            The category to set.
	 */
	public void setCategory(String[] category) {
		this.category = category;
	}

	/**
	 * @param category
	 *            The category to set.
	 */
	public void setCategory(String category) {
		this.category = StringUtil.makeArray(category, DELIM);
	}

	/**
	 * @return Returns the severity.
	 */
	public String[] getSeverity() {
		return severity;
	}

	/**
	 * @return Returns the severityAsString.
	 */
	public String getSeverityAsString() {
		return toString(severity);
	}

	/**
	 * @param severity
	 *            The severity to set.
	 */
	public void setSeverity(String[] severity) {
		this.severity = severity;
	}

	/**
	 * @param severity
	 *            The severity to set.
	 */
	public void setSeverity(String severity) {
		this.severity = StringUtil.makeArray(severity, DELIM);
	}

	/**
	 * @return Returns the priority.
	 */
	public String[] getPriority() {
		return priority;
	}

	/**
	 * @return Returns the priorityAsString.
	 */
	public String getPriorityAsString() {
		return toString(priority);
	}

	/**
	 * @param priority
	 *            The priority to set.
	 */
	public void setPriority(String[] priority) {
		this.priority = priority;
	}

	/**
	 * @param priority
	 *            The priority to set.
	 */
	public void setPriority(String priority) {
		this.priority = StringUtil.makeArray(priority, DELIM);
	}

	/**
	 * @return Returns the persisted.
	 */
	public boolean isPersisted() {
		return persisted;
	}

	/**
	 * Set whether it has been saved.
	 * 
	 * @param persisted
	 *            The persisted to set.
	 */
	public void setPersisted(boolean persisted) {
		this.persisted = persisted;
	}

	public abstract void load() throws DBException, InfoException;
	public abstract void save() throws DBException, InfoException;
	public abstract void delete() throws DBException, InfoException;

	protected String toString(String[] values) {
		String res = StringUtil.makeString(values, DELIM);
		if (res != null) {
			res += DELIM;
		}
		return res;
	}

}
