/*
 * Saves one project's email settings from an administrator's form: the project address, a priority
 * field paired with an urgent menu value, and two message templates. The caller must be a person
 * with an Admin who is permitted on the requested project, and the request must be valid. Text
 * parameters are sanitized, and blank values are turned into null, which clears the matching
 * setting. Inside one try block, the address and templates are stored only when they differ, and
 * the reloadable cache for that project is invalidated if anything changed. Success and failure
 * both end in a redirect that carries a message, with the project id appended on success.
 */
package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.ProjectEmailTemplate;
import com.normenix.bean.ReloadableManager;
import com.normenix.util.Field;
import com.normenix.util.HtmlParser;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ProjectEmailServlet extends AdminServlet {

   private static final String emptyText = "";

   public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
   {
      String lang;

      HttpSession session = request.getSession(false);

      Person person = getPerson (session, request, response);

      // When no person is resolved or the request is not valid, the method returns without sending
      // a redirect of its own.
      if (person == null || !isValidRequest(request, session)) {
         return;
      }

      Admin admin = person.getAdmin();
      if (admin == null) {
         doDenied(session, request, response, decodeText4(""));
         return;
      }

      String contextPath = getContextPath(request);

      // The message text is appended straight after this suffix, so every redirect from this
      // method carries a message.
      StringBuffer targetURL = new StringBuffer(contextPath).append(decodeText4(""));


      String projectId = request.getParameter(decodeText4(""));
      // A missing or blank project id stops the request before any project is loaded.
      if (projectId == null || projectId.trim().length() == 0) {
         lang = SessionUtil.getLanguage(session);
         String errorMessage = MessageCode.get(decodeText4(""), lang);
         response.sendRedirect(targetURL.append(encode(request, getMessageError(lang, StringUtil.replace(errorMessage, decodeText4(""))))).toString());
         return;
      }
      projectId = projectId.trim();

      Project project = Project.getInstance(projectId);

      // Permission is checked on the project instance loaded for the trimmed id.
      if (!isPermitted(person, project)) {
         doDenied(session, request, response, decodeText4(""));
         return;
      }

      String sendEmailAddress = HtmlParser.sanitize(request.getParameter(decodeText4("")));

      if (sendEmailAddress != null) {
         // a blank address clears it
         String emailAddress = sendEmailAddress.trim();

         if (emailAddress.length() == 0) {
            sendEmailAddress = null;
         }
      }

      String sendEmailMessageSubject =
         HtmlParser.sanitize(request.getParameter(decodeText4("")));

      String sendEmailMessageBody =
         HtmlParser.sanitize(request.getParameter(decodeText4("")));

      String sendEmailMessageFile =
         HtmlParser.sanitize(request.getParameter(decodeText4("")));

      String ackEmailMessageSubject =
         HtmlParser.sanitize(request.getParameter(decodeText4("")));

      String ackEmailMessageBody =
         HtmlParser.sanitize(request.getParameter(decodeText4("")));

      String ackEmailMessageFile =
         HtmlParser.sanitize(request.getParameter(decodeText4("")));

      String fieldName = HtmlParser.sanitize(request.getParameter(decodeText4("")));

      if (fieldName != null) {
         // Unlike the other blank checks, this one does not trim, so a field name of spaces is
         // kept.
         if (fieldName.length() == 0) {
            fieldName = null;
         }
      }

      project.setPriorityField(fieldName);

      if (project.getPriorityField() == null) {
         project.setPriorityUrgent(null);
      } else {
         String itemValue = HtmlParser.sanitize(request.getParameter(decodeText4("")));
         if (itemValue != null) {
            // The blank test uses a trimmed copy, but the untrimmed value is the one checked
            // against the menu and stored.
            String menuValue = itemValue.trim();
            if (menuValue.length() == 0) {
               itemValue = null;
            }
         }
         // the urgent value must be one of the priority menu's entries
         if (itemValue != null) {
            Field priorityMenuField = project.getMenuField(fieldName);
            if (priorityMenuField == null) {
               itemValue = null;
            } else if (!priorityMenuField.contains(itemValue)) {
               itemValue = null;
            }
         }
         project.setPriorityUrgent(itemValue);
      }

      if (project.getPriorityUrgent() == null) {
         project.setPriorityField(null);
      }

      try {
         boolean newValue = false;
         String projectEmail = project.getEmailAddress();

         // The address is stored only when it differs from the current one, and a null submission
         // clears an existing address; both cases count as a change.
         if (sendEmailAddress != null) {
            if (!sendEmailAddress.equals(projectEmail)) {
               project.setEmailAddress(sendEmailAddress);
               project.saveEmailAddress();
               newValue = true;
            }
         } else if (projectEmail != null) {
            project.setEmailAddress(sendEmailAddress);
            project.saveEmailAddress();
            newValue = true;
         }

         ProjectEmailTemplate emailProfile = null;
         // A template is built only when both subject and body are non-blank, otherwise null is
         // passed to updateEmailTemplate, and a true result counts as a change.
         if (sendEmailMessageSubject != null && sendEmailMessageSubject.trim().length() != 0
               && sendEmailMessageBody != null && sendEmailMessageBody.trim().length() != 0) {
            // Any non-null file parameter, even a blank one, sets the attachment flag.
            boolean emailAttachment = sendEmailMessageFile != null;
            emailProfile = new ProjectEmailTemplate(project, sendEmailMessageSubject, sendEmailMessageBody);
            emailProfile.setAttachmentFlag(emailAttachment);
            // Usage 0 marks the send template, and the acknowledgement template below uses 1.
            emailProfile.setUsage(0);
         }
         if (project.updateEmailTemplate(emailProfile)) {
            newValue = true;
         }
         ProjectEmailTemplate ackEmailProfile = null;
         if (ackEmailMessageSubject != null && ackEmailMessageSubject.trim().length() != 0
               && ackEmailMessageBody != null && ackEmailMessageBody.trim().length() != 0) {
            boolean ackAttachment = ackEmailMessageFile != null;
            ackEmailProfile = new ProjectEmailTemplate(project, ackEmailMessageSubject, ackEmailMessageBody);
            ackEmailProfile.setAttachmentFlag(ackAttachment);
            ackEmailProfile.setUsage(1);
         }
         if (project.updateAckTemplate(ackEmailProfile)) {
            newValue = true;
         }

         // The cache entry for this project is invalidated only when one of the address or
         // template updates reported a change.
         if (newValue) {
            ReloadableManager.invalidate(decodeText4(""), projectId);
         }

         String message = MessageCode.get(decodeText4(""), SessionUtil.getLanguage(session));

         // On success the message has the project id substituted in, and the id is also appended
         // after a further suffix.
         response.sendRedirect(targetURL.append(encode(request, StringUtil.replace(message, projectId))).append(decodeText4("")).append(projectId).toString());

      } catch (Exception error) {
         // Any exception from the saves or the redirect ends here: the error redirect is sent
         // first and the error is logged after it.
         lang = SessionUtil.getLanguage(session);
         String errorMessage = StringUtil.replace(MessageCode.get(decodeText4(""), lang), projectId);
         response.sendRedirect(targetURL.append(encode(request, getMessageError(lang, errorMessage))).toString());
         Log.error(errorMessage, error);
      }
   }
   /**
    * Same XOR scheme as the other servlet with five different keys: the key comes from the index
    * mod 5, so a character value of 30 at index 0 becomes 30 ^ 29 = 3, and applying the method
    * twice restores the input.
    */
   private static String decodeText4 (String text) {
      char[] encryptedChars = text.toCharArray();
      int charCount = encryptedChars.length;
      int index = 0;
      while (index < charCount) {
         int key;
         switch (index % 5) {
         case 0: key = 29; break;

         case 1: key = 125; break;

         case 2: key = 89; break;

         case 3: key = 47; break;

         default: key = 27;
         }
         encryptedChars[index] = (char) (encryptedChars[index] ^ key);
         ++index;
      }
      return new String(encryptedChars);
   }
}
