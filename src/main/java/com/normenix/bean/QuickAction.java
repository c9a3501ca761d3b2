/*
 * Applies bulk assign, close and delete actions to issues chosen in a list view, and keeps the
 * caller's Issue array in step with what it writes to the store. Each action takes a map from
 * project id to an inner map of issue-id strings. For assign and close, the inner map values are
 * Issue objects. For each project, assign and close unlock the issues, fetch their latest trails
 * through TrailEntity, and drop issues whose trail has moved on. They then update the remaining
 * trails and copy the new values into the in-memory issues. Problems collect in the instance's
 * error text, which getError exposes, so one instance carries messages across calls.
 */
package com.normenix.bean;

import com.normenix.persistence.IssueEntity;
import com.normenix.persistence.TrailEntity;
import com.normenix.util.MessageCode;
import com.normenix.util.log.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Performs quick-actions on view of <code>Issue</code> entities.
 *
 */
public class QuickAction {
	/**
	 * Null until a problem occurs; later problems are appended or, in close and delete, may
	 * replace earlier text.
	 */
	private String error = null;

	public String getError() { return error; }
	
	/**
	 * Returns the same array instance it was given, with matching issues changed in place. An
	 * exception ends the loop, so later projects in the map are not processed.
	 */
	public Issue[] assign(Issue[] issues, Map map, String oldOwner, String newOwner) {
		try {
			Persons persons = Persons.getInstance();
			Set trails;
			Iterator keys = map.keySet().iterator();
			while (keys.hasNext()) {
				String prjId = (String)keys.next();
				Issue issue;
				Map orignlIssues = (Map)map.get(prjId);
				unlockIssues(orignlIssues);
				// The filter also removes rejected issues from orignlIssues, so the notifications
				// below only name issues that passed it.
				trails = selectUnchangedTrails(TrailEntity.getLastTrails(prjId, orignlIssues.keySet()), orignlIssues);
				if (!trails.isEmpty()) {
					TrailEntity.update(prjId, trails, decodeString(""), oldOwner, newOwner, 0);
					for (int i = 0; i < issues.length; i++) {
						issue = issues[i];
						if (orignlIssues.containsKey(String.valueOf(issue.getId()))) {
							issue.set(decodeString(""), persons.getFullname(oldOwner));
						}
					}
				}
				// Mail goes out only when the owner actually changes. An alias user's addresses
				// come from the project's access settings, not from a single person's email.
				if (!oldOwner.equals(newOwner)) {
					if (persons.isAliasUser(oldOwner)) {
						Access access = Project.getInstance(prjId).getAccess();
						new EmailNotification(orignlIssues.keySet(), prjId, access.getEmailsOfAliasUser(oldOwner), 
								persons.getFullname(newOwner)).send();
					} else {
						new EmailNotification(orignlIssues.keySet(), prjId, persons.getEmail(oldOwner), 
								persons.getFullname(newOwner)).send();
					}
				}
			}
		} catch(Exception e) {
			Log.error(e);
			if (error == null) {
				error = e.getMessage();
			} else {
				// Messages from earlier problems are kept and the new one follows a "<p>"
				// separator.
				error = new StringBuffer(error).append('<').append('p').append('>').append(e.getMessage()).toString();
			}
		}
		return issues;
	}

