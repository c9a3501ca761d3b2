/*
 * Turns one raw email into changes to one project's issues: a new trail on each of several issues,
 * an update to one issue, or a new issue. A constructor reads the message, and init loads the
 * project, parses the message into a MailBody and splits its text into lines. save drops mail from
 * the tool's own addresses and mail the filter rejects, then runs parseSubjectId, parseHeaders,
 * countBodyLines and parseFieldLines in that order, because each reads the issueId, issueIds,
 * bodyLineCount or lines state left by the one before. The parsed values collect in a shared field
 * map. Permission failures and other errors end in a reply mail built by sendReply.
 */
package com.normenix.bean;

import com.normenix.mail.EmailAddress;
import com.normenix.mail.MailBody;
import com.normenix.mail.MailFilter;
import com.normenix.mail.Mailer;
import com.normenix.persistence.ConnectionPool;
import com.normenix.persistence.DBException;
import com.normenix.persistence.QueryEntity;
import com.normenix.util.Field;
import com.normenix.util.FileUtil;
import com.normenix.util.HtmlParser;
import com.normenix.util.InfoException;
import com.normenix.util.Label;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
* This class represents an issue that is submitted through email. The message
* is searched for an issue id (in the subject line or the body), for field
* values given as <code>$field$ = value</code> lines and for attachments, and
* either an existing issue is updated or a new issue is created.
*/
public class EmailedIssue {
    //a line containing this marker ends the parsed body
    protected static final String quoteMarker = StringUtil.truncate(
        Label.getInstance().getRaw(decode("")),
       72);
    /**
     * Labels split by a fixed separator; in countBodyLines a line containing any one of them ends
     * the parsed body at once.
     */
    private static final String[] quoteMarkers
        = StringUtil.makeArray(Label.getInstance().getRaw(decode("")), "");
    private static final String blankText = "";
    //prefixes searched in the subject line in front of an issue id
    private static final String[] bodyMarkers = new String[]
        {decode(""),
         decode(""),
         decode(""),
         decode(""),
         decode(""),
         decode(""),
         decode(""),
         decode(""),
         decode(""),
         decode(""),
         decode(""),
         decode(""),
         decode(""),
         decode(""),
         decode(""),
         decode(""),
         decode(""),
         decode(""),
         decode("")};
    private static final String placeholderE = "";
    private static final String placeholderF = "";
    private static final String placeholderG = "";
    private static final String placeholderH = "";
    private static final String placeholderI = "";
    private static final String placeholderJ = "";
    /**
     * Subject of the reply when sendReply gets no sender and the mail goes to the project's
     * default assignee.
     */
    private static final String autoAssignSubject
        = MessageCode.get(decode(""));
    /**
     * Subject of the reply when sendReply is given the sender's address, as after a permission
     * denial.
     */
    private static final String assignedSubject
        = MessageCode.get(decode(""));

    /**
     * senderAssignee is only read by applyAssignee, as a fallback when the mail names no valid
     * assignee.
     */
    private String projectName, senderAssignee;
    /**
     * Kept for the filter's size check and, when parsing failed, as the text of the reply.
     */
    private byte[] rawMessage;
    /**
     * Stays null when init throws; save then only sends the default reply.
     */
    private MailBody mailBody;
    private Project project;
    /**
     * The body text split into lines; countBodyLines may cut some entries in place before
     * parseFieldLines reads them.
     */
    private String[] lines;
    /**
     * issueId 0 means no single target issue was found; bodyLineCount is how many leading lines
     * parseFieldLines reads.
     */
    private int bodyLineCount, issueId;
    /**
     * Non-null only when a header line lists more than one token of ids and state words; a list
     * with a single token is folded into issueId.
     */
    private int[] issueIds;

    /**
     * When false, a sender who is not a project user may only update an issue whose original
     * author or trail address list matches that sender.
     */
    private static boolean allowUnknownSender
        = SystemProperties.getPropertyAsBoolean(decode(""), false);
    /**
     * When true, the permission check for new issues is skipped even in projects that are not
     * public.
     */
    private static boolean allowPublicAccess
        = SystemProperties.getPropertyAsBoolean(decode(""),
            false
        );
    /**
     * When true, the mail header is put in front of the description of a created issue.
     */
    private static boolean includeHeader
        = SystemProperties.getPropertyAsBoolean(decode(""), false);
    /**
     * When true, an update from a non-user always takes the mail's date instead of the copied or
     * bumped date.
     */
    private static boolean sendNotification
        = SystemProperties.getPropertyAsBoolean(decode(""), false);
    /**
     * System property used to join description lines and separate comment parts.
     */
    private static final String lineSeparator
        = System.getProperty(decode(""));

    /**
    * Constructor
    * @param projectName target project name
    * @param senderAssignee assignee specified by the sender of the email
    * @param content email message raw content
    */
    public EmailedIssue(String projectName, String senderAssignee, String content) {
        // Every failure, including a null content, is only logged; mailBody then stays null.
        // getBytes uses the platform default charset.
        try {
            init(projectName, senderAssignee, content.getBytes());
        } catch (Throwable e) {
            Log.error(e);
        }
    }

    /**
    * Constructor
    * @param projectName target project name
    * @param senderAssignee assignee specified by the sender of the email
    * @param content email message raw content
    */
    public EmailedIssue(String projectName, String senderAssignee, byte[] content) {
        // Same as the String constructor, without the charset conversion.
        try {
            init(projectName, senderAssignee, content);
        } catch (Throwable e) {
            Log.error(e);
        }
    }

    /**
    * Constructor
    * @param projectName target project name
    * @param senderAssignee assignee specified by the sender of the email
    * @param content email message content input stream
    */
    public EmailedIssue(
        String projectName,
        String senderAssignee,
        InputStream content)
    {
        try {
            // The whole stream is read byte by byte into memory before parsing starts.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int ch;
            while ((ch = content.read()) != -1) baos.write(ch);
            init(projectName, senderAssignee, baos.toByteArray());
        } catch (Throwable e) {
            Log.error(e);
        } finally {
            // The stream is closed here even when reading or parsing failed; an error while
            // closing is ignored.
            try { if (content != null) content.close(); } catch (IOException e) {}
        }
    }

    /**
     * The project is checked before the message is parsed, so an unknown project leaves mailBody
     * null and save only sends the default reply.
     */
    private void init(String projectName, String senderAssignee, byte[] content)
    throws Exception {
        this.projectName = projectName;
        this.senderAssignee = senderAssignee;
        this.project = Project.getInstance(projectName);
        // A project that was never persisted is removed from the in-memory cache and project is
        // set to null, so sendReply later only logs the message.
        if (!project.isPersisted()) {
            Project.removeFromMemory(projectName);
            this.project = null;
            StringBuffer sb
                = new StringBuffer(decode(""));
            sb.insert(9, projectName);
            throw new Exception(sb.toString());
        }
        this.rawMessage = content;
        this.mailBody = new MailBody(content);
        // lines comes from the plain text of the body, not from the raw message, so the header
        // lines searched by parseHeaders are the ones in the text.
        this.lines = StringUtil.makeLines(mailBody.getText());
    }

