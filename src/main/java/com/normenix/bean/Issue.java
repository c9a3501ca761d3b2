package com.normenix.bean;

import com.normenix.mail.EmailAddress;
import com.normenix.persistence.CrosslinkEntity;
import com.normenix.persistence.DBException;
import com.normenix.persistence.IssueEntity;
import com.normenix.persistence.TrailEntity;
import com.normenix.security.SecureNumber;
import com.normenix.util.ArrayUtil;
import com.normenix.util.DateFormatException;
import com.normenix.util.DateFormater;
import com.normenix.util.DateTime;
import com.normenix.util.Field;
import com.normenix.util.HtmlParser;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Record represented by its base values and trails. Values that are not set
 * as base values are read from the last trail, if any trails.
 */
public class Issue extends Record
{
    private HashMap baseValues;
    private HashMap links;

    /* These states are derived from the trail list */
    private Trail[] trailArray;
    private boolean trailArrayStale = false;

    private List trailList;
    private String cc[];
    private int parentId;

    private String lockedBy;
    private long lockedDate;
    private int copiedByUser = -1; // -1 means not set

    /* transient state */
    private transient Project project;

    private long lastModified;
    private long arrivedDate;
    private long closedDate;    // computed and cached by getClosedDate()

    /* These flags are for email notification */
    private boolean changed = false;
    private String signature;
    private boolean emailDisabled = false;
    private boolean noEmailToCC;
    private HashSet noEmailToResponsible;
    private String[] restrictedEmailGroups;
    private boolean emailSubmitted = false;

    public Issue(String projectId)
    {
	this(Project.getInstance(projectId));
    }

    public Issue(Project project)
    {
	this.project = project;
	this.baseValues = new HashMap(); 
	this.trailList  = new ArrayList();
    }

    /**
     * Returns whether a base value was changed through {@link #update}.
     */
    public boolean isChanged()
    {
	return changed;
    }

    /**
     * Returns the signature.
     */
    public String getSignature()
    {
        return signature;
    }

    /**
     * Sets the signature.
     */
    public void setSignature(String signature)
    {
	this.signature = signature;
    }

    /**
     * Returns the ID of this record's parent record.
     */
    public int getParentId()
    {
        return parentId;
    }

    /**
     * Sets the ID of this record's parent record.
     */
    public void setParentId(int parentId)
    {
        this.parentId = parentId;
    }

    /**
     * Gets user name who has locked this issue for update. Otherwise,
     * returns null.
     */
    public String getLockedBy()
    {
        return lockedBy;
    }

    /**
     * Sets user name who has locked this issue for update.
     */
    public void setLockedBy(String lockedBy)
    {
        this.lockedBy = lockedBy;
    }

    /**
     * Returns the date when the issue was locked.
     */
    public long getLockedDate()
    {
        return lockedDate;
    }

