package com.normenix.servlet;

import com.normenix.bean.EmailTrigger;
import com.normenix.bean.Person;
import com.normenix.bean.Schema;
import com.normenix.util.InfoException;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class EmailTriggerServlet extends BaseServlet {
    
    private static final String emptyString = "";
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException {
        HttpSession session = request.getSession(false);
        Person person = getPerson(session, request, response);
        String projectId = request.getParameter(decodeString(""));
        if (person != null) {
            boolean validRequest = isValidRequest(request, session);
            if (validRequest) {
                validRequest = person.isAlias();
                if (!validRequest) {
                    validRequest = person.containsProject(projectId);
                    if (validRequest) {
                        String message = null;
                        String creationDate = request.getParameter(decodeString(""));
                        String address = request.getParameter(decodeString(""));
                        if (creationDate == null) {
                            return;
                        }
                        if (address == null) {
                            return;
                        }
                        if (creationDate.equals(decodeString(""))) {
                            try {
                                EmailTrigger.delete(person, projectId, address);
                            } catch (InfoException ex) {
                                message = getMessage(ex);
                                Log.info(decodeString("") + message);
                            } catch (Exception ex) {
                                message = getMessage(ex);
                                Log.error(ex);
                            }
                        } else {
                            EmailTrigger trigger = new EmailTrigger(person, 
                                projectId, address);
                            String[] values = request.getParameterValues(decodeString(""));
                            trigger.setAuthor(values);
                            values = request.getParameterValues(decodeString(""));
                            trigger.setResponsible(values);
                            values = request.getParameterValues(decodeString(""));
                            trigger.setAssignable(values);
                            values = request.getParameterValues(Schema.STATE);
                            trigger.setState(values);
                            values = request.getParameterValues(Schema.TRAIL_FIELDS[0]);
                            trigger.setCategory(values);
                            values = request.getParameterValues(Schema.SEVERITY);
                            trigger.setSeverity(values);
                            values = request.getParameterValues(Schema.PRIORITY);
                            trigger.setPriority(values);
                            boolean isCreated = creationDate.equals(decodeString(""));
                            if (isCreated) {
                                trigger.setPersisted(true);
                            }
                            try {
                                if (trigger.isNull()) {
                                    trigger.delete();
                                } else {
                                    trigger.save();
                                }
                            } catch (InfoException ex) {
                                message = getMessage(ex);
                                Log.info(decodeString("") + message);
                            } catch (Exception ex) {
                                message = getMessage(ex);
                                Log.error(ex);
                            }
                        }
                        StringBuffer buffer = getPageUri(request, decodeString(""));
                        buffer.append(projectId);
                        if (message != null) {
                            buffer.append(decodeString("")).append(encode(request, message));
                        }
                        response.sendRedirect(buffer.toString());
                    }
                }
            }
        }
    }
    
    // XOR-decodes an obfuscated string literal
    private static String decodeString(String str) {
        char[] chars = str.toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            char key;
            switch (i % 5) {
                case 0:
                    key = 'r';
                    break;
                case 1:
                    key = '\u0007';
                    break;
                case 2:
                    key = '$';
                    break;
                case 3:
                    key = 'i';
                    break;
                default:
                    key = ')';
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
}
