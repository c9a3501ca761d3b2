/*
 * Handles an administrator's user-management requests, dispatching on a request parameter compared
 * against decoded constants. GET is forwarded to POST, the acting person is resolved, and only an
 * admin gets past that. Lookups, the active-user listing and the cache reload come first;
 * deleting, (de)activating, unlocking and saving a user come after a POST and request-validity
 * check and need a non-blank login name. Most branches end by redirecting to a page URI with
 * either an encoded message or the encoded login name appended, and branches that change a user
 * also invalidate the Persons cache or the ReloadableManager. All of this runs only while the
 * shared mode is 0.
 */
package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.DefaultEmailTrigger;
import com.normenix.bean.Group;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.bean.Project;
import com.normenix.bean.ReloadableManager;
import com.normenix.bean.SystemAdmin;
import com.normenix.util.HtmlParser;
import com.normenix.util.InfoException;
import com.normenix.util.Label;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.URIParameterEncoder;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class UserServlet extends AdminServlet {
    private static final String emptyStringOne = "";
    private static final String emptyStringTwo = "";


    /**
     * Both HTTP methods reach the same dispatch, so doPost must itself reject GET for the actions
     * that change data, which it does further down.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // The mode is a static field shared by every servlet extending BaseServlet; with any value
        // other than 0, this method resolves the person and does nothing more.
        int mode = BaseServlet.mode;
        HttpSession session = request.getSession(false);
        String action = request.getParameter(decode(""));
        String personOption = action;
        Person person;
        // In mode 0 the option given to getPerson is a decoded constant only when the action
        // matches one case-insensitively, otherwise null; in other modes the raw action is passed
        // through.
        if(mode == 0) {
            if(action != null && action.equalsIgnoreCase(decode("")))
                personOption = decode("");
            else
                personOption = null;
        }
        // A null person ends the request here, before the language or admin is read.
        person = getPerson(session, request, response, personOption);
        if(person == null)
            return;
        String language = SessionUtil.getLanguage(session);
        Admin admin = person.getAdmin();
        if(mode == 0) {
            // Both a non-null Admin and isAdmin() are required; either missing leads to the denied
            // page.
            if(admin == null || !person.isAdmin()) {
                doDenied(session, request, response, decode(""));
                return;
            }
            if(action == null) {
                postError(session, request, response, getPageUri(request, decode("")), decode(""));
                return;
            }
            // A whitespace-only action is told apart from a missing one (handled just above) and
            // redirects with a localized message instead of posting an error.
            if(action.trim().length() == 0) {
                String messageTemplate = MessageCode.get(decode(""), language);
                String message = StringUtil.replace(messageTemplate, decode(""));
                response.sendRedirect(getPageUri(request, decode("")).append(encode(request, message)).toString());
                return;
            }
            if(action.equalsIgnoreCase(decode(""))) {
                Label label = Label.getInstance(language);
                setTextResponseContentType(request, response);
                PrintWriter writer = response.getWriter();
                // When the edition does not allow user status, only one line is written and the
                // listing is skipped.
                if(!Project.Edition.userstatus()) {
                    writer.println(decode(""));
                    return;
                }
                writer.println(decode(""));
                writer.print(decode(""));
                writer.print(label.get(decode("")));
                writer.print(decode(""));
                writer.print(label.get(decode("")));
                writer.print(decode(""));
                writer.print(label.get(decode("")));
                writer.print(decode(""));
                // Each entry is expected to be a String array of at least three elements; only the
                // first is passed through escapeTag, while the second and third are printed as
                // they are.
                for(Iterator iterator = SessionUtil.getActiveUsers().iterator(); iterator.hasNext();) {
                    String user[] = (String[])iterator.next();
                    writer.print(decode(""));
                    writer.print(HtmlParser.escapeTag(user[0]));
                    writer.print(decode(""));
                    writer.print(user[1]);
                    writer.print(decode(""));
                    writer.print(user[2]);
                    writer.println(decode(""));
                }
                writer.println(decode(""));
                return;
            }
            // This branch and the ones above it run before the POST and validity check, so they
            // can be reached by a GET.
            if(action.equals(decode(""))) {
                try {
                    Persons.invalidate();
                    ReloadableManager.invalidate(decode(""));
                    StringBuffer pageUri = getPageUri(request, decode(""));
                    // A page address shorter than five characters makes the delete below throw
                    // StringIndexOutOfBoundsException, which the catch turns into an error
                    // redirect.
                    int length = pageUri.length();
                    // cut the last five characters off the page address
                    pageUri.delete(length - 5, length);
                    response.sendRedirect(pageUri.toString());
                }
                catch(Exception exception) {
                    Log.error(exception);
                    response.sendRedirect(getPageUri(request, decode("")).append(encode(request, getMessageError(session, exception))).toString());
                }
                return;
            }
            // Every action from here on changes state or depends on the login name, so it must
            // come as a valid POST.
            if(isNotPostMethod(request) || !isValidRequest(request, session)) {
                methodNotAllowed(request, response);
                return;
            }
            String loginName = request.getParameter(decode(""));
            if(loginName != null)
                loginName = HtmlParser.sanitize(loginName.trim());
            if(loginName == null || loginName.length() == 0) {
                String message = MessageCode.get(decode(""), language);
                response.sendRedirect(getPageUri(request, decode("")).append(encode(request, message)).toString());
                return;
            }
            // Redirects that append the bare login name use this form, encoded with the request's
            // character encoding, while message texts go through encode(request, ...).
            String encodedName = URIParameterEncoder.encode(loginName, request.getCharacterEncoding());
            if(action.equals(decode(""))) {
                response.sendRedirect(getPageUri(request, decode("")).append(encodedName).toString());
                return;
            }
            if(action.equals(decode(""))) {
                String messageTemplate = MessageCode.get(decode(""), language);
                String message = StringUtil.replace(messageTemplate, loginName);
                response.sendRedirect(getPageUri(request, decode("")).append(encode(request, message)).toString());
                return;
            }
            if(action.equals(decode(""))) {
                // The lookup includes deactivated users, so a deactivated account can still be
                // deleted.
                Persons persons = Persons.getInstance();
                Person target = persons.getPersonWithDeactivated(loginName);
                String message;
                if(target == null) {
                    message = MessageCode.get(decode(""), language);
                    message = StringUtil.replace(message, loginName);
                } else if(target.getId() == 0) {
                    message = MessageCode.get(decode(""), language);
                    message = StringUtil.replace(message, loginName);
                } else {
                    try {
                        // Order: the stored person and its access are removed first; only then is
                        // it dropped from Persons and the cache invalidated, so a failing delete
                        // leaves the cache alone and the message carries the exception text.
                        target.delete();
                        ((SystemAdmin)admin).removeAccess(loginName);
                        message = MessageCode.get(decode(""), language);
                        message = StringUtil.replace(message, loginName);
                        persons.remove(loginName);
                        ReloadableManager.invalidate(decode(""));
                    }
                    catch(InfoException infoException) {
                        String messageTemplate = MessageCode.get(decode(""), language);
                        message = (new StringBuffer()).append(StringUtil.replace(messageTemplate, loginName)).append(infoException.getMessage()).toString();
                    }
                    catch(Exception exception) {
                        String messageTemplate = MessageCode.get(decode(""), language);
                        message = getMessageError(language, (new StringBuffer()).append(StringUtil.replace(messageTemplate, loginName)).append(getMessage(exception)).toString());
                        Log.error(exception);
                    }
                }
                response.sendRedirect(getPageUri(request, decode("")).append(encode(request, message)).toString());
                return;
            }
            if(action.equals(decode("")) || action.equals(decode(""))) {
                // These branches expect the Admin to be a SystemAdmin; any other Admin makes the
                // cast throw ClassCastException.
                Person target = ((SystemAdmin)admin).getPerson(loginName);
                // Only a target with a non-zero id has its status changed and stored; the same
                // flag decides true for one constant and false for the other.
                if(target != null && target.getId() != 0) {
                    if(action.equals(decode("")))
                        target.setActive(true);
                    else
                        target.setActive(false);
                    try {
                        // The status is written before the person is re-added to Persons and the
                        // cache invalidated, so a failure leaves the old cached entry and
                        // redirects with the error.
                        target.updateStatus();
                        Persons.getInstance().add(target);
                        ReloadableManager.invalidate(decode(""));
                        response.sendRedirect(getPageUri(request, decode("")).append(encodedName).toString());
                    }
                    catch(Exception exception) {
                        Log.error(exception);
                        response.sendRedirect(getPageUri(request, decode("")).append(encode(request, getMessageError(session, exception))).toString());
                    }
                }
                return;
            }
            if(action.equals(decode(""))) {
                try {
                    ((SystemAdmin)admin).unlockUser(loginName);
                    response.sendRedirect(getPageUri(request, decode("")).append(encodedName).toString());
                }
                catch(Exception exception) {
                    Log.error(exception);
                    response.sendRedirect(getPageUri(request, decode("")).append(encode(request, getMessageError(session, exception))).toString());
                }
                return;
            }
            if(action.equals(decode(""))) {
                Group group = Group.getInstance();
                Person target = ((SystemAdmin)admin).getPerson(loginName);
                // Guest status is captured before setPerson can change the group; the
                // short-circuit skips the group check when triggers are off or the target has id
                // 0.
                boolean wasGuest = DefaultEmailTrigger.isEnabled() && target.getId() != 0
                        && target.getGroup() != null && group.isGuest(target.getGroup());
                int passwordResult = setPassword(target, request, false);
                boolean personChanged = setPerson(target, request);
                // With passwordResult 0 and no person change there is nothing to save, so the
                // target is redirected to unchanged.
                if(passwordResult == 0 && !personChanged) {
                    response.sendRedirect(getPageUri(request, decode("")).append(encodedName).toString());
                    return;
                }
                // a user who left the guest group loses the default e-mail triggers
                boolean leftGuestGroup = wasGuest && !group.isGuest(target.getGroup());
                try {
                    target.save();
                    Persons persons = Persons.getInstance();
                    persons.add(target);
                    ReloadableManager.invalidate(decode(""));
                    if(leftGuestGroup) {
                        Person triggerOwner = new Person();
                        triggerOwner.setId(target.getId());
                        // A fresh Person holding only the target's id loads its project list so
                        // the trigger can be built for it; an InfoException here is swallowed, so
                        // the save is still reported as successful.
                        try {
                            triggerOwner.loadProjectList();
                            DefaultEmailTrigger defaultEmailTrigger = new DefaultEmailTrigger(triggerOwner);
                            defaultEmailTrigger.delete();
                        }
                        catch(InfoException infoException) { }
                    }
                    String messageTemplate = MessageCode.get(decode(""), language);
                    String message = StringUtil.replace(messageTemplate, loginName);
                    response.sendRedirect(getPageUri(request, decode("")).append(encode(request, message)).toString());
                }
                catch(Exception exception) {
                    // When the target still has id 0, the login name's entry is removed from
                    // Persons.
                    if(target.getId() == 0) {
                        Persons persons = Persons.getInstance();
                        persons.remove(loginName);
                    }
                    String messageTemplate = MessageCode.get(decode(""), language);
                    String errorText = StringUtil.replace(messageTemplate, loginName);
                    String message = (new StringBuffer()).append(errorText).append(" ").append(getMessage(exception)).toString();
                    response.sendRedirect(getPageUri(request, decode("")).append(encode(request, message)).toString());
                    // The redirect is sent before logging; an InfoException is logged at info
                    // level and returns, and any other exception is logged as an error.
                    if(exception instanceof InfoException) {
                        Log.info((new StringBuffer()).append(decode("")).append(exception.toString()).toString());
                        return;
                    }
                    Log.error(exception);
                }
            }
        }
    }

    /**
     * XORs each character with a key that cycles every five positions through 109, 25, 21, 90, 23;
     * for example index 7 gives 7 % 5 = 2 and key 21. The length is kept, and applying it twice
     * returns the input because XOR undoes itself.
     */
    private static String decode(String s) {
        char chars[] = s.toCharArray();
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            switch(index % 5) {
            case 0:
                key = 109;
                break;

            case 1:
                key = 25;
                break;

            case 2:
                key = 21;
                break;

            case 3:
                key = 90;
                break;

            default:
                key = 23;
                break;
            }
            chars[index] = (char)(chars[index] ^ key);
            index++;
        }
        return new String(chars);
    }
}