    /**
    * Persists this issue.
    */
    public void save() {
        // A null mailBody means init failed; sendReply still logs the raw message, but mails
        // nothing when the project is null too.
        if (mailBody == null) {
            Log.warn(decode(""));
            sendDefaultReply();
            return;
        }
        // Mail sent from the project's own address, from Mailer's default sender or from a polled
        // mailbox is dropped without any reply.
        if (isProjectAddress(mailBody.getEmailAddress())) return;
        // The first filter pass uses update rules, including the host check; creation rules are
        // only applied at the end, when a new issue is to be made.
        if (isMessageRejected(false)) return;
        ConnectionPool.getPool(decode("")).refresh();
        // Project users are checked against their group and write trails under their user name;
        // other senders are matched by name and address.
        boolean updateFromProjectUser
            = UserManager.isSystemUser(mailBody.getEmailAddress(), project);
        try {
            Set group = null;
            HashMap fields = new HashMap();
            // Order matters: the subject id may be overridden by a header id, the body line count
            // depends on whether any id was found, and field lines may set issueId only if it is
            // still 0.
            parseSubjectId(mailBody.getSubject());
            parseHeaders(fields);
            bodyLineCount = countBodyLines();
            parseFieldLines(fields);
            if (updateFromProjectUser) {
                group = Group.getGroup(project, mailBody.getUser());
            }
            // Multi-issue branch: every id is checked and loaded and gets its new trail first.
            // Saving starts only after the loop, and an exception from one save leaves the later
            // issues unsaved and ends in the generic handler.
            if (issueIds != null) {
                List issueList = new ArrayList(issueIds.length);
                for (int i = 0; i < issueIds.length; i++) {
                    int issueId = issueIds[i];
                    // Zero slots in issueIds stand for the state words that followed the ids in
                    // the header list.
                    if (issueId == 0) continue;
                    Issue issue = null;
                    boolean subscribe = false;
                    try {
                        // An InfoException or DBException from the check or the load skips only
                        // this id, after logging it.
                        checkPermission(project, issueId, mailBody.getUser(), group);
                        issue = Issue.load(project, issueId);
                        // The auto-assignment flag of the loaded issue is passed on to the trail
                        // as the subscribe argument.
                        subscribe = issue.isAutoAssigned();
                    }//end try
                    catch (InfoException ie) {
                        Log.info(
                            decode("")
                            + mailBody.getUser() + "/" + mailBody.getFrom()
                            + decode("")
                            + projectName + ":" + issueId
                            + decode("")
                            + ie.toString());
                        continue;
                    }//end catch
                    catch (DBException de) {
                        Log.error(
                            decode("")
                            + mailBody.getUser() + "/" + mailBody.getFrom()
                            + decode("")
                            + projectName + ":" + issueId,
                            de
                        );
                        continue;
                    }//end catch
                    // The trail is added to the issue before its values are set, then dated from
                    // the mail.
                    Trail trail = createTrail(issue);
                    issue.addTrail(trail);
                    setTrailDate(trail);
                    trail.set(decode(""), mailBody.getUser());
                    String subject = (String) fields.get(decode(""));
                    // A fixed default comment is used when no field line supplied one.
                    if (subject == null) subject = decode("");
                    trail.set(decode(""), subject);
                    // Hands the sender's group, the copied and requested state, the copied and
                    // requested value of a second field and the subscribe flag to the trail; the
                    // requested values come from the field map and may be null.
                    trail.set(
                        group,
                        trail.get(Schema.STATE),
                        (String) fields.get(Schema.STATE),
                        trail.get(decode("")),
                        (String) fields.get(decode("")),
                        subscribe);
                    issueList.add(issue);
                }//end for
                for (int i = 0; i < issueList.size(); i++) {
                    Issue issue = (Issue) issueList.get(i);
                    issue.save(true);
                }//end for
                // Returning here keeps the single-issue and creation paths from running for a
                // multi-issue mail.
                return;
            }//end if
            // Single-issue update path. An InfoException anywhere in it falls back to creating a
            // new issue.
            if (issueId != 0) {
                try {
                    Issue issue = Issue.load(project, issueId);
                    boolean subscribe = issue.isAutoAssigned();
                    // With allowUnknownSender on, a non-user skips every check here; otherwise the
                    // sender must match the issue as traced below.
                    if (updateFromProjectUser) {
                        checkPermission(project, issueId, mailBody.getUser(), group);
                    } else if (!allowUnknownSender) {
                        Trail[] trails = issue.getTrailArray();
                        String originalAuthor = issue.getOriginalAuthor();
                        // First test: the sender's display name equals the original author,
                        // ignoring case.
                        boolean verified
                            = mailBody.getName().equalsIgnoreCase(originalAuthor);
                        String address = mailBody.getAddress();
                        if (!verified && address != null) {
                            String addressToCheck = address.toUpperCase();
                            for (int i = 0; i < trails.length; i++) {
                                String authors = trails[i].get(decode(""));
                                if (authors != null
                                    && authors.toUpperCase().indexOf(addressToCheck)
                                       != -1)
                                {
                                    verified = true;
                                    break;
                                }
                            }//end for
                        }//end if
                        if (!verified) {
                            StringBuffer sb = new StringBuffer(
                               decode(""))
                               .append(originalAuthor)
                               .append(decode(""))
                               .append(projectName).append(':').append(issueId)
                               .append(')');
                            // Caught by the outer handler, which logs the refusal and replies to
                            // the sender's address.
                            throw new PermissionException(sb.toString());
                        }//end if
                    }//end else if

                    // The new trail starts as a copy of the last trail's carried-over values, and
                    // the requested state change is applied to it as in the multi-issue branch.
                    Trail curTrail = createTrail(issue);
                    curTrail.set(group,
                                 curTrail.get(Schema.STATE),
                                 (String) fields.get(Schema.STATE),
                                 curTrail.get(decode("")),
                                 (String) fields.get(decode("")),
                                 subscribe);

                    // The state the trail settled on replaces the requested one in the map, so the
                    // issue-level loop below uses the resulting state.
                    fields.put(Schema.STATE, curTrail.get(Schema.STATE));
                    // Issue-level fields 0 to 60 are updated through getFieldValue; a null result,
                    // which also stands for any exception, is passed to update as it is.
                    for (int i = 0; i < 61; i++) {
                        String field = FieldID.getName(i);
                        String value = getFieldValue(issue, field, fields);
                        issue.update(field, value);
                    }//end for

                    // Dating rules: a project user's trail takes the mail date. For a non-user the
                    // mail date is also used when sendNotification is on or when the copied author
                    // differs from the sender's name.
                    if (updateFromProjectUser) {
                        curTrail.set(decode(""), mailBody.getUser());
                        setTrailDate(curTrail);
                    } else {
                        if (sendNotification) {
                            setTrailDate(curTrail);
                        } else if (!curTrail.get(decode("")).equals(mailBody.getName())) {
                            setTrailDate(curTrail);
                        } else {
                            // Same author as the last trail and no notification: the copied date
                            // is moved one second on, for example from 1,000,000 ms to 1,001,000
                            // ms.
                            curTrail.setDate(curTrail.getDate() + 1000);
                        }//end else
                        curTrail.set(decode(""), mailBody.getName());
                    }//end else

                    // The comment is built from the field-map comment and from the mail subject
                    // when that subject, once its reply prefix is stripped, differs from the issue
                    // title.
                    String subject    = (String) fields.get(decode(""));
                    StringBuffer subjectBuffer = subject != null ? new StringBuffer(subject) : null;

                    String subjectLine = mailBody.getSubject();
                    String title = issue.get(decode(""));

                    // Example with title "Crash": a subject of "Re: Crash" is stripped to "Crash"
                    // and not added. A subject of "Re: Other" stays as it is and goes in front of
                    // the comment, followed by two separators.
                    if (subjectLine != null && !subjectLine.equals(title)) {
                        if (!(title.equals(subjectLine
                                = stripPrefix(subjectLine, title)))) {
                            if (subject != null) {
                                subjectBuffer.insert(0, lineSeparator)
                                    .insert(0, lineSeparator).insert(0, subjectLine);
                            }//end if
                            else subjectBuffer = new StringBuffer(subjectLine);
                        }//end if
                    }//end if
                    // A fixed text is used when there is neither a comment nor a differing
                    // subject.
                    if (subjectBuffer == null) {
                        subjectBuffer = new StringBuffer(decode(""));
                    }//end if
                    // Any non-zero trail date puts the current time, not the mail date, in front
                    // of the comment.
                    if (curTrail.getDate() != 0) {
                        subjectBuffer.insert(0, lineSeparator)
                            .insert(0, new Date(System.currentTimeMillis()));
                    }//end if
                    curTrail.set(decode(""), subjectBuffer.toString());

                    // State is skipped because the trail.set call above already decided it; other
                    // trail fields are replaced only by non-null new values.
                    for (int i = 0; i < Schema.TRAIL_FIELDS.length; i++) {
                        String field = Schema.TRAIL_FIELDS[i];
                        if (field.equals(Schema.STATE)) continue;
                        String value = getFieldValue(issue, field, fields);
                        if (value != null) curTrail.set(field, value);
                    }//end for

                    // Notification list: an explicit map value wins. Otherwise, when the project
                    // notifies the original author, the issue's CC list is used with the original
                    // author merged in for the sender's address. Otherwise the issue's stored base
                    // value is used.
                    String notifyEmailAddresses  = (String) fields.get(decode(""));
                    if (notifyEmailAddresses != null) {
                        curTrail.set(decode(""), notifyEmailAddresses);
                    } else if (project.getNotifyOriginalAuthor()) {
                        curTrail.set(
                            decode(""),
                            issue.getCCWithOriginalAuthor(mailBody.getAddress()));
                    } else {
                        curTrail.set(decode(""), issue.getBase(decode("")));
                    }//end else

                    // Custom fields are named by a fixed prefix plus 1 to 60; only non-null new
                    // values replace the copied ones.
                    for (int i = 1; i <= 60; i++) {
                        String fname  = decode("") + i;
                        String curVal = null;
                        curVal = getFieldValue(issue, fname, fields);
                        if (curVal != null) curTrail.set(fname, curVal);
                    }//end for

                    // Unlike the multi-issue branch, this trail is added only after it has been
                    // filled in.
                    issue.addTrail(curTrail);

                    attachFiles(curTrail);

                    applyAssignee(fields, issue, curTrail);

                    // Comparing with Boolean.TRUE treats a null project setting as false.
                    boolean noAutoEmail = Boolean.TRUE.equals(project.getEnableDefaultNotSendCCMail());
                    issue.setNoEmailToCC(noAutoEmail);

                    issue.setEmailSubmittedTrue();
                    issue.save(true);
                    return;
                }//end try
                catch (InfoException ie) {
                    Log.warn(decode("")
                        + mailBody.getUser() + "/" + mailBody.getFrom()
                        + decode("")
                        + issueId + decode("")
                        + ie.getMessage());
                    createIssue(fields, updateFromProjectUser, true);
                    return;
                } //end catch
            }//end if
            // Second filter pass with creation rules, which skip the host check and pass true to
            // the other checks.
            if (isMessageRejected(true)) return;
            // Id 0 marks a new issue, so the check only runs when the project is not public and
            // public access is off.
            checkPermission(project, 0, mailBody.getUser(), group);

            //create new issue
            createIssue(fields, updateFromProjectUser, false);
        }//end try
        catch (PermissionException pe) {
            // A refusal is logged with the sender and user, and the message is mailed back to the
            // sender's address with assignedSubject.
            Log.warn(new StringBuffer(decode(""))
                .append(decode(""))
                .append(mailBody.getFrom())
                .append(decode(""))
                .append(mailBody.getUser()).append('.')
                .append(' ')
                .append(pe.getMessage())
                .toString());
            sendReply(mailBody.getAddress());
        }//end catch
        catch (Exception e) {
            // Any other failure sends the default reply, which goes to the project's default
            // assignee or to the system admin.
            Log.error(decode(""), e);
            sendDefaultReply();
        }//end catch
    }//end save

