/*
 * Runs one reminder pass when fired by a java.util.Timer. It returns early if another node is
 * reported as primary, then loads every reminder, queries its matching issues, runs its trigger
 * action classes, groups the remaining issues by recipient key and sends one templated mail per
 * group. On success it resets the reminder's timestamp for the issues left. Two fields carry state
 * across runs: failureCount tracks failed loads, and issueRetryCounts tracks failed processing per
 * reminder name. The state is used only to choose how much to log.
 */
package com.normenix.bean;

import com.normenix.mail.EmailTemplate;
import com.normenix.mail.Mailer;
import com.normenix.persistence.QueryEntity;
import com.normenix.service.TriggerAction;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimerTask;

public class ReminderTimerTask extends TimerTask
{
    /**
     * Read once at class load from a system property whose key is decoded. It is used both to
     * split the template body into lines and to end every line of output.
     */
    private static final String lineSeparator = System.getProperty(decodeString(""));
    private static final String blankText = "";
    private static final String blankText2 = "";
    private static final String blankText3 = "";
    private static final String blankText4 = "";
    private static final char newlineChar = '\n';
    /**
     * Maps a reminder name to an Integer count. The count is raised by one on each failed
     * processing pass and lowered by one on each later successful pass, so the log shows both
     * failure and recovery.
     */
    private Map issueRetryCounts = Collections.synchronizedMap(new HashMap());
    /**
     * Counts failed Reminder.loadAll calls. Each failure raises it, each later successful load
     * lowers it by one, and from 20 upward the stack trace is left out of the log.
     */
    private int failureCount;

    public void run()
    {
        try
        {
            // If another node is reported as primary, this node does no work this run. A failure
            // in the check itself is only logged, and the run goes on.
            URL url = ReloadableManager.getOtherPrimaryNode();
            
            if (url != null)
            {
                if (Log.doDebug())
                {
                    Log.debug(decodeString("") + url);
                }
                return;
            }
            
            if (Log.doDebug()) Log.debug(decodeString(""));
        }
        catch (Throwable e)
        {
            // If logging itself fails, the trace is printed instead, so no exception leaves run.
            // An uncaught exception in a TimerTask would end the Timer's thread and stop all later
            // runs.
            try { Log.error(e); }
            catch (Throwable t) { e.printStackTrace(); }
        }

      // Stays null when loading fails, so the check below ends the run.
      Reminder[] reminders = null;

      try
      {
          reminders = Reminder.loadAll();
            
          if (failureCount > 0)
          {
              --failureCount;
              
              Log.info(decodeString("") + (reminders != null ? reminders.length : 0) + decodeString("") + failureCount);
          }
      }
      catch (Throwable e)
      {
          try
          {
              // The pre-increment decides the cut-off. For example, the 19th failure gives 19 < 20
              // and logs the stack trace, while the 20th gives 20 and logs only the message.
              if (++failureCount < 20) Log.error(decodeString("") + failureCount, e);
              else Log.error(decodeString("") + failureCount + decodeString("") + e.getMessage());
          }
          catch (Throwable t) { e.printStackTrace(); } // do not blow up, just in case
      }
      
      if ((reminders == null) || reminders.length == 0) return;
      
      for (int i = 0;i < reminders.length;++i)
      {
          Reminder reminder = reminders[i];
          String reminderName = reminder.getName();
          Issue[] allIssues = null;

          try
          {
              // A failed query leaves allIssues null. Only this reminder is then skipped; the
              // others are still processed.
              allIssues = QueryEntity.doQuery(reminder);
          }
          catch (Throwable e)
          {
              try { Log.error(decodeString("") + reminderName, e); }
              catch (Throwable t) { e.printStackTrace(); } // do not blow up, just in case
          }

          if ((allIssues == null) || allIssues.length == 0) continue;
          
          // Starts as the query count, so a failure inside processIssues still logs how many
          // issues were involved.
          int issueCount = allIssues.length;
          
          try
          {
              Issue[] oneIssues = processIssues(reminder, allIssues);

              // From here on this is the count left after the trigger actions. The timestamp is
              // reset only for those issues, and only if there are any.
              issueCount = oneIssues != null ? oneIssues.length : 0;
              
              if (issueCount > 0) reminder.resetTimestamp(oneIssues);

              Integer _retryCount = (Integer) issueRetryCounts.get(reminderName);

              if (_retryCount != null)
              {
                  int retryCount = _retryCount.intValue();

                  // On success a positive count drops by one and is logged. For example, 3 becomes
                  // 2, and 1 becomes 0. A stored 0 is then left in place and logs nothing more.
                  if (retryCount > 0)
                  {
                      int remainingCount = retryCount - 1;

                      if (retryCount > 0) issueRetryCounts.put(reminderName, new Integer(remainingCount));
                      else issueRetryCounts.remove(reminderName);

                      Log.info(decodeString("") + issueCount + decodeString("") + reminderName + decodeString("") + remainingCount);
                  }
              }
          }
          catch (Throwable e)
          {
              try
              {
                  Integer _retryCount = (Integer) issueRetryCounts.get(reminderName);

                  // A reminder with no entry counts from 0, so its first failure stores 1.
                  int retryCount = _retryCount != null ? _retryCount.intValue() : 0;

                  ++retryCount;
                  
                  issueRetryCounts.put(reminderName, new Integer(retryCount));
                  
                  // after too many consecutive failures only the message is logged, without the stack trace
                  
                  if (retryCount < 60) Log.error(decodeString("") + issueCount + decodeString("") + reminderName + decodeString("") + retryCount, e);
                  else Log.error(decodeString("") + issueCount + decodeString("") + reminderName + decodeString("") + retryCount + decodeString("") + e.getMessage());
              }
              catch (Throwable t) { e.printStackTrace(); } // do not blow up, just in case
          }
      }
    }

