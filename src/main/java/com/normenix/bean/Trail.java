package com.normenix.bean;

import com.normenix.persistence.FileEntity;
import com.normenix.persistence.TrailEntity;
import com.normenix.util.HtmlParser;
import com.normenix.util.Label;
import com.normenix.util.StringUtil;
import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Trail extends Record {
	private final static Set carryOverFields = StringUtil
			.makeSet(
					SystemProperties
							.getProperty(unscramble("")),
					unscramble(""));
	private final static boolean autoDateOnClose = SystemProperties
			.getPropertyAsBoolean(
					unscramble(""),
					false);
	private HashMap attributes = new HashMap();
	private Issue issue;
	private File[] filenames;
	private Collection files;
	private long date;
	private String notes;
	private int originalId;

	public Trail(Issue issue) {
		this.issue = issue;
	}

	public Object clone() {
		Trail trail = new Trail(issue);
		trail.attributes = new HashMap(attributes.size());
		trail.attributes.putAll(attributes);
		trail.date = date;
		return trail;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
		if (getId() == 0 && this.date != 0) {
			List trailList = issue.getTrailList();
			Trail trail;
			int index = trailList.size();
			if (index > 0) {
				trail = (Trail) trailList.get(index - 1);
				if (trail == this && index > 1) {
					trail = (Trail) trailList.get(index - 2);
				}
				if (trail.getId() != 0 && trail != this && this.date <= trail.getDate()) {
					this.date = trail.getDate() + 1000;
				}
			}
		}
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void updateNotes(String notes) throws Exception {
		TrailEntity.updateNotes(getProject().getId(), getId(), notes);
	}

	// update trail detail
	public void updateDetail(String detail) throws Exception {
		TrailEntity.updateDetail(getProject().getId(), getId(), detail);
		set(unscramble(""),
				detail);
	}

	public File[] getFilenames() {
		return filenames;
	}

	public void setFilenames(File[] filenames) {
		this.filenames = filenames;
	}

	public Collection getFiles() {
		return files;
	}

	/**
	 * If files are not loaded, load the previously saved files and return them
	 * as a Collection.
	 */
	public Collection getFilesSaved() {
		if (filenames != null && filenames.length != 0 && files == null) {
			try {
				return FileEntity.loadFiles(getProject().getId(), getId());
			} catch (Exception e) {
				Log.error(e);
			}
		}
		return files;
	}

	public void setFiles(Collection files) {
		this.files = files;
	}

	public void addFile(File file) {
		if (files == null) {
			files = new HashSet();
		}
		files.add(file);
	}

	/**
	 * Get the field value by the given key.
	 * 
	 * @param fieldName
	 *            field name
	 * @return the field value
	 */
	public String get(final String fieldName) {
		return (String) attributes.get(fieldName);
	}

	/**
	 * Set the field value of the given field name.
	 * 
	 * @param fieldName
	 *            field name
	 * @param value
	 *            field value
	 */
	public void set(final String fieldName, String value) {
		if (value != null) {
			if (getProject().getField(fieldName).isURLField()) {
				value = HtmlParser.sanitize(value);
			}
			attributes.put(fieldName, value.trim());
		} else {
			attributes.remove(fieldName);
		}
	}

	/**
	 * @return Returns the originalId.
	 */
	public int getOriginalId() {
		return originalId;
	}

	/**
	 * @param originalId
	 *            The originalId to set.
	 */
	public void setOriginalId(int originalId) {
		this.originalId = originalId;
	}

	/**
	 * @return the issue
	 */
	public Issue getIssue() {
		return issue;
	}

	/**
	 * Convenience routine to return the issue's project.
	 * 
	 * @return Project
	 */
	public Project getProject() {
		return getIssue().getProject();
	}

	/**
	 * Set trail state fields for the given old, new and assigned user.
	 * <ol>
	 * <li>Check if the previous state allow the next state to assign.</li>
	 * <li>Try to resolve possible null for states.</li>
	 * 
	 * <pre>
	 *   if A-&gt;null then A;
	 *   if null-&gt;A then A;
	 *   if null-&gt;close then default;
	 *   if * then A;
	 * </pre>
	 * 
	 * 
	 * <li>If assignedUser is null, set its value to defaulted.</li>
	 * <li>If the state stays closed, set the date automatically when
	 * enabled.</li>
	 * </ol>
	 * 
	 */
	public void set(Set allowed, String oldState, String newState,
			String sessionUser, String assignedUser, boolean modified)
			throws PermissionException {
		Project project = getProject();
		String[] nextStates = project.getWorkflow().nextAllowed(oldState,
				allowed);

		if (nextStates == null || nextStates.length == 0) {
			// check transition:
			// A-A transit is allowed (for modification)
			// A-Q transit not allowed
			if (newState != null && !newState.equals(oldState)) {
				throw new PermissionException(unscramble("")
						+ newState);
			}
		} else {
			// resolve a missing new state when the old state is closed
			if (newState == null) {
				if (project.getClosedState().equalsIgnoreCase(oldState)) {
					if (nextStates.length > 1) {
						if (oldState.equals(nextStates[0])) {
							// choose a state other than the current one
							newState = nextStates[1];
						} else {
							newState = nextStates[0];
						}
					} else {
						newState = nextStates[0];
					}
					// assign the default assignee of the new state when no
					// assignedUser is given and the session user is unknown
					if (assignedUser == null
							&& !Persons.getInstance().contains(sessionUser)) {
						assignedUser = issue.defaultAssignee(
								project.getNewState(), null);
					}
				}
			}
			// check transition:
			// any transit is allowed if assigned state is permitted
			if (newState != null && !newState.equals(oldState)) {
				boolean found = false;
				for (int i = 0; i < nextStates.length; i++) {
					if (newState.equals(nextStates[i])) {
						found = true;
						break;
					}
				}
				if (!found) {
					throw new PermissionException(unscramble("")
							+ newState);
				}
			}
		}

		if (newState == null) {
			newState = oldState;
		}
		set(Schema.STATE, newState);

		if (autoDateOnClose) {
			if (oldState != null && oldState.equalsIgnoreCase(newState)
					&& project.getClosedState().equalsIgnoreCase(oldState)) {
				setDate(1);
			}
		}

		// replace the assignedUser to null if it is empty.
		if (assignedUser != null && assignedUser.length() == 0) {
			assignedUser = null;
		}
		// find the auto assignee if the state changed or the trail is modified
		if (assignedUser == null || assignedUser.equalsIgnoreCase(sessionUser)) {
			if (newState != null) {
				if (!newState.equals(oldState) || modified) {
					assignedUser = issue.defaultAssignee(newState, null);
				}
			}
		}

		// fall back to the session user when no accessible assignee is found
		if (assignedUser == null
				|| !project.getAccess().hasAccess(assignedUser)) {
			assignedUser = sessionUser;
		}

		set(unscramble(""), assignedUser);

	}

	/**
	 * Reformat cc list in the trail to display usernames.
	 * 
	 */
	public String getCCFormated(Label label) {
		String ccList = (String) attributes.get(unscramble(""));
		if (ccList == null) {
			return null;
		}

		String ext = null;
		int i = ccList.indexOf('|');
		if (i != -1) {
			ext = ccList.substring(i);
			ccList = ccList.substring(0, i);
		}

		StringBuffer formated = new StringBuffer();

		int systemLen;
		if (ccList.startsWith(unscramble(""))) {
			systemLen = unscramble("").length();
			formated.append('[').append(label.get(unscramble(""))).append(']');
			if (ccList.length() > systemLen) {
				ccList = ccList.substring(systemLen);
			} else {
				ccList = null;
			}
		} else if (ccList.startsWith(unscramble(""))) {
			systemLen = unscramble("").length();
			formated.append('[').append(label.get(unscramble(""))).append(']');
			if (ccList.length() > systemLen) {
				ccList = ccList.substring(systemLen);
			} else {
				ccList = null;
			}
		}

		String[] ccArray = null;
		int pos = -1;

		if (ccList != null) {
			pos = ccList.lastIndexOf('@');
		}

		if (pos == -1) {
			if (ccList != null) {
				ccArray = StringUtil.makeArray(ccList, unscramble(""));
			}
		} else {
			pos = ccList.indexOf(';', pos);
			if (pos == -1) {
				formated.append(ccList).toString();
			} else {
				formated.append(ccList.substring(0, pos++));
				ccArray = StringUtil.makeArray(ccList.substring(pos),
						unscramble(""));
			}
		}

		if (ccArray != null) {
			Persons p = Persons.getInstance();
			for (int i1 = 0; i1 < ccArray.length; i1++) {
				formated.append(';').append(p.getDisplay(ccArray[i1]));
			}
		}

		if (ext != null) {
			formated.append(ext);
		}

		return (formated.length() > 0) ? formated.toString() : null;
	}

	/**
	 * Check to see if given field is changed compared to its previous field
	 * value. The field value may not be empty. New field with no previous field
	 * value will be reported as changed.
	 * 
	 * @param fieldName
	 *            the field name
	 * @return true if changed, false otherwise
	 */
	public boolean isChanged(String fieldName) {
		Trail[] trails = (issue != null) ? issue.getTrailArray() : null;
		if (trails != null && trails.length != 0) {
			Trail trail = null;
			for (int i = 0; i < trails.length; i++) {
				if (trails[i].getId() == this.getId()) {
					if (trail == null) {
						// new field with no previous value should be
						// recognized as changes
						return true;
					}
					return !StringUtil.equals(this.get(fieldName),
							trail.get(fieldName));
				} else {
					trail = trails[i];
				}
			}
		}
		return true;
	}

	/**
	 * Is given record field carry over across records.
	 * 
	 * @param id
	 *            the record field id
	 * @return true if exists, false otherwise.
	 */
	protected static boolean isFieldCarryOver(int id) {
		return (carryOverFields != null && carryOverFields.contains(Integer
				.toString(id)));
	}

	/**
	 * Is given record field carry over across records.
	 * 
	 * @param name
	 *            the record field name
	 * @return true if exists, false otherwise.
	 */
	protected static boolean isFieldCarryOver(String name) {
		return (carryOverFields != null && name != null
				&& name.startsWith(unscramble("")) && carryOverFields
				.contains(name.substring(6)));
	}

	// decodes a string literal by xor-ing each char with a five-step key
	private static String unscramble(String s) {
		char[] res = s.toCharArray();
		int i = 0;
		while (i < res.length) {
			res[i] = (char) (res[i] ^ (i % 5 == 0 ? 0x75 : i % 5 == 4 ? 0x18
					: i % 5 == 2 ? 0x37 : i % 5 == 3 ? 0x66 : 0x29));
			i++;
		}
		return new String(res);
	}

}