    /**
     * A mail without a date gives the trail date 0, and a zero date is later read as no date, so
     * for example the comment timestamp is not added.
     */
    private void setTrailDate(Trail trail) {
        if (mailBody.getDate() != null) {
            trail.setDate(mailBody.getDate().getTime());
        } else {
            trail.setDate(0);
        }//end else
    }//end setTrailDate

    /**
     * Seeds a trail from the issue's last trail: two fixed fields, the date, every field in
     * Schema.TRAIL_FIELDS and the numbered custom fields that carry over or are menu,
     * multi-select, user or combo fields. Other custom fields start unset. It expects a last trail
     * and a Field for every number from 1 to 60.
     */
    private Trail createTrail(Issue issue) {
        Trail trail = new Trail(issue);
        Trail last = issue.getLastTrail();
        trail.set(decode(""), last.get(decode("")));
        trail.set(decode(""), last.get(decode("")));
        trail.setDate(last.getDate());
        for (int i = 0; i < Schema.TRAIL_FIELDS.length; i++) {
            String name = Schema.TRAIL_FIELDS[i];
            trail.set(name, last.get(name));
        }//end for
        for (int i = 1; i <= 60; i++) {
            String fname = decode("") + i;
            Field f = issue.getProject().getField(fname);
            if (Trail.isFieldCarryOver(i) || f.isMenuField() || f.isMultiSelectField()
                || f.isUserField() || f.isComboField())
            {
                trail.set(fname, last.get(fname));
            }//end if
        }//end for
        return trail;
    }//end createTrail

