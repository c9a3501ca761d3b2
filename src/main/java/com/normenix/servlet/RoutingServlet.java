/*
 * Handles an admin form post that saves, for one project, which person each value of a menu field,
 * or each pair of values from two menu fields, is routed to; when a positive delay count is posted
 * it saves a timed escalation chain instead. doPost checks the user, admin rights and project
 * permission, resolves the fields, collects person ids from indexed request parameters into an
 * Assignment and hands it to the project's assignment store. updateEscalation does the same for an
 * Escalation, using parseDelay to scale each posted delay. Both paths invalidate cached project
 * data when the store asks for a reload, and end with a redirect that carries a localized message.
 */
package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.Assignment;
import com.normenix.bean.Escalation;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.ReloadableManager;
import com.normenix.util.Field;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class RoutingServlet extends AdminServlet {

  /**
   * Recovers a literal by XORing each char with a five-entry key picked by its position modulo 5:
   * index 0 uses 116, index 5 uses 116 again, and index 7 uses 3. Since XOR undoes itself,
   * applying this twice gives back the input.
   */
  private static String unscramble(final String source) {
    final char chars[] = source.toCharArray();
    final int len = chars.length;
    boolean loop = true;

    // Empty input returns at once; otherwise loop is cleared before the inner pass, so the body
    // runs exactly once.
    for(int i=0; loop;) {
      if (i >= len) {
        return new String(chars);
      } else {
        loop = false;
      }

      for(int j=0; j<len; i++, j++) {
        int where = 0;

        switch (i % 5) {
        case 0: where = 116; break;
        case 1: where = 124; break;
        case 2: where = 3;   break;
        case 3: where = 41;  break;
        case 4: where = 120; break;
        }

        chars[j] = (char)(chars[j] ^ where);
      }
    }

    return new String(chars);
  }

  private static final String emptyPrefix = "";
  private static final String emptySuffix = "";

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    final int mode=BaseServlet.mode;
    HttpSession session = request.getSession(false);
    Person person = getPerson(session, request, response);

    if (person != null && isValidRequest(request, session)) {
      Admin admin = person.getAdmin();

      // The do-while runs as a single pass so that each outcome can leave it with break; every
      // branch below ends in a break.
      do {
        // A nonzero shared mode skips all processing and no response is written here.
        if (mode != 0) {
          break;
        }

        if (admin == null) {
          doDenied(session, request, response, unscramble(""));
          break;
        }

        String language;

        String id = request.getParameter(unscramble(""));

        // A missing or blank project id falls through to the generic error redirect after this
        // block.
        if (id == null || id.trim().length() == 0) {
          language = SessionUtil.getLanguage(session);
        } else {
          id = id.trim();

          Project project = Project.getInstance(id);

          if (isPermitted(person, project)) {

            String fid, fid2;

            fid  = request.getParameter(unscramble(""));
            fid2 = request.getParameter(unscramble(""));

            if (fid2 != null && fid2.length() == 0) {
              fid2 = null;
            }

            // The first field is required; if it does not resolve on the project, processing stops
            // here.
            Field field  = fid  != null ? project.getMenuField(fid ) : null;

            if (field == null) {
              break;
            }

            Field field2 = fid2 != null ? project.getMenuField(fid2) : null;

            // An unknown second field is dropped, which switches to the one-field layout below.
            if (field2 == null) {
              fid2 = null;
            }

            final String delay = request.getParameter(unscramble(""));

            int count = 0;

            // A non-numeric delay count leaves count at 0, which selects a plain assignment rather
            // than an escalation.
            try {
              if (delay != null) count = Integer.parseInt(delay);
            } catch(NumberFormatException nfe) {
              // ignore
            }

            if (count > 0) {
              updateEscalation(project, fid, fid2, field, field2, count, session, request, response);
              break;
            }

            String values[] = field.getValue();

            Assignment assignment = new Assignment(project);
            assignment.setFieldName (fid );
            assignment.setField2Name(fid2);

            Exception exception;

            // One field: the person for value i comes from the parameter named by the prefix plus
            // i. Two fields: prefix plus i, a separator and j, covering every pair of values.
            if (field2 == null) {
              for(int i=0; i<values.length; i++) {
                String personId = request.getParameter(new StringBuffer().append(unscramble("")).append(i).toString());

                // Empty ids and ids beginning with the unscrambled marker are skipped, so those
                // values stay unassigned.
                if (personId != null && personId.length() != 0 && !personId.startsWith(unscramble(""))) {
                  assignment.put(values[i], personId);
                }
              }
            } else {
              String values2[] = field2.getValue();

              for(int i=0; i<values.length; i++) {
                for(int j=0; j<values2.length; j++) {
                  String personId = request.getParameter(new StringBuffer().append(unscramble("")).append(i).append("").append(j).toString());

                  if (personId != null && personId.length() != 0 && !personId.startsWith(unscramble(""))) {
                    assignment.put(values[i], values2[j], personId);
                  }
                }
              }
            }

            try {
              // A true result means cached project data is stale and must be invalidated before
              // the redirect.
              boolean reload = project.getAssignment().update(assignment);

              if (reload) {
                // invalidate cached project data
                ReloadableManager.invalidate(unscramble(""), id);
              }

              language = SessionUtil.getLanguage(session);

              String message = MessageCode.get(unscramble(""), language);
              message = StringUtil.replace(message, id);

              // This break is what keeps a successful save out of the error path that follows the
              // try.
              response.sendRedirect(getPageUri(request, unscramble("")).append(encode(request, message)).append(unscramble("")).append(id).toString());
              break;
            } catch (Exception e) {
              // The exception is kept so it can be logged after the error redirect has been sent.
              exception = e;
            }

            language = SessionUtil.getLanguage(session);

            String message = MessageCode.get(unscramble(""), language);
            message = StringUtil.replace(message, id);

            response.sendRedirect(getPageUri(request, unscramble("")).append(encode(request, getMessageError(language, message))).toString());

            Log.error(message, exception);

            break;
          } else {
            doDenied(session, request, response, unscramble(""));
            break;
          }
        }

        // Reached only when no project id was posted, since every branch for a given id ends in
        // its own break.
        String message = MessageCode.get(unscramble(""), language);
        message = StringUtil.replace(message, unscramble(""));

        response.sendRedirect(getPageUri(request, unscramble("")).append(encode(request, getMessageError(language, message))).toString());
        break;
      } while(mode == 0);
    }
  }

  /**
   * Builds an Escalation from per-step parameters keyed by value index and step number: with one
   * field, i=2 and c=1 give the suffix "2_1"; with two fields, i=2, j=0 and c=1 give "2_0_1". Each
   * key names three parameters, holding the user id, the delay amount and its unit.
   */
  private void updateEscalation(final Project project, final String fid, final String fid2, final Field field, final Field field2, final int count, final HttpSession session, final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
    String values[] = field.getValue();

    Escalation escalation = new Escalation(project);
    escalation.setFieldName(fid);
    escalation.setField2Name(fid2);

    if (field2 == null) {
      for(int i=0; i<values.length; i++) {
        final String fieldValue = values[i];

        // count is the number of escalation steps posted per value; each step is looked up
        // independently, so gaps are allowed.
        for(int c=0; c<count; c++) {
          final String fieldDelay = new StringBuffer().append(i).append('_').append(c).toString();
          final String userId = request.getParameter(new StringBuffer().append(unscramble("")).append(fieldDelay).toString());

          if (userId != null && userId.length() != 0 && !userId.startsWith(unscramble(""))) {
            final int delay = parseDelay(request.getParameter(new StringBuffer().append(unscramble("")).append(fieldDelay).toString()), request.getParameter(new StringBuffer().append(unscramble("")).append(fieldDelay).toString()));

            // A delay of 0, whether blank, non-numeric or posted as zero, drops that step even
            // when a user was chosen.
            if (delay != 0) {
              escalation.put(fieldValue, delay, userId);
            }
          }
        }
      }
    } else {
      String values2[] = field2.getValue();

      for(int i=0; i<values.length; i++) {
        final String fieldValue = values[i];

        for(int c=0; c<count; c++) {
          // Steps loop outside the second field's values, so parameters are read in the order
          // value, step, second value.
          for(int j=0; j<values2.length; j++) {
            final String fieldValue2 = values2[j];
            final String fieldDelay  = new StringBuffer().append(i).append('_').append(j).append('_').append(c).toString();
            final String userId = request.getParameter(new StringBuffer().append(unscramble("")).append(fieldDelay).toString());

            if (userId != null && userId.length() != 0 && !userId.startsWith(unscramble(""))) {
              final int delay = parseDelay(request.getParameter(new StringBuffer().append(unscramble("")).append(fieldDelay).toString()), request.getParameter(new StringBuffer().append(unscramble("")).append(fieldDelay).toString()));

              if (delay != 0) {
                escalation.put(fieldValue, fieldValue2, delay, userId);
              }
            }
          }
        }
      }
    }

    final String id = project.getId();
    
    // Same save, cache invalidation and redirect sequence as the assignment path in doPost, with
    // errors logged after the redirect.
    try {
      boolean reload = project.getEscalation().update(escalation);

      if (reload) {
        // invalidate cached project data
        ReloadableManager.invalidate(unscramble(""), id);
      }

      String language = SessionUtil.getLanguage(session);

      String message = MessageCode.get(unscramble(""), language);
      message = StringUtil.replace(message, id);

      response.sendRedirect(getPageUri(request, unscramble("")).append(encode(request, message)).append(unscramble("")).append(id).toString());
    } catch (Exception e) {
      String language = SessionUtil.getLanguage(session);

      String message = MessageCode.get(unscramble(""), language);
      message = StringUtil.replace(message, id);

      response.sendRedirect(getPageUri(request, unscramble("")).append(encode(request, getMessageError(language, message))).toString());

      Log.error(message, e);
    }
  }

  /**
   * Parses value as an int and scales it by the unit in valueOf: one unit name multiplies by 1440
   * (60 × 24), the other by 60, and any other unit leaves it unchanged. For example 3 becomes
   * 4320, 180 or 3.
   */
  private int parseDelay(final String value, final String valueOf) {
    int delay = 0;

    if (value != null && value.length() != 0) {
      try {
        delay = Integer.parseInt(value);
      } catch(NumberFormatException nfe) {
        // ignore
      }
    }

    // Zero, including a failed parse, is returned unscaled so that callers can discard the step.
    if (delay != 0) {
      if (unscramble("").equals(valueOf)) {
        delay = delay * 60 * 24;
      } else if (unscramble("").equals(valueOf)) {
        delay = delay * 60;
      }
    }

    return delay;
  }

}
