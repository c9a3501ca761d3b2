/*
 * Manages file attachments on an issue form kept in the session. A request either uploads one file
 * into the form's Attachment or carries a command that removes files, confirms or cancels. It
 * finds the logged-in person and the form by the request id, then checks the person's permission.
 * An upload is checked against the heap size, parsed with MultipartRequest, optionally
 * virus-scanned and added to the Attachment. Every outcome ends in a redirect, with any message
 * encoded and appended to the return URL. Each parameter name, message key and URL fragment comes
 * from decodeString.
 */
package com.normenix.servlet;

import com.normenix.bean.Attachment;
import com.normenix.bean.File;
import com.normenix.bean.IssueForm;
import com.normenix.bean.Person;
import com.normenix.service.antivirus.VirusScan;
import com.normenix.service.antivirus.VirusScanException;
import com.normenix.service.antivirus.VirusScanManager;
import com.normenix.util.MemoryCounter;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;


public class UploadServlet extends BaseServlet {

    /**
     * All decoded names, keys and URL pieces in this servlet come from these four constants, so
     * editing one changes every place that shares it.
     */
    private static final String blankParameterText = "";
    private static final String blankLoginText = "";
    private static final String blankMessageText = "";
    private static final String blankText = "";
    
    public void doGet(
            HttpServletRequest request, 
            HttpServletResponse response)
    throws ServletException, IOException
    {
        HttpSession session = request.getSession(false);
        Person p = getPerson(session, request, response);
        if (p == null) return;
        
        String redirect = null;

        String id = request.getParameter(decodeString(blankParameterText));
        // Without an id no form can be looked up, so the user goes through reLogin instead of
        // getting an error page.
        if (id == null) {
        	reLogin(request, response, decodeString(blankLoginText));
        	return;
        }
        String lang = SessionUtil.getLanguage(session);
        IssueForm attachmentable = SessionUtil.getIssueForm(session, id);
        // A session entry whose form reports a different id is treated like a missing form: only
        // an error is logged, and no redirect or body is written.
        if (attachmentable == null || !id.equals(attachmentable.getId())) {
        	// unknown form or a form with another id
            Log.error(MessageCode.get(decodeString(blankMessageText), lang));
            return;
        }
        String parentFormId = getContextPath(request);
        // Every error branch below appends to this buffer once and then returns, so the appended
        // pieces never pile up.
        StringBuffer returnUrl = new StringBuffer (parentFormId).
        	append(decodeString(blankText)).
        	append(id);

        // Permission is checked before the request body is parsed, so a refused save never loads
        // the upload into memory.
        if (!p.saveAllowed(attachmentable.getIssueId())) {
	        redirect = MessageCode.get(decodeString(blankText), lang);
            response.sendRedirect(returnUrl.
             	append(decodeString(blankText)).
		        append(encode(request, redirect)).toString());
            return;
        }

        Attachment attachment = attachmentable.getAttachment();
        if (MultipartRequest.isMultipartRequest(request)) {
			// first get the quick check to see if the whole request is larger than
			// the maximum heap size
        	long heapMaxSize = MemoryCounter.getHeapMaxSize();
			// The message carries the content length, the heap maximum and three memory figures,
			// joined by slashes, for example code then 5000000/4000000/a/b/c; an unknown length of
			// -1 passes this check.
			if (request.getContentLength() > heapMaxSize) {
				long[] memory = MemoryCounter.getMemory();
				redirect = new StringBuffer(decodeString(blankText)).
						append(MessageCode.get(decodeString(blankText), lang)).
						append(request.getContentLength()).append('/').append(heapMaxSize).append('/').
						append(memory[0]).append('/').append(memory[1]).append('/').append(memory[2]).toString();
		        response.sendRedirect(returnUrl.
		        		append(decodeString(blankText)).
		        		append(encode(request, redirect)).toString());
		        return;
			} else {
				// next, check if the existing attachments are larger than the
				// maximum heap size
				if (attachment != null && attachment.getSize() > heapMaxSize) {
					long[] memory = MemoryCounter.getMemory();
					redirect = new StringBuffer(decodeString(blankText)).
							append(MessageCode.get(decodeString(blankText), lang)).
							append(request.getContentLength()).append('/').append(heapMaxSize).append('/').
							append(memory[0]).append('/').append(memory[1]).append('/').append(memory[2]).toString();
			        response.sendRedirect(returnUrl.
			        		append(decodeString(blankText)).
			        		append(encode(request, redirect)).toString());
			        return;
				}
			}
            MultipartRequest multi = null;
            try {
              	String encoding = request.getCharacterEncoding();
              	int maxFileUploadSize = getMaxPostSize();
                // A limit of -1 or above is passed to the size-limited constructor; anything below
                // -1 uses the constructor without a limit argument.
                if (maxFileUploadSize >= -1) {
                   	multi = new MultipartRequest(request, maxFileUploadSize, encoding);
                }
                else {
                	multi = new MultipartRequest(request, encoding);
                }
            }
            catch (IOException e)  {
                Log.error(e);
                redirect = e.getMessage();
                if (redirect != null) {
                	redirect = new StringBuffer(MessageCode.get(
                			decodeString(blankText), lang)).
                			append(" ").append(redirect).toString();
                } else {
                	redirect = new StringBuffer(MessageCode.get(
                			decodeString(blankText), lang)).
                			append(decodeString(blankText)).
            		append(MessageCode.get(decodeString(blankText), lang)).toString();
                }
    	        response.sendRedirect(returnUrl.
    	        		append(decodeString(blankText)).
    	        		append(encode(request, redirect)).toString());
                return;
            }

            String parameterName = decodeString(blankText);
            redirect = null;
            // Only this one file field is read; if it is absent, redirect stays null and the user
            // returns to the plain return URL.
            if (multi.fileExists(parameterName)) {
                String fileNameWithPath = null;
                fileNameWithPath = multi.getFilename(decodeString(blankText));
                byte[] strm = multi.getFileContent(parameterName);
                if (strm != null) {
                    VirusScan vs = VirusScanManager.getInstance();
                    // Scanning happens only when the manager supplies a scanner; a
                    // VirusScanException returns before the file is added to the Attachment.
                    if (vs != null) {	// virus scanning via a plugin scanner is enabled
                        try {
                            vs.scan(strm, fileNameWithPath);
                        } catch (VirusScanException e) {
                            Log.error(e);
                            redirect = MessageCode.get(decodeString(blankText), lang);
                            response.sendRedirect(returnUrl.
		        	        		append(decodeString(blankText)).
                            		append(encode(request, redirect)).toString());
                            return;
                        }
                    }
                    String contentType = multi.getFileContentType(
                    		decodeString(blankText));
                    if (contentType != null) {
                    	contentType = contentType.trim();
                    }
                    File file = new File(fileNameWithPath.trim(), contentType, strm);
                    // The Attachment is created lazily and stored on the form, so later requests
                    // in the same session see the added files.
                    if (attachment == null) {
                    	// if no prior attachments, make new
                    	attachment = new Attachment();
                    	attachmentable.setAttachment(attachment);
                    }
                    attachment.add(file);
                    // The total is checked again after adding; the file stays attached and the
                    // message only travels with the redirect.
                    if (attachment.getSize() > heapMaxSize) {
                    	redirect = MessageCode.get(decodeString(blankText), lang);
                    }
                } else {
                	// Null content means the file could not be read, and the file name is
                	// substituted into the message.
                	redirect = StringUtil.replace(
                			MessageCode.get(decodeString(blankText), lang), fileNameWithPath);
                }
            }
            if (redirect == null) {
		        response.sendRedirect(returnUrl.toString());
                return;
            }
	        response.sendRedirect(returnUrl.
	        		append(decodeString(blankText)).
	        		append(encode(request, redirect)).toString());
            return;

        }

		// When the issue id is 0, only two parameter pairs are written; otherwise a third pair
		// carries the id, for example =42.
		StringBuffer returnList = new StringBuffer (parentFormId);
		String pid = attachmentable.getProjectId();
		int eid = attachmentable.getIssueId();
		if (eid == 0) {
			returnList.append(decodeString(blankText)).
				append('?').append(decodeString(blankText)).
				append('=').append(pid).append('&').
				append(decodeString(blankText)).
				append('=').append(id);
		} else {
			returnList.append(decodeString(blankText)).
				append('?').append(decodeString(blankText)).
				append('=').append(pid).append('&').
				append(decodeString(blankText)).
				append('=').append(id).append('&').
				append(decodeString(blankText)).
				append('=').append(eid);
		}
		returnList.append(decodeString(blankText));
        
	    // A null goal matches no command, because equalsIgnoreCase(null) returns false, so it
	    // falls through to the final message.
	    String goal = request.getParameter(decodeString(blankText));
	    if (decodeString(blankText).equalsIgnoreCase(goal)) { 
	    	if (attachment != null) {
                // Each selected name is passed to remove; with or without names, the user returns
                // to the attachment page.
                String filenames[] = request.getParameterValues(
                		decodeString(blankText));
                if (filenames != null) {
                    for (int i = 0; i < filenames.length; i++) {
                        attachment.remove(filenames[i]);
                    }
                    response.sendRedirect(returnUrl.toString());
                } else {
			        response.sendRedirect(returnUrl.toString());
                }
            }
            else {
		        response.sendRedirect(returnUrl.toString());
            }
            return;
        }

        // Confirm and cancel both leave for returnList, the form page, not the attachment page.
        if (decodeString(blankMessageText).equalsIgnoreCase(goal))  { 
            if (attachment != null) {
                attachment.ok();
            }
	        response.sendRedirect(returnList.toString());
            return;
        }

        if (decodeString(blankText).equalsIgnoreCase(goal))  { 
            if (attachment != null) {
                attachment.cancel();
            }
	        response.sendRedirect(returnList.toString());
            return;
        }
        
        // Any unrecognised command produces a substituted message that is appended to the return
        // URL.
        goal = decodeString(blankText);
        redirect = 
            StringUtil.replace(MessageCode.get(goal, lang), decodeString(blankText));
        redirect = returnUrl.
	        	append(decodeString(blankText)).
		        append(encode(request, redirect)).toString();
	    response.sendRedirect(redirect);
        return;
	}

    public void doPost(
        HttpServletRequest request, 
        HttpServletResponse response) 
	throws ServletException, IOException
    {
        // POST is handled exactly like GET; multipart uploads normally arrive this way.
        doGet(request, response);
    }

    /**
     * XORs each character with a key picked by its index modulo 5, so index 6 uses the same key as
     * index 1, which is 85.
     */
    private static String decodeString(String s)
    {
        char[] c = s.toCharArray();
        int max=c.length;
        // The loop always makes exactly one pass. With length above 1, t starts at 1. With length
        // 1, t becomes 1 in the condition. With length 0, the loop is skipped and an empty string
        // is returned.
        for(int t = (max > 1)? 1 : 0; t != 0 || ((t = c.length) > 0); t=0) {
            for (int i=0;i<max;i++) {
                int key;
                switch (i%5) {
                case 0: key = 7; break;
                case 1: key = 85; break;
                case 2: key = 43; break;
                case 3: key = 27; break;
                default: key = 65;
                }
                c[i] = (char)(c[i]^key);
            }
            if (t!=0) 
                return new String(c);
        }
        return new String(c);
    }

}