    /**
    * Strips the text in front of the given prefix up to the first space after
    * a colon, when both the colon and that space come before the prefix.
    * @param source email subject
    * @param prefix text the stripped subject should start with
    * @return stripped email subject
    */
    private String stripPrefix(String source, String prefix) {
        // Example: "[P] Re: Crash" with prefix "Crash" has its prefix at 9, its first colon at 6
        // and the next space at 7, so it becomes "Crash". Only the first colon is looked at, and a
        // prefix at 0 or not found leaves the source unchanged.
        int index = source.indexOf(prefix);
        int cur = 0;
        if (index > 0) {
            cur = source.indexOf(':');
            if ((cur > 0) && (cur < index)) {
                cur = source.indexOf(' ', cur);
                if ((cur > 0) && (cur < index)) source = source.substring(cur + 1);
            }//end if
        }//end if
        return source;
    }//end stripPrefix

    /**
     * For existing issues the check always runs; for new issues it runs only in non-public
     * projects and with public access off. The refusal message names the project, plus the issue
     * id when there is one.
     */
    private void checkPermission(Project project, int issueId, String user, Set group)
    throws PermissionException
    {
        if (issueId != 0 || (!allowPublicAccess && !project.isPublic())) {
            if (!Permission.saveAllowed(project, issueId, user, group)) {
                StringBuffer sb = new StringBuffer();
                if (issueId == 0) {
                    sb.append(decode("")).append(project.getId())
                        .append(decode(""));
                } else {
                    sb.append(decode(""))
                        .append(project.getId())
                        .append(':')
                        .append(issueId)
                        .append(')');
                }//end else
                throw new PermissionException(sb.toString());
            }//end if
        }//end if
    }//end checkPermission

    private void sendReply(String sender) {
        // Without raw content there is nothing to report, so nothing is logged or sent.
        if (rawMessage == null || rawMessage.length == 0) return;

        String msg = null;
        // The logged text is the raw message when it could not be parsed; otherwise it is the
        // sender, the date and the body text.
        if (mailBody == null) {
            msg = new StringBuffer(decode(""))
                .append(new String(rawMessage))
                .toString();
        } else {
            msg = new StringBuffer(decode(""))
                .append(decode(""))
                .append(mailBody.getFrom()).append('\n')
                .append(decode(""))
                .append(mailBody.getDate()).append('\n')
                .append(mailBody.getText())
                .toString();
        }//end else
        Log.info(msg);
        // With no project, for example after init failed, the message is only logged.
        if (project == null) return;

        //send reply upon failure
        Mailer mailer = Mailer.getMailer();
        String subject = null;
        List issueCCs = new ArrayList();
        // No sender: the recipient is worked out from the defaults of the two assignable fields.
        // An alias user gives all of its members' emails; any other user gives that user's email.
        if (sender == null) {
            Field f = project.getAssignableField();
            //no default assignee when the assignable field is not enabled
            String assignee = (f != null) ? f.getDefault() : null;

            Field f2 = project.getAssignableField2();
            String assignee2 = (f2 != null) ? f2.getDefault() : null;

            String path = Issue.initAssignee(project, assignee, assignee2, null);
            if (path != null) {
                Access access = project.getAccess();
                if (Persons.getInstance().isAliasUser(path))
                    issueCCs.addAll(access.getEmailsOfAliasUser(path));
                else
                    sender = access.getEmail(path);
            }//end if
            subject = autoAssignSubject;
        } else {
            subject = assignedSubject;
        }//end else
        // The system admin gets the mail only when neither an alias nor a single address was
        // found.
        if (issueCCs.isEmpty() && sender == null) sender = SystemAdmin.getEmail();
        if (sender != null) {
            issueCCs.add(sender);
        }//end if

        // Sent with the project template's address and the collected list; a send failure is only
        // logged.
        try {
            mailer.send(project.getEmailTemplate().getAddress(), issueCCs, subject, msg,
                false);
        } catch (Exception e) {
            Log.error(e);
        }//end catch
    }//end sendReply

    private void sendDefaultReply() {
        sendReply((String) null);
    }//end sendDefaultReply

