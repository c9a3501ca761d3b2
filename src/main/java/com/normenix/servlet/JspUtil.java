/*
 * Builds the HTML and JavaScript fragments and does the request and response chores used by the
 * JSP pages of an issue-tracking web application. Its jobs are parsing issue ids, checking view
 * and create rights, writing localized error text into the page writer, rendering issue tables and
 * download links, and generating client-side scripts that disable, hide or require form fields as
 * other fields change. Field rules merge project settings with AdditionalPermission, and any
 * failure from AdditionalPermission is swallowed so the project's own answer stands. Charset,
 * frame-busting script and similar settings are read once into static fields at class load, in
 * textual order, and every fixed text piece passes through decodeString before use.
 */
package com.normenix.servlet;

import com.normenix.bean.FieldEdit;
import com.normenix.bean.File;
import com.normenix.bean.Filter;
import com.normenix.bean.Issue;
import com.normenix.bean.IssueForm;
import com.normenix.bean.IssueList;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.Schema;
import com.normenix.bean.Workflow;
import com.normenix.security.ldap.Ldap;
import com.normenix.util.ArrayUtil;
import com.normenix.util.DateFormater;
import com.normenix.util.Env;
import com.normenix.util.Field;
import com.normenix.util.FileNameEncoder;
import com.normenix.util.HtmlParser;
import com.normenix.util.InfoException;
import com.normenix.util.Label;
import com.normenix.util.ListMaker;
import com.normenix.util.MessageCode;
import com.normenix.util.NumberFormater;
import com.normenix.util.StringUtil;
import com.normenix.util.SystemProperties;
import com.normenix.util.URLEncoder;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class JspUtil {
    protected static final String emptyPrefix = "";
    protected static final String emptySuffix = "";
    private static final String emptyAttr = "";
    private static final String emptyValue = "";       private static final String emptyTag = "";    private static final String emptyLabel = "";        private static final String emptyKey = "";
    private static final String emptyParam = "";        private static final String emptyText = "";
    private static final String emptyMark = "";
    private static final String emptyName = "";
    
    
    /**
     * Both limits come from system properties read once at class load, and each falls back to 5
     * when its property is unset. maxFieldColumns caps how many project fields become columns in
     * getObjectFieldContent, and maxListedIssues caps how many issues get a full row there before
     * the rest are listed as bare links.
     */
    private static final int maxFieldColumns = SystemProperties.getPropertyAsInteger(decodeString(""), 5);    
    private static final int maxListedIssues = SystemProperties.getPropertyAsInteger(decodeString(""), 5);
    
    
    private static final String charset;
    static {   
        charset = Env.getCharset();
    }    
    
    private static String formAcceptCharset;
    private static String javascriptEscape;
    static {
        // With no charset, the form attribute is left empty. With one, the charset name is wrapped
        // in double quotes after a fixed prefix, so a charset of UTF-8 ends the fragment with
        // "UTF-8" in quotes. javascriptEscape is chosen by the same test, and
        // getDependencyInnerRefresh embeds it in its generated calls.
        if (charset == null) {
            formAcceptCharset = emptyText;
            javascriptEscape=decodeString("");        
        } else {
            formAcceptCharset = new StringBuffer(decodeString("")).append('"').append(charset).append('"')
                .toString();
            javascriptEscape = decodeString("");   
        }        
    }    
    
    private static String javascriptFrameBust;  
    /**
     * Read once at class load. A null value means the property is unset, and setXFrameOptions then
     * adds no header, so changing the property needs a restart to take effect.
     */
    private static final String xFrameOptions = SystemProperties.getProperty(decodeString(""));
    static {
        // The configured pattern has three outcomes. A blank or absent value leaves the field
        // null. A value matching a fixed keyword, compared ignoring case, stores emptyText so that
        // no script is emitted. Any other value longer than 16 characters is embedded between
        // fixed script pieces. A non-keyword pattern of 16 characters or fewer is neither used nor
        // stored, so it also leaves the field null.
        String pattern = SystemProperties.getProperty(decodeString(""));
        if ((pattern != null) && (pattern.trim().length() > 0)) {
            if (pattern.equalsIgnoreCase(decodeString(""))) {
                javascriptFrameBust = emptyText;
            } else {
                if (pattern.length() > 16) {
                    javascriptFrameBust = 
                        new StringBuffer().append(decodeString("")).append(decodeString(""))
                        .append(decodeString(""))
                        .append(decodeString(""))                
                        .append(decodeString(""))
                        .append(decodeString("")).append(pattern).append(decodeString("")).append(decodeString(""))
                        .append(decodeString("")).append(decodeString(""))
                        .append(decodeString(""))
                        .append(decodeString(""))                
                        .append(decodeString("")).append(decodeString(""))
                        .append(decodeString("")).append(decodeString("")).append(decodeString("")).toString();                                            
                }
            }
        }
        // Reached when no pattern is set, when it is blank, or when it was too short to use. For
        // example, a 10-character pattern lands here and the default script replaces it. The
        // keyword case already holds a non-null emptyText, so it is not overwritten.
        if (javascriptFrameBust == null) {
            javascriptFrameBust = 
                new StringBuffer().append(decodeString("")).append(decodeString(""))
                .append(decodeString(""))
                .append(decodeString(""))                
                .append(decodeString("")).append(decodeString("")).append(decodeString("")).toString();      
        }
    }    
    
    
    /**
     * Both autocomplete settings are read once at class load. Their getters substitute emptyValue
     * when a property is unset, so templates that print the result never print the text null.
     */
    private static final String autoCompleteValue = SystemProperties.getProperty(decodeString(""));    
    public static String getAutoComplete() {
        return (autoCompleteValue == null) ? emptyValue : autoCompleteValue;
    }
    
    private static final String loginAutoCompleteValue = SystemProperties.getProperty(decodeString(""));
    public static String getLoginAutoComplete() {
        return (loginAutoCompleteValue == null) ? emptyValue : loginAutoCompleteValue;
    }    

    private static String javascriptJvm;    
    static {
        // Built once at class load from fixed pieces only. getJavascriptJvm therefore returns the
        // same String instance on every call.
        javascriptJvm = new StringBuffer().append(decodeString("")).append(decodeString(""))
            .append(decodeString(""))
            .append(decodeString(""))
            .append(decodeString("")).append(decodeString(""))
            .append(decodeString("")).toString();       
    }    
    
    /**
     * getQueryRawDate picks from these by index. Index 2 is for durations that are whole weeks, 0
     * for whole days, 1 for whole hours, and 3 for everything else expressed in minutes. The array
     * is also handed out unchanged by getQueryAgeUnit.
     */
    private static final String[] queryAgeUnits = {decodeString(""), decodeString(""), decodeString(""),
        decodeString("")};
    private static final String[] reportTimeUnits = {decodeString(""), decodeString(""), decodeString(""),
        decodeString("")};
    /**
     * These option-value arrays are paired by position with the label names built in
     * getQueryDateOp, getQueryAgeOp, getQueryAgeOp3, getReminderCdtOp and getQuerySortOrder. Each
     * array has the same length as the names array it is paired with: three, two, three, two and
     * three.
     */
    private static final String[] queryDateOps = {decodeString(""), "", ""};
    private static final String[] queryAgeOps = {decodeString(""), ""};
    private static final String[] reminderCdtOps = {"", ""};
    private static final String[] querySortOrders = {"", "", ""};
    private static final String blankText = "";
    private static final String blankValue = "";
    
    /**
     * Returns def when the parameter is missing, blank after trimming, or not a valid int. " 42 "
     * gives 42, "4x" gives def, and a value beyond the int range gives def because
     * Integer.parseInt throws and the exception is ignored.
     */
    public static int getParameterAsInteger(HttpServletRequest request, String name, int def) {
        int retval=def;
        String value=request.getParameter(name);
        if (value != null) {
            value = value.trim();
            if (value.length()>0) {
                try {
                    retval=Integer.parseInt(value);
                } catch (NumberFormatException e) {
                }
            }
        }
        return retval;
    }
    
    
    public static int getIssueEntryId(HttpServletRequest request, Writer writer) throws IOException {
        return getIssueEntryId(request, writer, false);
    }    
    
    
    /**
     * Returns the positive id from a fixed request parameter, or 0 after writing a localized
     * message into writer, so callers only need to test for 0. With newline true, the message
     * follows a plain prefix. With newline false, it is wrapped by ServletUtil.formatMessage
     * between an opening and a closing piece. For example, "12" gives 12, while "abc" writes the
     * parse message and gives 0.
     */
    public static int getIssueEntryId(HttpServletRequest request, Writer writer, boolean newline) throws IOException {
        int id=0;
        
        String param = request.getParameter(decodeString(""));
        
        try {
            id = StringUtil.toInt(param);
        } catch (NumberFormatException e) {
            
            // The localized template gets the raw parameter substituted in by StringUtil.replace,
            // so the message shows the user exactly what was sent.
            String info = StringUtil.replace(
                MessageCode.get(decodeString(""), SessionUtil.getLanguage(request.getSession())),
                param);
            if (newline) {                
                writer.write(decodeString(""));
                writer.write(HtmlParser.sanitizeOut(info));    
            } else {
                writer.write(decodeString(""));
                writer.write(ServletUtil.formatMessage(info, decodeString("")));
                writer.write(decodeString(""));
            }
            return 0;
        }

        // A value that parses but is not positive, such as 0 or -3, is rejected with a second
        // message. Together with the catch above, 0 is the single failure signal.
        if (id <= 0) {
            
            String info = StringUtil.replace(
                MessageCode.get(decodeString(""), SessionUtil.getLanguage(request.getSession())),
                param);
            if (newline) {               
                writer.write(decodeString(""));
                writer.write(info);    
            } else {
                writer.write(decodeString(""));
                writer.write(ServletUtil.formatMessage(info, decodeString("")));
                writer.write(decodeString(""));
            }
            return 0;
        }
        
        return id;         
    }    
    
    public static boolean isViewIssueAllowed(HttpSession session, Person person, int issueId, Writer writer)
        throws IOException {    
        return isViewIssueAllowed(session,person,issueId,writer,false);
    }
    
    /**
     * Delegates the decision to Person.viewAllowed. When access is denied, it writes a localized
     * message with the issue id substituted, using the same two layouts as getIssueEntryId, and
     * returns false. Writing the message here means a caller only has to stop rendering when false
     * comes back.
     */
    public static boolean isViewIssueAllowed(HttpSession session, Person person, int issueId, Writer writer, boolean newline)
        throws IOException {
        
        boolean allowed = person.viewAllowed(issueId);
        if (allowed) {
            return true;
        }
        
        String info = StringUtil.replace(
            MessageCode.get(decodeString(""), SessionUtil.getLanguage(session)),
            Integer.toString(issueId));
        if (newline) {
            writer.write(decodeString(""));
            writer.write(info);
        } else {
            writer.write(decodeString(""));
            writer.write(ServletUtil.formatMessage(info, decodeString("")));
            writer.write(decodeString(""));
        }
        return false;
    }

    public static boolean isCreateIssueAllowed(HttpSession session, Person person, Writer writer)
        throws IOException {
        
        // Checks a single named permission on the person. Unlike the view check, there is no
        // newline variant, so the denial message always uses the formatMessage layout.
        boolean allowed = person.isAllowed(decodeString(""));
        if (allowed) {
            return true;
        }
        
        writer.write(decodeString(""));
        writer.write(ServletUtil.formatMessage(
            MessageCode.get(decodeString(""), SessionUtil.getLanguage(session)),
            decodeString("")));
        writer.write(decodeString(""));
            
        return false;
    }  
    
    public static Issue loadIssue(HttpSession session, Project project, int id, Writer writer)
        throws IOException {
        return loadIssue(session, project, id, writer, false);
    }
    
    /**
     * Returns the issue loaded by Issue.load, or null if loading throws. On failure the error is
     * reported to the page as well as the log. The exception's own message is shown when it has
     * one; otherwise a localized default is used, because a null message would write nothing
     * useful.
     */
    public static Issue loadIssue(HttpSession session, Project project, int id, Writer writer, boolean newline)
        throws IOException {
        
        Issue issue=null;
        
        try {
            issue = Issue.load(project, id);
        } catch (Exception e) {
            // InfoException is logged at info level as an expected, message-only condition. Every
            // other exception is passed whole to Log.error.
            if (e instanceof InfoException) {
                Log.info(e.getMessage());
            } else {
                Log.error(e);
            }
            
            String info=e.getMessage();
            if (info == null) {
                info = MessageCode.get(decodeString(""),
                    SessionUtil.getLanguage(session));           
            }
            if (newline) {                    
                writer.write(decodeString(""));
                writer.write(info);
            } else {
                writer.write(decodeString(""));
                writer.write(ServletUtil.formatMessage(info, decodeString("")));
                writer.write(decodeString(""));
            }
        }
        return issue;        
    }

    /**
     * The user part is appended only when userId is non-null and non-empty. A null or empty user
     * therefore yields just the project parameter, never a dangling separator.
     */
    public static String getHeaderQueryString(String projectId, String userId) {
        StringBuffer buf = new StringBuffer()
            .append(decodeString("")).append('=').append(projectId);
        if (userId != null && userId.length() > 0) {
            buf.append(decodeString("")).append(userId);
        }
        return buf.toString();
    }    
    
    /**
     * Wraps a non-empty value between a fixed prefix and a closing quote plus '>' to form a piece
     * of markup. A null or empty value yields emptyText, so callers can append the result
     * unconditionally.
     */
    public static String getRequestorFormString(String value) {
        if (value != null && value.length() > 0) {
            return new StringBuffer(decodeString("")).append(value).append('"').append('>').toString();
        }
        return emptyText;
    }
    
    /**
     * Renders a table of the issues in objects, a map from Integer issue id to Issue, for one
     * project. It returns null when projectId is null or the project is not persisted, and
     * emptyText when the map is null or empty. The header has an id column plus up to
     * maxFieldColumns field columns. The first maxListedIssues issues get a full row each, and any
     * remaining ids are collected as space-separated links in one spanning cell.
     */
    public static String getObjectFieldContent(
        Label label, Set roles,
        String projectId, Map objects) {
        
        if (projectId == null) return null;
        
        Project project = Project.getInstance(projectId);
        if (!project.isPersisted()) return null;
        
        if (objects == null || objects.isEmpty()) return emptyText;
               
        int max = maxListedIssues;
        
        
        String fields[] = project.getFields();
        
        // With 8 project fields and the default limit of 5, needColumns is 5. With 3 fields it is
        // 3, so the header and every row always have the same column count.
        int needColumns = fields.length < maxFieldColumns ? fields.length : maxFieldColumns;
        
        StringBuffer buf = new StringBuffer();
        
        buf.append(decodeString(""));
        buf.append(decodeString(""));
        buf.append(decodeString(""))
           .append(label.get(decodeString(""), projectId))
           .append(decodeString(""));
        
        for (int i = 0; i < needColumns; i++) {
            buf.append(decodeString(""))
               .append(label.get(fields[i], projectId))
               .append(decodeString(""));
        }
        buf.append(decodeString(""));
        
        int num = 0;
        // Rows follow the map's key iteration order. Every key must be an Integer and every value
        // an Issue or null, otherwise the casts throw ClassCastException.
        Iterator iter = objects.keySet().iterator();
        while (iter.hasNext()) {
            Integer key = (Integer) iter.next();
            
            if (num < max) {                
                Issue issue = (Issue) objects.get(key);
                // An entry whose id is still 0 is loaded on demand using the map key. If that load
                // fails, only a warning is logged and the row is still rendered from whatever the
                // Issue object holds.
                if (issue != null && issue.getId() == 0) {
                    try {
                        issue.load(key.intValue());
                    } catch (Exception e) {
                        Log.warn(e.getMessage());
                    }
                }
                
                // The continue also skips num++, so null entries do not use up a row slot. With
                // max 5 and one null among eight keys, five real issues still get full rows and
                // two go to the overflow links.
                if (issue == null) {
                    continue;
                }
                
                buf.append(decodeString(""));
                buf.append(decodeString("")).append(decodeString(""))
                    .append(projectId).append('&').append( decodeString("")).append('=')
                    .append(key).append('"').append('>')
                    .append(key).append(decodeString("")).append(decodeString(""));
                
                for (int i = 0; i < needColumns; i++) {
                    String field = fields[i];                
                    Field f = project.getField(field);                                     
                    
                    buf.append(decodeString(""));
                    // Each cell is filled one of four ways. A field the roles may not see gets a
                    // fixed placeholder. A URL field gets the issue's link markup. A text-area
                    // field goes through HtmlParser.toHtml. Any other field has its display value
                    // tag-escaped.
                    if (!project.isFieldEnabled(field, roles)) {
                        buf.append(decodeString(""));                
                    } else if (f.isURLField()) {
                        buf.append(issue.getLink(field));
                    } else if (f.isTextAreaField()) {
                        buf.append(HtmlParser.toHtml(issue.get(field)));
                    } else {
                        buf.append(HtmlParser.escapeTag(
                            issue.getDisplay(field)));   
                    }
                    buf.append(decodeString(""));
                }
                buf.append(decodeString(""));                
            } else {
                // The overflow cell is opened exactly once, when num first reaches max. Its span
                // is needColumns + 1, so it covers the id column plus every field column. Each
                // later key adds one link followed by a space.
                if (num == max) {
                    buf.append(decodeString("")).append(decodeString(""))
                    .append(needColumns+1).append('>'); 
                }
                buf.append(decodeString(""))
                    .append(projectId).append('&').append( decodeString("")).append('=')
                    .append(key).append('"').append('>')
                    .append(key).append(decodeString("")).append(' ');
            }
            num++;
        }
 
        // Only the overflow branch ends its output with a space. Finding a trailing space
        // therefore means the spanning cell was opened, and it is closed here before the final
        // closing piece.
        if (buf.charAt(buf.length() - 1) == ' ') {
            buf.append(decodeString(""));
        }
        
        buf.append(decodeString(""));
        
        return buf.toString();       
    }    
    
    
    public static boolean isUserStatusEnabled() {
        return Project.Edition.userstatus();
    }      
    
    
    public static String getApplet(ServletContext application) {
        // Both getters return what is stored in the application context under a fixed attribute
        // name, or null when nothing was stored there.
        return (String) application.getAttribute(decodeString(""));
    }

    public static Object getCrons(ServletContext application) {
        return application.getAttribute(decodeString(""));
    }
    
    public static boolean isLdapEnabled() {
        return Ldap.isEnabled();
    }
  
    
    
    public static boolean needReloadPage(HttpServletRequest request) {        
        // Returns true only when the named request header is present and exactly equals one of two
        // fixed values. The comparison is case-sensitive, and a missing header gives false.
        String cacheControl = request.getHeader(decodeString(""));        
        return (cacheControl != null && (cacheControl.equals(decodeString("")) 
            || cacheControl.equals(decodeString("")))); 
    }
    
    
    public static String getFormAcceptCharset() {
        return formAcceptCharset;
    }

    public static String getJavascriptEscape() {
        return javascriptEscape;
    }
    
    /**
     * Rebuilt on every call because the embedded labels depend on the passed Label. It inlines
     * localized texts with the date pattern, date separator and decimal separator from
     * DateFormater and NumberFormater, so client-side checks use the server's formats.
     */
    public static String getJavascriptConstants(Label label) {
        return new StringBuffer()
            .append(decodeString("")).append(decodeString(""))
            .append(decodeString(""))            
            .append(label.get(decodeString(""))).append(decodeString(""))
            .append(label.get(decodeString(""))).append(decodeString(""))
            .append(label.get(decodeString("")))
            .append(decodeString(""))
            .append(label.get(decodeString(""))).append(decodeString(""))
            .append(label.get(decodeString(""))).append(decodeString(""))
            .append(label.get(decodeString(""))).append(decodeString(""))
            .append(label.get(decodeString(""))).append(decodeString(""))
            .append(label.get(decodeString(""))).append(decodeString(""))
            .append(label.get(decodeString(""))).append(decodeString(""))
            .append(label.get(decodeString("")))
            .append(decodeString(""))
            .append(label.get(decodeString("")))      
            .append(decodeString(""))
            .append(label.get(decodeString("")))
            .append(decodeString(""))
            .append(decodeString(""))
            .append(label.get(decodeString(""))).append(decodeString(""))
            .append(label.get(decodeString(""))).append(decodeString(""))
            .append(label.get(decodeString(""))).append(decodeString(""))
            .append(label.get(decodeString(""))).append(decodeString(""))
            .append(label.get(decodeString(""))).append(decodeString(""))
            .append(label.get(decodeString(""))).append(decodeString(""))
            .append(label.get(decodeString("")))
            .append(decodeString(""))
            .append(decodeString(""))
            .append(DateFormater.getDatePattern()).append(decodeString(""))
            .append(decodeString("")).append(DateFormater.getDateSeparator())
            .append(decodeString(""))
            .append(decodeString("")).append(NumberFormater.getDecimalSeparator()).append(decodeString(""))
            .append(decodeString(""))
            .append(decodeString(""))
            .toString();
    }
    
    
    /**
     * A field is enabled only when the project enables it for the person's roles and
     * AdditionalPermission agrees. If AdditionalPermission throws anything, including an Error,
     * the project answer of true is kept.
     */
    public static boolean isFieldEnabled(String field, Project project, Person person, Issue issue) {
        boolean enable = project.isFieldEnabled(field,person.getRoles());            
        if (enable) {
            try {
                enable = AdditionalPermission.isFieldEnabled(field, project, person, issue);
            } catch (Throwable e) {}
        }
        return enable;
    }
    
    /**
     * A project read-only rule always wins. AdditionalPermission can only turn a writable field
     * read-only, and if it throws, the field stays writable.
     */
    public static boolean isFieldReadOnly(String field, Project project, Person person, Issue issue) {
        boolean readOnly=project.isFieldReadOnly(field,person.getRoles());
        if (!readOnly) {
            try {
                readOnly = AdditionalPermission.isFieldReadOnly(field, project, person, issue);
            } catch (Throwable e) {}
        }
        return readOnly;
    }
    
    /**
     * Project-level mandatory always wins. AdditionalPermission can only add a requirement, and if
     * it throws, the field stays optional.
     */
    public static boolean isFieldMandatory(String field, Project project, Person person, Issue issue) {
        boolean mandatory = project.isFieldMandatory(field);
        if (!mandatory) {
            try {
                mandatory = AdditionalPermission.isFieldMandatory(field, project, person, issue);
            } catch (Throwable e) {}
        }
        return mandatory;
    }    

    
    /**
     * First lets AdditionalPermission replace the candidate states based on the current state,
     * keeping the passed states if it throws. Then, for a known user, the closed state is removed
     * when the workflow restricts closing to the responsible user or the original author and this
     * user is not that person. For example, a non-responsible user under the responsible-only rule
     * loses the closed state.
     */
    public static String[] nextAllowed(Issue issue, String user, Project project, String[] states) {
        try {
            states = AdditionalPermission.nextAllowed(issue.get(Schema.STATE), project, states);
        } catch (Throwable e) {}        
        if (user != null) {
            Workflow workflow = project.getWorkflow();
            String originalauthor = issue.getOriginalAuthor();            
            String responsible = issue.get(decodeString(""));        
            if ((workflow.isCloseAllowedOnlyByResponsible() && !user.equals(responsible)) ||
                (workflow.isCloseAllowedOnlyByOriginalAuthor() && !user.equals(originalauthor))) {
                states = ArrayUtil.remove(states, project.getClosedState());                
            }
        }
        return states;
    }    
    
    public static boolean saveAllowed(Project project, Person person, Issue issue) {
        try {
            // Any failure inside AdditionalPermission, including an Error, makes this return true,
            // so saving is allowed by default.
            return AdditionalPermission.saveAllowed(project, person, issue);
        } catch (Throwable e) {
            return true;
        }        
    }    
    
    
    public static boolean isFieldEverMandatory(String field, Project project) {
        return project.getFieldEdit().isFieldEverMandatory(field);
    }    
    
    /**
     * Starts from the project label. A field mandatory for this person gets confirmMessage
     * appended directly. Otherwise, when forceMandatoryTitle is non-null, fields that FieldEdit
     * makes mandatory for this issue, or ever mandatory, get confirmMessage wrapped in fragments
     * that carry the field name, so client code can address each one by field name.
     */
    public static String getLabel(Field f, Project project, Label label, Person person, Issue issue, 
        String forceMandatoryTitle, String confirmMessage) {
        String field = f.getName();
        StringBuffer buf = new StringBuffer(label.get(field, project.getId()));        
        boolean mandatory = JspUtil.isFieldMandatory(field, project, person, issue);
        if (mandatory) {
            buf.append(confirmMessage);
        } else if (forceMandatoryTitle != null) {
            FieldEdit fe = project.getFieldEdit();
            if (fe.isFieldMandatory(field, issue)) {
                buf.append(decodeString("")).append(field).append(decodeString(""))
                    .append(confirmMessage)
                    .append(decodeString(""));
            } else if (fe.isFieldEverMandatory(field)) {
                buf.append(decodeString("")).append(field).append(decodeString(""))
                .append(confirmMessage)
                .append(decodeString(""));                
            }
        }
        return buf.toString();    
    }    
    
    /**
     * For each dependent child of field that this person can both see and edit, appends one call
     * to callMethod. The call carries the issue id once the issue is persisted (id not 0), the
     * current values of up to two parent fields passed through javascriptEscape, and the child
     * name twice. Fields with no children yield an empty string.
     */
    public static String getDependencyInnerRefresh(String field, Project project, Person person, Issue issue, 
        String callMethod) {    
        StringBuffer buf = new StringBuffer();
        
        Set children = project.getFieldChildren(field);
        if (children != null && !children.isEmpty()) {
            Iterator iter = children.iterator();
            while (iter.hasNext()) {
                String child = (String)iter.next();
                if (JspUtil.isFieldEnabled(child, project, person, issue) &&
                    !JspUtil.isFieldReadOnly(child, project, person, issue)) {                                                            
                    String parent1 = project.getFieldParent(child);
                    String parent2 = project.getFieldParent2(child);
                   
                    buf.append(decodeString("")).append(callMethod).append(decodeString(""));
                    
                    if (issue != null && issue.getId() != 0) {
                        buf.append(decodeString("")).append(issue.getId());
                    }
                    
                    if (parent1 != null) {
                        buf.append(decodeString("")).append(parent1)
                            .append(decodeString("")).append(javascriptEscape)
                            .append(decodeString("")).append(parent1).append(')').append(')')
                            .append('+').append('\'');
                    } 
                    
                    if (parent2 != null) {
                            buf.append(decodeString("")).append(parent2)
                                .append(decodeString("")).append(javascriptEscape)
                                .append(decodeString("")).append(parent2).append(')')
                                .append(')').append('+').append('\'');
                    }
                    
                    buf.append(decodeString("")).append(child).append(decodeString("")).append(child)
                        .append(decodeString(""));
                }
            }
        }
        return buf.toString();
    }  
    
    
    /**
     * Starts a style fragment naming selector twice. It then appends one extra piece if any
     * disable-driving field's current form value disables selector; break stops the search after
     * the first hit, so the piece never appears twice. In FieldEdit calls the affected field comes
     * first and the driving field second.
     */
    public static String getDisplayStyle(String selector, Project project, IssueForm form) {
        StringBuffer buf = new StringBuffer(decodeString(""))
            .append('"').append(selector).append('"')
            .append(decodeString("")).append('"').append(selector).append('"');
        FieldEdit fe = project.getFieldEdit();
        Iterator iter = fe.getDriveFieldsForDisabled();
        while (iter != null && iter.hasNext()) {
            String field = (String) iter.next();
            String value = form.get(field);
            if (project.getField(field).isTextField()) {
                value = (value == null || value.length() == 0) ? "" : "";
            }   
            if (fe.isFieldDisabledOnFieldSelection(selector,field, value)) {
                buf.append(decodeString(""));
                break;
            }            
        }
        return buf.toString();    
    }
    
    
    /**
     * Works like getDisplayStyle but for row hiding. It walks the hide-driving fields and appends
     * its extra piece at most once, for the first driving field whose form value hides selector.
     */
    public static String getRowDisplayStyle(String selector, Project project, IssueForm form) {
        StringBuffer buf = new StringBuffer(decodeString(""))
            .append('"').append(decodeString("")).append(selector).append('"');
        FieldEdit fe = project.getFieldEdit();
        Iterator iter = fe.getDriveFieldsForHidden();
        while (iter != null && iter.hasNext()) {
            String field = (String) iter.next();
            String value = form.get(field);
            if (project.getField(field).isTextField()) {
                value = (value == null || value.length() == 0) ? "" : "";
            }            
            if (fe.isFieldHiddenOnFieldSelection(selector,field, value)) {
                buf.append(decodeString(""));
                break;
            }            
        }
        return buf.toString();    
    }    
    
    public static String getDisplayStyleOnStateChange(Project project, Person person, Issue issue) {
        // Treats the state as the driving field and passes every project state as a possible
        // value, so the generated script covers every transition a user might select.
        return getDisplayStyleOnFieldSelection(Schema.STATE, project.getStates(), project, person, issue);    
    }   
    
    
    /**
     * Generates a client-side script keyed on the driving field selector that disables, hides or
     * requires other fields for each possible value. It returns null when selector drives no rule,
     * or when no enabled, writable field is affected. The opening piece, which names selector
     * twice, is created lazily by whichever rule first produces output, so the script has a single
     * header.
     */
    public static String getDisplayStyleOnFieldSelection(String selector, 
        String values[], Project project, Person person, Issue issue) {
            
        FieldEdit fe = project.getFieldEdit();
        
        boolean hasDisableSection = fe.isDriveFieldForDisabled(selector);
        boolean hasHidden = fe.isDriveFieldForHidden(selector);
        boolean hasMandatory = fe.isDriveFieldForMandatory(selector);
        
        if (!hasDisableSection && !hasHidden && !hasMandatory) {
            return null;
        }
        
        StringBuffer buf = null;
        
        String fields[] = project.getFields();        
        for (int j=0; j < fields.length; j++) {
            String field=fields[j];
            
            // Disabled or read-only fields are left out because the person cannot change them, so
            // switching their state on the client would have no effect.
            if (!JspUtil.isFieldEnabled(field,project,person,issue) ||
                JspUtil.isFieldReadOnly(field,project,person,issue)) {
                continue;
            }                
            
            if (hasDisableSection) {
                boolean found = false;

                // The first pass only decides whether any value affects this field at all. The
                // second pass writes one branch for every value, not just the triggering ones, so
                // switching back to an unaffected value re-enables the field. For example, with
                // values A, B and C and the field disabled on B, the branches set disable to
                // false, true and false.
                for (int i=0; i < values.length; i++) {
                    if (fe.isFieldDisabledOnFieldSelection(field,selector,values[i])) {                            
                        found = true;
                        break;
                    }
                }
                
                if (found) {
                    Field f = project.getField(field);
                    
                    boolean isDate = f.isDateField();
                    boolean isText = f.isTextField() && (!f.isUserField());
                    
                    for (int i=0; i < values.length; i++) {
                        
                        String value = values[i];   
                        
                        boolean disable = fe.isFieldDisabledOnFieldSelection(field,selector,value);
                        
                        if (buf == null) {
                            buf = new StringBuffer(decodeString(""));
                            buf.append(decodeString("")).append(selector).append(decodeString("")).append(selector).append(decodeString(""));                            
                        }
                        if (i > 0) {
                            buf.append(decodeString(""));
                        }
                        
                        // Values are quote-escaped before being placed inside the script, because
                        // option values come from project configuration. Non-user text fields and
                        // date fields get extra statements, since their inputs need more than the
                        // disabled flag to be switched.
                        buf.append(decodeString("")).append(HtmlParser.escapeQuotation(value)).append(decodeString("")).append(field)
                            .append(decodeString("")).append(disable).append(';');
                        if (isText) {
                            buf.append(decodeString("")).append(field)
                                .append(decodeString("")).append(disable ? decodeString("") : emptyValue).append(decodeString(""));
                        }
                        
                        if (isDate) {
                            buf.append(decodeString("")).append(decodeString("")).append(field).append(decodeString(""))
                                .append(disable ? decodeString("") : decodeString("")).append(decodeString(""));
                        }
                        buf.append('}');                        
                    }
                    
                    // When a non-state selector is itself mandatory, an extra block follows the
                    // branches for this field. The state selector is excluded from this step.
                    if (!Schema.STATE.equals(selector) && JspUtil.isFieldMandatory(selector,project,person,issue)) {
                        buf.append(decodeString("")).append(decodeString("")).append(decodeString("")).append(field)
                        .append(decodeString(""));
                        if (isText) {
                            buf.append(decodeString("")).append(field).append(decodeString(""));   
                        }
                        
                        if (isDate) {
                            buf.append(decodeString("")).append(decodeString("")).append(field).append(decodeString(""));   
                        }   
                        buf.append('}');
                    }                    
                }
                
            }  
            
            if (hasHidden) {
                boolean found = false;
                for (int i=0; i < values.length; i++) {
                    if (fe.isFieldHiddenOnFieldSelection(field,selector,values[i])) {                            
                        found = true;
                        break;
                    }
                }
                
                if (found) {
                
                    for (int i=0; i < values.length; i++) {
                        String value = values[i];
                        boolean hidden = fe.isFieldHiddenOnFieldSelection(field,selector,value);  
                        String hiddenString = hidden ? decodeString("") : emptyText;
                        
                        if (buf == null) {
                            buf = new StringBuffer(decodeString(""));
                            buf.append(decodeString("")).append(selector).append(decodeString("")).append(selector).append(decodeString(""));  
                        }
                        if (i > 0) {
                            buf.append(decodeString(""));
                        }
                        
                        buf.append(decodeString("")).append(HtmlParser.escapeQuotation(value)).append(decodeString("")).append(field)
                            .append(decodeString("")).append(hiddenString).append(decodeString(""));
                    }
                    if (!Schema.STATE.equals(selector) && JspUtil.isFieldMandatory(selector,project,person,issue)) {
                        buf.append(decodeString("")).append(decodeString("")).append(decodeString("")).append(field)
                            .append(decodeString("")).append(decodeString("")).append(decodeString(""));  
                    }                    
                }  
            }                
            
            if (hasMandatory) {
                boolean found = false;
                for (int i=0; i < values.length; i++) {
                    if (fe.isFieldMandatoryOnFieldSelection(field,selector,values[i])) {                            
                        found = true;
                        break;
                    }                 
                }
                if (found) {
                    
                    // A field already mandatory through project or AdditionalPermission rules gets
                    // no conditional mandatory script, since it is required whatever the
                    // selector's value.
                    boolean alreadyMandatory = JspUtil.isFieldMandatory(field,project,person,issue);
                    if (!alreadyMandatory) {
                        for (int i=0; i < values.length; i++) {
                            String value = values[i];                        
                            String mandatory = fe.isFieldMandatoryOnFieldSelection(field,selector,value)
                                ? decodeString("") : decodeString("");                              
                            if (buf == null) {
                                buf = new StringBuffer(decodeString(""));
                                buf.append(decodeString("")).append(selector).append(decodeString("")).append(selector).append(decodeString(""));  
                            }
                            if (i > 0) {
                                buf.append(decodeString(""));
                            }
                            
                            buf.append(decodeString("")).append(HtmlParser.escapeQuotation(value)).append(decodeString("")).append(field)
                                .append(decodeString("")).append(mandatory).append(decodeString(""));
                        }      
                    }
                }
            }             
            
        }
        
        return (buf == null) ? null : buf.toString();    
    }     
    
    
    /**
     * Works like getDisplayStyleOnFieldSelection for a free-text driving field, which has no fixed
     * value list. Each rule is instead checked against two probe values, and a field appears in
     * the output if either probe triggers it. Both outcomes are written as separate statements, so
     * the page can switch between them as the text changes. It returns null when nothing is
     * emitted.
     */
    public static String getDisplayStyleOnTextField(String selector, Project project, Person person, Issue issue) {
        FieldEdit fe = project.getFieldEdit();
        
        boolean hasDisableSection = fe.isDriveFieldForDisabled(selector);
        boolean hasHidden = fe.isDriveFieldForHidden(selector);
        boolean hasMandatory = fe.isDriveFieldForMandatory(selector);
        
        if (!hasDisableSection && !hasHidden && !hasMandatory) {
            return null;
        }

        StringBuffer buf = null;
        
        String fields[] = project.getFields();
        
        for (int j=0; j < fields.length; j++) {
            String field=fields[j];
            
            if (!JspUtil.isFieldEnabled(field,project,person,issue) ||
                JspUtil.isFieldReadOnly(field,project,person,issue)) {
                continue;
            }        
            
            if (hasDisableSection) {
                boolean disable=fe.isFieldDisabledOnFieldSelection(field,selector,emptyText);
                boolean disableOnEmpty=fe.isFieldDisabledOnFieldSelection(field,selector,"");              
           
                Field f = project.getField(field);
                
                boolean isDate = f.isDateField();
                boolean isText = f.isTextField() && (!f.isUserField());
                
                if (disable || disableOnEmpty) {
                    if (buf == null) {
                        buf = new StringBuffer(decodeString(""));
                        buf.append(decodeString("")).append(selector).append(decodeString(""));  
                    }
                    
                    buf.append(decodeString("")).append(field).append(decodeString(""))
                        .append(disable).append(';');
                    if (isText) {
                        buf.append(decodeString("")).append(field).append(decodeString(""))
                            .append(disable ? decodeString("") : emptyValue).append(decodeString(""));
                    }
                    if (isDate) {
                        buf.append(decodeString("")).append(decodeString("")).append(field).append(decodeString(""))
                            .append(disable ? decodeString("") : decodeString("")).append(decodeString(""));
                    }    
                    
                    buf.append(decodeString("")).append(field).append(decodeString("")).append(disableOnEmpty).append(';');
                    
                    if (isText) {
                        buf.append(decodeString("")).append(field).append(decodeString(""))
                            .append((disableOnEmpty ? decodeString("") : emptyValue)).append(decodeString(""));
                    }
                    
                    if (isDate) {
                        buf.append(decodeString("")).append(decodeString("")).append(field).append(decodeString(""))
                            .append(disableOnEmpty ? decodeString("") : decodeString("")).append(decodeString(""));
                    }
                    
                    
                    buf.append('}');                        
                }
            }
            
            if (hasHidden) {
                boolean hidden=fe.isFieldHiddenOnFieldSelection(field,selector,emptyText);
                boolean hiddenOnEmpty=fe.isFieldHiddenOnFieldSelection(field,selector,"");
                
                if (hidden || hiddenOnEmpty) {
                    if (buf == null) {
                        buf = new StringBuffer(decodeString(""));
                        buf.append(decodeString("")).append(selector).append(decodeString(""));  
                    }
                    buf.append(decodeString("")).append(field).append(decodeString(""))
                        .append(hidden ? decodeString("") : emptyText).append(decodeString(""));
                    buf.append(decodeString("")).append(field).append(decodeString(""))
                        .append(hiddenOnEmpty ? decodeString("") : emptyText).append(decodeString(""));
                }                
            }
    
            if (hasMandatory) {
                boolean mandatory=fe.isFieldMandatoryOnFieldSelection(field,selector,emptyText);
                boolean mandatoryOnEmpty=fe.isFieldMandatoryOnFieldSelection(field,selector,"");
                
                if (mandatory || mandatoryOnEmpty) {                
                    
                    boolean alreadyMandatory = JspUtil.isFieldMandatory(field,project,person,issue);
                    
                    if (!alreadyMandatory) {                    
                        if (buf == null) {
                            buf = new StringBuffer(decodeString(""));
                            buf.append(decodeString("")).append(selector).append(decodeString(""));  
                        }
                        
                        buf.append(decodeString("")).append(field).append(decodeString(""))
                            .append( mandatory ? decodeString("") : decodeString(""))
                            .append(decodeString(""));
                        
                        buf.append(decodeString("")).append(field).append(decodeString(""))
                            .append( mandatoryOnEmpty ? decodeString("") : decodeString(""))
                            .append(decodeString(""));
                    }
                }
            }            
            
        }
        
        
        
        return (buf == null) ? null : buf.toString();    
    }      
    
    
    /**
     * Builds the client-side validation rules for submitting an issue form. A leading rule depends
     * on whether an issue object exists. Then each enabled, writable, known field gets at most one
     * mandatory check and at most one type check. Finally, conditional-mandatory rules for fields
     * that are not otherwise mandatory are appended after everything else.
     */
    public static String getSubmitValidationRules(Project project, Person person, Issue issue,
        Label label, boolean attachmentRequired) {
        String projectId = project.getId();
        
        String fields[] = project.getFields();
        boolean requestorMandatory = project.isFieldMandatory(decodeString(""));
        
        boolean issueIdProvided = (issue != null);
        
        StringBuffer buf = new StringBuffer();
        // The three cases are exclusive and checked in order: no issue object, then a mandatory
        // requestor, then attachmentRequired. An existing issue with a mandatory requestor
        // therefore never gets the attachment rule, even when attachmentRequired is true.
        if (!issueIdProvided) {
            buf.append(decodeString("")).append(label.getEscaped(decodeString(""), projectId))
            .append(decodeString(""));
        } else if (requestorMandatory) {
            buf.append(decodeString(""))
            .append(label.getEscaped(decodeString(""), projectId))
            .append(decodeString(""));
        } else if (attachmentRequired) {
            buf.append(decodeString("")).append(label.getEscaped(decodeString(""), projectId))
            .append(decodeString(""));
        }        
        
        for (int j=0; j < fields.length; j++) {
            String field=fields[j];
            if (field.equals(decodeString(""))) {
                continue;
            } else if (field.equals(Schema.STATE)) {
                continue;
            }
            
            boolean enable = JspUtil.isFieldEnabled(field,project,person,issue);                                      
            if (!enable) {
                continue;
            }
            
            boolean readOnly=JspUtil.isFieldReadOnly(field,project,person,issue);                        
            if (readOnly) {
                continue;
            }                
            
            Field f = project.getField(field);
            if (f == null) {
                continue;
            }            
            
            
            boolean mandatory=false;
            // One field is handled specially. Rather than its own mandatory flag, three other
            // fields' enabled status decides which fixed checks are added. The local variable
            // reuses the name mandatory for those enabled results.
            if (field.equals(decodeString(""))) {                
                buf.append(decodeString(""));
                mandatory = JspUtil.isFieldEnabled(decodeString(""),project,person,issue);   
                
                if (mandatory) {                
                    buf.append(decodeString(""));
                }
                
                mandatory = JspUtil.isFieldEnabled(decodeString(""), project, person, issue);
                if (mandatory) {
                    buf.append(decodeString(""));
                }
                
                mandatory = JspUtil.isFieldEnabled(decodeString(""), project, person, issue);
                
                if (mandatory) {
                    buf.append(decodeString(""));
                }
            } else if (JspUtil.isFieldMandatory(field,project,person,issue) && f.isTextField()
                && !f.isUserField() && !field.equals(decodeString(""))) {
                buf.append(decodeString("")).append(field).append(decodeString(""))
                    .append(label.getEscaped(field, projectId)).append(decodeString(""));
            } else if (JspUtil.isFieldMandatory(field, project, person, issue) && f.isMultiSelectField()) {
                buf.append(decodeString("")).append(field).append(decodeString(""))
                .append(label.getEscaped(field, projectId)).append(decodeString(""));
            } else if (JspUtil.isFieldMandatory(field, project, person, issue)) {
                buf.append(decodeString("")).append(field).append(decodeString(""))
                .append(label.getEscaped(field, projectId)).append(decodeString(""));
            }
               
            // The type checks are tried in order: date, number, URL, email. Only the first
            // matching kind adds a check, and a field of none of these kinds gets no type rule.
            // This runs whether or not the field was mandatory above.
            mandatory = f.isDateField();
            
            if (mandatory) {
                buf.append(decodeString("")).append(field).append(decodeString(""));
            } else {                
                mandatory = f.isNumberField();
                
                if (mandatory) {
                    buf.append(decodeString("")).append(field).append(decodeString(""));                       
                } else {            
                    mandatory = f.isURLField();
                    
                    if (mandatory) {
                        buf.append(decodeString("")).append(field).append(decodeString(""));                             
                    } else {
                        mandatory = f.isEmailField();
                        
                        if (mandatory) {
                            buf.append(decodeString("")).append(field).append(decodeString(""));                              
                        }
                    }
                }
                
            }
            
        }
        
        
        // Second pass for fields that are enabled, writable and not already mandatory. FieldEdit
        // gives a list of pairs for each such field, where index 0 is the driving field and index
        // 1 is the option value that makes this field required. A null or empty list means the
        // field has no conditional requirement.
        StringBuffer extraBuf = null;
        
        Set processed=null;
        
        for (int i=0; i < fields.length; i++) {      
            String field = fields[i];
            
            boolean enabled=JspUtil.isFieldEnabled(field,project,person,issue);  

            if (!enabled) {
                continue;
            }
            
            boolean readOnly=JspUtil.isFieldReadOnly(field,project,person,issue);                        
            if (readOnly) {              
                continue;
            }   
            
            boolean mandatory = JspUtil.isFieldMandatory(field,project,person,issue);
            if (mandatory) {
                continue;
            }                         
            
            List fieldAndOptions = project.getFieldEdit().getMandatoryFieldAndOption(field);
            if (fieldAndOptions == null) {
                continue;                
            } else if (fieldAndOptions.isEmpty()) {
                continue;
            }
            
            Iterator iter = fieldAndOptions.iterator();
            while (iter.hasNext()) {
                String map[] = (String[]) iter.next();
                String disableField = map[0];
                String disableValue = map[1];
                boolean disabledAllowed;
                                
                // When an issue object exists, every pair is kept. Without one, pairs driven by
                // the state field or by a read-only driving field are dropped. In both cases a
                // text-typed driving field is compared directly, while any other driving field
                // needs its selected option looked up.
                if (issueIdProvided) {
                    Field f = project.getField(disableField);
                    disabledAllowed = f.isTextField();    
                } else {
                    if (disableField.equals(Schema.STATE)) {
                        continue;
                    }
                    readOnly=JspUtil.isFieldReadOnly(disableField,project,person,issue);                        
                    if (readOnly) {
                        continue;
                    }
                    
                    Field f = project.getField(disableField);
                    disabledAllowed = f.isTextField();    
                }
                
                
                if (processed == null) {
                    processed = new HashSet();
                }
                
                if (extraBuf == null) {
                    extraBuf = new StringBuffer();
                }
                
                // The processed set makes sure the lookup setup for a non-text driving field is
                // written only once, even when several fields depend on the same driving field.
                // The condition and the message for each dependent field are still written for
                // every pair.
                boolean skip = processed.contains(disableField);
                if (!skip) {
                    processed.add(disableField);
                    if (!disabledAllowed) {
                        extraBuf.append(decodeString("")).append(disableField)
                        .append('=');
                        extraBuf.append(decodeString("")).append(disableField)
                        .append(decodeString(""));
                    }
                }

                if (disabledAllowed) {
                    if ("".equals(disableValue)) {
                        extraBuf.append(decodeString("")).append(disableField)
                            .append(decodeString(""));
                    } else {
                        extraBuf.append(decodeString("")).append(disableField)
                            .append(decodeString(""));
                    }
                } else {
                    extraBuf.append(decodeString("")).append(disableField)
                        .append(decodeString("")); 
                    extraBuf.append(decodeString("")).append(disableField)
                        .append(decodeString("")).append(disableField)
                        .append(decodeString("")).append(HtmlParser.escapeQuotation(disableValue))
                        .append('\'');
                }
                
                extraBuf.append(decodeString("")).append(field)
                .append(decodeString("")).append(label.getEscaped(field, projectId))
                .append(decodeString(""));
            }
        }        
        
        if (extraBuf != null) {
            buf.append(extraBuf);
        }
        
        return buf.toString();
    }    
    
    
    // The raw value holds a duration in milliseconds, optionally followed by ':' and a suffix.
    public static String[] getQueryRawDate(Filter queryBean, String param) {
        // removeSuffix is chosen from the filter's key for this parameter. A key containing both
        // '>' and '<' gives one value, a key with only '<' gives another, and a key containing a
        // fixed marker gives a third. If the key has none of these, or the raw value is null, it
        // stays null.
        String value = (queryBean == null) ? null : queryBean.getFieldRaw(param);
        String removeSuffix = null;
        if (value != null && queryBean != null) {
            String key = queryBean.getKey(param);
            if (key != null) {
                if (key.indexOf('>') != -1 && key.indexOf('<') != -1) {
                    removeSuffix = "";
                } else if ( key.indexOf('<') != -1 ) {
                    removeSuffix = "";
                } else if ( key.indexOf(decodeString("")) != -1 ) {
                    removeSuffix = decodeString("");
                }
            }
        }       
        if (value != null) {
            try {
                String created = null;
                String number = value;
                // Anything after the first ':' is returned separately as created, and only the
                // part before it is parsed. For example, "1209600000:x" parses 1209600000 with
                // created "x".
                int index = value.indexOf(':');
                if (index != -1) {
                    created = value.substring(index + 1);
                    number = value.substring(0, index);
                }
                long millSeconds = Long.parseLong(number);
                // Picks the largest unit that divides the duration exactly: 604800000 ms per week,
                // then 86400000 per day, then 3600000 per hour, and otherwise minutes, rounded
                // down. 1209600000 gives "2" weeks, 5400000 is 90 minutes because 1.5 hours is not
                // whole, and 0 gives "0" weeks. The results go to index 1 (count) and index 2
                // (unit), with removeSuffix at index 4.
                int days = (int)(millSeconds / 604800000L);   
                if (days * 604800000L == millSeconds) {      
                    return new String[]{ null, Integer.toString(days), queryAgeUnits[2],
                        null, removeSuffix, created};
                }
                days = (int)(millSeconds / 86400000L);   
                if (days * 86400000L == millSeconds) {      
                    return new String[]{ null, Integer.toString(days), queryAgeUnits[0],
                        null, removeSuffix, created};
                }
                int seconds = (int)(millSeconds / 3600000L );   
                if (seconds * 3600000L == millSeconds ) {      
                    return new String[]{ null, Integer.toString(seconds), queryAgeUnits[1],
                        null, removeSuffix, created};
                }
                
                seconds = (int)(millSeconds / 60000L );                
                return new String[]{null, Integer.toString(seconds), queryAgeUnits[3],
                    null, removeSuffix, created};

            } catch (Exception e) {}
        }
        // Reached for a null value or when parsing fails, for example "abc". The raw value is
        // returned at index 0 with no count or unit, and removeSuffix sits at index 3 in this
        // layout.
        return new String[]{value, null, null, removeSuffix, null, null};
    }
    
    
    
    
    public static String getOrderByImage(String column, IssueList bean) {
        // Only the current sort column gets one of two direction-dependent pieces, chosen by
        // isDesc. Every other column gets emptyText.
        if (column.equals(bean.getSortColumn())) {
            return bean.isDesc() ? decodeString("") : decodeString("");
        }
        return emptyText;
    }    
    
    
    public static String getFileDownloadLink(File file, int id, String projectID, String relativePath)
        throws IOException {
        // The file name is used in three ways: URL-encoded with the configured charset in the
        // path, encoded by FileNameEncoder as a parameter, and tag-escaped as the visible link
        // text. The link also carries the project and issue ids and ends with the size from getKb
        // in parentheses.
        String fileName = file.getName();
        String fileSize = file.getKb();
        String encodedName = URLEncoder.encode(fileName, charset);
        
        return new StringBuffer().append(decodeString("")).append(relativePath)
            .append(decodeString("")).append(encodedName).append('?')
            .append(decodeString("")).append('=')
            .append(projectID).append(decodeString("")).append(id).append(decodeString(""))
            .append(FileNameEncoder.encode(fileName, charset)).append('"')
            .append('>').append(HtmlParser.escapeTag(fileName))
            .append(decodeString("")).append(fileSize)
            .append(')').toString();
    }     
    
    public static String getRequestPage(HttpServletRequest req) {
  
        // Shortens the URI to its last path segment up to four characters past where a fixed
        // marker starts. A URI without the marker, or with no slash before it, is returned
        // unchanged.
        String url = req.getRequestURI();
        int jspIndex = url.indexOf(decodeString(""));
        if (jspIndex != -1) {
            int slashIndex = url.lastIndexOf('/', jspIndex);
            if (slashIndex != -1) {
                url = url.substring(slashIndex + 1, jspIndex + 4);
            }
        }
        return url;
    }     
    
    public static String getQueryDateOp(Label label, String queryDateOp) {
        // Each option list pairs a fixed value array with localized names by position. ListMaker
        // marks the option equal to queryDateOp as selected. getQueryAgeOp3 reuses the three date
        // operators with its own label set.
        String names[] = new String[]{ label.get(decodeString("")), label.get(decodeString("")),
            label.get(decodeString("")) };
        return ListMaker.makeOptionList(queryDateOps, names, queryDateOp);
    }   
    
    public static String getQueryAgeOp(Label label, String ageOp) {
        String names[] = new String[]{ label.get(decodeString("")), label.get(decodeString("")) };
        return ListMaker.makeOptionList(queryAgeOps, names, ageOp);
    }
    
    public static String getQueryAgeOp3(Label label, String ageOp) {
        String names[] = new String[]{ label.get(decodeString("")), label.get(decodeString("")),
            label.get(decodeString("")) };
        return ListMaker.makeOptionList(queryDateOps, names, ageOp);
    }     
    
    public static String getReminderCdtOp(Label label, boolean isCdt) {
        // The boolean chooses which of the two reminder values is preselected, so callers do not
        // need to know the raw option values.
        String cdtOp = isCdt ? reminderCdtOps[1] : reminderCdtOps[0];
        String names[] = new String[]{ label.get(decodeString("")), label.get(decodeString("")) };
        return ListMaker.makeOptionList(reminderCdtOps, names, cdtOp);
    }     
    
    public static String getQuerySortOrder(Label label, String order) {
        // The first sort option gets emptyText as its visible name, while the other two use
        // localized labels.
        String names[] = new String[]{ emptyText, label.get(decodeString("")),
            label.get(decodeString("")) };
        return ListMaker.makeOptionList(querySortOrders, names, order);
    }    
    
    public static String[] getQueryAgeUnit() {
        // Both getters return the shared static arrays themselves, so any caller that writes into
        // one changes it for every later request.
        return queryAgeUnits;
    }  
    
    public static String[] getReportTimeUnit() {
        return reportTimeUnits;
    }
    
    /**
     * Adds date and number format checks for fields of the given form. Unlike the issue form
     * rules, visibility is taken from project.isFieldEnabled alone, so AdditionalPermission is not
     * consulted, and fields without a Field definition are skipped.
     */
    public static String getQuerySubmitValidation(Project project, Person person, String formName) {
        StringBuffer buf = new StringBuffer();
 
        String fields[] = project.getFields();
        
        for (int j=0; j < fields.length; j++) {
            String field=fields[j];
            
            Field f = project.getField(field);
            
            boolean enable = project.isFieldEnabled(field,person.getRoles());                                      
            if (enable && f != null) {
                if (f.isDateField()) { 
                    buf.append(decodeString("")).append(formName).append("").append(field) 
                        .append(decodeString(""));
                } else if (f.isNumberField()) {
                    buf.append(decodeString("")).append(formName).append("").append(field) 
                        .append(decodeString(""));
                }
            }
        } 
        return buf.toString();        
    }    
    
    public static String getGenericErrorMessage(String language) {
        // Joins two localized messages with a fixed piece between them, both in the caller's
        // language.
        return new StringBuffer().append(
            MessageCode.get(decodeString(""), language)).append(decodeString(""))
            .append(MessageCode.get(decodeString(""), language)).toString();
    }  
    
    public static String getRegisterValidation(String language) {
        StringBuffer buf = new StringBuffer();
        
        // Each localized message is quote-escaped before being placed in the script, so a
        // translation containing quotes cannot break the generated string.
        buf.append(decodeString("")); 
        
        buf.append(decodeString(""))
            .append(HtmlParser.escapeQuotation(
                MessageCode.get(decodeString(""), language)))
                .append(decodeString("")); 

        buf.append(decodeString("")).append(HtmlParser.escapeQuotation(MessageCode.get(decodeString(""), language)))
            .append(decodeString("")); 

        buf.append(decodeString("")).append(HtmlParser.escapeQuotation(MessageCode.get(decodeString(""), language)))
            .append(decodeString("")); 
        
        buf.append(decodeString(""));        
        buf.append(decodeString("")).append(HtmlParser.escapeQuotation(MessageCode.get(decodeString(""), language)))
            .append(decodeString("")); 
        return buf.toString();
    }

    public static String getCurrentUserOption(boolean userAuthenticated, String forwardedUsers[]) {
        // An authenticated user gets emptyText. Otherwise one result is returned when the
        // forwarded user list contains a fixed name, and a different one when it does not or when
        // the list is null.
        if (userAuthenticated) return emptyText;
        
        if (forwardedUsers != null) {
            for (int i=0; i < forwardedUsers.length; i++) {
                if (forwardedUsers[i].equals(decodeString(""))) {
                    return decodeString("");
                }
            }
        }
        
        return decodeString("");
    }
    
    public static String getBFCacheFlush(HttpServletRequest req, HttpSession session, String login) {
        // The cookie text combines the session cookie id, the login, and the id again after a '?'.
        // The user agent then decides which script wrapping is used, and a missing user agent
        // takes the default path without the extra piece.
        String sessionId = SessionUtil.getCookie(session);
        StringBuffer cookie = new StringBuffer()
            .append(decodeString("")).append(sessionId).append(decodeString("")).append(login).append('?')
            .append(sessionId).append(decodeString(""));
     
        StringBuffer buf = new StringBuffer()
            .append(decodeString("")).append(decodeString(""));
     
        String useragent = req.getHeader(decodeString(""));
        if (useragent != null && useragent.indexOf(decodeString("")) != -1) {
            buf.append(decodeString("")).append(cookie).append('}')
                .append(decodeString(""));
        } else {
            buf.append(decodeString("")).append(cookie);
            if (useragent != null ) {
                
                if (useragent.indexOf(decodeString("")) != -1
                    || useragent.indexOf(decodeString("")) != -1
                    && useragent.indexOf(decodeString("")) == -1) {
                    buf.append(decodeString(""));
                }
            }
        }
        buf.append(decodeString("")).append(decodeString(""));
                    
        return buf.toString();
    }
    
    public static void setCharsetAndCacheControl(HttpServletRequest req, HttpServletResponse res) {
        // The request encoding is set first, because the servlet API applies it only to parameters
        // read afterwards. Any error from setCharacterEncoding is ignored. Content type and cache
        // headers follow.
        if (charset != null) {
            try {
                req.setCharacterEncoding(charset);
            } catch (Throwable e) {}
        }
        
        ServletUtil.setHtmlContentType(req, res, charset);
        
        JspUtil.setCacheControl(req, res);
    }
    
    protected static void setCacheControl(HttpServletRequest req, HttpServletResponse res) {
        // addHeader appends rather than replaces, so calling this twice on one response sends
        // duplicate headers. A third header is added only when the user agent contains one marker
        // and lacks another.
        res.addHeader(decodeString(""), decodeString(""));
        res.addHeader(decodeString(""), decodeString(""));
        
        String useragent=req.getHeader(decodeString(""));        
        if (useragent != null && useragent.indexOf(decodeString("")) != -1
            && useragent.indexOf(decodeString("")) == -1) {
            res.addHeader(decodeString(""), decodeString(""));
        }        
    }    
    
    public static void setXFrameOptions(HttpServletResponse res) {
        // No header is added unless the property was set when the class loaded.
        if (xFrameOptions != null) {
            res.addHeader(decodeString(""), xFrameOptions);
        }
    }    
    
    
    public static void include(ServletContext application, HttpServletRequest req, HttpServletResponse res,
        Writer out, String resource) throws IOException, ServletException {
        
        // Writes nothing when ServletUtil finds no resource. Otherwise out is flushed before the
        // include, so text already written by the page comes before the included output.
        resource = ServletUtil.getResource(application, resource);   
        if (resource != null) {
            out.flush();
            req.getRequestDispatcher(resource).include(req, res);
        }
    }    
    
    
    
    public static String getJavascriptFrameBust() {
        return javascriptFrameBust;
    } 
    
    public static String getCssMenuClass(Label label) {      
        // Chinese, Japanese and Korean locales get a different menu class from every other
        // language, based only on the language code.
        String language = label.getLocale().getLanguage();
        
        if (language.equals(Locale.CHINESE.getLanguage()) || 
            language.equals(Locale.JAPANESE.getLanguage()) ||
            language.equals(Locale.KOREAN.getLanguage())) {
            return decodeString("");
        }
        
        return decodeString("");
    }    
    
    public static String getJavascriptJvm() {
        return javascriptJvm;
    }    


    public static String getCookieValue(HttpServletRequest request, String name) {

        // Returns the value of the first cookie whose name matches exactly. It returns null for a
        // null name, a request with no cookies, or no match.
        if (name == null) {
            return null;
        }
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                Cookie cookie = cookies[i];
                String cookieName = cookie.getName();
                if (name.equals(cookieName)) {
                    return cookie.getValue();
                }
            }
        }
        
        return null;
            
    }    
    
    public static boolean isUserAuthenticated(HttpServletRequest req, HttpServletResponse res, Writer out)
        throws IOException, ServletException {
        // A person already in the session is redirected, to one page for admins and another for
        // everyone else, and true is returned. This means the caller must not write a login page
        // after a true result.
        Person person = SessionUtil.getPerson(req.getSession());
        
        if (person != null) {
            
            String url = person.isAdmin() ? 
                decodeString("") : decodeString("");
             
            res.sendRedirect(url);
            
            return true;
        }
        
        if (SingleSignOn.isUserAuthenticated(req)) {
            
            // The single-sign-on helper can supply a next page, and when it does the request is
            // forwarded to that page behind a fixed prefix. Otherwise a page is written that sends
            // the browser to the context path, optionally with a login target taken from the query
            // string.
            String nextPage = SingleSignOn.getTimezone(req);
            
            if (nextPage != null) {
                nextPage = new StringBuffer().append(decodeString("")).append(nextPage)
                    .toString();
                req.getRequestDispatcher(nextPage)
                    .forward(req, res);
                
            } else {
                String queryString = req.getQueryString();
                String loginPage = null;
                
                if (queryString != null) {
                    if (queryString.indexOf(decodeString("")) != -1) {
                        // The target starts 11 characters after the fixed marker's position. If it
                        // has no '?', its first '&' is turned into one, so "page&id=7" becomes
                        // "page?id=7" before it is URL-encoded.
                        loginPage = queryString
                            .substring(queryString.indexOf(decodeString("")) + 11);
                    }
                }
                
                if (loginPage != null && loginPage.indexOf('?') == -1) {
                    
                    int conj = loginPage.indexOf('&');
                    if (conj > -1) {
                        loginPage = new StringBuffer(loginPage.substring(0, conj)).append('?')
                            .append(loginPage.substring(conj+1)).toString();
                    }
                }
                
                out.write(decodeString(""));
                out.write(decodeString(""));
                out.write(decodeString(""));
                if (loginPage == null) {
                    out.write(new StringBuffer().append(decodeString(""))
                        .append(req.getContextPath()).append(decodeString(""))
                        .toString());
                } else {
                    out.write(new StringBuffer().append(decodeString(""))
                        .append(req.getContextPath()).append(decodeString(""))
                        .append(URLEncoder.encode(loginPage))
                        .append(decodeString("")).toString());
                }
                
                out.write(decodeString(""));
                out.write(decodeString(""));
                out.write(decodeString(""));
                out.write(decodeString(""));
            }
            return true;
        }  
        return false;
    } 

    
    // Undoes the XOR masking of embedded string literals, using a five-value key cycled by position.
    private static String decodeString(String strToDecode)
    {
        // XOR is its own inverse, so applying this method twice returns the input, and the length
        // never changes. The key values are all below 128, so only the low bits of each character
        // change.
        char[] charArray = strToDecode.toCharArray();
        for (int keyPosition = 0; keyPosition < charArray.length; keyPosition++) {
            int maskKey;
            switch(keyPosition%5)
            {
            case 0:
                maskKey = 52;
                break;
            case 1:
                maskKey = 42;
                break;
            case 2:
                maskKey = 88;
                break;
            case 3:
                maskKey = 8;
                break;
            default:
                maskKey = 24;
            }
            charArray[keyPosition] = (char)(charArray[keyPosition]^maskKey);
        }
        return new String(charArray);
    }
}
