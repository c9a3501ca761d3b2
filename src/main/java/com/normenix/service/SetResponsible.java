/*
 * Assigns a responsible value, taken from the reminder's first action parameter, to a batch of
 * issues and to their latest trails. Issues already holding that value are dropped, the rest are
 * keyed by id, their last trails in the first issue's project are fetched and batch-updated, and
 * then the field is set on each issue that had a trail. A static bypass flag and a lazily cached
 * class, whose name keys the parameter lookup, are shared by all instances.
 */
package com.normenix.service;

import com.normenix.bean.Issue;
import com.normenix.bean.Reminder;
import com.normenix.bean.Trail;
import com.normenix.persistence.DatabaseEntity;
import com.normenix.persistence.TrailEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SetResponsible extends DatabaseEntity implements TriggerAction {

  public Issue[] doWork (Reminder reminder, Issue[] issues) throws Exception {
    // A nonzero static flag turns the action into a no-op that returns the input unchanged.
    if (bypassFlag != 0) {
      return issues;
    }
    if (issues == null) {
      return issues;
    }
    if (issues.length == 0) {
      return issues;
    }
    Class cls;
    // Resolved once and cached in the static field for later calls.
    if (responsibleClass == null) {
      responsibleClass = loadClass(decodeString(""));
    }
    cls = responsibleClass;
    String[] params = reminder.getActionParams(cls.getName());
    String responsible = null;
    if (params != null) {
      if (params.length != 0) {
        responsible = params[0];
      }
    }
    // A missing or empty parameter list yields null here, not the original array.
    if (responsible == null) {
      return null;
    }
    // Keys are string ids, so duplicate ids in the input keep only the last issue.
    Map mIssues = new HashMap();
    for (int i = 0; i < issues.length; i++) {
      Issue issue = issues[i];
      if (responsible.equals(issue.get(decodeString("")))) {
        continue;
      }
      mIssues.put(String.valueOf(issue.getId()), issue);
    }
    if (mIssues.isEmpty()) {
      return null;
    }
    // Every issue is looked up under the first issue's project.
    String projectId = issues[0].getProject().getId();
    Map mIssueTrails = TrailEntity.getLastTrails(projectId, mIssues.keySet());
    Set ids = new HashSet(mIssueTrails.size());
    Iterator it = mIssueTrails.keySet().iterator();
    while (it.hasNext()) {
      ids.add(String.valueOf(((Trail)mIssueTrails.get((String)it.next())).getId()));
    }
    // Trails are written before any issue is changed in memory.
    TrailEntity.update(projectId, ids, decodeString(""), responsible, decodeString(""), 0L);
    it = mIssues.keySet().iterator();
    while (it.hasNext()) {
      String id = (String)it.next();
      Issue issue = (Issue)mIssues.get(id);
      // Only issues with a trail entry get the new value, yet every collected issue is returned.
      if (mIssueTrails.containsKey(id)) {
        issue.set(decodeString(""), responsible);
      }
    }
    return (Issue[])mIssues.values().toArray(new Issue[0]);
  }

  /**
   * Wraps the checked ClassNotFoundException in NoClassDefFoundError, keeping it as the cause.
   */
  static Class loadClass (String cn) {
    try {
      return Class.forName(cn);
    } catch (ClassNotFoundException cnfe) {
      Error e = new NoClassDefFoundError();
      e.initCause(cnfe);
      throw e;
    }
  }


  static Class responsibleClass;


  /**
   * Public and static, so one assignment affects every instance.
   */
  public static int bypassFlag;


  // XORs every char with a rotating five-value key
  private static String decodeString(String s) {
    char[] cs = s.toCharArray();
    int l = cs.length;
    int i = 0;
    while (i < l) {
      // Index 7 gives 7 % 5 = 2, so it uses 0x14; applying the same XOR twice restores the input.
      int j = i % 5;
      cs[i] ^= (char)(
        (j==0)?0x26:(
        (j==1)?0x7c:(
        (j==2)?0x14:(
        (j==3)?0x3b:0x24
        )))
      );
      i++;
    }
    return new String(cs);
  }

}
