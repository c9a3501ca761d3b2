/*
 * Saves an administrator's workflow settings for one project from a submitted form. doPost checks
 * the user, admin rights and project permission, then builds a fresh Workflow. For each project
 * state it reads allowed transitions, an optional triggerer and a second transition list, and for
 * each group it reads a set of values. Two flags come from checkbox-style parameters. The new
 * workflow is merged into the project's stored one, the cached entry is invalidated when that
 * reports a change, and every outcome ends in a redirect with a localized message.
 */
package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.Group;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.ReloadableManager;
import com.normenix.bean.Schema;
import com.normenix.bean.Workflow;
import com.normenix.util.HtmlParser;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class WorkflowServlet extends AdminServlet
{
    private static final String EMPTY = "";

    public void doPost(HttpServletRequest req, HttpServletResponse res)
        throws IOException, ServletException
    {
        int checkpoint = BaseServlet.mode;
        // getSession(false) creates no session, so session may be null here; getPerson and
        // isValidRequest receive it as is.
        HttpSession session = req.getSession(false);

        Person user = getPerson(session, req, res);
        // Nothing is written here when the user is missing or the request is rejected; the method
        // just ends.
        if (user == null || !isValidRequest(req, session))
            return;
        Admin admin = user.getAdmin();

        // All work below runs only while BaseServlet.mode is zero; for any other value this method
        // sends no response.
        if (checkpoint == 0) {

            if (admin != null) {
                String lang = SessionUtil.getLanguage(session);
                String projectId = req.getParameter(decodeString(""));
                // A missing or blank project id is reported as an error message, and the method
                // stops before any project lookup.
                if (projectId == null || projectId.trim().length() == 0) {
                    String msg = MessageCode.get(decodeString(""), lang);
                    msg = StringUtil.replace(msg, decodeString(""));
                    res.sendRedirect(getPageUri(req, decodeString("")).append(encode(req, getMessageError(lang, msg))).toString());
                    return;
                }
                projectId = projectId.trim();

                Project project = Project.getInstance(projectId);
                if (isPermitted(user, project)) {

                    Workflow workflow = new Workflow(project);

                    // The state field's values drive the per-state loop; a null or empty list
                    // means the project has no states and is reported instead of being saved.
                    String codes[] = project.getField(Schema.STATE).getValue();
                    if (checkpoint == 0) {
                        if (codes == null) {
                            String msg = MessageCode.get(decodeString(""), lang);
                            msg = StringUtil.replace(msg, projectId);
                            res.sendRedirect(getPageUri(req, decodeString("")).append(encode(req, msg)).toString());
                            return;
                        }

                        int i = codes.length;
                        if (checkpoint == 0) {
                            if (i == 0) {
                                String msg = MessageCode.get(decodeString(""), lang);
                                msg = StringUtil.replace(msg, projectId);
                                res.sendRedirect(getPageUri(req, decodeString("")).append(encode(req, msg)).toString());
                                return;
                            }
                            // i held the state count for the empty check and is reset here to
                            // serve as the loop index.
                            i = 0;
                        }

                        // For each state, the parameter names are a fixed prefix plus the state's
                        // jsName form. With three states the loop reads codes[0..2], then falls
                        // through to load the group codes. Kinds 1 and 4 are stored even when
                        // their parameter is absent, as null.
                        while (true) {
                            if (i < codes.length) {
                                if (checkpoint != 0)
                                    break;
                                String state = codes[i];
                                String safeState = HtmlParser.jsName(state);
                                String transitionsArray[] = req.getParameterValues(new StringBuffer().append(decodeString("")).append(safeState).toString());
                                workflow.put(state, 1, transitionsArray);

                                String triggerer = req.getParameter(new StringBuffer().append(decodeString("")).append(safeState).toString());
                                if (checkpoint == 0) {
                                    // A triggerer value beginning with the prefix counts as no
                                    // choice and is not stored.
                                    if (triggerer != null && !triggerer.startsWith(decodeString("")))
                                        workflow.put(state, 2, triggerer);

                                    String transitions[] = req.getParameterValues(new StringBuffer().append(decodeString("")).append(safeState).toString());
                                    workflow.put(state, 4, transitions);
                                    i++;
                                }

                                if (checkpoint == 0)
                                    continue;
                            }

                            // codes is reused: from here on it holds group codes, not states.
                            codes = Group.getInstance().codes();
                            break;
                        }

                        for (i = 0; i < codes.length; i++) {
                            if (checkpoint != 0)
                                break;
                            String dept = codes[i];
                            String safeDept = HtmlParser.jsName(dept);
                            String values[] = req.getParameterValues(new StringBuffer().append(decodeString("")).append(safeDept).toString());
                            if (checkpoint == 0) {
                                // Unlike the state entries, a group entry is stored only when the
                                // request sent values for it.
                                if (values != null)
                                    workflow.put(dept, 3, values);
                            }
                        }

                        // Only the presence of the parameter matters; any value, even an empty
                        // one, turns the flag on.
                        String res1 = req.getParameter(decodeString(""));
                        workflow.setCloseAllowedOnlyByResponsible(res1 != null);
                    }

                    String res1 = req.getParameter(decodeString(""));
                    workflow.setCloseAllowedOnlyByOriginalAuthor(res1 != null);
                    try {
                        // update reports whether the stored workflow changed, and only then is the
                        // project's reloadable entry invalidated. The success redirect appends the
                        // project id after the message.
                        if (project.getWorkflow().update(workflow))
                            ReloadableManager.invalidate(decodeString(""), projectId);
                        String msg = MessageCode.get(decodeString(""), lang);
                        msg = StringUtil.replace(msg, projectId);
                        res.sendRedirect(getPageUri(req, decodeString("")).append(encode(req, msg)).append(decodeString("")).append(projectId).toString());
                    }
                    catch (Exception ex) {
                        String errorText = MessageCode.get(decodeString(""), lang);
                        errorText = StringUtil.replace(errorText, projectId);
                        res.sendRedirect(getPageUri(req, decodeString("")).append(encode(req, getMessageError(lang, errorText))).toString());
                        Log.error(errorText, ex);
                    }
                    // Returning here means the denial below runs only when isPermitted rejects the
                    // user for this project.
                    return;
                }
                doDenied(session, req, res, decodeString(""));
            }
            else
                doDenied(session, req, res, decodeString(""));
        }
    }

    // XORs each character with a key chosen by its position.
    private static String decodeString(String s)
    {
        // Uses the same position-keyed XOR as the other classes but with its own keys; e.g. index
        // 6 uses 6 % 5 = 1, which gives key 2.
        char[] chars = s.toCharArray();
        int length = chars.length;
        int i = 0;
        boolean checkEnd = length != 1;
        while (true) {
            if (checkEnd) {
                if (i >= length)
                    return new String(chars);
                checkEnd = false;
                continue;
            }
            int key;
            switch (i % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 73;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
            checkEnd = true;
        }
    }
}
