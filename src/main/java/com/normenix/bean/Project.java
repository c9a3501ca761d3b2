/*
 * Keeps each project's configuration in memory and answers questions about its fields: the
 * project's settings, email templates, field definitions, parent and child option lists, and which
 * fields each group may see. Instances come only from the static factories, which build a project
 * from the database through ProjectEntity and share it through a concurrent cache keyed by project
 * id. Expired entries are reloaded under a lock on the instance. setup derives the column, report,
 * sort and controlled field lists, and setupDeniedFields turns the controlled list into a map of
 * denied fields per group, which columnFields, reportFields and sortFields consult. The nested
 * Edition class reads license features once, when it is first loaded, and serves them through
 * static getters.
 */
package com.normenix.bean;

import com.normenix.VersionUID;
import com.normenix.mail.EmailAddress;
import com.normenix.mail.EmailTemplate;
import com.normenix.persistence.DBException;
import com.normenix.persistence.ProjectEntity;
import com.normenix.persistence.Sequence;
import com.normenix.security.internal.LicenseManager;
import com.normenix.util.ArrayUtil;
import com.normenix.util.DynamicField;
import com.normenix.util.Field;
import com.normenix.util.InfoException;
import com.normenix.util.Label;
import com.normenix.util.Reloadable;
import com.normenix.util.SortedField;
import com.normenix.util.StringUtil;
import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Project extends Reloadable implements Schema {
	/**
	 * Each flag is read once, when the class loads, and defaults to false; later changes to the
	 * property are not seen. Each flag has a plain getter further down.
	 */
	private static boolean notifyOriginalAuthor = SystemProperties.getPropertyAsBoolean(unscramble(""), false);
	private static boolean enableDescEditButton = SystemProperties.getPropertyAsBoolean(unscramble(""), false);
	private static boolean alwaysShowOriginalAuthor = SystemProperties.getPropertyAsBoolean(unscramble(""), false);
	private static boolean enableEmailGroupRestriction = SystemProperties.getPropertyAsBoolean(unscramble(""), false);
	private static boolean enableOriginalAuthorGroup = SystemProperties.getPropertyAsBoolean(unscramble(""), false);
	private static boolean showLastTrailValue = SystemProperties.getPropertyAsBoolean(unscramble(""), false);
	private static boolean enableTopSubmitButton = SystemProperties.getPropertyAsBoolean(unscramble(""), false);
	private static boolean enableMoveButton = SystemProperties.getPropertyAsBoolean(unscramble(""), false);
	private static boolean noAuthorField = SystemProperties.getPropertyAsBoolean(unscramble(""), false);
	private static boolean noDeleteButton = SystemProperties.getPropertyAsBoolean(unscramble(""), false);
	private static boolean enableLockToEdit = SystemProperties.getPropertyAsBoolean(unscramble(""), false);
	private static boolean enableCursorFocus = SystemProperties.getPropertyAsBoolean(unscramble(""), false);
	private static boolean enableSelectProjectsForReport = SystemProperties.getPropertyAsBoolean(unscramble(""), false);
	/**
	 * Kept as a Boolean rather than a boolean, so the getter hands callers whatever the OrNull
	 * lookup returned, null included.
	 */
	private static Boolean enableDefaultNotSendCCMail = SystemProperties.getPropertyAsBooleanOrNull(unscramble(""));

	private static final String emptyStringOne = "";
	private static final String emptyStringTwo = "";
	
	/**
	 * Process-wide cache from project id (String) to Project. The static factories read it and
	 * write it, and the map is shared between threads, so entries are added with putIfAbsent and
	 * not put.
	 */
	private static final ConcurrentHashMap projectCache;

	/**
	 * Cache key and identity of the project. getName falls back to it, and it names the project's
	 * label overrides and its sequence.
	 */
	private String id;
	private String name;
	private String group;
	private String type;
	private String desc;
	private String url;
	private EmailAddress projectEmail;
	/**
	 * Starting value for the project's sequence. save resets the sequence to this value only when
	 * it is greater than zero.
	 */
	private int ssn;
	private String announcement;
	private boolean noEmailByDefault;

	/**
	 * deleted, persisted and active together decide isLoaded. persisted turns true only after a
	 * load or a save completes without exception.
	 */
	private boolean deleted = false;
	private boolean persisted = false;
	private boolean active = true;
	private boolean publicProject = false;
	
	/**
	 * Lazily given a fixed default by getClosedState. setup then matches it against the state
	 * options.
	 */
	private String closedState;
	private String newState;
	private String priorityField;
	private String priorityUrgent;
	/**
	 * The helper objects below are created on first use by their getters and all point back at
	 * this project. save resets several of them so they rebuild from the stored configuration.
	 */
	private FieldBase fieldBase;
	private FieldSet fieldSet;
	private FieldOrder fieldOrder;
	private FieldEdit fieldEdit;
	private Access access;
	private Assignment assignment;
	private Escalation escalation;
	private Workflow workflow;
	private ProjectTheme theme;
	
	/**
	 * A null template means no project-specific template, and the getters then fall back to a
	 * default. setEmailTemplate picks the slot from the template's usage.
	 */
	private ProjectEmailTemplate emailTemplate;
	private ProjectEmailTemplate ackTemplate;

	/**
	 * Filled by setup. isIssueField dereferences it without a check, so setup must have run first.
	 */
	private Set issueFields;
	private String[] controlledFields;
	/**
	 * Maps a group code to the fields that group may not see. Only groups with at least one denied
	 * field get an entry, and deniedFields reads a missing entry as "nothing denied".
	 */
	private Map deniedFieldsByGroup;
	private String[] columnFields;
	private String[] reportFields;
	private String[] hiddenReportFields;
	private String[] defaultShowColumns;
	private String[] allReportFields;
	private String[] sortFields;
	private String[] groups;
	private String[] additionalResponsibleFields;
	private boolean showOnlyAliasResponsibles;

	/**
	 * Set by clone. It makes save persist the copied templates, and it lets
	 * getAvailableFieldParents work before the project has been saved.
	 */
	private boolean cloned = false;
	/**
	 * Holds the DBException from the last load. While it is set, save returns without writing and
	 * isLoaded is false.
	 */
	private Exception initError = null;
	
	static {
		projectCache = new ConcurrentHashMap();
	}
	
	/**
	 * Same as getInstance(projectId, true): the project is always cached, even if nothing could be
	 * loaded for it.
	 */
	public final static Project getInstance(String projectId) {
		return getInstance(projectId, true);
	}
	
	/**
	 * On a cache miss the constructor loads from the database at once. The result is cached when
	 * the caller asks for it or when the load worked, so a failed load with persist false gives
	 * back an uncached, transient object. If two threads miss at the same moment, putIfAbsent
	 * keeps the first stored instance, but each call still returns the one it built. On a hit,
	 * expiry is checked twice, the second time under the instance lock, so that only one thread
	 * reloads.
	 */
	public final static Project getInstance(String projectId, boolean persist) {
		Project project = (Project)projectCache.get(projectId);
		if (project == null) {
			project = new Project(projectId);
			if (persist || project.persisted) {
				projectCache.putIfAbsent(projectId, project);
			}
		} else if (project.isExpired()) {
			synchronized (project) {
				if (project.isExpired()) {
					project.reload();
				}
			}
		}

		return project;
	}

	/**
	 * Unlike getInstance, never builds or loads a project. It returns null for an id that is not
	 * cached, and it still reloads an expired entry.
	 */
	public final static Project getFromMemory(String projectId) {
		Project project = (Project)projectCache.get(projectId);
		if (project != null && project.isExpired()) {
			synchronized (project) {
				if (project.isExpired()) {
					project.reload();
				}
			}
		}
		return project;
	}

	/**
	 * Drops only entries that were never loaded or saved, such as placeholders cached through
	 * getInstance with persist true. Loaded projects stay cached.
	 */
	public final static void removeFromMemory(String projectId) {
		Project project = (Project)projectCache.get(projectId);
		if (project != null && !project.persisted) {
			projectCache.remove(projectId);
		}
	}

	/**
	 * A cached, persisted project is deleted through the instance, which also clears its labels. A
	 * cached project that was never persisted is only dropped from memory. An id that is not
	 * cached is deleted in the database by id alone.
	 */
	public final static void removeProject(String projectId) throws DBException {
		Project project = (Project)projectCache.remove(projectId);
		if (project != null) {
			if (project.persisted) {
				project.delete();
			}
		} else {
			ProjectEntity.delete(projectId);
		}
	}

	/**
	 * A cached project is only marked expired, so the next getInstance or getFromMemory reloads
	 * it. An uncached id is loaded now and cached only if that load succeeded.
	 */
	public static void invalidate(String projectId) {
		Project project = (Project)projectCache.get(projectId);
		if (project == null) {
			Project tempProject = new Project(projectId);
			if (tempProject.persisted) {
				projectCache.putIfAbsent(projectId, tempProject);
			}
		} else {
			project.setExpired();
		}
	}

	/**
	 * Compares the address only with projects currently in the cache. A project that has not been
	 * loaded since startup is never matched.
	 */
	protected static boolean isProjectEmail(EmailAddress projectEmail) {
		if (projectEmail != null) {
			Iterator iterator = projectCache.keySet().iterator();
			while (iterator.hasNext()) {
				String projectId = (String)iterator.next();
				Project project = (Project)projectCache.get(projectId);
				if (project.projectEmail != null && projectEmail.equals(project.projectEmail)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Private, so callers must go through the static factories. Construction loads the project
	 * immediately.
	 */
	private Project(String projectId) {
		this.id = projectId;
		init();
	}

	/**
	 * Reuses the existing denied-fields map when called again, so references to it stay valid.
	 * persisted is cleared before the load, so any exception leaves it false.
	 */
	protected void init() {
		if (deniedFieldsByGroup == null) {
			deniedFieldsByGroup = new HashMap();
		} else {
			deniedFieldsByGroup.clear();
		}
		try {
			persisted = false;
			ProjectEntity.load(this);
			setupDeniedFields();
			persisted = true;
		} catch (InfoException ex) {
			if (isExpired()) {
				projectCache.remove(id);
				removeLabels(id);
			} else {
				Log.info(unscramble("") + ex.getMessage());
			}
		} catch (DBException ex) {
			initError = ex;	
			Log.error(ex);
		}
	}

	/**
	 * The full save writes the whole row, then resets the cached helpers so they rebuild from what
	 * was stored. Copied templates are saved here only for clones; otherwise updateEmailTemplate
	 * and updateAckTemplate save templates themselves. Denied fields are recomputed only once
	 * setup has built controlledFields. persisted is always true when the last check runs, so in
	 * effect the sequence is reset whenever ssn is greater than zero.
	 */
	public void save() throws DBException, InfoException {
		if (initError != null) {
			return;
		}
		ProjectEntity.save(this);
		persisted = true;
		if (fieldOrder != null) {
			fieldOrder.reset();
		}
		if (workflow != null) {
			workflow.reset();
		}
		if (fieldBase != null) {
			fieldBase.reset();
		}
		if (fieldEdit != null) {
			fieldEdit.reset();
		}
		if (assignment != null) {
			assignment.reset();
		}
		if (escalation != null) {
			escalation.reset();
		}
		if (cloned) {
			if (emailTemplate != null) {
				emailTemplate.save();
			}
			if (ackTemplate != null) {
				ackTemplate.save();
			}
		}
		if (controlledFields != null) {
			setupDeniedFields();
		}

		if (persisted && ssn > 0) {
			resetSequence();
		}
	}

	/**
	 * The saveXxx methods below each write a single aspect through ProjectEntity. They skip the
	 * helper resets, template saves and sequence reset that save performs.
	 */
	public void saveStatus() throws DBException {
		ProjectEntity.updateStatus(this);
	}

	public void saveEmailAddress() throws DBException {
		ProjectEntity.updateEmailAddress(this);
	}

	public void saveAnnouncement() throws DBException {
		ProjectEntity.updateAnnouncement(this);
	}

	public void saveHiddenReportFields() throws DBException {
		ProjectEntity.updateReportFields(this);
	}

	public void saveDefaultShowColumns() throws DBException {
		ProjectEntity.updateDefaultShowColumns(this);
	}

	public boolean isNoEmailByDefault() {
		return noEmailByDefault;
	}

	public void setNoEmailByDefault(boolean noEmailByDefault) {
		this.noEmailByDefault = noEmailByDefault;
	}

	/**
	 * Marks the instance deleted, so isLoaded turns false, and removes its per-project labels. It
	 * does not remove the cache entry; removeProject does that.
	 */
	public void delete() throws DBException
	{
		deleted = true;
		ProjectEntity.delete(this);
		removeLabels(id);
	}

	/**
	 * Deletes by id only: the cache and the labels are left untouched.
	 */
	public static void delete(String projectId) throws DBException
	{
		ProjectEntity.delete(projectId);
	}

	/**
	 * Clears this project's label override, in every language, for each field id from -90 to 61
	 * that FieldID maps to a name. Ids with no name are skipped.
	 */
	private void removeLabels(String projectId) {
		Iterator iterator = Label.iterator();
		while (iterator.hasNext()) {
			String language = (String)iterator.next();
			Label label = Label.getInstance(language);
			for (int fieldId = -90; fieldId <= 61; fieldId++) {
				String name = FieldID.getName(fieldId);
				if (name != null) {
					label.remove(name, projectId);
				}
			}
		}
	}

	/**
	 * For each language and each named field id, stores the FieldBase label as a per-project
	 * override only when it differs from the field name, and otherwise removes the override. For
	 * example, a field named X labelled Y gets an override; a field labelled X loses any override
	 * left from an earlier setup.
	 */
	private void updateLabels(String projectId) {
		Iterator iterator = Label.iterator();
		while (iterator.hasNext()) {
			String language = (String)iterator.next();
			Label label = Label.getInstance(language);
			for (int fieldId = -90; fieldId <= 61; fieldId++) {
				String name = FieldID.getName(fieldId);
				if (name != null) {
					String text = getFieldBase().getLabel(name);
					if (text != null && !text.equals(name)) {
						label.set(name, text, projectId);
					} else {
						label.remove(name, projectId);
					}
				}
			}
		}
	}

	public String getId() {
		return id;
	}

	/**
	 * Blank or whitespace-only names fall back to the id, so a name of "   " displays as the
	 * project id.
	 */
	public String getName() {
		return name != null && name.trim().length() != 0 ? name : id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String projectUrl) {
		this.url = projectUrl;
	}

	public int getSSN() {
		return ssn;
	}

	public void setSSN(int ssn) {
		this.ssn = ssn;
	}

	public String getAnnouncement() {
		return announcement;
	}

	/**
	 * Whitespace-only text is stored as null, so an announcement is either real text or absent.
	 */
	public void setAnnouncement(String announcement) {
		if (announcement != null && announcement.trim().length() == 0) {
			this.announcement = null;
		} else {
			this.announcement = announcement;
		}
	}

	public EmailAddress getProjectEmail() {
		return projectEmail;
	}

	public String getEmailAddress() {
		return projectEmail != null ? projectEmail.getAddress() : null;
	}

	/**
	 * Only values containing '@' become an EmailAddress. Anything else, such as "support", clears
	 * the project address.
	 */
	public void setEmailAddress(String projectEmailAddress) {
		if (projectEmailAddress != null && projectEmailAddress.indexOf('@') != -1) {
			projectEmail = new EmailAddress(projectEmailAddress);
		} else {
			projectEmail = null;
		}
	}

	/**
	 * Falls back to the shared global template when the project has none.
	 */
	public EmailTemplate getEmailTemplate() {
		return emailTemplate == null ? EmailTemplate.getInstance() : emailTemplate;
	}

	/**
	 * Falls back to the project's main template, and through that to the global one.
	 */
	public EmailTemplate getAckTemplate() {
		return ackTemplate == null ? getEmailTemplate() : ackTemplate;
	}

	/**
	 * Usage 0 fills the main slot and usage 1 the acknowledgement slot. Null, or any other usage,
	 * leaves both slots unchanged.
	 */
	public void setEmailTemplate(ProjectEmailTemplate projectEmailTemplate) {
		if (projectEmailTemplate != null && projectEmailTemplate.getUsage() == 0) {
			emailTemplate = projectEmailTemplate;
		} else if (projectEmailTemplate != null && projectEmailTemplate.getUsage() == 1) {
			ackTemplate = projectEmailTemplate;
		}
	}

	/**
	 * Passing null removes the project template: the stored row is deleted only if the current
	 * template came from the database, and changed is reported only in that case. Otherwise the
	 * new template is compared with the effective template, fallbacks included, so a template
	 * equal to the global one is not saved. setFromDb tells the new template whether the one it
	 * replaces came from the database.
	 */
	public boolean updateEmailTemplate(ProjectEmailTemplate projectEmailTemplate) throws DBException {
		boolean changed = false;
		if (projectEmailTemplate == null) {
			if (isDbTemplate(emailTemplate)) {
				emailTemplate.delete();
				changed = true;
			}
			emailTemplate = null;
		} else {
			if (!projectEmailTemplate.equals(getEmailTemplate())) {
				projectEmailTemplate.setFromDb(isDbTemplate(emailTemplate));
				projectEmailTemplate.save();
				this.emailTemplate = projectEmailTemplate;
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Same flow as updateEmailTemplate, but the comparison uses getAckTemplate, so a template
	 * equal to the project's main template also counts as unchanged.
	 */
	public boolean updateAckTemplate(ProjectEmailTemplate projectEmailTemplate) throws DBException {
		boolean changed = false;
		if (projectEmailTemplate == null) {
			if (isDbTemplate(ackTemplate)) {
				ackTemplate.delete();
				changed = true;
			}
			ackTemplate = null;
		} else {
			if (!projectEmailTemplate.equals(getAckTemplate())) {
				projectEmailTemplate.setFromDb(isDbTemplate(ackTemplate));
				projectEmailTemplate.save();
				ackTemplate = projectEmailTemplate;
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * True only for a ProjectEmailTemplate flagged as loaded from the database. Null and the
	 * global EmailTemplate give false.
	 */
	private boolean isDbTemplate(EmailTemplate et) {
		return et != null && (et instanceof ProjectEmailTemplate) && ((ProjectEmailTemplate)et).isFromDb();
	}

	public ProjectTheme getTheme() {
		if (theme == null) {
			theme = new ProjectTheme(id);
		}
		return theme;
	}

	public void setTheme(ProjectTheme theme) {
		this.theme = theme;
	}

	/**
	 * True only when the project was loaded or saved without error, is not deleted, and is active.
	 */
	public boolean isLoaded() {
		return !deleted && persisted && initError == null && active;
	}

	public Exception getInitError() {
		return initError;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isPublic() {
		return publicProject;
	}

	public String getNewState() {
		return newState;
	}

	/**
	 * Fills in a fixed default on first call, so it never returns null. setup relies on this.
	 */
	public String getClosedState() {
		if (closedState == null) {
			closedState = unscramble("");
		}
		return closedState;
	}

	/**
	 * Null or empty input is ignored, so the current or default closed state stays.
	 */
	public void setClosedState(String closedState) {
		if (closedState != null && closedState.length() > 0) {
			this.closedState = closedState;
		}
	}

	public String getPriorityField() {
		return priorityField;
	}

	/**
	 * Accepts only names that FieldID can resolve; other names leave the current priority field
	 * unchanged.
	 */
	public void setPriorityField(String priorityField) {
		if (priorityField != null && isValidField(priorityField)) {
			this.priorityField = priorityField;
		}
	}

	public String getPriorityUrgent() {
		return priorityUrgent;
	}

	public void setPriorityUrgent(String priorityUrgent) {
		this.priorityUrgent = priorityUrgent;
	}

	/**
	 * Any non-empty type makes the project a reference type, which changes which fields
	 * isFieldEnabled and isFieldMandatory treat as standard.
	 */
	public boolean isReferenceType() {
		return getType() != null && getType().length() > 0;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setPublic(boolean publicProject) {
		this.publicProject = publicProject;
	}

	public boolean isPersisted() {
		return persisted;
	}

	/**
	 * The helper getters create their object on first call. getFieldParent and the other lookups
	 * that read the fields directly treat a missing helper as "no data" rather than creating it.
	 */
	public FieldSet getFieldSet() {
		if (fieldSet == null) {
			fieldSet = new FieldSet(this);
		}
		return fieldSet;
	}

	public void setFieldSet(FieldSet fieldSet) {
		this.fieldSet = fieldSet;
	}

	public FieldBase getFieldBase() {
		if (fieldBase == null) {
			fieldBase = new FieldBase(this);
		}
		return fieldBase;
	}

	public void setFieldBase(FieldBase fieldBase) {
		this.fieldBase = fieldBase;
	}

	public FieldOrder getFieldOrder() {
		if (fieldOrder == null) {
			fieldOrder = new FieldOrder(this);
		}
		return fieldOrder;
	}

	public void setFieldOrder(FieldOrder fieldOrder) {
		this.fieldOrder = fieldOrder;
	}

	public String[] getFields() {
		return getFieldOrder().getFields();
	}

	/**
	 * Keeps the FieldOrder order. getField never returns null, because it falls back to a default
	 * field, so every name in the order can be checked.
	 */
	public Field[] getUserFields() {
		String[] fieldNames = getFields();
		ArrayList list = new ArrayList(fieldNames.length);
		for (int i = 0; i < fieldNames.length; i++) {
			Field field = getField(fieldNames[i]);
			if (field.isUserField()) {
				list.add(field);
			}
		}
		return (Field[])list.toArray(new Field[0]);
	}

	/**
	 * Uses the non-creating lookup, so the answer is false when FieldBase has not been created or
	 * lacks the field.
	 */
	public boolean isUserField(String fieldName) {
		Field field = getFieldNoCreate(fieldName);
		return (field != null && field.isUserField());
	}

	public Access getAccess() {
		if (access == null) {
			access = new Access(this);
		}
		return access;
	}

	public void setAccess(Access access) {
		this.access = access;
	}

	public Workflow getWorkflow() {
		if (workflow == null) {
			workflow = new Workflow(this);
		}
		return workflow;
	}

	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;
	}

	/**
	 * FieldID.getId throwing means the name is unknown. Blank names are rejected before the
	 * lookup.
	 */
	public boolean isValidField(String fieldName) {
		if (fieldName != null && fieldName.trim().length() != 0) {
			try {
				FieldID.getId(fieldName);
				return true;
			} catch (Exception ex) {}
		}
		return false;
	}
	
	public Assignment getAssignment() {
		if (assignment == null) {
			assignment = new Assignment(this);
		}
		return assignment;
	}

	public void setAssignment(Assignment assignment) {
		this.assignment = assignment;
	}

	public Escalation getEscalation() {
		if (escalation == null) {
			escalation = new Escalation(this);
		}
		return escalation;
	}

	/**
	 * Resolved through getMenuField, so the result is null unless the configured field is a menu,
	 * multi-select or combo field that has options.
	 */
	public Field getAssignableField() {
		String fieldName = getAssignment().getFieldName();
		return fieldName != null ? getMenuField(fieldName) : null;
	}

	public Field getAssignableField2() {
		String fieldName = getAssignment().getField2Name();
		return fieldName != null ? getMenuField(fieldName) : null;
	}

	public Field getEscalationField() {
		String fieldName = getEscalation().getFieldName();
		return fieldName != null ? getMenuField(fieldName) : null;
	}

	public Field getEscalationField2() {
		String fieldName = getEscalation().getField2Name();
		return fieldName != null ? getMenuField(fieldName) : null;
	}

	/**
	 * getField never returns null, and without a stored STATE field its default carries two
	 * values. The options still come from the stored field whenever one exists.
	 */
	public String[] getStates() {
		return getField(STATE).getValue();
	}

	/**
	 * When FieldBase has no such field, a new default Field is built on every call and is never
	 * stored. STATE gets two fixed options and is mandatory; one fixed name, or any name
	 * FieldBase.defaultMandatory accepts, is mandatory; another fixed name gets type 1.
	 */
	public Field getField(String fieldName) {
		Field field = getFieldNoCreate(fieldName);
		if (field == null) {
			field = new Field(fieldName);
			if (STATE.equalsIgnoreCase(fieldName)) {
				field.set(new String[] {unscramble(""), unscramble("")});
				field.setMandatory(true);
			} else if (unscramble("").equalsIgnoreCase(fieldName) ||
					FieldBase.defaultMandatory(fieldName)) {
				field.setMandatory(true);
			}
			if (unscramble("").equalsIgnoreCase(fieldName)) {
				field.setType(1);
			}
		}
		return field;
	}

	/**
	 * Does not create FieldBase, so the result is null both before the first getFieldBase call and
	 * for unknown names.
	 */
	public Field getFieldNoCreate(String fieldName) {
		return fieldBase != null ? fieldBase.getField(fieldName) : null;
	}

	/**
	 * Returns null for blank names, for unknown fields, for fields that are not menu, multi-select
	 * or combo, and when the resolved option list is empty. When the field has parents, each
	 * parent's full option list is passed in, so the result offers the options under every parent
	 * value together with the base options. The resolved field is renamed to fieldName, because
	 * the cascade can return the child field stored under its merge key.
	 */
	public Field getMenuField(String fieldName) {
		Field field = null;
		if (fieldName != null && fieldName.length() != 0) {
			field = getFieldNoCreate(fieldName);
			if ((field != null &&
					(field.isMenuField() || field.isMultiSelectField() || field.isComboField())) == false) {
				field = null;
			} else if (field != null) {
				String parent = getFieldParent(fieldName);
				String parent2 = getFieldParent2(fieldName);
				if (parent != null && parent2 != null) {
					Field parentField = getFieldNoCreate(parent);
					Field parent2Field = getFieldNoCreate(parent2);
					field = getField(fieldName, parent,
							parentField != null ? parentField.getValue() : null,
							parent2, parent2Field != null ? parent2Field.getValue() : null);
				} else if (parent != null) {
					Field parentField = getFieldNoCreate(parent);
					field = getField(fieldName, parent,
							parentField != null ? parentField.getValue() : null);
				} else if (parent2 != null) {
					Field parent2Field = getFieldNoCreate(parent2);
					field = getField(fieldName, parent2,
							parent2Field != null ? parent2Field.getValue() : null);
				}
				if (field.getValue() != null && field.getValue().length != 0) {
					field.setName(fieldName);
				} else {
					field = null;
				}
			}
		}
		return field;
	}

	public Field getField(String fieldName, String parent, String value) {
		return getField(fieldName, parent, value, null, null, false);
	}

	public Field getField(String fieldName, String parent, String value,
			String parent2, String value2) {
		return getField(fieldName, parent, value, parent2, value2, false);
	}

	/**
	 * A blank parent name cancels its value, so getField(f, "", "x") behaves like getField(f). The
	 * child list is stored under FieldSet.mergeKey and takes the base field's type. forChildOnly
	 * returns the child alone. Otherwise an empty side yields the other side, and two non-empty
	 * sides are joined child first without duplicates: a child list of [a, b] and base options of
	 * [b, c] give a new Field with [a, b, c].
	 */
	public Field getField(String fieldName, String parent, String value,
			String parent2, String value2, boolean forChildOnly) {
		if (parent == null || parent.length() == 0) {
			value = null;
		}
		if (parent2 == null || parent2.length() == 0) {
			value2 = null;
		}
		
		Field[] fields = new Field[2];
		fields[0] = getField(fieldName);

		if (value == null && value2 == null) {
			return fields[0];
		}
		
		fields[1] = getField(FieldSet.mergeKey(fieldName, parent, value, parent2, value2));
		fields[1].setType(fields[0].getType());
		
		if (forChildOnly) {
			return fields[1];
		} else if (fields[0].getValue() == null || fields[0].getValue().length == 0) {
			return fields[1];
		} else if (fields[1].getValue() == null || fields[1].getValue().length == 0) {
			return fields[0];
		}

		ArrayList list = new ArrayList();
		for (int fieldIndex = 1; fieldIndex >= 0; fieldIndex--) {
			String[] values = fields[fieldIndex].getValue();
			for (int i = 0; i < values.length; i++ ) {
				if (!list.contains(values[i])) {
					list.add(values[i]);
				}
			}
		}

		Field field = new Field(fieldName, (String[])list.toArray(new String[0]));
		field.setType(fields[0].getType());
		return field;
	}

	/**
	 * A parent given with no values falls back to all of the parent's options. One value goes
	 * through the single-value path; several values join each value's child-only list in order and
	 * then append the base options, without duplicates. For example, values [p1, p2] with children
	 * [x] and [y, x] and base options [z] give [x, y, z].
	 */
	public Field getField(String fieldName, String parent, String[] parentValues) {
		if (parent == null || parent.length() == 0) {
			parentValues = null;
		} else if (parent != null && (parentValues == null || parentValues.length == 0)) {
			parentValues = getField(parent).getValue();
		}
		if (parentValues == null) {
			return getField(fieldName);
		} else if (parentValues.length == 1) {
			return getField(fieldName, parent, parentValues[0], null, null);
		} else {
			ArrayList list = new ArrayList();
			for (int k = 0; k < parentValues.length; k++) {
				String[] values = getField(fieldName, parent, parentValues[k], null, null, true).getValue();
				if (values != null) {
					for (int i = 0; i < values.length; i++) {
						if (!list.contains(values[i])) {
							list.add(values[i]);
						}
					}
				}
			}
			String[] values = getField(fieldName).getValue();
			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					if (!list.contains(values[i])) {
						list.add(values[i]);
					}
				}
			}
			Field field = new Field(fieldName, (String[])list.toArray(new String[0]));
			field.setType(getField(fieldName).getType());
			return field;
		}
	}

	/**
	 * When only one parent contributes values, this reduces to the single-parent overload. With
	 * both, every pair of values is looked up child-only: 2 parent values and 3 parent2 values
	 * make 6 lookups, whose options are joined and followed by the base options.
	 */
	public Field getField(String fieldName, String parent, String[] parentValues, String parent2, String[] parent2Values) {
		if (parent == null || parent.length() == 0) {
			parentValues = null;
		} else if (parent != null && (parentValues == null || parentValues.length == 0)) {
			parentValues = getField(parent).getValue();
		}
		if (parent2 == null || parent2.length() == 0) {
			parent2Values = null;
		} else if (parent2 != null && (parent2Values == null || parent2Values.length == 0)) {
			parent2Values = getField(parent2).getValue();
		}
		if (parentValues == null && parent2Values == null) {
			return getField(fieldName);
		} else if (parentValues != null && parent2Values == null) {
			return getField(fieldName, parent, parentValues);
		} else if (parentValues == null && parent2Values != null) {
			return getField(fieldName, parent2, parent2Values);
		} else {
			ArrayList list = new ArrayList();
			for (int i = 0; i < parentValues.length; i++) {
				for (int k = 0; k < parent2Values.length; k++) {
					String[] values = getField(fieldName, parent, parentValues[i], parent2, parent2Values[k], true).getValue();
					if (values != null) {
						for (int m = 0; m < values.length; m++) {
							if (!list.contains(values[m])) {
								list.add(values[m]);
							}
						}
					}
				}
			}
			String[] values = getField(fieldName).getValue();
			if (values != null) {
				for (int ii = 0; ii < values.length; ii++) {
					if (!list.contains(values[ii])) {
						list.add(values[ii]);
					}
				}
			}
			Field field = new Field(fieldName, (String[])list.toArray(new String[0]));
			field.setType(getField(fieldName).getType());
			return field;
		}
	}

	/**
	 * Candidates are every other menu, multi-select or combo field that has options, mapped to its
	 * label and returned as a SortedField. The result is null before the project is persisted or
	 * cloned, and also when no field qualifies. fieldName must not be null.
	 */
	public Field getAvailableFieldParents(String fieldName) {
		if (!isPersisted() && !cloned) {
			return null;
		}
		String[] fieldNames = getFields();
		Map map = null;
		for (int i = 0; i < fieldNames.length; i++) {
			String name = fieldNames[i];
			Field field = getField(name);
			if (!fieldName.equals(name) &&
				(field.isMenuField() || field.isMultiSelectField() || field.isComboField())) {
				if (field.getValue() == null) {
					continue;
				} else if (field.getValue() != null) {
					if (map == null) {
						map = new HashMap();
					}
					map.put(name, getFieldBase().getLabel(name));
				}
			}
		}
		if (map == null) {
			return null;
		}
		DynamicField dynamicField = new DynamicField();
		dynamicField.set(map);
		return new SortedField(dynamicField);
	}

	/**
	 * These lookups do not create FieldSet, so they return null until a field set has been loaded
	 * or assigned.
	 */
	public String getFieldParent(String fieldName) {
		return fieldSet == null ? null : fieldSet.getParent(fieldName);
	}
	
	public String getFieldParent2(String fieldName) {
		return fieldSet == null ? null : fieldSet.getParent2(fieldName);
	}

	public Set getFieldChildren(String fieldName) {
		return fieldSet == null ? null : fieldSet.getChildren(fieldName);
	}

	public boolean isIssueField(String name) {
		return issueFields.contains(name);
	}

	public boolean isCarryOverAuditField(String fieldName) {
		return Trail.isFieldCarryOver(fieldName);
	}

	/**
	 * Removes only the fields that deniedFields reports for the whole group set. A null or empty
	 * set leaves the built list unchanged.
	 */
	public String[] columnFields(Set groupSet) {
		String[] denied = deniedFields(groupSet);
		return denied == null ? columnFields : ArrayUtil.remove(columnFields, denied);
	}

	/**
	 * Prefers the list with hidden fields removed, and uses the full list only when that one has
	 * not been built.
	 */
	public String[] reportFields(Set groupSet) {
		String[] denied = deniedFields(groupSet);
		if (denied == null) {
			return reportFields != null ? reportFields : allReportFields;
		} else {
			return ArrayUtil.remove( (reportFields != null ? reportFields : allReportFields), denied );
		}
	}

	public String[] getReportFields() {
		return reportFields;
	}

	/**
	 * Applies the hidden list at once if the full report list already exists; otherwise the next
	 * setup applies it.
	 */
	public void setHiddenReportFields(String[] hiddenReportFields) {
		this.hiddenReportFields = hiddenReportFields;
		if (allReportFields != null) {
			reportFields = ArrayUtil.remove(allReportFields, hiddenReportFields);
		}
	}

	public String[] getHiddenReportFields() {
		return hiddenReportFields;
	}

	public String[] getDefaultShowColumns() {
		return defaultShowColumns;
	}

	public void setDefaultShowColumns(String[] defaultShowColumns) {
		if (defaultShowColumns != null && defaultShowColumns.length == 0) {
			defaultShowColumns = null;
		}
		this.defaultShowColumns = defaultShowColumns;
	}

	/**
	 * Appends two fixed fields to the report list, leaving out whichever of them is hidden. With
	 * nothing hidden, both are appended.
	 */
	public String[] getAvailableReportFields() {
		if (hiddenReportFields != null && hiddenReportFields.length > 0) {
			boolean hideCreatedBy = isFieldHiddenForReport(unscramble(""));
			boolean hideClosedBy = isFieldHiddenForReport(unscramble(""));

			if (hideCreatedBy && hideClosedBy) {
				return reportFields;
			} else if (hideCreatedBy && !hideClosedBy) {
				return ArrayUtil.add(reportFields, new String[] { unscramble(""),});
			} else if (!hideCreatedBy && hideClosedBy) {
				return ArrayUtil.add(reportFields,new String[] { unscramble(""),});
			}
		}
		return ArrayUtil.add(reportFields, new String[] {unscramble(""), unscramble(""),});
	}

	public boolean isFieldHiddenForReport(String fieldName) {
		return (ArrayUtil.contains(hiddenReportFields, fieldName));
	}

	public String[] sortFields(Set groupSet) {
		String[] denied = deniedFields(groupSet);
		return denied == null ? sortFields : ArrayUtil.remove(sortFields, denied);
	}

	/**
	 * Returns null, meaning nothing is denied, for a null or empty set, or as soon as any group in
	 * the set has no denied fields. For example, groups A and B with only A denying fields give
	 * null. A single group gets its own list; several groups fold their lists with
	 * ArrayUtil.common and give up with null once the fold is empty.
	 */
	public String[] deniedFields(Set groupSet) {
		if (groupSet == null || groupSet.isEmpty()) {
			return null;
		}
		String[] result = null;
		Iterator iterator = groupSet.iterator();
		while (iterator.hasNext()) {
			result = (String[])deniedFieldsByGroup.get(iterator.next());
			if (result == null || result.length == 0) {
				return null;
			}
		}
		if (groupSet.size() == 1) {
			return result;
		}
		iterator = groupSet.iterator();
		result = (String[])deniedFieldsByGroup.get(iterator.next());
		while (iterator.hasNext()) {
			result = ArrayUtil.common(result, (String[])deniedFieldsByGroup.get(iterator.next()));
			if (result == null || result.length == 0) {
				return null;
			}
		}
		return result;
	}

	public String[] controlledFields() {
		return controlledFields;
	}

	/**
	 * Both group lookups call getFieldBase, so they create FieldBase if it is missing.
	 */
	public Set getDeniedGroupsByField(String fieldName) {
		return getFieldBase().getDeniedGroups(fieldName);
	}

	public Set getReadOnlyGroupsByField(String fieldName) {
		return getFieldBase().getReadOnlyGroups(fieldName);
	}

	public String[] getAdditionalResponsibleFields() {
		return additionalResponsibleFields;
	}

	/**
	 * Reference-type projects enable the default fields except one, plus a fixed list of names.
	 * Other projects enable all default fields plus a longer fixed list. Any other field is
	 * enabled only when FieldBase holds it and it is not a label field.
	 */
	public boolean isFieldEnabled(String fieldName) {
		if (isReferenceType()) {
			if ((!unscramble("").equals(fieldName) &&
						FieldBase.isDefaultField(fieldName)) ||
					(unscramble("").equals(fieldName) ||
					unscramble("").equals(fieldName) ||
					unscramble("").equals(fieldName) ||
					unscramble("").equals(fieldName) ||
					unscramble("").equals(fieldName) ||
					unscramble("").equals(fieldName) ||
					unscramble("").equals(fieldName) ||
					unscramble("").equals(fieldName))) {
				return true;
			}
		} else {
			if ((FieldBase.isDefaultField(fieldName) ||
						unscramble("").equals(fieldName) ||
						unscramble("").equals(fieldName) ||
						unscramble("").equals(fieldName) ||
						unscramble("").equals(fieldName) ||
						unscramble("").equals(fieldName) ||
						unscramble("").equals(fieldName) ||
						unscramble("").equals(fieldName) ||
						unscramble("").equals(fieldName) ||
						unscramble("").equals(fieldName) ||
						unscramble("").equals(fieldName) ||
						unscramble("").equals(fieldName) ||
						unscramble("").equals(fieldName) ||
						unscramble("").equals(fieldName)) == true) {
				return true;
			}
		}

		return (fieldBase != null &&
				fieldBase.contains(fieldName) && !FieldBase.isLabelField(fieldName));
	}

	/**
	 * A null group set falls back to the project-wide check. Two fixed fields have extra rules:
	 * one is hidden from guest group sets, the other when the workflow does not allow closing for
	 * these groups. A field stays visible unless every group in the set is denied, so groups {A,
	 * B} against a denied set {A} go on to the project-wide check.
	 */
	public boolean isFieldEnabled(String fieldName, Set groupSet) {
		if (groupSet == null) {
			return isFieldEnabled(fieldName);
		}

		Group groupImpl = Group.getInstance();

		if ((unscramble("").equals(fieldName) &&
					groupImpl.isGuest(groupSet)) ||
				(unscramble("").equals(fieldName) &&
				!getWorkflow().closeAllowed(groupSet))) {
			return false;			
		}

		Set deniedGroupSet = getFieldBase().getDeniedGroups(fieldName);

		if (!(groupImpl.containsOne(groupSet) && (deniedGroupSet == null || !deniedGroupSet.containsAll(groupSet)))) {
			return false;
		} else if (!isReferenceType() && fieldName.equals(unscramble("")) == true) {
			return isFieldEnabled(unscramble(""), groupSet);
		}

		return isFieldEnabled(fieldName);
	}

	public boolean isFieldReadOnly(String fieldName, Set groupSet) {
		return getFieldBase().isFieldReadOnly(fieldName, groupSet);
	}

	/**
	 * Before a load, or without FieldBase, static defaults apply: one fixed field is mandatory
	 * only on non-reference projects, and any other follows FieldBase.defaultMandatory.
	 */
	public boolean isFieldMandatory(String fieldName) {
		if (!isPersisted() || fieldBase == null) {
			if (fieldName.equals(unscramble(""))) {
				return !isReferenceType();
			} else {
				return FieldBase.defaultMandatory(fieldName);
			}
		} else {
			return fieldBase.isMandatory(fieldName);
		}
	}

	public FieldEdit getFieldEdit() {
		if (fieldEdit == null) {
			fieldEdit = new FieldEdit(this);
		}
		return fieldEdit;
	}

	/**
	 * Unlike getFieldEdit, returns null instead of creating FieldEdit; setupEverMandatoryFields
	 * likewise only reads the field.
	 */
	public FieldEdit getFieldEditNoCreate() {
		return fieldEdit;
	}

	/**
	 * Returns 0 when no FieldBase has been created.
	 */
	public int getFieldMaxLength(String fieldName) {
		return fieldBase != null ? fieldBase.getMaxLength(fieldName) : 0;
	}

	public String[] getGroups() {
		return groups;
	}

	/**
	 * The getters below return the process-wide flags read at class load; they are the same for
	 * every project.
	 */
	public boolean getEnableDescEditButton() {
		return enableDescEditButton;
	}

	public boolean getEnableMoveButton() {
		return enableMoveButton;
	}

	public boolean getNoAuthorField() {
		return noAuthorField;
	}

	public boolean getNoDeleteButton() {
		return noDeleteButton;
	}

	public boolean getNotifyOriginalAuthor() {
		return notifyOriginalAuthor;
	}

	public boolean getAlwaysShowOrginalAuthor() {
		return alwaysShowOriginalAuthor;
	}

	public boolean getEnableOriginalAuthorGroup() {
		return enableOriginalAuthorGroup;
	}

	public boolean getEnableEmailGroupRestriction() {
		return enableEmailGroupRestriction;
	}

	public Boolean getEnableDefaultNotSendCCMail() {
		return enableDefaultNotSendCCMail;
	}

	public boolean getShowLastTrailValue() {
		return showLastTrailValue;
	}

	public boolean getEnableTopSubmitButton() {
		return enableTopSubmitButton;
	}

	public boolean getEnableLockToEdit() {
		return enableLockToEdit;
	}

	public boolean getEnableCursorFocus() {
		return enableCursorFocus;
	}

	public boolean getEnableSelectProjectsForReport() {
		return enableSelectProjectsForReport;
	}

	public boolean getShowOnlyAliasResponsibles() {
		return showOnlyAliasResponsibles;
	}

	public void setShowOnlyAliasResponsibles(boolean showOnlyAliasResponsibles) {
		this.showOnlyAliasResponsibles = showOnlyAliasResponsibles;
	}

	/**
	 * Writes to the database only when the value actually changes.
	 */
	public void setAndSaveShowOnlyAliasResponsibles(boolean showOnlyAliasResponsibles)
		throws DBException {
		if (this.showOnlyAliasResponsibles != showOnlyAliasResponsibles) {
			this.showOnlyAliasResponsibles = showOnlyAliasResponsibles;
			ProjectEntity.updateShowOnlyAliasResponsibles(this);
		}
	}

	/**
	 * Copies settings and helper state from src; id, name, type, URL and email address are not
	 * copied. Templates are copied only when src has a non-default one, as new unsaved templates
	 * bound to this project; because cloned is set, the next save stores them. Each helper is
	 * cloned through the getters, so helpers missing on either project are created first. setup
	 * runs last so the derived lists match the copied fields.
	 */
	public void clone(Project src) {
		cloned = true;
		if (src.emailTemplate != null && !src.emailTemplate.isDefault()) {
			this.emailTemplate = new ProjectEmailTemplate(this,
					src.emailTemplate.getSubject(), src.emailTemplate.getBody());
			this.emailTemplate.setAttachmentFlag(src.emailTemplate.getAttachmentFlag());
			this.emailTemplate.setUsage(src.emailTemplate.getUsage());
		}
		if (src.ackTemplate != null && !src.ackTemplate.isDefault()) {
			this.ackTemplate = new ProjectEmailTemplate(this,
					src.ackTemplate.getSubject(), src.ackTemplate.getBody());
			this.ackTemplate.setAttachmentFlag(src.ackTemplate.getAttachmentFlag());
			this.ackTemplate.setUsage(src.ackTemplate.getUsage());
		}
		setGroup(src.getGroup());
		setDesc(src.getDesc());
		setSSN(src.getSSN());
		setClosedState(src.getClosedState());
		showOnlyAliasResponsibles = src.showOnlyAliasResponsibles;
		getFieldBase().clone(src.getFieldBase());
		getFieldSet().clone(src.getFieldSet());
		getFieldOrder().clone(src.getFieldOrder());
		getAccess().clone(src.getAccess());
		getAssignment().clone(src.getAssignment());
		getEscalation().clone(src.getEscalation());
		getWorkflow().clone(src.getWorkflow());
		setup();
	}

	/**
	 * Order matters: syncFieldBase first brings the options from FieldSet into FieldBase, and the
	 * field lists are built after issue and responsible fields are known. The first STATE option
	 * becomes the new state when there are at least two options; otherwise a fixed default is
	 * used.
	 */
	public void setup() {
		syncFieldBase();
		setupEverMandatoryFields();
		Field field = getField(STATE);
		String[] values = field.getValue();
		if (values.length > 1) {
			newState = values[0];
		}
		if (newState == null) {
			newState = unscramble("");
		}
		getClosedState();
		// Index 0 is skipped because it is the new state. A case-insensitive match takes the
		// option's exact spelling, so "closed" against [Open, Working, Closed] becomes "Closed".
		// An unmatched "Done" is appended, giving [Open, Working, Closed, Done].
		boolean isValid = false;
		for (int i = 1; i < values.length; i++) {
			if (closedState.equalsIgnoreCase(values[i])) {
				closedState = values[i];
				isValid = true;
				break;
			}
		}
		if (!isValid) {
			String[] closeStates = new String[values.length + 1];
			System.arraycopy(values, 0, closeStates, 0, values.length);
			closeStates[values.length] = closedState;
			field.set(closeStates);
		}
		updateLabels(id);
		if (issueFields == null) {
			issueFields = new HashSet();
		} else {
			issueFields.clear();
		}
		// Two fixed names always count as issue fields. Field ids 0 to 60 are added when enabled,
		// and those among them marked as responsible fields are also kept for
		// additionalResponsibleFields.
		issueFields.add(unscramble(""));
		issueFields.add(unscramble(""));
		ArrayList alist = new ArrayList(3);
		for (int i = 0; i < 61; i++) {
			String name = FieldID.getName(i);
			if (isFieldEnabled(name)) {
				issueFields.add(name);
				if (getField(name).isResponsibleField()) {
					alist.add(name);
				}
			}
		}
		// The 60 prefixed, numbered fields are checked only as responsible fields; they are not
		// added to issueFields.
		for (int i = 1; i <= 60; i++) {
			String name = unscramble("") + i;
			if (isFieldEnabled(name) && getField(name).isResponsibleField()) {
				alist.add(name);
			}
		}
		if (alist.isEmpty()) {
			additionalResponsibleFields = null;
		} else {
			additionalResponsibleFields = (String[])alist.toArray(new String[0]);
		}
		columnFields = buildFieldList(0);
		allReportFields = buildFieldList(1);
		sortFields = buildFieldList(2);
		controlledFields = buildFieldList(3);
		// The report list is the full report list minus the hidden fields, the same rule
		// setHiddenReportFields applies.
		reportFields = ArrayUtil.remove(allReportFields, hiddenReportFields);
		groups = Group.getInstance().codes(this);
	}

	/**
	 * Resets this project's named sequence to ssn; save calls it only when ssn is greater than
	 * zero.
	 */
	private void resetSequence() {
		Sequence.reset(id, unscramble(""), ssn);
	}

	/**
	 * Narrower than setup: it copies the FieldSet options into FieldBase and resets the field
	 * order, but rebuilds no derived lists.
	 */
	public void setupFieldsAndOrder() throws DBException {
		syncFieldBase();
		if (fieldOrder != null) {
			fieldOrder.reset();
		}
	}

	/**
	 * Does nothing without a FieldSet. Dependent fields missing from the set are removed together
	 * with their combined-key fields. Each set field with options is updated in place or added,
	 * and a combined-key field is added as an empty placeholder if it does not exist. Fields whose
	 * options are empty are skipped and keep their old options.
	 */
	private void syncFieldBase() {
		if (fieldSet != null) {
			if (fieldBase == null) {
				fieldBase = new FieldBase(this);
			}
			Set fieldSetNames = fieldSet.getNames();
			Iterator iterator = fieldBase.getDependentNames().iterator();
			while (iterator.hasNext()) {
				String fieldName = (String)iterator.next();
				if (!fieldSetNames.contains(fieldName)) {
					fieldBase.removeField(fieldName);
					fieldBase.removeField(FieldSet.getCombinedKeyFieldName(fieldName));
				}
			}
			iterator = fieldSetNames.iterator();
			while (iterator.hasNext()) {
				String fieldName = (String)iterator.next();
				String[] values = fieldSet.getOptions(fieldName);
				if (values == null || values.length == 0) {
					continue;
				}
				Field field = fieldBase.getField(fieldName);
				if (field != null) {
					field.set(values);
				} else {
					fieldBase.addField(new Field(fieldName, values));
				}
				String mergeKey = FieldSet.getCombinedKeyFieldName(fieldName);
				if (mergeKey != null && !fieldBase.contains(mergeKey)) {
					fieldBase.addField(new Field(mergeKey, null));
				}
			}
		}
	}

	/**
	 * Only menu fields are touched. Without FieldEdit, every menu field is reset to not
	 * ever-mandatory.
	 */
	public void setupEverMandatoryFields() {
		if (fieldBase == null || fieldBase.getNames() == null) {
			return;
		}
		Set fieldNames = fieldBase.getNames();
		Iterator iterator = fieldNames.iterator();
		while (iterator.hasNext()) {
			String name = (String)iterator.next();
			Field field = fieldBase.getField(name);
			if (field == null || !field.isMenuField()) {
				continue;
			} else if (fieldEdit != null && fieldEdit.isFieldEverMandatory( name ) ) {
				field.setEverMandatory(true);
			} else {
				field.setEverMandatory(false);
			}
		}
	}
	
	/**
	 * Rebuilds the map from scratch for every group code. Groups with no denied field get no
	 * entry, which deniedFields relies on. deniedFieldsFor reads controlledFields, so setup must
	 * have built that list first.
	 */
	public void setupDeniedFields() {
		String[] groupCodes = Group.getInstance().codes();
		deniedFieldsByGroup.clear();
		for (int i = 0; i < groupCodes.length; i++) {
			String[] deniedFields = deniedFieldsFor(groupCodes[i]);
			if (deniedFields != null) {
				deniedFieldsByGroup.put(groupCodes[i], deniedFields);
			}
		}
	}

	/**
	 * Checks each controlled field against a set holding only this group, so the group-set rules
	 * in isFieldEnabled apply to one group at a time. The result is null when nothing is denied.
	 */
	private String[] deniedFieldsFor(String group) {
		ArrayList alist = new ArrayList();
		for (int i = 0; i < controlledFields.length; i++) {
			String name = controlledFields[i];
			Set groupSet = new HashSet();
			groupSet.add(group);
			if (!isFieldEnabled(name, groupSet)) {
				alist.add(name);
			}
		}
		if (alist.isEmpty()) {
			return null;
		} else {
			return (String[])alist.toArray(new String[0]);
		}
	}

	public static int stateFlag;
	public static int branchGuard;
	public static int initMode;
	
	// type: 0 = column fields, 1 = report fields, 2 = sort fields, 3 = controlled fields
	private String[] buildFieldList(int type) {
		// The local list shadows the controlledFields member. Leading fixed names depend on the
		// type, then come enabled field ids 0 to 60; the report list leaves out text fields.
		ArrayList controlledFields = new ArrayList();
		if (type == 2) {
			controlledFields.add(unscramble(""));
			controlledFields.add(unscramble(""));
		}
		if (type == 0) {
			controlledFields.add(unscramble(""));
		} else if (type == 2) {
			controlledFields.add(unscramble(""));
		}
		int end = 61;
		for (int i = 0; i < end; i++) {
			String name = FieldID.getName(i);
			if (isFieldEnabled(name)) {
				if (type == 1 && getFieldBase().getField(name).isTextField()) {
					continue;
				} else if (type == 0 || type == 1 || type == 2 || type == 3) {
					controlledFields.add(name);
				}
			}
		}
		// Enabled trail fields are added for every type, between the numbered fields and the
		// prefixed ones.
		final int TRAIL_FIELDS_LENGTH = TRAIL_FIELDS.length;
		for (int i = 0; i < TRAIL_FIELDS_LENGTH; i++) {
			if (isFieldEnabled(TRAIL_FIELDS[i])) {
				controlledFields.add(TRAIL_FIELDS[i]);
			}
		}
		end = 60;
		// The 60 prefixed, numbered fields follow, again without text fields in the report list.
		for (int i = 1; i <= end; i++) {
			String name = unscramble("") + i;
			if (isFieldEnabled(name)) {
				if (type == 1 && fieldBase.getField(name).isTextField()) {
					continue;
				} else if (type == 0 || type == 1 || type == 2 || type == 3) {
					controlledFields.add(name);
				}
			}
		}
		// The trailing fixed names differ by type. Some are added only when their field is enabled
		// or when the class-wide email-group or original-author flags are on.
		if (type != 1) {
			controlledFields.add(unscramble(""));
		}
		if (type != 0 && type != 2) {
			controlledFields.add(unscramble(""));
		} else {
			if (getEnableOriginalAuthorGroup()) {
				controlledFields.add(unscramble(""));
			}
			controlledFields.add(unscramble(""));
		}
		if (type != 1) {
			controlledFields.add(unscramble(""));
		}
		if (type == 0) {
			controlledFields.add(unscramble(""));
			controlledFields.add(unscramble(""));
			controlledFields.add(unscramble(""));
			controlledFields.add(unscramble(""));
			controlledFields.add(unscramble(""));
		} else if (type == 2) {
			controlledFields.add(unscramble(""));
			controlledFields.add(unscramble(""));
		} else if (type == 3) {
			controlledFields.add(unscramble(""));
			controlledFields.add(unscramble(""));
			if (isFieldEnabled(unscramble(""))) {
				controlledFields.add(unscramble(""));
			}
			if (isFieldEnabled(unscramble(""))) {
				controlledFields.add(unscramble(""));
			}
			controlledFields.add(unscramble(""));
			controlledFields.add(unscramble(""));
			if (getEnableEmailGroupRestriction()) {
				controlledFields.add(unscramble(""));
			}
			if (getEnableOriginalAuthorGroup()) {
				controlledFields.add(unscramble(""));
			}
			controlledFields.add(unscramble(""));
			controlledFields.add(unscramble(""));
			controlledFields.add(unscramble(""));
			controlledFields.add(unscramble(""));
			controlledFields.add(unscramble(""));
			controlledFields.add(unscramble(""));
			controlledFields.add(unscramble(""));
			controlledFields.add(unscramble(""));
		}
		return (String[])controlledFields.toArray(new String[0]);
	}

	/**
	 * Matches the 0 to 60 id loops in setup and buildFieldList, which cover 61 ids.
	 */
	public static int getTotalCustomFields() {
		return 61;
	}

	/**
	 * Matches the 1 to 60 loops over the prefixed, numbered fields.
	 */
	public static int getTotalCustomAuditFields() {
		return 60;
	}

	/**
	 * XORs each character with a five-character key that repeats by position. Applying it twice
	 * gives back the input, and the output has the same length as the input.
	 */
	private static String unscramble(String scrambled)
	{
		char[] ca = scrambled.toCharArray();
		int end = ca.length;
		int i = 0;
		while (i < end) {
			char key;
			switch (i % 5) {
				case 0:
					key = '\u0053';
					break;
				case 1:
					key = '\u006d';
					break;
				case 2:
					key = '\u0050';
					break;
				case 3:
					key = '\u0041';
					break;
				default:
					key = '\u0010';
					break;
			}
			ca[i] = (char)(ca[i] ^ key);
			i++;
		}
		return new String(ca);
	}

	/**
	 * Edition values are decided once, when the class is first loaded. Any failed check, or any
	 * Throwable, keeps the defaults set first: two fixed limits and every feature off.
	 */
	public static final class Edition {
		private static int numberFive;
		private static int numberNinetyNine;
		private static boolean ldapEnabled;
		private static boolean screenshotEnabled;
		private static boolean reminderEnabled;
		private static boolean typableEnabled;
		private static boolean userstatusEnabled;
	
		static {
			numberFive = 5;
			numberNinetyNine = 99;
			ldapEnabled = false;
			screenshotEnabled = false;
			reminderEnabled = false;
			typableEnabled = false;
			userstatusEnabled = false;
			// Checks run in a fixed order, and the first failure logs and stops: license missing,
			// hash mismatch, license invalid, version feature not found at index 8 of
			// VersionUID.version, host not allowed.
			try {
				LicenseManager lm = LicenseManager.getInstance();
				if (lm.isMissing()) {
					Log.error(unscramble(""));
				} else if (!lm.hash(unscramble("")).equals(unscramble(""))) {
					Log.error(unscramble(""));
				} else if (!lm.isValid()) {
					Log.error(unscramble(""));
				} else if (VersionUID.version.indexOf(lm.getFeature(unscramble(""))) != 8) {
					Log.error(unscramble("") + VersionUID.version + "");
				} else if (!isLocalHost(lm.getFeature(unscramble("")))) {
					Log.error(unscramble(""));
				} else {
					// A missing or non-numeric limit keeps its default.
					try {
						numberFive = Integer.parseInt(lm.getFeature(unscramble("")));
					} catch (Exception ex) {}
					try {
						numberNinetyNine = Integer.parseInt(lm.getFeature(unscramble("")));
					} catch (Exception ex) {}
					// when this feature is absent or blank, the following features are all enabled
					String restrictFeature = lm.getFeature(unscramble(""));
					if (restrictFeature == null || restrictFeature.trim().length() == 0) {
						restrictFeature = null;
					}
					String ldapFeature = lm.getFeature(unscramble(""));
					// Without a restriction feature, these four features are all enabled. With
					// one, each needs its own feature to equal a fixed value.
					if (restrictFeature == null) {
						ldapEnabled = true;
					} else {
						ldapEnabled = (ldapFeature == null ? false : ldapFeature.equals(unscramble("")));
					}
					String screenshotFeature = lm.getFeature(unscramble(""));
					if (restrictFeature == null) {
						screenshotEnabled = true;
					} else {
						screenshotEnabled = (screenshotFeature == null ? false : screenshotFeature.equals(unscramble("")));
					}
					String reminderFeature = lm.getFeature(unscramble(""));
					if (restrictFeature == null) {
						reminderEnabled = true;
					} else {
						reminderEnabled = (reminderFeature == null ? false : reminderFeature.equals(unscramble("")));
					}
					String typableFeature = lm.getFeature(unscramble(""));
					if (restrictFeature == null) {
						typableEnabled = true;
					} else {
						typableEnabled = (typableFeature == null ? false : typableFeature.equals(unscramble("")));
					}
					String userstatusFeature = lm.getFeature(unscramble(""));
					// Unlike the four above, this feature always needs its own value, whether or
					// not a restriction feature is present.
					userstatusEnabled = (userstatusFeature == null ? false : userstatusFeature.equals(unscramble("")));
				}
			} catch (Throwable e) {}
		}

		/**
		 * A blank list allows any host. Each listed name is resolved, and a name that resolves to
		 * the local address must also match the local host name, either exactly or up to the first
		 * dot, so "alpha" matches a host named "alpha.lan". Any exception, such as an unresolvable
		 * name, makes the whole check false.
		 */
		private static boolean isLocalHost(String hostFeature) {
			if (hostFeature == null || hostFeature.trim().length() == 0) {
				return true;
			}
			try {
				InetAddress localhost = InetAddress.getLocalHost();
				Set hostSet = StringUtil.makeSet(hostFeature, unscramble(""));
				Iterator iterator = hostSet.iterator();
				while (iterator.hasNext()) {
					String trimmedServerName = ((String)iterator.next()).trim();
					InetAddress curServerAddr = InetAddress.getByName(trimmedServerName);
					if (localhost.equals(curServerAddr)) {
						String hostName = localhost.getHostName();
						if (hostName.equals(trimmedServerName)) {
							return true;
						}
						int pos = hostName.indexOf('.');
						if (pos != -1) {
							hostName = hostName.substring(0, pos);
						}
						pos = trimmedServerName.indexOf('.');
						if (pos != -1) {
							trimmedServerName = trimmedServerName.substring(0, pos);
						}
						if (hostName.equals(trimmedServerName)) {
							return true;
						}
					}
				}
				return false;
			} catch (Exception ex) {
				return false;
			}
		}

		/**
		 * The getters below return the values fixed by the static initializer.
		 */
		public static int num5() {
			return numberFive;
		}

		public static int num99() {
			return numberNinetyNine;
		}

		public static boolean ldap() {
			return ldapEnabled;
		}

		public static boolean screenshot() {
			return screenshotEnabled;
		}

		public static boolean reminder() {
			return reminderEnabled;
		}

		public static boolean typable() {
			return typableEnabled;
		}

		public static boolean userstatus() {
			return userstatusEnabled;
		}

		/**
		 * Same XOR scheme as the outer unscramble, with its own five-character key, so strings
		 * encoded for one do not decode with the other.
		 */
		private static String unscramble(String scrambled)
		{
			char[] ca = scrambled.toCharArray();
			int end = ca.length;
			int i = 0;
			while (i < end) {
				char key;
				switch (i % 5) {
					case 0:
						key = '\u0034';
						break;
					case 1:
						key = '\u0076';
						break;
					case 2:
						key = '\u0058';
						break;
					case 3:
						key = '\u0071';
						break;
					default:
						key = '\u0024';
						break;
				}
				ca[i] = (char)(ca[i] ^ key);
				i++;
			}
			return new String(ca);
		}
	}
}