    /**
     * Either adds a trail to an existing issue that matches this mail, or builds a new issue, and
     * then saves it. ignoreStates forces the project's new state and turns off the matching.
     */
    private void createIssue(Map fields, boolean updateFromProjectUser, boolean ignoreStates)
    throws DBException, InfoException {
        String subject = (String) fields.get(decode(""));
        // Title source: the field-map subject, else the mail subject, else a fixed text for blank
        // subjects. It is then cut to at most 255 UTF-8 units through splitUTF8.
        if (subject == null) {
            subject = mailBody.getSubject();
            if (subject == null || subject.trim().length() == 0) {
                subject = decode("");
            }//end if
        }//end if
        String baseTitle = StringUtil.splitUTF8(subject, 255, decode(""), true)[0];
        Issue newIssue = null;

        // Matching to an existing issue is only tried when the mail has several recipients (To and
        // CC both set, or either holding a ';'), the sender address contains '@', and the subject
        // is longer than four characters and starts with one of three fixed prefixes.
        boolean reassign = !ignoreStates
         && (((mailBody.getTo() != null && mailBody.getCC() != null)
             || ((mailBody.getTo() != null && mailBody.getTo().indexOf(';') != -1))
             || ((mailBody.getCC() != null && mailBody.getCC().indexOf(';') != -1)))
            && mailBody.getAddress() != null
            && mailBody.getAddress().indexOf('@') != -1
            && mailBody.getSubject() != null && mailBody.getSubject().length() > 4
            && (mailBody.getSubject().startsWith(decode(""))
                || mailBody.getSubject().startsWith(decode(""))
                || mailBody.getSubject().startsWith(decode(""))));
        if (reassign) {
            String refBTitle = baseTitle;
            if (baseTitle.startsWith(decode(""))
                || baseTitle.startsWith(decode(""))
                || baseTitle.startsWith(decode(""))) {
                // The first four characters are dropped so the query searches for the bare title
                // together with the sender's address.
                refBTitle = baseTitle.substring(4);
            }//end if
            Issue[] issues = QueryEntity.doQuery(project, new StringBuffer("")
                .append(refBTitle).toString(),
               new StringBuffer("")
                .append(mailBody.getAddress()).append("").toString());
            // The first issue found is reused only when every address containing '@' in its last
            // trail's CC list appears somewhere in the sender, To and CC text of this mail.
            if (issues != null && issues.length != 0) {
                StringBuffer addressBuffer = new StringBuffer(mailBody.getAddress())
                    .append("").append(mailBody.getTo())
                    .append("").append(mailBody.getCC());
                String addresses = addressBuffer.toString();
                for (int i = 0; i < issues.length; i++) {
                    issue : {
                        String[] ccArray = StringUtil.makeArray(
                            issues[i].getLastTrail().get(decode("")),
                            decode(""));
                        // An issue with an empty CC list is never reused.
                        if (ccArray == null || ccArray.length == 0) break issue;
                        boolean passed = true;
                        for (int k = 0; k < ccArray.length; k++) {
                            String cc = ccArray[k];
                            if (cc.indexOf('@') != -1 && addresses.indexOf(cc) == -1) {
                                passed = false; break;
                            }//end if
                        }//end for
                        if (passed) {
                            newIssue = issues[i]; break;
                        }//end if
                    }//end block: issue
                }//end for
            }//end if
        }//end if
        Trail newTrail = null;
        // With no match, a fresh issue gets an empty trail; a matched issue gets a trail copied
        // from its last one.
        if (newIssue == null) {
            newIssue = new Issue(project); newTrail = new Trail(newIssue);
        } else {
            newTrail = createTrail(newIssue);
        }//end else
        newIssue.addTrail(newTrail);
        setTrailDate(newTrail);
        // A matched issue keeps its copied state unless ignoreStates is set.
        if (ignoreStates || newTrail.get(Schema.STATE) == null) {
            newTrail.set(Schema.STATE, project.getNewState());
        }//end if
        // The title is only set when the issue has none, so a matched issue keeps its title.
        if (newIssue.getBase(decode("")) == null) newIssue.set(decode(""), baseTitle);
        // Unlike the update path, only non-null values are written to issue fields 0 to 60.
        for (int i = 0; i < 61; i++) {
            String fname  = FieldID.getName(i);
            String curVal = getFieldValue(newIssue, fname, fields);
            if (curVal != null) {
                newIssue.set(fname, curVal);
            }//end if
        }//end for
        // Project users are recorded by user name, other senders by display name.
        if (updateFromProjectUser) {
            newTrail.set(decode(""), mailBody.getUser());
        } else {
            newTrail.set(decode(""), mailBody.getName());
        }//end else

        String description = (String) fields.get(decode(""));
        // With includeHeader on, the raw mail header goes directly in front of the description,
        // with no separator between them.
        if (includeHeader) {
            if (description != null) {
                StringBuffer descriptionBuffer = new StringBuffer(mailBody.getHeader())
                    .append(description);
                description = descriptionBuffer.toString();
            } else {
                description = mailBody.getHeader();
            }//end if
        }//end if
        // When the mail has a date, the arrival date is set only on a matched issue, which already
        // has a non-zero id, and the current time plus a newline goes in front of the description.
        if (mailBody.getDate() != null) {
            if (newIssue.getId() != 0) {
                newIssue.setArrivedDate(mailBody.getDate().getTime());
            }//end if
            if (description != null) {
                StringBuffer descriptionBuffer = new StringBuffer()
                    .append(new Date()).append("\n")
                    .append(description);
                description = descriptionBuffer.toString();
            } else {
                description = new StringBuffer("")
                    .append(new Date())
                    .toString();
            }//end else
        }//end if

        // A fixed text is used when no description came from the body or the header.
        if (description == null) description = decode("");
        newTrail.set(decode(""), description);

        for (int i = 0; i < Schema.TRAIL_FIELDS.length; i++) {
            String field = Schema.TRAIL_FIELDS[i];
            if (Schema.STATE.equals(field)) continue;
            String curVal = getFieldValue(newIssue, field, fields);
            if (curVal != null) newTrail.set(field, curVal);
        }//end for
        String ccNotification = (String) fields.get(decode(""));
        //add the original sender to the CC email list if required
        String senderAddress = mailBody.getAddress();
        StringBuffer ccBuffer = null;
        String senderOfEmail = decode("");
        // For a non-user with an address, that address, with a fixed prefix, goes in front of the
        // CC list unless the list already contains it.
        if (senderAddress != null && (!updateFromProjectUser)) {
            senderOfEmail = new StringBuffer(senderOfEmail).append(senderAddress)
                .toString();
            ccBuffer = new StringBuffer();
            if (ccNotification != null) {
                ccBuffer.append(ccNotification);
                if (ccNotification.indexOf(senderOfEmail) == -1) {
                    ccBuffer.insert(0, ';').insert(0, senderOfEmail);
                }//end if
            } else {
                ccBuffer.append(senderOfEmail);
            }//end else
        }//end if
        // Mail CC entries are always added; mail To entries are only added when To holds more than
        // one address.
        ccBuffer = addRecipients(ccBuffer, mailBody.getCC(), false);
        ccBuffer = addRecipients(ccBuffer, mailBody.getTo(), true);

        if (ccBuffer != null) newTrail.set(decode(""), ccBuffer.toString());

        for (int i = 1; i <= 60; i++) {
            String fname  = decode("") + i;
            String curVal = getFieldValue(newIssue, fname, fields);
            if (curVal != null) newTrail.set(fname, curVal);
        }//end for
        applyAssignee(fields, newIssue, newTrail);
        // If applyAssignee left the field unset, the map value is used when the project grants it
        // access; otherwise the default assignee for the project's new state is used.
        if (newTrail.get(decode("")) == null) {
            String path = (String) fields.get(decode(""));
            if (path == null || !project.getAccess().hasAccess(path)) {
                String status = project.getNewState();
                path = newIssue.defaultAssignee(status, null);
            }//end if
            newTrail.set(decode(""), path);
        }//end if

        // Urgent mail raises the issue's priority.
        if (mailBody.isUrgent()) newIssue.setPriorityUrgent();
        attachFiles(newTrail);
        newIssue.setEmailSubmittedTrue();
        newIssue.save();
    }//end createIssue

    /**
     * True when the address is a project address, Mailer's default sender or a polled mailbox
     * address.
     */
    private boolean isProjectAddress(EmailAddress address) {
        return Project.isProjectEmail(address)
            || address.equals(Mailer.getDefaultFromAddress())
            || MailBoxDaemon.isMailBoxEmail(address);
    }//end isProjectAddress