    // returns the issues left after the trigger actions
        
    private Issue[] processIssues(Reminder reminder, Issue[] allIssues) throws Exception
    {
        // The list returned by getActions is changed in place below. When there are no actions,
        // the issues pass through unchanged.
        List actions = reminder.getActions();
        
        if ((actions == null) || actions.isEmpty()) return allIssues;

        // Picks out the entries that name trigger classes. The remaining entries are recipient
        // addresses or flag keywords.
        List triggerActions = filterAddresses(actions);
        
        if (triggerActions != null)
        {
            // Replaces the issue set with what the trigger actions leave. If nothing is left, or
            // no other entries remain, no mail is sent.
            allIssues = runTriggerActions(reminder, triggerActions, allIssues);
            
            actions.removeAll(triggerActions);
            
            if ((allIssues == null) || (allIssues.length == 0) || actions.isEmpty()) return allIssues;
        }
        
        // Each flag is true only if its keyword was in the list. Removing the keywords keeps them
        // out of the recipients added later.
        boolean withIssueDuty = actions.remove(decodeString(""));
        boolean withDoer = actions.remove(decodeString(""));
        boolean withOwner = actions.remove(decodeString(""));
        // issuesById maps an id string to its issue. issuesByPerson maps a recipient key to the
        // list of id strings mailed together.
        HashMap issuesById = new HashMap();
        HashMap issuesByPerson = new HashMap();
            
        for (int i = 0; i < allIssues.length; ++i)
        {
            Issue oneIssue = allIssues[i];
            String id = Integer.toString(oneIssue.getId());
                
            issuesById.put(id, oneIssue);
            
            String address;
            
            if (withIssueDuty)
            {
                if (withDoer)
                {
                    // With both flags set, two person fields of the issue form the key. An issue
                    // with neither field is skipped, and one with a single field uses that field
                    // alone.
                    String email1 = oneIssue.get(decodeString(""));
                    String email2 = oneIssue.get(decodeString(""));

                    if ((email1 == null) && (email2 == null)) continue;

                    if ((email1 != null) && (email2 == null)) address = email1;
                    else if (email1 == null) address = email2;
                    else
                    {
                        // The pair is joined with a newline. The key is email1 then email2 only if
                        // that key already exists; otherwise it is email2 then email1.
                        address = email1 + '\n' + email2;

                        if (!issuesByPerson.containsKey(address)) address = email2 + '\n' + email1;
                    }
                }
                else
                {
                    address = oneIssue.get(decodeString(""));

                    if (address == null) continue;
                }
            }
            else if (withDoer)
            {
                address = oneIssue.get(decodeString(""));

                if (address == null) continue;
            }
            else if (withOwner)
            {
                address = oneIssue.getBase(decodeString(""));

                if (address == null) continue;
            }
            else address = decodeString("");
                
            ArrayList ids = (ArrayList) issuesByPerson.get(address);
                
            if (ids == null)
            {
                ids = new ArrayList();
                issuesByPerson.put(address, ids);
            }
                
            ids.add(id);
        }

        Persons persons = Persons.getInstance();
        String project = reminder.getProject();
        Project projectObj = Project.getInstance(project);
        String projectName = projectObj.getName();
        EmailTemplate etemp = reminder.getEmailTemplate();
        Access access = projectObj.getAccess();
        Iterator it = issuesByPerson.keySet().iterator();

        while (it.hasNext())
        {
            String address = (String) it.next();
            ArrayList ids = (ArrayList) issuesByPerson.get(address);
            Collection addresses = null;
            
            // True whenever any of the three flags is set. In that case recipients are resolved
            // from the key; otherwise the remaining action entries are the recipients.
            if ((withIssueDuty && !withDoer && !withOwner) || withDoer || withOwner)
            {
                addresses = new HashSet();
                
                // a key holding two users separated by a newline
                int index = (withIssueDuty && withDoer) ? address.indexOf('\n') : -1;
                
                if (index == -1)
                {
                    // An alias user expands to all mail addresses the project's access gives for
                    // it. Any other name is resolved to a single email.
                    boolean isAliasUser = persons.isAliasUser(address);
                    
                    if (isAliasUser)
                    {
                        addresses.addAll(access.getEmailsOfAliasUser(address));
                    }
                    else addresses.add(persons.getEmail(address));

                    // The fixed addresses left in actions are added to every group. The HashSet
                    // drops duplicates.
                    addresses.addAll(actions);
                }
                else
                {
                    // A key holding two users is split at the newline, and each half is resolved
                    // the same way as a single key.
                    String address1 = address.substring(0, index);
                    String address2 = address.substring(index + 1);
                        
                    boolean isAliasUser = persons.isAliasUser(address1);
                    
                    if (isAliasUser)
                    {
                        addresses.addAll(access.getEmailsOfAliasUser(address1));
                    }
                    else addresses.add(persons.getEmail(address1));

                    isAliasUser = persons.isAliasUser(address2);
                    
                    if (isAliasUser)
                    {
                        addresses.addAll(access.getEmailsOfAliasUser(address2));
                    }
                    else addresses.add(persons.getEmail(address2));

                    addresses.addAll(actions);
                }
            }
            else addresses = actions;

            // Null is removed so a missing email never reaches the mailer. A group left with no
            // recipients sends no mail.
            if (addresses != null) addresses.remove(null);
            
            if ((addresses == null) || addresses.isEmpty()) continue;
            
            String subject = etemp.getSubject();
            String content = etemp.getBody();
            String from = etemp.getAddress();
            Mailer mailer = Mailer.getMailer();

            sendReminderMail((String[]) ids.toArray(new String[]{}), issuesById, project, projectName, mailer, from, subject, content, addresses);
        }
        
        // Returns every issue left after the trigger actions, including issues skipped for lack of
        // a recipient. The caller resets timestamps for all of them.
        return allIssues;
    }

