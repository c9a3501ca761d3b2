/*
 * Handles a form POST that replaces the whole set of groups. After the person, request and admin
 * checks, it sanitizes each submitted value, reloads the Group singleton with them and saves. On a
 * successful save, groups present before but absent now lose their access through the SystemAdmin,
 * a named reloadable entry is invalidated, and the client is redirected with a message. If saving
 * throws, the earlier group map is put back before redirecting with an error message, and
 * unexpected exceptions are also logged.
 */
package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.Group;
import com.normenix.bean.Person;
import com.normenix.bean.ReloadableManager;
import com.normenix.bean.SystemAdmin;
import com.normenix.util.HtmlParser;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet that replaces the list of groups.
 */
public class GroupServlet extends AdminServlet
{
    /**
     * Handles the POST request incoming from a filled in form
     * on a HTML page.
     * @param request The object that conveys the request
     * @param response The object that conveys the response
     * @exception ServletException
     * @exception IOException
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
    {
        int mode = BaseServlet.mode;
        HttpSession session = request.getSession(false);
        Person person = getPerson(session, request, response);
        // With no person, or a request that fails isValidRequest, this method writes nothing
        // further itself.
        if (person == null || !isValidRequest(request, session)) {
            // nothing more to do here
        } else {
            String lang = SessionUtil.getLanguage(session);
            Admin admin = person.getAdmin();
            if (mode == 0) {
                // Both an Admin object and the isAdmin flag are required; the later cast of this
                // admin to SystemAdmin depends on passing this check.
                if (admin == null || !person.isAdmin()) {
                    doDenied(session, request, response, decodeString(""));
                } else {
                    String values[] = request.getParameterValues(decodeString(""));
                    if (mode == 0) {
                        // Only a missing parameter, meaning null, is reported on the form page; an
                        // empty array goes on and reloads with no groups at all.
                        if (values == null) {
                            postError(session, request, response,
                                getPageUri(request, decodeString("")),
                                decodeString(""));
                        } else {
                            // Each value is replaced in place, so the array given to reload holds
                            // only sanitized text.
                            for (int i=0; i<values.length; i++) {
                                // to prevent against any possible scripting attack
                                values[i] = HtmlParser.sanitize(values[i]);
                                if (mode != 0) { break; }
                            }
                            Group group = Group.getInstance();
                            // Taken before reload so the catch blocks can restore it with
                            // setGroups and the diff below can find the removed names.
                            Map oldValues = group.getAllGroups();
                            group.reload(values);
                            try {
                                group.save();
                                // Take care of access
                                Set set = new HashSet(oldValues.keySet());
                                // The set keeps the old keys that no longer exist, for example old
                                // {A, B, C} and new {A, C} leave {B}.
                                set.removeAll(group.getAllGroups().keySet());
                                if (mode == 0) {
                                    // An empty set skips the call; if the cast failed, the
                                    // ClassCastException would reach the generic catch and roll
                                    // the groups back.
                                    if (!set.isEmpty()) {
                                        ((SystemAdmin)admin).removeAccessOfGroups(set);
                                    }
                                    ReloadableManager.invalidate(decodeString(""));
                                }
                                String info = MessageCode.get(decodeString(""), lang);
                                response.sendRedirect(getPageUri(request, decodeString(""))
                                    .append(encode(request, info)).toString());
                            } catch (InfoException ie) {
                                // An InfoException supplies its own message through
                                // getMessageError, unlike the generic catch below.
                                group.setGroups(oldValues);
                                String info = getMessageError(lang, ie);
                                response.sendRedirect(getPageUri(request, decodeString(""))
                                    .append(encode(request, info)).toString());
                            } catch (Exception e) {
                                // Other failures get a fixed message and are logged after the
                                // redirect has been sent.
                                group.setGroups(oldValues);
                                String info = MessageCode.get(decodeString(""), lang);
                                response.sendRedirect(getPageUri(request, decodeString(""))
                                    .append(encode(request, info)).toString());
                                Log.error(e);
                            }
                        }
                    }
                }
            }
        }
    }

    private static final String emptyValue = "";
    /** Decodes an obfuscated string constant */
    private static String decodeString(String s)
    {
        // Each character is XORed with one of five fixed characters picked by its index modulo 5,
        // so applying the method twice gives back the input.
        char[] c = s.toCharArray();
        int r = 0;
        while (r < c.length) {
            char x;
            switch(r % 5) {
                case 1:  x = '\u0013'; break;
                case 2:  x = '\u0013'; break;
                case 3:  x = '\\'; break;
                case 4:  x = ','; break;
                default: x = 'w'; break;
            }
            c[r] = (char)(c[r] ^ x);
            r++;
        }
        return new String(c);
    }
}