    /**
     * Adds each listed address that is not a project address, skipping any already in the buffer
     * by substring test, and creates the buffer when it is null. A null address returns the buffer
     * unchanged.
     */
    private StringBuffer addRecipients(StringBuffer ccBuffer, String address, boolean validateAddress) {
        if (validateAddress) {
            // With validation on, a list without ';' (a single address) is skipped entirely.
            if (address != null && address.indexOf(';') == -1) return ccBuffer;
        }//end if
        if (address != null) {
            String[] ccArray = StringUtil.makeArray(address);
            for (int i = 0; i < ccArray.length; i++) {
                String cur = ccArray[i];
                if (!isProjectAddress(new EmailAddress(cur))) {
                    if (ccBuffer == null) ccBuffer = new StringBuffer(cur);
                    else if (ccBuffer.indexOf(cur) == -1) ccBuffer.append(';').append(cur);
                }//end if
            }//end for
        }//end if
        return ccBuffer;
    }//end addRecipients

    /**
     * emailedIssue selects creation rules: the host check is skipped and true is passed to the
     * other filter checks. The message passes only if every check passes; the checks stop at the
     * first failure and the rejection is logged.
     */
    private boolean isMessageRejected(boolean emailedIssue) {
        MailFilter filter = MailFilter.getFilter();
        String[] received = mailBody.getReceived();
        if ((emailedIssue || filter.isHostAllowed(received))
         && filter.checkMessageSize(rawMessage)
         && filter.checkFrom(mailBody.getFrom(), emailedIssue)
         && filter.checkSubject(mailBody.getSubject(), emailedIssue)
         && filter.checkReceived(received, emailedIssue)
         && filter.checkBody(mailBody.getText(), emailedIssue)) return false;
        Log.warn(new StringBuffer(decode(""))
            .append(mailBody.getTo())
            .append(decode(""))
            .append(mailBody.getFrom()).append(':')
            .append(' ')
            .append(mailBody.getSubject())
            .toString());
        return true;
    }//end isMessageRejected

    /**
     * Any exception from computing the value is turned into null, which callers treat as no new
     * value.
     */
    private String getFieldValue(Issue issue, String field, Map fields) {
        String value = null;
        try {
            value = issue.getNewValue(field, fields);
        } catch (Exception e) {}
        return value;
    }//end getFieldValue

    /**
     * Does nothing unless the project has an assignable field and the constructor was given a
     * sender assignee. The value is taken from the map if the field accepts it, else the sender
     * assignee if accepted, else the field default.
     */
    private void applyAssignee(Map field2Values, Issue issue, Trail curTrail) {
        Field field = project.getAssignableField();
        if (field == null || senderAssignee == null) return;
        String name = field.getName(), value = (String) field2Values.get(name);
        if (value == null || !field.contains(value)) {
            if (senderAssignee != null && field.contains(senderAssignee)) {
                value = senderAssignee;
            } else {
                value = field.getDefault();
            }//end else
        }//end if
        // An issue-level field is only written on an issue with id 0, and a trail-level field only
        // when the trail has no value yet, so an existing assignee is never overwritten here.
        if (project.isIssueField(name)) {
            if (issue.getId() == 0) issue.update(name, value);
        } else {
            if (curTrail.get(name) == null) {
                curTrail.set(name, value);
            }//end if
        }//end else
    }//end applyAssignee

    /**
     * Each mail attachment becomes a File with its name, type and content, and the whole list is
     * set on the given trail.
     */
    private void attachFiles(Trail newTrail) {
        Collection attachments = mailBody.getAttachments();
        if (attachments != null && !attachments.isEmpty()) {
            List files = new ArrayList(attachments.size());
            for (Iterator iter = attachments.iterator(); iter.hasNext();) {
                MailBody.Attachment attach = (MailBody.Attachment) iter.next();
                File file = new File(attach.getName(), attach.getType(),
                    attach.getContent());
                files.add(file);
            }//end for
            newTrail.setFiles(files);
        }//end if
    }//end attachFiles

    /**
     * Without any issue id, or with a null quote marker, every line is used. Otherwise the scan
     * stops at the first line holding one of two fixed markers, the quote marker or any of the
     * quote markers. That line is kept, cut before the marker, only if the marker starts at column
     * 2 or later. For example, a marker at column 7 on the third line gives a count of 3 and keeps
     * the line's first seven characters; a marker at column 0 on that line gives a count of 2.
     */
    private int countBodyLines() {
        //without an issue id or a quote marker the whole text is used
        if ((issueId == 0 && issueIds == null) || quoteMarker == null) {
            return lines.length;
        }

        int count = 0;
        int markerIndex = -1;
        String line = null;
        // An empty quote marker would match every line, so it is only searched for when it has
        // text.
        boolean quoteMarkerExists = quoteMarker.length() > 0;
        boolean quoteMarkersExist=quoteMarkers!=null && quoteMarkers.length>0;

        for (int i = 0; i < lines.length; i++, count++) {
            line=lines[i];
            if((markerIndex = line.indexOf(decode(""))) != -1
               || (markerIndex = line.indexOf(decode(""))) != -1){
                //keep the text in front of the marker
                if(markerIndex > 1){
                    lines[i] = line.substring(0, markerIndex);
                    count ++;
                }
                break;
            }
            if (quoteMarkerExists) {
                int index = line.indexOf(quoteMarker);
                if (index != -1) {
                    if (index > 1) {
                        lines[i] = line.substring(0, index);
                        count++;
                    }//end if
                    break;
                }//end if
            }//end if
            if (quoteMarkersExist) {
                for (int j = 0; j < quoteMarkers.length; j++) {
                    int index = line.indexOf(quoteMarkers[j]);
                    if (index != -1) {
                        if (index > 1) {
                            lines[i] = line.substring(0, index);
                            count++;
                        }//end if
                        // Returns right away instead of breaking, with the same count as a break.
                        return count;
                    }//end if
                }//end for
            }//end if
        }//end for
        return count;
    }//end countBodyLines

    /**
     * The id start is found after the project's subject template text up to a fixed marker.
     * Failing that, the lowercased subject is searched for each body marker in turn, and the first
     * one found wins. An id start at position 0 is ignored.
     */
    private void parseSubjectId(String subjectLine) {
        if (subjectLine == null || subjectLine.length() <= 0) return;
        int index = -1;
        String emailSubjectTemplate = project.getEmailTemplate().getSubject();
        if (emailSubjectTemplate != null) {
            int markerIndex = emailSubjectTemplate.indexOf(decode(""));
            if (markerIndex != -1) {
                String prefix = emailSubjectTemplate.substring(0, markerIndex);
                if ((index = subjectLine.indexOf(prefix)) != -1) {
                    index += prefix.length();
                }//end if
            }//end if
        }//end if
        if (index == -1) {
            subjectLine = subjectLine.toLowerCase();
            for (int i = 0; i < bodyMarkers.length; i++) {
                String marker = bodyMarkers[i];
                if ((index = subjectLine.indexOf(marker)) != -1) {
                    index += marker.length(); break;
                }//end if
            }//end for
        }//end if

        if (index > 0) {
            StringTokenizer tokens = new StringTokenizer(subjectLine.substring(index),
                decode(""));
            while (tokens.hasMoreTokens()) {
                // The first token whose leading number is positive becomes issueId;
                // parseLeadingInt returns 0 for text, and negative numbers are also passed over.
                if ((this.issueId = parseLeadingInt(tokens.nextToken())) > 0) {
                    return;
                }//end if
            }//end while
        }//end if
    }//end parseSubjectId