    private void sendReminderMail
        (String[] ids, HashMap issuesById, String project, String projectName, Mailer mailer, String from, String subject, String content, Collection addresses) throws Exception
    {
        // StringTokenizer splits on each character of the separator and skips empty tokens. As a
        // result, blank template lines do not appear in the mail.
        StringTokenizer st = new StringTokenizer(content, lineSeparator);
        StringBuffer buffer = new StringBuffer();
        
        while (st.hasMoreTokens())
        {
            String line = st.nextToken();
            
            // A line containing the placeholder is used as a per-issue template. It is repeated
            // once for each id, with the project, id, state and one more issue field filled in.
            if (line.indexOf(decodeString("")) != -1)
            {
                String issueText = StringUtil.replace(line, decodeString(""), project);
                
                for (int i = 0; i < ids.length; ++i)
                {
                    String id = ids[i];
                    // Looked up by id string, the same key processIssues used to build the map.
                    Issue issue = (Issue) issuesById.get(id);
                        
                    String issueLine = StringUtil.replace(issueText, decodeString(""), id);
                    issueLine = StringUtil.replace(issueLine, decodeString(""), issue.get(Schema.STATE));
                    issueLine = StringUtil.replace(issueLine, decodeString(""), issue.get(decodeString("")));

                    buffer.append(issueLine).append(lineSeparator);
                }
            }
            else buffer.append(line).append(lineSeparator);
        }
        
        if (buffer.indexOf(decodeString("")) == -1) for (int i = 0; i < ids.length; ++i) // without the placeholder, the issue ids are added at the end, each on a line
        {
            buffer.append(lineSeparator).append(ids[i]);
        }
        
        // A footer naming the local node and a hash of nodeID is added in debug mode or when
        // cluster nodes are configured.
        if (Log.doDebug() || (ReloadableManager.getNodes() != null))
        {
            buffer.append(decodeString(""));
            if (ReloadableManager.getNodes() != null) buffer.append(decodeString("")).append(ReloadableManager.getLocalNode()).append(' ');
            buffer.append(ReloadableManager.nodeID.hashCode());
        }
        
        String printedText = StringUtil.replace(buffer.toString(), decodeString(""), projectName);
        String printedSubject = StringUtil.replace(subject, decodeString(""), projectName);

        // If the subject holds the id placeholder, the ids are listed with commas. After any id
        // but the last, a buffer over 80 characters gets a decoded suffix and the list stops. With
        // 5-character ids, the length after the k-th id is 6k-1, so the list stops after the 14th
        // id, at 83 characters.
        if ((printedSubject != null) && (printedSubject.indexOf(decodeString("")) != -1))
        {
            // The body is already taken as printedText, so the buffer can be reused for the
            // subject list.
            buffer.delete(0, buffer.length());
            
            for (int i = 0; i < ids.length; ++i)
            {
                String id = ids[i];
                
                buffer.append(id);
                
                if (i == ids.length - 1) continue;
                
                if (buffer.length() > 80)
                {
                    buffer.append(decodeString(""));
                    break;
                }
                
                buffer.append(',');
            }
            
            printedSubject = StringUtil.replace(printedSubject, decodeString(""), buffer.toString());            
        }
        
        mailer.send(from, addresses, printedSubject, printedText, false);

        if (Log.doDebug())
        {
            Log.debug(new StringBuffer(decodeString("")).append(StringUtil.makeString(addresses, ';')).append(decodeString("")).append(project).append(')').append(':').append(' ').append(StringUtil.makeString(ids, ',')).toString());
        }
    }
    
