/*
 * Handles a preferences form for the person returned by getPerson, and GET requests take the same
 * path as POST. Administrators can only change their signature and password, and only with a valid
 * POST request. Other people can also pick a default project from their own list and set a browse
 * mode. Three results are then combined into one decision: the password result from setPassword
 * and the two dirty flags, which setPerson can also set. That decision chooses between rejecting
 * the request, redirecting without saving, and saving the person, which for non-administrators
 * also updates the shared Persons instance.
 */
package com.normenix.servlet;

import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.bean.ReloadableManager;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class PrefsServlet extends PersonServlet {

   private static final String emptyTextOne = "";
   private static final String emptyTextTwo = "";
   private static final String emptyTextThree = "";

   public void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
      // GET is not refused here; the method checks inside doPost decide which changes a GET may
      // make.
      doPost(request, response);
   }

   public void doPost (HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
   {
      // Passing false means no new session is created, so the session may be null when it reaches
      // getPerson and SessionUtil.
      HttpSession session = request.getSession(false);

      Person person = getPerson (session, request, response);

      if (person == null) {
         return;
      }

      boolean personDirty = false;

      boolean personPrefersDirty = false;

      // Both flags are worked out once, before any branch, and the administrator and person-change
      // checks below reuse them.
      boolean methodNotAllowed = isNotPostMethod(request);

      boolean validRequest = isValidRequest(request, session);

      String contextPath = getContextPath(request);

      // Error paths append a suffix and a message to this buffer and then return, so at most one
      // suffix is ever appended per request.
      StringBuffer targetURL = new StringBuffer(contextPath);

      boolean adminTarget = false;

      int passwordResult;

      // The administrator branch rejects the request before reading any parameter, so even a
      // submission that changes nothing needs a valid POST.
      if (person.isAdmin()) {
         // administrators may only change their settings with a valid POST
         if (methodNotAllowed) {
            methodNotAllowed(request, response);
            return;
         }
         if (!validRequest) {
            methodNotAllowed(request, response);
            return;
         }
         targetURL.append(decodeText3(""));
         // Marks the administrator target so that the Persons update and cache invalidation after
         // saving are skipped.
         adminTarget = true;

         // If this parameter is absent it stays null and clears a stored signature, unlike the
         // other branch, which keeps the signature when its parameter is missing.
         String signature = request.getParameter(decodeText3(""));

         if (signature != null) {
            // a blank signature clears it
            if (signature.trim().length() == 0) {
               signature = null;
            }
         }

         // Comparing through StringUtil.equals flags only real changes: a stored null signature
         // and a blank submission, which is turned into null, leave personDirty false.
         if (!StringUtil.equals(signature, person.getSignature())) {
            person.setSignature(signature);
            personDirty = true;
         }
         passwordResult = setPassword(person, request, true);
      } else {
         targetURL.append(decodeText3(""));

         String defaultProject = request.getParameter(decodeText3(""));

         // the chosen project must be one of the person's projects
         if (defaultProject != null && !person.getProjectList().contains(defaultProject.trim())) {
            String errorMessage = StringUtil.replace(MessageCode.get(decodeText3(""),
                  SessionUtil.getLanguage(session)), defaultProject);
            response.sendRedirect(targetURL.append(decodeText3("")).append(encode(request, errorMessage)).toString());
            return;
         }

         String browseMode = request.getParameter(decodeText3(""));

         if (!StringUtil.equals(browseMode, person.getBrowseMode())) {
            person.setBrowseMode(browseMode);
            personPrefersDirty = true;
         }

         if (request.getParameter(decodeText3("")) != null) {
            String signature = request.getParameter(decodeText3(""));

            if (signature != null) {
               // a blank signature clears it
               if (signature.trim().length() == 0) {
                  signature = null;
               }
            }

            if (!StringUtil.equals(signature, person.getSignature())) {
               person.setSignature(signature);
               personDirty = true;
            }
         }
         passwordResult = setPassword(person, request, true);
      }

      // A result of -1 redirects with an error before setPerson runs or anything is saved.
      if (passwordResult == -1) {

         String errorMessage = MessageCode.get(decodeText3(""), SessionUtil.getLanguage(session));

            response.sendRedirect(targetURL.append(decodeText3("")).append(encode(request, errorMessage)).toString());

            return;
      }
      if (setPerson(person, request)) {
         personDirty = true;
      }
      // changes to the person itself need a valid POST
      if (passwordResult == 1 || personDirty) {
         if (methodNotAllowed) {
            methodNotAllowed(request, response);
            return;
         }
         if (!validRequest) {
            methodNotAllowed(request, response);
            return;
         }
      }
      // With no flag set and a password result of 0, nothing is saved and the request is
      // redirected to the plain target.
      if (!personPrefersDirty && passwordResult == 0 && !personDirty) {
         response.sendRedirect(targetURL.toString());
         return;
      }
      // If saving fails, the error is logged and the message is appended to the redirect, and the
      // Persons update below is not reached.
      try {
         person.save();
      } catch (Exception error) {
         String language = SessionUtil.getLanguage(session);
         String errorMessage = MessageCode.get(decodeText3(""), language);
         Log.error(errorMessage, error);
         response.sendRedirect(targetURL.append(decodeText3("")).append(encode(request, getMessageError(language, errorMessage))).toString());
         return;
      }
      // Any failure in this block comes after a successful save, so the person stays stored even
      // though an error redirect is sent.
      try {
         if (!adminTarget) {
            Persons.getInstance().update(person);
            ReloadableManager.invalidate(decodeText3(""));
         }
         response.sendRedirect(targetURL.toString());
      } catch (Exception error) {
         String language = SessionUtil.getLanguage(session);
         String errorMessage = MessageCode.get(decodeText3(""), language);
         Log.error(errorMessage, error);
         response.sendRedirect(targetURL.append(decodeText3("")).append(encode(request, getMessageError(language, errorMessage))).toString());
      }
   }
   /**
    * XORs each character with one of five fixed keys chosen by its index mod 5, so index 0 and
    * index 5 share key 50; for example a character value of 65 at index 0 becomes 65 ^ 50 = 115,
    * and running the method again returns 65.
    */
   private static String decodeText3 (String text) {
      char[] encryptedChars = text.toCharArray();
      int charCount = encryptedChars.length;
      int index = 0;
      while (index < charCount) {
         int key;
         switch (index % 5) {
         case 0: key = 50; break;

         case 1: key = 78; break;

         case 2: key = 43; break;

         case 3: key = 120; break;

         default: key = 19;
         }
         encryptedChars[index] = (char) (encryptedChars[index] ^ key);
         ++index;
      }
      return new String(encryptedChars);
   }
}