    /**
     * The first pass takes a single id from the first line holding a fixed marker; this header id
     * overrides the subject id. The second pass reads a list of ids followed by state words from
     * another marked line.
     */
    private void parseHeaders(Map fields) {
        int issueId = 0;
        String line = null;
        for (int i = 0; i < lines.length; i++) {
            line = lines[i];
            // A marked line without a second fixed text is treated as wrapped and joined with the
            // next line, which is then skipped by the loop.
            if (line.indexOf(decode("")) != -1
                    && line.indexOf(decode("")) == -1
                    && i < lines.length - 1) {
                line = new StringBuffer(line)
                    .append(lines[++i])
                    .toString();
            }//end if
            int index = 0;
            if ((index = line.indexOf(decode(""))) != -1) {
                String plus = null;
                // A line that ends in a digit may have the rest of the number on a following line;
                // findDigitLine looks for it.
                if (Character.isDigit(line.charAt(line.length() - 1))) {
                    plus = findDigitLine(line.indexOf(decode("")),
                        i, lines, 0);
                }//end if
                if (plus != null) {
                    line = new StringBuffer(line)
                        .append(plus)
                        .toString();
                }//end if
                int end = index + decode("").length();
                issueId = parseNumberAt(line, end);
                // Only the first marked line is used, even when no number could be read from it.
                break;
            }//end if
        }//end for

        // A header id of 0 leaves the subject id; a different non-zero id replaces it and the
        // conflict is logged.
        if (issueId != 0 && issueId != this.issueId) {
            if (this.issueId != 0) {
                Log.info(
                    decode("")
                        + this.issueId
                        + decode("")
                        + issueId);
            }//end if
            this.issueId = issueId;
        }//end if

        for (int i = 0; i < lines.length; i++) {
            line = lines[i];
            int index = 0;
            if ((index
                    = line.toLowerCase().indexOf(
                        decode(""))) != -1) {
                String value = extractValue(line, index + decode("").length());
                StringTokenizer tokens = new StringTokenizer(value, decode(""));
                int count = tokens.countTokens();
                if (count > 0) {
                    // The array has one slot per token, so word slots stay 0. Example: tokens 12,
                    // 15 and closed give [12, 15, 0] and the requested state "closed".
                    issueIds = new int[count];
                    StringBuffer extra = null;
                    String nextToken = null;
                    int cur = 0, currentId = 0;
                    while (tokens.hasMoreTokens()) {
                        nextToken = tokens.nextToken();
                        currentId = parseLeadingInt(nextToken);
                        // The list is discarded, and the search goes on to later lines, when it
                        // does not start with a number or when a number follows a word, for
                        // example the tokens 12, closed and 15.
                        if ((cur == 0 && currentId == 0)
                             || (cur > 0 && extra != null && currentId != 0)) {
                            issueIds = null;
                            break;
                        }//end if
                        issueIds[cur] = currentId;
                        if (cur > 0 && currentId == 0) {
                            if (extra == null) {
                                extra = new StringBuffer();
                            } else {
                                extra.append(' ');
                            }//end else
                            extra.append(nextToken);
                        }//end if
                        cur++;
                    }//end while
                    if (extra != null) {
                        fields.put(Schema.STATE, extra.toString());
                    }//end if
                }//end if
                if (issueIds != null) break;
            }//end if
        }//end for

        // Only a single token collapses to issueId; "12 closed" keeps the two-slot list [12, 0]
        // and goes through the multi-issue branch.
        if (issueIds != null && issueIds.length == 1) {
            if (issueIds[0] != 0) this.issueId = issueIds[0];
            issueIds = null;
        }//end if
    }//end parseHeaders

    /**
     * Looks at the next line and, if that one is blank or cut away, at the one after; level 2 ends
     * the search. The line is cut at the same column as the marker in the header line, or, for a
     * quoted line starting with '>', two characters past a fixed marker in it. A line shorter than
     * that column becomes null.
     */
    private String findDigitLine(
        int offset,
        int startIndex,
        String[] lines,
        int level)
    {
        if (level >= 2 || startIndex >= lines.length - 1) return null; //at most two levels
        String line = lines[++startIndex];
        if (line != null) {
            if (offset == -1 && line.length() > 0  && line.charAt(0) == '>') {
                offset = line.indexOf(decode(""));
                if (offset != -1) {
                    offset += 2;
                }//end if
            }//end if
            if (offset > 0) {
                line = offset > line.length() ? null : line.substring(offset);
            }//end if
        }//end if
        // A line starting with a digit is returned to be appended; a null or blank line moves one
        // line further; any other text ends the search with null.
        return (line != null && line.length() > 0 && Character.isDigit(line.charAt(0)))
            ? line
            : (line == null || line.trim().length() == 0
               ? findDigitLine(offset, startIndex, lines, ++level)
               : null);
    }//end findDigitLine