    private List filterAddresses(List list)
    {
        // Returns null when no entry matches; otherwise it returns the matches once each, in list
        // order. An entry matches if it ends with a decoded suffix, or if it has no '@' and does
        // not start with '$'. For example, "a.b.C" matches, while "x@y" and "$z" do not.
        List result = null;
        Iterator it = list.iterator();
        
        while (it.hasNext())
        {
            String action = (String) it.next();
            
            if ((action != null) && (action.endsWith(decodeString("")) || ((action.indexOf('@') == -1) && (action.indexOf('$') != 0))))
            {
                if (result == null) result = new ArrayList();
                if (!result.contains(action)) result.add(action);
            }
        }
        
        return result;
    }
    
    private Issue[] runTriggerActions(Reminder reminder, List actions, Issue[] issues) throws Exception
    {
        HashMap result = null;
        int actionCount = actions.size();
        
        Iterator it = actions.iterator();
        
        while (it.hasNext())
        {
            // Each action gets the original issues, not the output of the previous action.
            String actionString = (String) it.next();

            // parameters follow the class name (see Reminder.getActionParams)
            if (actionString.indexOf(Trigger.DELIM) != -1) actionString = actionString.substring(0, actionString.indexOf(Trigger.DELIM));

            // A matching suffix is removed by cutting six characters.
            if (actionString.endsWith(decodeString(""))) actionString = actionString.substring(0, actionString.length() - 6);
 
            // The class is loaded by name and built through its no-argument constructor on every
            // call. Any failure is passed to the caller, which counts it as a retry.
            Class actionClass = Class.forName(actionString);
            TriggerAction action = (TriggerAction) actionClass.newInstance();
            Issue[] remainingIssues = action.doWork(reminder, issues);
            
            // a single action's result is returned as it is
            
            if (actionCount == 1) return remainingIssues;
            
            // With several actions the results are merged by id, so an issue left by two actions
            // appears once. The last instance wins, and the order follows the HashMap. If no
            // action leaves issues, the result is null.
            if ((remainingIssues != null) && (remainingIssues.length != 0))
            {
                if (result == null) result = new HashMap();
                indexIssuesById(result, remainingIssues);
            }
        }

        return result != null ? (Issue[]) result.values().toArray(new Issue[]{}) : null;
    }
            
    private void indexIssuesById(HashMap indexedIssues, Issue[] issues)
    {
        for (int i = 0; i < issues.length; ++i)
        {
            Issue issue = issues[i];
            Integer id = new Integer(issue.getId());
            
            indexedIssues.put(id, issue);
        }
    }
    
    public static void main(String[] args)
    {
        // Runs a single pass on the calling thread, without a Timer.
        new ReminderTimerTask().run();
    }

    // XOR-decodes an encoded string constant
    private static String decodeString(String encoded)
    {
        // Each character is XORed with one of five key characters chosen by its index mod 5. For
        // example, index 7 uses the third key. The inner loop breaks after one character, so each
        // index is handled exactly once, in place on the array.
        char[] string = encoded.toCharArray();
        char[] result = string;
        int length = string.length;
        boolean continueIter = (length == 1) ? false : true;

        for (int i = 0; !continueIter || i < length; )
        {
            result = string;
            for (int j = i; continueIter = true;)
            {
                result[j] = ((char) (string[j] ^ (((i % 5) == 0) ? 'g' :
                                                  ((i % 5) == 1) ? '\013' :
                                                  ((i % 5) == 2) ? '!' :
                                                  ((i % 5) == 3) ? 'H' : '=')));
                
                i += 1;
                if (length != 0)
                {
                    break;
                }
                result = string;
                j = length;
            }
        }
        
        return new String(result);
    }
    
}