	/**
	 * Entries with a null value or no lock are skipped. Each unlocked issue is written back at
	 * once through IssueEntity.lock.
	 */
	private void unlockIssues(Map map) throws Exception {
		for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
			Issue issue = (Issue)map.get(iter.next());
			if (issue != null && issue.getLockedBy() != null) {
				issue.setLockedBy(null);
				IssueEntity.lock(issue);
			}
		}
	}

	/**
	 * Returns either the original array or, when removeClosedIssues is set, a fresh shorter copy
	 * per project. The maps passed in are changed: unauthorized and stale issues are removed from
	 * them.
	 */
	public Issue[] close(Issue[] issues, Map map, String userId, Set closedStates,
		boolean removeClosedIssues) {
		Issue issues2[] = issues;
		try {
			Persons persons = Persons.getInstance();
			boolean notAuthorized;
			Project info = null;
			String currState, closeState, owner, author;
			for (Iterator pit = map.keySet().iterator(); pit.hasNext();) {
				String prjId = (String)pit.next();
				Map orignlIssues = (Map)map.get(prjId);
				unlockIssues(orignlIssues);
				Map orignlTrails = TrailEntity.getLastTrails(prjId, orignlIssues.keySet());
				// The Project is reloaded only when the project id differs from the one cached on
				// the previous pass.
				if (info == null) {
					info = Project.getInstance(prjId);
				} else if (!(info.getId().equals(prjId))) {
					info = Project.getInstance(prjId);
				}

				Issue issue; Trail trail;
				String id;
				Workflow workflow = info.getWorkflow();
				StringBuffer errorSB = null;
				for (Iterator trs = orignlTrails.keySet().iterator(); trs.hasNext();) {
					id = (String)trs.next();
					trail = (Trail)orignlTrails.get(id);
					issue = (Issue)orignlIssues.get(id);
					currState = trail.get(Schema.STATE);
					owner = issue.get(decodeString(""));
					author = trail.get(decodeString(""));
					// Checks run in order and the first failing rule decides. The state must allow
					// closing, then the responsible-only and original-author-only workflow flags
					// are applied.
					if (!workflow.closeAllowed(closedStates, currState)) {
						notAuthorized = true;
					} else if (workflow.isCloseAllowedOnlyByResponsible() 
							&& !userId.equals(author)) {
						notAuthorized = true;
					} else if (workflow.isCloseAllowedOnlyByOriginalAuthor() && !userId.equals(owner)) {
						notAuthorized = true;
					} else {
						notAuthorized = false;
					}
					if (notAuthorized) {
						if (errorSB == null) {
							errorSB = new StringBuffer();
						} else {
							errorSB.append(',');
						}
						// Builds entries such as "12 (open),15 (review)". Removing through the
						// iterator keeps the trail map consistent with the issue map and avoids
						// ConcurrentModificationException.
						errorSB.append(id).append(' ').append('(').append(currState).append(')');
						trs.remove();
						orignlIssues.remove(id);
					}
				}

				if (errorSB != null) {
					// This assignment replaces any error text set earlier in this call or by a
					// previous call.
					error = MessageCode.get(decodeString(""));
					error = new StringBuffer().append(error).append(errorSB.toString()).toString();
				}
				Set trails = selectUnchangedTrails(orignlTrails, orignlIssues);

				if (!trails.isEmpty()) {
					closeState = info.getClosedState();
					TrailEntity.update(prjId, trails, Schema.STATE, closeState, userId, 0);
					Issue[] src = issues2;
					if (removeClosedIssues) {
						// The new length assumes each id left in orignlIssues appears exactly once
						// in the array. For example, 10 issues with 3 closed gives a length of 7.
						issues2 = new Issue[issues2.length - orignlIssues.size()];
					}
					int j = 0;
					String key;
					for (int i = 0; i < src.length; i++) {
						issue = src[i];
						key = String.valueOf(issue.getId());
						if (removeClosedIssues) {
							if (!orignlIssues.containsKey(key)) {
								issues2[j++] = issue;
							}
						}
						if (orignlIssues.containsKey(key)) {
							issue.set(Schema.STATE, closeState);
							issue.set(decodeString(""), 
									persons.getFullname(userId));
						}
					}
				}
			}
		} catch (Exception e) {
			Log.error(e);

			if (error == null) {
				error = e.getMessage();
			} else {
				error = new StringBuffer(error).append('<').append('p').append('>').append(e.getMessage()).toString();
			}
		}

		return issues2;
	}

	/**
	 * Deletes every listed id of each project from the store, then rebuilds the array without
	 * them. A log line names the user and the deleted ids, for example "<prefix>jdoe: 4,9". On
	 * failure the error text is replaced rather than appended.
	 */
	public Issue[] delete(Issue[] issues, Map map, String userId) {
		Issue[] issues2 = issues;
		try {
			int j;
			String key;
			for (Iterator pit = map.keySet().iterator(); pit.hasNext();) {
				String prjId = (String)pit.next();
				Map trails = (Map)map.get(prjId);
				TrailEntity.delete(prjId, trails.keySet());
				Issue[] src = issues2;
				issues2 = new Issue[issues2.length - trails.size()];
				for (int i = j = 0; i < src.length; i++) {
					Issue issue = src[i];
					key = String.valueOf(issue.getId());
					if (!trails.containsKey(key)) {
						issues2[j++] = issue;
					}
				}
				StringBuffer errorSB = null;
				for (Iterator trs = trails.keySet().iterator(); trs.hasNext();) {
					key = (String)trs.next();
					if (errorSB == null) {
						errorSB = new StringBuffer(decodeString(""));
						errorSB.append(userId).append(':').append(' ');
					} else {
						errorSB.append(',');
					}
					errorSB.append(key);
				}

				if (errorSB != null) {
					Log.info(errorSB.toString());
				}
			}
		} catch (Exception e) {
			Log.error(e);
			error = e.getMessage();
		}

		return issues2;
	}

	/**
	 * Keeps a trail only if its id still equals the issue's last-trail id and the resolved author
	 * name is null or matches the issue's value. This means nothing has changed since the view was
	 * built. The returned set holds trail ids, not issue ids. Rejected issue ids are removed from
	 * orignlIssues and appended, comma-separated, to the error text.
	 */
	private Set selectUnchangedTrails(Map orignlTrails, Map orignlIssues) throws Exception {
		Set trailsOk = new HashSet(orignlTrails.size());
		StringBuffer errorSB = null;
		String id;
		int trailId;
		Trail trail; Issue issue;
		String author;
		Persons persons = Persons.getInstance();
		for (Iterator iter = orignlTrails.keySet().iterator(); iter.hasNext();) {
			id = (String)iter.next();
			issue = (Issue)orignlIssues.get(id);
			trail = (Trail)orignlTrails.get(id);
			trailId = trail.getId();
			author = persons.getFullname(trail.get(decodeString("")));
			if (trailId == (issue.getLastTrail().getId())
					&&
				(author == null ||
					author.equals(issue.get(decodeString(""))))) {
				trailsOk.add(String.valueOf(trailId));
			} else {
				if (errorSB == null) {
					errorSB = new StringBuffer();
				} else {
					errorSB.append(',');
				}
				errorSB.append(id);
				orignlIssues.remove(id);
			}
		}

		if (errorSB != null) {
			if (error == null) {
				error = MessageCode.get(decodeString(""));
			} else {
				error = new StringBuffer().append(error).append(',').toString();
			}
			error = new StringBuffer().append(error).append(errorSB.toString()).toString();
		}

		return trailsOk;
	}
	
	/**
	 * XORs each character with one of five keys, cycling by position modulo 5. The length is
	 * preserved, and applying it twice gives back the input.
	 */
	private static String decodeString(String input) {
		char[] data = input.toCharArray();
		int dataLen = data.length;
		int i = 0;
		while (i < dataLen) {
			switch(i % 5) {
				case 0:
					data[i] ^= 25;
					break;
				case 1:
					data[i] ^= 10;
					break;
				case 2:
					data[i] ^= 73;
					break;
				case 3:
					data[i] ^= 24;
					break;
				default:
					data[i] ^= 80;
			}
			i++;
		}
		return new String(data);
	}
}