    /**
     * Only the first bodyLineCount lines are read. A line with '$' before '=' is a field line;
     * every other line becomes part of the description.
     */
    private void parseFieldLines(Map fields) {
        //$field$=value lines go into the map, all other lines make up the description
        StringBuffer bodyBuff = new StringBuffer();
        for (int i = 0; i < bodyLineCount; i++) {
            String line = lines[i];
            int index1 = line.indexOf('$');
            int index2 = line.indexOf('=');
            int index3 = -1;
            if (index1 != -1 && index2 > index1) {
                // The name ends at the second '$' if that comes before '=', else at '='. Both
                // "$Priority$ = High" and "$Priority = High" give the name Priority and the value
                // High.
                if ((index3 = line.indexOf('$', index1 + 1)) == -1 || index3 > index2) {
                    index3 = index2;
                }//end if
                String field = line.substring(index1 + 1, index3).trim();
                field = resolveFieldName(field);
                // A field line naming the id field sets issueId only when no id was found earlier,
                // and a non-numeric value gives 0.
                if (decode("").equals(field) && this.issueId == 0) {
                    String value = line.substring(index2 + 1).trim();
                    if (value.length() > 0) {
                        this.issueId = parseLeadingInt(value);
                    }
                } else {
                    // Enabled fields store their sanitized value when it is not empty; one extra
                    // fixed name is stored under a fixed key; lines naming unknown fields stay in
                    // the description.
                    if (project.isFieldEnabled(field)) {
                        String value = HtmlParser.sanitize(line.substring(index2 + 1).trim());
                        if (value != null && value.length() > 0) {
                            fields.put(field, value);
                        }//end if
                    } else if (field.equalsIgnoreCase(decode(""))) {
                        String value = HtmlParser.sanitize(line.substring(index2 + 1).trim());
                        if (value != null && value.length() > 0) {
                            fields.put(decode(""), value);
                        }//end if
                    } else {
                        bodyBuff.append(line).append(lineSeparator);
                    }//end else
                }//end else
            } else {
                bodyBuff.append(line).append(lineSeparator);
            }//end else
        }//end for

        // The description is sanitized and trimmed, and stored only when some text is left.
        String description = HtmlParser.sanitize(bodyBuff.toString().trim());
        if (description != null && description.length() > 0) {
            // When the text holds '<' and '>', contains two fixed substrings and lacks two others,
            // a fixed text is appended.
            if (description.indexOf('<') != -1 && description.indexOf('>') != -1) {
                String ciDescription = description.toLowerCase();
                if (ciDescription.indexOf(decode("")) != -1
                        && ciDescription.indexOf(decode("")) != -1
                        && ciDescription.indexOf(decode("")) == -1
                        && ciDescription.indexOf(decode("")) == -1) {
                    description = new StringBuffer(description)
                        .append(decode(""))
                        .toString();
                }//end if
            }//end if
            fields.put(decode(""), description);
        }//end if
    }//end parseFieldLines

    /**
     * Matches a written field name to a project field: one fixed alias, ignoring case, comes
     * first, then an exact name, then the same name ignoring case, then a field label ignoring
     * case. The first field in project order wins, and an unmatched name comes back unchanged.
     */
    private String resolveFieldName(String field) {
        if (decode("").equalsIgnoreCase(field)) {
            return decode("");
        }//end if
        String[] fields = project.getFields();
        int i;
        for (i = 0; i < fields.length; i++) {
            if (fields[i].equals(field)) return fields[i];
        }//end for
        for (i = 0; i < fields.length; i++) {
            if (fields[i].equalsIgnoreCase(field)) return fields[i];
        }//end for
        if (project.getFieldBase() == null) return field;
        for (i = 0; i < fields.length; i++) {
            String fieldName = project.getFieldBase().getLabel(fields[i]);
            if (fieldName.equalsIgnoreCase(field)) return fields[i];
        }//end for
        return field;
    }//end resolveFieldName

    /**
     * Parses the text before the first space: "42 crash" gives 42, "-3" gives -3, and "42x" or an
     * empty string gives 0.
     */
    private int parseLeadingInt(String str) {
        try {
            int index = str.indexOf(' ');
            if (index != -1) str = str.substring(0, index);
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return 0;
        }//end catch
    }//end parseLeadingInt

    /**
     * Reads only the leading digits of the extracted value: "123abc" gives 123. No digits, or too
     * many for an int, such as 99999999999, gives 0.
     */
    private int parseNumberAt(String line, int index) {
        char[] issueIdChars = extractValue(line, index).toCharArray();
        StringBuffer buff = new StringBuffer();
        char c;
        for (int i = 0; i < issueIdChars.length; i++) {
            c = issueIdChars[i];
            if (Character.isDigit(c)) buff.append(c);
            else break;
        }//end for
        try {
            return Integer.parseInt(buff.toString());
        } catch (NumberFormatException e) {
            return 0;
        }//end catch
    }//end parseNumberAt

    /**
     * Takes the text from offset on, cuts it at the first double quote, single quote, '<', '>',
     * tab or form feed, and drops one leading space. For example, the text ` 42">` becomes "42".
     * The offset must not be past the end of the line.
     */
    private String extractValue(String line, int offset) {
        String value = line.substring(offset);
        int index1 = value.indexOf('"');
        if (index1 != -1) value = value.substring(0, index1);
        int index2 = value.indexOf('\'');
        if (index2 != -1) value = value.substring(0, index2);
        int index3 = value.indexOf('<');
        if (index3 != -1) value = value.substring(0, index3);
        int index4 = value.indexOf('>');
        if (index4 != -1) value = value.substring(0, index4);
        int index5 = value.indexOf('\t');
        if (index5 != -1) value = value.substring(0, index5);
        int index6 = value.indexOf('\f');
        if (index6 != -1) value = value.substring(0, index6);
        return value.length() > 0 && value.charAt(0) == ' '
               ? value.substring(1)
               : value;
    }//end extractValue

    //for testing
    public static void main(String[] args) throws Exception {
        // Reads a message file path and a project name from the arguments, with fixed defaults. It
        // runs the parse steps in the same order as save and prints the results, including both
        // filter modes, without saving anything.
        String filename = args != null && args.length > 0
          && args[0].trim().length() > 0 ? args[0] : decode("");
        String projectname = args != null && args.length > 1
            ? args[1] : decode("");

        String content = null;
        content = FileUtil.read(filename, null);
        EmailedIssue ei = new EmailedIssue(projectname, null, content);

        System.out.println(decode("")
            + ei.mailBody.getEmailAddress().getAddress()
            + "");
        System.out.println(decode("")
            + ei.isProjectAddress(ei.mailBody.getEmailAddress())
            + "");
        ei.parseSubjectId(ei.mailBody.getSubject());
        System.out.println(decode("") + ei.issueId);
        HashMap subjectFieldValues=new HashMap();
        ei.parseHeaders(subjectFieldValues);
        System.out.println(
            decode("")+ei.issueId+"");
        ei.bodyLineCount = ei.countBodyLines();
        System.out.println(decode("")
            + ei.bodyLineCount
            + "");
        ei.parseFieldLines(subjectFieldValues);

        Iterator iter = ei.mailBody.getAttachments().iterator();
        System.out.println(decode(""));
        while (iter.hasNext())
        {
            MailBody.Attachment attach = (MailBody.Attachment) iter.next();
            System.out.println(decode("")
                + attach.getName()
                + "");
            System.out.println(decode("")
                + attach.getType()
                + "");
        }//end while
        System.out.println(decode("")
            + ei.isMessageRejected(false));
        System.out.println(decode("")
            + ei.isMessageRejected(true));
    }//end main

    //unmasks the string literals of this class
    private static String decode(String s) {
        // Each character is XORed with a key that repeats every five positions, so the length
        // stays the same and applying it twice gives back the input.
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 18;
                    break;
            }//end switch
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }//end decode

}//end EmailedIssue
