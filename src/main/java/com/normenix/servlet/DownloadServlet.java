/*
 * Serves file downloads to a logged-in user over GET or POST. Administrators get the whole
 * application log file, but only when AppContext enables log download and isValidRequest accepts
 * the request. Every other user gets one stored file of their current project, looked up by a
 * numeric key and a file name taken from request parameters. Both paths write the bytes straight
 * to the response stream and, on failure, redirect to a page carrying an encoded error message
 * unless output has already been committed.
 */
package com.normenix.servlet;

import com.normenix.bean.AppContext;
import com.normenix.bean.File;
import com.normenix.bean.Person;
import com.normenix.persistence.FileEntity;
import com.normenix.util.FileNameEncoder;
import com.normenix.util.FileUtil;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DownloadServlet extends BaseServlet {

    public void doGet(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException {
        HttpSession session = request.getSession(false);
        // A null person ends handling here with nothing more written by this method.
        Person person = getPerson(session, request, response);
        if (person == null) {
            return;
        }
        if (person.isAdmin()) {
            ServletOutputStream stream = null;
            try {
                // The global enable flag is checked before the per-request check, and either
                // failing throws, so both failures reach the same redirect handler below.
                boolean validRequest = AppContext.getEnableLogDownload();
                if (validRequest) {
                    validRequest = isValidRequest(request, session);
                    if (validRequest) {
                        byte[] b = readLogFile();
                        response.setContentType(decodeString(""));
                        response.setHeader(decodeString(""), decodeString(""));
                        stream = response.getOutputStream();
                        stream.write(b);
                        stream.flush();
                    } else {
                        throw new Exception(decodeString(""));
                    }
                } else {
                    throw new Exception(decodeString(""));
                }
            } catch (Exception ex) {
                // sendRedirect throws IllegalStateException once headers have gone out, such as
                // after flush has sent part of the log, so the redirect is tried only on an
                // uncommitted response.
                if (!response.isCommitted()) {
                    response.sendRedirect(getPageUri(request, decodeString(""))
                        .append(encode(request, getMessageError(session, ex))).toString());
                }
            } finally {
                // Closing in finally releases the stream whether writing finished or an exception
                // was turned into a redirect.
                if (stream != null) {
                    stream.close();
                }
            }
        } else {
            try {
                // Project selection runs before the project id is read below, and any failure
                // redirects and ends the request.
                setProject(session, person, request);
            } catch (Exception ex) {
                response.sendRedirect(getPageUri(request, decodeString(""))
                    .append(encode(request, getMessageError(session, ex))).toString());
                return;
            }
            String projectId = person.getProjectId();
            String pk = request.getParameter(decodeString(""));
            String name = request.getParameter(decodeString(""));
            // When either pk or name is missing, nothing is written and no redirect is sent, so
            // the client gets an empty response.
            if (pk != null) {
                if (name != null) {
                    // The name is decoded with the request's own character encoding before lookup,
                    // while pk only has surrounding blanks trimmed before it is turned into a
                    // number.
                    name = FileNameEncoder.decode(name, request.getCharacterEncoding());
                    pk = pk.trim();
                    ServletOutputStream stream = null;
                    try {
                        File file = FileEntity.loadFile(projectId, StringUtil.toInt(pk), name);
                        String contentType = file.getType();
                        byte[] b = file.getContent();
                        response.setContentType(contentType);
                        stream = response.getOutputStream();
                        stream.write(b);
                        stream.flush();
                    } catch (NumberFormatException ex) {
                        String language = SessionUtil.getLanguage(session);
                        String msg = StringUtil.replace(MessageCode.get(decodeString(""), language), pk);
                        Log.error(msg);                 
                        if (!response.isCommitted()) {
                            response.sendRedirect(getPageUri(request, decodeString(""))
                                .append(encode(request, getMessageError(language, msg))).toString());
                        }
                    } catch (InfoException ex) {
                        String msg = ex.getMessage();
                        Log.warn(decodeString("") + msg);
                        if (!response.isCommitted()) {
                            response.sendRedirect(getPageUri(request, decodeString(""))
                                .append(encode(request, getMessageError(session, msg))).toString());
                        }
                    } catch (Exception ex) {
                        Log.error(ex);
                        if (!response.isCommitted()) {
                            String msg = getMessageError(session, ex);
                            response.sendRedirect(getPageUri(request, decodeString(""))
                                .append(encode(request, msg)).toString());
                        }
                    } finally {
                        if (stream != null) {
                            stream.close();
                        }
                    }
                }
            }
        }
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException {
        doGet(request, response);
    }

    /**
     * Being synchronized on the servlet instance, concurrent admin downloads read the log file one
     * at a time. A null path ends in an IOException, which doGet turns into a redirect.
     */
    private synchronized byte[] readLogFile() throws IOException {
        String file = Log.getFilePath();
        if (file != null) {
            return FileUtil.read(file);
        } else {
            throw new IOException(decodeString(""));
        }
    }
    
    // XOR-decodes an obfuscated string literal
    private static String decodeString(String str) {
        // Each char is XORed with one of five key chars chosen by its index modulo 5, so index 7
        // uses the third key, and XORing the result the same way gives back the input.
        char[] chars = str.toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            char key;
            switch (i % 5) {
                case 0:
                    key = 'q';
                    break;
                case 1:
                    key = 'U';
                    break;
                case 2:
                    key = '\r';
                    break;
                case 3:
                    key = '%';
                    break;
                default:
                    key = '[';
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
}