    /**
     * Sets the date when the issue was locked.
     */
    public void setLockedDate(long lockedDate)
    {
        this.lockedDate = lockedDate;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Email ///////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    public void disableEmail() { emailDisabled = true; }

    public String[] getRestrictedEmailGroups()
    {
	return restrictedEmailGroups;
    }

    public void setRestrictedEmailGroups(String[] restrictedEmailGroups)
    {
	this.restrictedEmailGroups = restrictedEmailGroups;
    }

    public boolean getNoEmailToCC()
    {
	return noEmailToCC;
    }

    public void setNoEmailToCC(boolean inputValue)
    {
	noEmailToCC = inputValue;
    }

    public boolean getNoEmailToResponsible(String userEmail)
    {
	return noEmailToResponsible != null && noEmailToResponsible.contains(userEmail);
    }

    public void setNoEmailToResponsible(String userEmail, boolean inputValue)
    {
	if (inputValue) {
	    if (noEmailToResponsible == null) {
		noEmailToResponsible = new HashSet();
	    }
	    noEmailToResponsible.add(userEmail);
	} else {
	    if (noEmailToResponsible != null) {
		noEmailToResponsible.remove(userEmail);
	    }
	}
    }

    /**
     * Has email been submitted for this issue?
     */
    public boolean isEmailSubmitted()
    {
	return emailSubmitted;
    }

    /**
     * Tells this issue that email has been submitted for it.
     */
    public void setEmailSubmittedTrue()
    {
	emailSubmitted = true;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Record ID and JDBC ///////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Loads base values for this issue from persistence.
     */
    public void load(int ygid) throws DBException, InfoException
    {
        setId(ygid);
        IssueEntity.load(this);
    }

    /**
     * Loads base values for the right issue from persistence.
     */
    public static Issue load(Project project, int ygid) throws DBException, InfoException
    {
        Issue issue = new Issue(project);
        issue.setId(ygid);
        IssueEntity.load(issue);
        return issue;
    }

    /**
     * Saves this record to persistence, checking that it was not modified
     * concurrently.
     */
    public void save() throws DBException, InfoException
    {
	save(false);
    }

    /**
     * Saves this record to persistence. If <i>force</i> is
     * <code>false</code>, throws a ConcurrentModificationException when the
     * stored last trail differs from the one this record was based on.
     */
    public void save(boolean force) throws DBException, InfoException
    {
        int ygid = getId();
        if (ygid != 0) {
            getTrailArray();
        }

        boolean changed = !force && ygid != 0;
        if (changed) {
            String id = Integer.toString(ygid);
            Trail trail = (Trail) TrailEntity.getLastTrails(project.getId(), id).get(id);
            if (trail != null) {
                Trail last = trailArray[trailArray.length - 2];
                changed = !sameTrail(last, trail);
            } else {
		// there is no stored last trail
                changed = true;
            }
        }

        if (changed) {
            String key = xorDecode("");
            throw new ConcurrentModificationException(MessageCode.get(key));
        }

        // Drop the second-last trail when the last trail is already persisted
        if (ygid != 0 && trailArray[trailArray.length - 1].getId() != 0) {
            // trailArray.length must be at least two
            trailList.remove(trailArray.length - 2);
            trailArrayStale = true;
        }

        IssueEntity.save(this);

        // email may have been disabled for this issue
        if (!emailDisabled)
        {
            new EmailNotification(this).send();
        }
    }

    /**
     * Locks the base values and trail collection of this issue.
     */
    public void lock() throws DBException, InfoException
    {
        IssueEntity.lock(this);
    }

    /**
     * Unlocks the base values and trail collection of an issue.
     */
    public static void unlock(String project, String lockedBy) throws DBException, InfoException
    {
        IssueEntity.unlock(project, lockedBy);
    }

    /**
     * Loads, sets IDs to zero, and saves all base values and trails for this
     * issue in the given project. Project id will be updated to the destination
     * project id.
     */
    public void copy(Person person, String destProject) throws DBException, InfoException
    {
	copy(person, destProject, false);
    }

    public void move(Person person, String destProject) throws DBException, InfoException
    {
	copy(person, destProject, true);
    }

    /**
     * Loads, sets IDs to zero, and saves all base values and trails for this
     * issue in the given project. Project id will be updated to the destination
     * project id. If <i>delete</i> is <code>true</code>, deletes the trails of
     * this issue from its original project.
     */
    public void copy(Person person, String destProject, boolean delete) throws DBException, InfoException
    {
        Project srcProject = this.project;
        int srcId = getId();

        // Remember the last trail's id and value for rollback
        getTrailArray();
        Trail lastTrail = trailArray[trailArray.length - 1];
        int srcTrailId = lastTrail.getId();
        String srcValue = lastTrail.get(xorDecode(""));

        try {
            this.project = Project.getInstance(destProject);
            setId(0);

            // reset trail ids
            for (int i = 0; i < trailArray.length; i++) {
                Trail trail = trailArray[i];
                trail.setOriginalId(trail.getId());
                trail.setId(0);
            }

            // Log the history
            StringBuffer buf = new StringBuffer();
            if (delete) {
                buf.append(xorDecode(""));
            } else {
                buf.append(xorDecode(""));
            }
            buf.append(srcProject.getName()).append(':').append(srcId)
                .append(xorDecode("")).append(person.getDisplay())
                .append(xorDecode("")).append(DateFormater.getDefault().format(new Date()))
                .append(System.getProperty(xorDecode(""))).append(
                System.getProperty(xorDecode(""))).append(
                srcValue);
            lastTrail.set(xorDecode(""), buf.toString());

            // Save to destination project
            IssueEntity.deepSave(this, srcProject.getId());

            // Delete trails from source project if moving issue
            if (delete) {
                ArrayList trailIds = new ArrayList(1);
                trailIds.add(new Integer(srcId));
                TrailEntity.delete(srcProject.getId(), trailIds);
		Log.info(new StringBuffer(xorDecode("")).append(person.getDisplay()).append(':')
		          .append(' ').append(srcProject.getId()).append(':').append(srcId).append(xorDecode(""))
			  .append(destProject).append(':').append(getId()).toString());
            }

            copiedByUser = person.getId();

        } catch (DBException e) {
            this.project = srcProject;
            setId(srcId);
            lastTrail.setId(srcTrailId);
            lastTrail.set(xorDecode(""), srcValue);
            throw e;

        } catch (InfoException e) {
            this.project = srcProject;
            setId(srcId);
            lastTrail.setId(srcTrailId);
            lastTrail.set(xorDecode(""), srcValue);
            throw e;

        }
    }

    /**
     * Returns user id number who most recently copied
     * (i.e. created a copy of) this Issue. It returns -1 if this issue
     * has not been copied.
     */
    public int getCopiedByUser()
    {
        return copiedByUser;
    }

    /**
     * Returns <code>true</code> if the given trails have the same id, the same
     * state and the same value of one further trail field.
     */
    private boolean sameTrail(Trail a, Trail b)
    {
        String stateA = a.get(Schema.STATE);
        String stateB = b.get(Schema.STATE);
        String valueA = a.get(xorDecode(""));
        String valueB = b.get(xorDecode(""));
        return a.getId() == b.getId()
            && StringUtil.equals(stateA, stateB)
            && StringUtil.equals(valueA, valueB);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Field values ////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Gets ID of containing {@link com.normenix.bean.Project Project}.
     */
    public String getProjectId()
    {
        return project.getId();
    }

    /**
     * Gets the project containing this issue.
     */
    public Project getProject()
    {
	return project;
    }

    /**
     * Gets arrived-in-state date of this issue.
     */
    public long getArrivedDate()
    {
        return arrivedDate;
    }

    /**
     * Gets last modified date of this issue.
     */
    public long getLastModified()
    {
        return lastModified;
    }

    /**
     * Gets closed date of this issue. If not set, it is the date of the last
     * trail when that trail is in the closed state.
     */
    public long getClosedDate()
    {
        if (closedDate == 0) {
            // If a trail exists and the last trail's state is the closed state,
            // then assign last trail's date to closed date
            Trail lastTrail = getLastTrail();
            if (lastTrail != null) {
                String closedState = project.getClosedState();
                if (closedState.equals(lastTrail.get(Schema.STATE))) {
                    closedDate = lastTrail.getDate();
                }
            }
        }
        return closedDate;
    }

    /**
     * Sets arrived date of this issue.
     */
    public void setArrivedDate(long arrivedDate)
    {
        this.arrivedDate = arrivedDate;
    }

    /**
     * Sets last modified date of this issue.
     */
    public void setLastModified(long lastModified)
    {
        this.lastModified = lastModified;
    }

    /**
     * Sets closed date of this issue.
     */
    public void setClosedDate(long closedDate)
    {
        this.closedDate = closedDate;
    }

    /**
     * Gets name of user who most recently created or modified this issue.
     */
    public String getLastModifiedBy()
    {
        Trail lastTrail = getLastTrail();

        // if there are no trails, then last modified by is null
        return (lastTrail == null ? null : lastTrail.get(xorDecode("")));
    }

    /* Inherit jsdoc */
    public String get(String field)
    {
        String value = null;
        if (field != null) 
	{
            value = (String) baseValues.get(field);
            // If the value hasn't been set
	    // and there are trails, get it from the last trail
            if (value == null && trailList.size() > 0) {
                value = getLastTrail().get(field);
            }
        }
        return value;
    }

    /* Inherit jsdoc */
    public String getBase(String field)
    {
        return (String) baseValues.get(field);
    }

    /**
     * Gets the base value of a field, or its default value if the base value is
     * <code>null</code>.
     */
    public String getBaseOrDefault(String field)
    {
	String value = (String) baseValues.get(field);
	return value != null ? value : getDefault(field);
    }

    /* Inherit jsdoc */
    public void set(String field, String value)
    {
        if (value != null) {
            if (project.getField(field).isURLField()) {
                value = HtmlParser.sanitize(value);
            }
            baseValues.put(field, value.trim());
        } else {
            baseValues.remove(field);
        }
    }

    /**
     * Updates the base value of a field.
     */
    public void update(String field, String value)
    {
        if (value != null) {
            value = value.trim();
            if (project.getField(field).isURLField()) {
                value = HtmlParser.sanitize(value);
            }
        }

        // Set flag to true if ever changed
        if (!changed) {
            changed = !StringUtil.equals(value, getBase(field));
        }

        // If changed, update
        if (changed) {
            if (value != null) {
                baseValues.put(field, value);
            } else {
                baseValues.remove(field);
            }
        }
    }

    /**
     * Get trails of this issue in array. The array is rebuilt from the trail
     * list when the list has changed.
     */
    public Trail[] getTrailArray()
    {
        if (trailArrayStale) {
            trailArray = (Trail[])(Trail[])trailList.toArray(new Trail[0]);
            trailArrayStale = false;
        } else if (trailArray == null) {
            trailArray = new Trail[0];
        }
        return trailArray;
    }

    /**
     * Get last trail of an issue.
     */
    public Trail getLastTrail()
    {
        if (trailList.isEmpty()) {
            return null;
        }
        return (Trail)trailList.get(trailList.size() - 1);
    }

    /**
     * Gets trails of this issue in a {@link java.util.List}.
     */
    public List getTrailList()
    {
    	return trailList;
    }

    /**
     * Sets trails of this issue.
     */
    public void setTrailList(List trailList)
    {
	this.trailList = trailList;
	trailArrayStale = true;
    }

    /**
     * Adds a trail to this Issue.
     */
    public void addTrail(Trail trail)
    {
        trailList.add(trail);
	trailArrayStale = true;
    }

    /**
     * Tests if this issue is in the closed state.
     */
    public boolean isClosed()
    {
        return project.getClosedState().equals(get(Schema.STATE));
    }

    /**
     * Gets array of CC values.
     * Unlike regular field values, this field may be null.
     */
    public String[] getCC()
    {
        return cc;
    }

    public void setCC(String[] valueArray)
    {
        cc = valueArray;
    }

    /**
     * Gets the all-users field and the CC field. When CC values exist, the
     * first field holds the users not in CC and the second holds the CC users.
     *
     * @param acls user roles
     * @param display display option passed to the access list
     * @return Field[0] all users ;  Field[1] CC, or null if no CC.
     */
    public Field[] getCCFields(Set acls, String display)
    {
        // all users field
        Field users = project.getAccess()
            .getAllUsers(acls, null, display, true);

        // if no users then no CC
        if (users == null || users.isEmpty()) {
            return new Field[]{users, null};
        }

        // if no CC
        if (cc == null || cc.length == 0) {
            return new Field[]{users, null};
        }

        // users array contains the ones minus cc
        String[] valueArray = ArrayUtil.remove(users.getValue(), cc);
        String[] textArray  = new String[valueArray.length];
        for (int i = 0; i < valueArray.length; i++) {
            textArray[i] = users.getText(valueArray[i]);
        }

        // get the cc display for users in cc
        String[] ccTextArray = new String[cc.length];

        Persons persons = Persons.getInstance();

        // get the cc display from the users field, or from persons if the
        // user is not in the users field
        for (int i = 0; i < cc.length; i++) {
            String text = users.getText(cc[i]);
            ccTextArray[i] = (text != null ? text : persons.getDisplay(cc[i]));
        }

        return new Field[]{new Field(null, valueArray, textArray),
                           new Field(null, cc, ccTextArray)};
    }

    /**
     * Gets list of CC values after including the original author in the list.
     */
    public String getCCWithOriginalAuthor(String responsible)
    {
        String cc = getBase(xorDecode(""));
	if (getId() == 0) {
	    return cc;
	}
	String author = project.getAccess().getEmail(getOriginalAuthor());
        if (author == null || EmailAddress.isAlias(author)) {
            // do nothing
        } else if (author.equals(responsible)) {
	    cc = StringUtil.replace(cc, new StringBuffer(xorDecode("")).append(author).toString(), "");
            if (cc != null) {
		int length = cc.length();
		if (length > 0 && cc.charAt(0) == ';') {
		    if (length == 1) {
			cc = null;
		    } else {
			cc = cc.substring(1);
		    }
		}
	    }
        } else if (cc == null) {
	    cc = new StringBuffer(xorDecode("")).append(author).toString();
        } else if (cc.toUpperCase().indexOf(author.toUpperCase()) == -1) {
	    cc = new StringBuffer(xorDecode("")).append(author).append(';').append(cc).toString();
        }

        return cc;
    }

    /**
     * Gets original author of this issue, which is the base value of author
     * field or the first trail's author.
     */
    public String getOriginalAuthor()
    {
        // original author can be gotten through base value or trail value
        String author = getBase(xorDecode(""));
        if (author != null) {
            return author;
        } else if (getTrailArray().length > 0) {
            return trailArray[0].get(xorDecode(""));
        } else {
            return null;
        }
    }

    /**
     * Tests if someone is already automatically assigned to this issue.
     */
    public boolean isAutoAssigned()
    {
        Trail lastTrail = getLastTrail();
        String lastState = (lastTrail != null ? lastTrail.get(Schema.STATE) : null);

        boolean autoAssigned = false;
        if (project.getNewState().equals(lastState)) {
            String assigneeField = project.getAssignment().getFieldName();
            String assignee2Field = project.getAssignment().getField2Name();
            String assignee = initAssignee(project, get(assigneeField),
                                           get(assignee2Field), get(xorDecode("")));
            if (assignee != null && assignee.equals(lastTrail.get(xorDecode("")))) {
	    	autoAssigned = true;
            }
        }
        return autoAssigned;
    }

    /**
     * Finds default assignee name for the given state. If <i>values</i> is a
     * {@link java.util.Map} object storing field names and new field values of
     * an issue, then the given field-value pairs override the field values of
     * this issue.
     *
     * @param	state		state value for searching auto assign
     * @param	values		user-input values for auto-assign
     */
    public String defaultAssignee(String state, Map values)
    {
        String assignee = null;
        if (project.getNewState().equals(state)) {
            String assigneeField = project.getAssignment().getFieldName();
            String assignee2Field = project.getAssignment().getField2Name();
            String assign1 = null;
            String assign2 = null;
            if (values == null) {
                // assign1/assign2 are null when assigneeField == null
		if (assigneeField != null) {
                    assign1 = get(assigneeField);
                }
                if (assignee2Field != null) {
                    assign2 = get(assignee2Field);
                }
            } else {
                try {
                    if (assigneeField != null) {
                        assign1 = getNewValue(assigneeField, values);
                    }
                    if (assignee2Field != null) {
                        assign2 = getNewValue(assignee2Field, values);
                    }
                } catch (Exception e) {
                    // on failure assign1/assign2 stay null for auto assign
                }
            }
            assignee = initAssignee(project, assign1, assign2, get(xorDecode("")));
            return assignee;

        }

        String autoAssigned = project.getWorkflow().autoAssign(state);
        if (autoAssigned != null) {
            if (autoAssigned.equalsIgnoreCase(xorDecode(""))) {
                assignee = getOriginalAuthor();
            } else if (autoAssigned.equalsIgnoreCase(xorDecode(""))) {
                Trail[] trails = getTrailArray();
                assignee = trails[0].get(xorDecode(""));
            } else if (autoAssigned.equalsIgnoreCase(xorDecode(""))) {
                Trail[] trails = getTrailArray();
                int trailIndex = 0;
                if (trails.length >= 2) {
                    Trail last = trails[trails.length - 1];
                    if (trails.length >= 3) {
                        if (last.getId() == 0 || last.getId() == trails[trails.length - 2].getId()) {
                            trailIndex = trails.length - 3;
                        } else {
                            trailIndex = trails.length - 2;
                        }
                    } else {
                        trailIndex = trails.length - 2;
                    }
                }
                assignee = trails[trailIndex].get(xorDecode(""));
		// walk back over earlier trails with the same value
		if (trailIndex > 0) {
		     String nextAssignee = trails[trailIndex + 1].get(xorDecode(""));
		     while (--trailIndex >= 0 && nextAssignee != null) {
			if (nextAssignee.equals(assignee)) {
			    assignee = trails[trailIndex].get(xorDecode(""));
			} else {
			    break;
			}
		     }
		}
            } else if (autoAssigned.equalsIgnoreCase(xorDecode(""))) {
                String assignField = project.getAssignment().getFieldName();
                assignee = project.getAssignment().get(get(assignField));
            } else if (project.isUserField(autoAssigned)) {
                assignee = get(autoAssigned);
            }
        }
        return assignee;
    }

    /**
     * Gets the initial assignee of the given field values.
     */
    public static String initAssignee(Project project, String assignField,
                                             String assign2Field, String values)
    {
        String assignee = project.getWorkflow().autoAssign(project.getNewState());
        if (assignee != null && (values != null || !assignee.equals(xorDecode("")))
            && !assignee.equals(xorDecode(""))
            && !assignee.equals(xorDecode("")) && !assignee.equals(xorDecode(""))) {
	    if (assignee.equals(xorDecode(""))) {
		return values;
	    }
	    if (assignee.equalsIgnoreCase(xorDecode(""))) {
		return null;
	    }
	} else {
            // assignee is taken from the assignment of the given values
            assignee = project.getAssignment().get(assignField, assign2Field);
        }
        return assignee;
    }

    /**
     * Gets the HTML formatted value of the given field.
     */
    public String getHtml(String field, DateTime dateTime, Project project,
                          Person person)
    {
        String value = null;
        if (xorDecode("").equals(field)) {
            value = dateTime.localTime(getLastModified());
        } else if (xorDecode("").equals(field)) {
            value = dateTime.localTime(getArrivedDate());
        } else if (xorDecode("").equals(field)) {
            value = dateTime.localTime(getClosedDate());
        } else if (xorDecode("").equals(field) || xorDecode("").equals(field)) {
            value = HtmlParser.toHtml(get(field));

        } else if (xorDecode("").equals(field)) {
            value = HtmlParser.escapeTag(get(field));
        } else if ((field != null) && field.startsWith(xorDecode(""))) {
            value = dateTime.localTime(getBase(field));
        } else if (!project.isFieldEnabled(field, person.getRoles(project))) {
            // make disabled fields empty
            value = "";
            set(field,null);
        } else if (xorDecode("").equals(field)) {
            String lastModifiedBy = getLastModifiedBy();
            value = HtmlParser.escapeTag(lastModifiedBy);
        } else if (project.getField(field).isURLField()) {
            value = getLink(field);
        } else if (project.getField(field).isTextAreaField()) {
            value = HtmlParser.toHtml(get(field));
        } else {
            value = HtmlParser.escapeTag(getDisplay(field));
        }

        return value;
    }

    /**
     * Gets the text value of the given field.
     */
    public String getText(String field, DateTime dateTime, Project project)
    {
        String value = null;
        if (xorDecode("").equals(field)) {
            value = dateTime.localTime(getLastModified());
        } else if (xorDecode("").equals(field)) {
            value = dateTime.localTime(getArrivedDate());
        } else if (xorDecode("").equals(field)) {
            value = dateTime.localTime(getClosedDate());
        } else if (xorDecode("").equals(field)) {
            value = getLastModifiedBy();
        } else if ((field != null) && field.startsWith(xorDecode(""))) {
            value = dateTime.localTime(getBase(field));
        } else {
            value = getDisplay(field);
        }

        return value;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Cross-link  ////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Gets links of a multiple-value field, mapping linked record IDs to
     * {@link com.normenix.bean.Issue Issue} beans or <code>null</code>.
     */
    public Map getLinks(String field)
    {
        return (links != null ? (Map) links.get(field) : null);
    }

    /**
     * Adds crosslinks of linked records to the given field.
     * @param	field		name of a multiple-value field.
     * @param	crosslinks	a map of link keys to either
     * <code>null</code> value or {@link com.normenix.bean.Issue Issue} beans.
     */
    public void addLinks(String field, Map crosslinks)
    {
        if (field != null && crosslinks != null && !crosslinks.isEmpty()) {
            getOrCreateLinks(field).putAll(crosslinks);
        }
    }

    /**
     * Adds crosslinks of linked records to the given object field.
     * @param	field		name of a multiple-value field.
     * @param	crosslinkList	a list of ID numbers, each added with a
     * <code>null</code> value unless already present.
     */
    public void addLinks(String field, String crosslinkList)
    {
        if (field == null || crosslinkList == null) {
            return;
        }
        Set crosslinks = QueryUtil.parseNumbers(crosslinkList);
        if (field == null || crosslinks == null || crosslinks.isEmpty()) {
            return;
        }
        Map map = getOrCreateLinks(field);

        if (!project.getField(field).isObjectField()) {
            return;
        }
        Iterator iter = crosslinks.iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            if (!map.containsKey(key)) {
                map.put(key, null);
            }
        }
    }

    /**
     * Deletes all links from the given field to the records in the given set.
     */
    public void deleteLinks(String field, Set kept) throws DBException
    {
        Map links = getLinks(field);
        if (links == null || !links.keySet().removeAll(kept)) {
            // no links or kept has no matching key so no links deleted
        } else if (getId() == 0) {
            // nothing needs to be purged in persistence layer
        } else {
            Field f = project.getField(field);
            if (f.isObjectField()) {
                CrosslinkEntity.delete(getId(), getProjectId(), kept, f.getObjectId());
            }
        }
    }

    /**
     * Gets names and object IDs of the object fields of this Issue.
     * @return	name-id mapping of object fields or <code>null</code> if no
     *          such fields.
     */
    public Map getObjectFields()
    {
        Map map = null;
        String[] fields = project.getFields();
        for (int i = 0; i < fields.length; i++) {
            String name = fields[i];
            Field field = project.getField(name);
            if (field.isObjectField()) {
                if (map == null) {
                    map = new HashMap();
                }
                map.put(name, field.getObjectId());
            }
        }
        return map;
    }

    /**
     * Gets the link(s) of a field of this issue, which is a single link display
     * or a list of comma-separated links.
     */
    public String getObjectField(Set userGroups, String field)
    {
        Map crosslinkMap = getLinks(field);
        if (crosslinkMap == null || crosslinkMap.isEmpty()) {
            return null;
        }
        String content = null;
        if (crosslinkMap.size() == 1) {
            Issue crosslinkIssue = (Issue)crosslinkMap.values().iterator().next();
            if (crosslinkIssue == null || crosslinkIssue.getId() == 0) {
                Integer gid = (Integer)crosslinkMap.keySet().iterator().next();
                if (gid != null) {
                    content = gid.toString();
                }
            } else {
                content = crosslinkIssue.getDisplay(userGroups, Crosslink.COLS);
            }
        } else {
            content = getCommaSeparatedLinks(crosslinkMap.keySet());
        }
        return content;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Display ////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the display of the latest trail value of a given field of this
     * issue, or <code>null</code> for unsaved issues and issue fields.
     */
    public String getLastTrailValue(String field)
    {
        if (getId() == 0 || project.isIssueField(field)) {
            // for pending or issue field return null value
            return null;
        }
        Trail[] trails = getTrailArray();
        String value = null;
        // search the field backwards
        for (int i = trails.length - 1; i >= 0; i--) {
            value = trails[i].get(field);
            if (value != null) {
                return getDisplay(project, field, value);
            }
        }
        return null;
    }

    /**
     * Returns display string of this issue: the issue ID followed by colon,
     * space and the displays of the first fields, separated by comma and
     * space. Values of fields not enabled for the given roles are left empty.
     * @param	userGroups	user roles of the requestor
     * @param	cols		number of fields to include, limited by the
     * number of fields of the project
     */
    public String getDisplay(Set userGroups, int cols)
    {
        StringBuffer yclid = new StringBuffer();
        String[] fields = project.getFields();

        cols = (fields.length < cols ? fields.length : cols);
        for (int i = 0; i < cols; i++) {
            String name = fields[i];
            if (i == 0) {
                yclid.append(getId()).append(':').append(' ');
            } else {
                yclid.append(',').append(' ');
            }
            if (get(name) != null && project.isFieldEnabled(name, userGroups)) {
              yclid.append(getDisplay(name));
            }
        }
        return yclid.toString();
    }

    ////////////////////////////////////////////////////////////////////////////
    // Miscellaneous ////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the given receipt if it equals the receipt of this record, or
     * <code>null</code> otherwise.
     */
    public String getReceipt(String cookieId)
    {
        if (cookieId == null) {
            return null;
        } else if (cookieId.equals(getReceipt())) {
            return cookieId;
        } else {
            return null;
        }
    }

    /**
     * Returns the receipt of this record if the given email matches the
     * original author of the first trail, who is not a known person, or
     * <code>null</code> otherwise.
     */
    public String getReceiptWithEmail(String cookieEmail)
    {
        if (cookieEmail == null || (getId() == 0)) {
            return null;
        }

        Trail[] trails = getTrailArray();
        if (trails == null || trails.length == 0 || trails[0].getId() == 0) {
            return null;
        }

        String originalAuthor = trails[0].get(xorDecode(""));
        if (!Persons.getInstance().contains(originalAuthor))
	{
		boolean validReceipt = cookieEmail.equals(originalAuthor);

		if (!validReceipt)
		{
        		String email = trails[0].get(xorDecode(""));
			if (email != null)
			{
				validReceipt = containsAddress(email, cookieEmail);
			}
		}

		if (validReceipt)
		{
            		return SecureNumber.encrypt((trails[0].getDate()/1000) + trails[0].getId());
		}
	}

        return null;
    }

    /**
     * Tests whether the given address occurs in the given text as a whole
     * address, not as a part of a longer address.
     */
    private static boolean containsAddress(String text, String address)
    {
        if (address.length() == 0) {
            return false;
        }
        String addressChars = "._-+@%";
        int index = text.indexOf(address);
        while (index != -1) {
            int end = index + address.length();
            boolean startOk = index == 0
                || !(Character.isLetterOrDigit(text.charAt(index - 1))
                     || addressChars.indexOf(text.charAt(index - 1)) != -1);
            boolean endOk = end == text.length()
                || !(Character.isLetterOrDigit(text.charAt(end))
                     || addressChars.indexOf(text.charAt(end)) != -1);
            if (startOk && endOk) {
                return true;
            }
            index = text.indexOf(address, index + 1);
        }
        return false;
    }

    /**
     * Returns receipt number of this record, or <code>null</code> if there is no
     * first trail or the first trail has an empty ID. This method combines the
     * ID and date of the first trail to form a number, and then encrypts
     * the number.
     */
    protected String getReceipt()
    {
        if (getId() == 0) {
            return null;
        }
        Trail[] trails = getTrailArray();
        if (trails == null || trails.length == 0 || trails[0].getId() == 0) {
            return null;
        }
        return SecureNumber.encrypt((trails[0].getDate()/1000) + trails[0].getId());
    }

    /**
     * Gets the display color of this issue from the color map.
     */
    public String getColor()
    {
        return ColorMap.getInstance().getColor(this);
    }

    /**
     * Gets the importance image of this issue from the color map.
     */
    public String getImportance()
    {
        return ColorMap.getInstance().getImage(this);
    }

    /**
     * Returns true if the priority field value of this record
     * is equal to the priority urgent value.
     * Return false if either of those properties are not configured
     * for this project.
     */
    public boolean isPriorityUrgent()
    {
	String priorityField  = project.getPriorityField();
	String priorityUrgent = project.getPriorityUrgent();
        if (priorityField == null || priorityUrgent == null)
	{
            return false;
        }
        return priorityUrgent.equals(get(priorityField));
    }

    /**
     * Sets the priority field to the priority urgent value. For issue fields
     * the base value is set, otherwise the value of the last trail. Both must
     * be defined for the method to take any effect.
     */
    public void setPriorityUrgent()
    {
	String priorityField  = project.getPriorityField();
	String priorityUrgent = project.getPriorityUrgent();
        if (priorityField != null && priorityUrgent != null)
	{
            if (project.isIssueField(priorityField))
	    {
                set(priorityField, priorityUrgent);
            }
	    else
	    {
                Trail lastTrail = getLastTrail();
                if (lastTrail != null)
		{
                    lastTrail.set(priorityField, priorityUrgent);
                }
            }
        }
    }

    /**
     * Gets the set of mandatory fields, driven by the current field values,
     * that have neither a value nor links.
     */
    public Set getNullMandatoryFields()
    {
        FieldEdit driver = project.getFieldEditNoCreate();
	if (driver == null)
	{
	    return null;
	}

        Set nullDrivenFields = null;
        Iterator fields = driver.getDriveFieldsMandatory();
        while (fields != null && fields.hasNext())
	{
            String field = (String)fields.next();
            List driven = driver.getMandatory(field, get(field));
            if (driven == null || driven.isEmpty())
	    {
                continue;
            }
            for (int i = 0; i < driven.size(); i++)
	    {
                String drivenField = (String)driven.get(i);
                if (get(drivenField) == null && (getLinks(drivenField) == null ||
					         getLinks(drivenField).isEmpty()))
		{
                    if (nullDrivenFields == null)
		    {
                        nullDrivenFields = new HashSet();
                    }
                    nullDrivenFields.add(drivenField);
                }
            }
        }
        return nullDrivenFields;
    }

    /**
     * Returns a comma-separated display string of a link set. Comma-space is
     * used as token separator. <code>null</code> is returned when the given
     * set is null or empty.
     */
    public static String getCommaSeparatedLinks(Set linkSet)
    {
        if (linkSet == null) {
            return null;
        }

        StringBuffer buf = null;
        Iterator iter = linkSet.iterator();
        while (iter.hasNext()) {
            if (buf == null) {
                buf = new StringBuffer();
            } else {
                buf.append(',').append(' ');
            }
            buf.append(iter.next());
        }
        return (buf == null ? null : buf.toString());
    }

    /**
     * Gets crosslink map connecting field names and link maps.
     */
    protected HashMap getCrosslinkMap()
    {
        return links;
    }

    /**
     * Returns existing crosslink map of the given field, if any, or creates a
     * new one and stores it. As side effect, the <i>links</i> field may be assigned.
     */
    private Map getOrCreateLinks(String field)
    {
        if (links == null) {
            links = new HashMap();
        }
        Map map = (Map) links.get(field);

        if (map == null) {
            map = Crosslink.createSortedMap();
            links.put(field, map);
        }
        return map;
    }

    /**
     * Gets the new value of a given field name from the given input values,
     * falling back to the current value or the field default.
     */
    public String getNewValue(String fieldName,Map contextPage)
        throws DateFormatException
    {
        Project project = this.project;
        if (!project.isFieldEnabled(fieldName))
	{
	    return null;
	}
        Field field = project.getField(fieldName);
        boolean multiSelect = field.isMultiSelectField();

        // Some fields may have no form widgets and get nothing from input map
        String[] valueArray  = getValueArray(fieldName, contextPage);

        String newValue = null;
        if (field.isMenuField() || multiSelect)
	{
            String parentField = project.getFieldParent(fieldName);
            String parent2Field = project.getFieldParent2(fieldName);
            if (parentField != null || parent2Field != null)
	    {
                String[] parent1ValueArray  = null;
                String[] parent2ValueArray  = null;
                String parent1Value = null;
                String parent2Value = null;

		if (parentField != null)
		{
                    parent1ValueArray  = getValueArray(parentField, contextPage);
                    if (parent1ValueArray == null)
		    {
                        parent1Value = get(parentField);
			if (parent1Value != null)
			{
                            parent1ValueArray = new String[]{parent1Value};
			}
                    }
		    if (parent1ValueArray == null)
		    {
                        parent1Value = getDefault(parentField);
			if (parent1Value != null)
			{
                            parent1ValueArray = new String[]{parent1Value};
			}
		    }
		}

		if (parent2Field != null)
		{
                    parent2ValueArray  = getValueArray(parent2Field, contextPage);
                    if (parent2ValueArray == null)
		    {
                        parent2Value = get(parent2Field);
			if (parent2Value != null)
			{
                            parent2ValueArray = new String[]{parent2Value};
			}
                    }
		    if (parent2ValueArray == null)
		    {
                        parent2Value = getDefault(parent2Field);
			if (parent2Value != null)
			{
                            parent2ValueArray = new String[]{parent2Value};
			}
		    }
		}

                field = project.getField(fieldName, parentField, parent1ValueArray, parent2Field, parent2ValueArray);
            }
        }

        // disabled or hidden fields keep their current value, except plain text fields
        if (isFieldDisabledByDrive(fieldName, contextPage) || isFieldHiddenByDrive(fieldName, contextPage))
	{
            if (project.isIssueField(fieldName) || project.isCarryOverAuditField(fieldName) ||
		    !field.isTextField() || field.isUserField())
	    {
                return get(fieldName);
            }
            return null;
        }

        if (valueArray != null && valueArray.length != 0)
	{
	    if (valueArray.length > 1)
	    {
		newValue = StringUtil.makeString(field.format(valueArray));
	    }
	    else
	    {
		newValue = valueArray[0];
		if (newValue != null && newValue.trim().length() == 0)
		{
		    newValue = null;
		}
		else if (!field.isComboField())
		{
		    newValue = field.format(newValue);
		}
	    }
	    if (newValue != null && newValue.length() == 0)
	    {
		newValue = null;
	    }
	    if (newValue != null)
	    {
		newValue = HtmlParser.sanitize(newValue);
	    }
	    return newValue;
	}

        // No input value: use the single option, the current value or the default.
        String[] fieldValues = field.getValue();
        String oldValue = get(fieldName);
	if (fieldValues != null && fieldValues.length == 1)
        {
            return fieldValues[0];
        }

        if (project.isIssueField(fieldName) || project.isCarryOverAuditField(fieldName) || 
		!field.isTextField() || field.isUserField())
	{
            newValue = oldValue;
	}

        if (newValue == null && (getId() == 0 || project.isIssueField(fieldName)))
        {
            newValue = project.getField(fieldName).getRawDefault();
            if (newValue != null && !field.isMenuField() &&
		!multiSelect && !field.isComboField())
	    {
                newValue = field.format(newValue);
            }
        }

        // A value not among the field's values is dropped
        if (newValue != null && fieldValues != null && fieldValues.length != 0)
        {
	    if (!field.contains(newValue))
	    {
		newValue = null;
	    }
	}

        // If no value found, take the first value of a menu
        if (newValue == null && fieldValues != null && fieldValues.length > 1 && 
		field.isMenuField())
	{
	    newValue = fieldValues[0];
	}

	return newValue;
    }

    /**
     * Tests whether the given field is disabled because of the values of its
     * driving fields.
     */
    private boolean isFieldDisabledByDrive(String fieldName, Map contextPage)
    {
        FieldEdit driver = project.getFieldEdit();

        Iterator iter = driver.getDriveFieldsForDisabled();
        while (iter != null && iter.hasNext()) {
            String field = (String)iter.next();
            String[] values = getValueArray(field, contextPage);
            String value = ((values == null || values.length == 0) ? null : values[0]);
            if (project.getField(field).isTextField()) {
                value = (value == null || value.length() == 0 ? "" : "");
            }
            if (driver.isFieldDisabledOnFieldSelection(fieldName, field, value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests whether the given field is hidden because of the values of its
     * driving fields.
     */
    private boolean isFieldHiddenByDrive(String fieldName, Map contextPage)
    {
        FieldEdit driver = project.getFieldEdit();

        Iterator iter = driver.getDriveFieldsForHidden();
        while (iter != null && iter.hasNext()) {
            String field = (String)iter.next();
            String[] values = getValueArray(field, contextPage);
            String value = ((values == null || values.length == 0) ? null : values[0]);
            if (project.getField(field).isTextField()) {
                value = (value == null || value.length() == 0 ? "" : "");
            }
            if (driver.isFieldHiddenOnFieldSelection(fieldName, field, value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets string array representation of a field's value from the given name-value
     * mapping.
     */
    private String[] getValueArray(String fieldName, Map contextPage)
    {
        Object valueObject = contextPage.get(fieldName);
        if (valueObject == null) {
            return null;

        } else if (valueObject instanceof String[]) {
            return (String[])valueObject;

        } else if (valueObject instanceof String) {
            return StringUtil.makeArray((String)valueObject);

        }
        return null; 
    }

    /**
     * Decodes XOR-obfuscated string constants. Should NOT be used to secure
     * these strings.
     */
    private static String xorDecode(String encoded)
    {
	    char[] tmp = encoded.toCharArray();
	    int len = tmp.length;
	    int i = 0;
	    while (i < len)
	    {
		int key;
		switch (i % 5)
		{
		    case 0:  key = 81;
			break;
		    case 1:  key = 65;
			break;
		    case 2:  key = 126;
			break;
		    case 3:  key = 73;
			break;
		    default: key = 63;
			break;
		}
		tmp[i] = (char)(tmp[i] ^ key);
		i++;
	    }

	    return new String(tmp);
    }
}
