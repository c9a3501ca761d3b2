/*
 * Holds the editable state of one issue form: trimmed string values keyed by field name, plus CC
 * ids, an attachment, per-field link maps and per-group e-mail suppression flags. A form for a new
 * issue is filled from project field defaults. A form for an existing issue is filled through
 * set(Issue), which copies edit values, trail text and base values from the issue. Link maps are
 * shared with the issue's crosslink map when the issue has one, or created inside the form on
 * first use. updateIssueLinks copies them back into an issue.
 */
package com.normenix.bean;

import com.normenix.util.ArrayUtil;
import com.normenix.util.DateFormater;
import com.normenix.util.Field;
import com.normenix.util.IdGenerator;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
  * Bean IssueForm is used in issue forms of JSP pages.
  * It behaves like HashMap, but uses String values only.
  *
  */
public class IssueForm implements Schema, Serializable
{
  /**
   * Keys are field names and values are strings; set trims values and removes the key on null.
   */
  private HashMap   values; 
  private Attachment attachment;  
  private String[]  cc;
  private String    formId;
  private int       issueId;
 
  /**
   * Stays -1 until setIndex is called.
   */
  private int       index = -1; 
  private HashMap   crosslinks; 
  private String    currentObjectField;
  /**
   * Becomes true when the form builds its own link map in linksFor, or when a new issue brings
   * crosslinks in set(Issue).
   */
  private boolean   linksInFormOnly = false;  
  private int       lockCount;
  private HashSet   noEmailToResponsibleSet;
  /**
   * Stays -1 until set(Issue) copies the issue's value.
   */
  private int       copiedByUser = -1;    
  /**
   * Left out of serialization, so a deserialized form has no project.
   */
  private transient Project project;    
  
  public IssueForm(Project project)
  {
    // Issue id 0 marks the form as one for a new issue.
    this(project, 0);
    Field f;       
    String n, fields[] = project.getFields();
    
    for(int i = 0; i < fields.length; i++)
    {
      n = fields[i];
      f = project.getField(n);

      // Mandatory menu and user fields get no default here.
      if(f.isMandatory() && (f.isMenuField() || f.isUserField()))
        continue;

      // Only fields with a raw default are filled, but the value stored is getDefault.
      if(f.getRawDefault() != null)
      {
        values.put(n, f.getDefault());
      }
    }      
    // Runs after the field defaults, so its two keys override any default set above.
    applyDefaults(project);
  }

  public IssueForm(Issue i) 
  {
    this(i.getProject(), i.getId());
    set(i);
  }  
   
  public IssueForm(Project project, int issueId)
  {  
    // A fresh id per form; matches compares against it.
    formId = IdGenerator.getId();
    this.project = project;
    this.issueId = issueId;
    values = new HashMap();
    
    // set trims the single space, so each flag stores an empty string under its key.
    if(project.isNoEmailByDefault())
    {
      set(decode(""), " ");
    }
    if(Boolean.TRUE.equals(project.getEnableDefaultNotSendCCMail()))
    {
      set(decode(""), " ");
    }
  }

  public boolean matches(String formId, String projectId, int issueId)
  {
    return this.formId.equals(formId) &&
      this.issueId == issueId &&
      getProjectId().equals(projectId);
  }
  
  public String getId()
  {
    return formId;
  }

  public int getIssueId()
  {
    return issueId;
  }  
  
  public String getProjectId() 
  {
    return ((Project)project).getId();
  }  
  
  /**
    * Return index.
    */
  public int getIndex() 
  {
    return index;
  }

  /**
    * Set index.
    */  
  public void setIndex(int index) 
  {
    this.index = index;
  }
  
  /**
    * Return values.
    */
  public String get(String fieldname) 
  {
    // A null name returns null instead of looking it up in the map.
    if(fieldname == null)
      return null;
      
    return (String) values.get(fieldname);
  }

  /**
    * Set values.
    */
  public void set(String fieldname, String value) 
  {
    // Storing null removes the key, so get then returns null rather than an old value.
    if(value != null)
      values.put(fieldname, value.trim());
    else
      values.remove(fieldname);
  }

  /**
    * Return attachment.
    */
  public Attachment getAttachment()
  {
    return attachment;
  }

  /**
    * Set attachment.
    */
  public void setAttachment(Attachment attachment)
  {
    this.attachment = attachment;
  }

  /**
    * Return cc, id array.
    */
  public String[] getCC()
  {
    return cc;
  }

  /**
    * Set cc, id array.
    */
  public void setCC(String[] cc)
  {
    this.cc = cc;
  }

  public Field[] getCCFields(Set templateSet)
  {
    return getCCFields(templateSet, null);
  }

  /**
   * Returns two Fields: the available users minus the CC ids, and the CC ids with display names.
   * For users {a,b,c} and cc {b}, the first holds a and c and the second holds b. With no users or
   * no CC it returns the user Field and null.
   */
  public Field[] getCCFields(Set templateSet, String projectId)
  {
    Access a = project.getAccess();
    Field f = a.getAllUsers(templateSet, null, projectId, true);    
    if(f != null && !f.isEmpty() && cc != null && cc.length != 0)
    {
      String ids[] = ArrayUtil.remove(f.getValue(), cc);
      String names[] = new String[ids.length];
      for(int i = 0; i < names.length; i++)
        names[i] = f.getText(ids[i]);
        
      String names2[] = new String[cc.length];
      Persons persons = Persons.getInstance();
      String n;
      for(int i = 0; i < names2.length; i++)
      {
        n = f.getText(cc[i]);
        // CC ids missing from the user list fall back to the Persons display name.
        names2[i] = (n != null) ? n : persons.getDisplay(cc[i]);
      }
      return new Field[]{
        new Field(null, ids, names),
        new Field(null, cc, names2)    
      };          
    }
    else
    {
      return new Field[]{f, null};
    }
  }
 
  /**
    * Set values from Issue's fields.
    */
  public void set(Issue i) 
  {
    // true while the form holds no more than its initial values
    boolean onlyDefaults;
    // The form counts as holding only its initial values when it is empty, or when its one or two
    // entries are the keys the constructor may set.
    if(values.isEmpty())
      onlyDefaults = true;
    else if(values.size() == 1)
      onlyDefaults = values.containsKey(decode("")) || values.containsKey(decode(""));
    else if(values.size() == 2)
      onlyDefaults = values.containsKey(decode("")) && values.containsKey(decode(""));
    else
      onlyDefaults = false;

    values.put(decode(""), i.get(decode("")));

    String f, v;
    // Copies the edit values of the 61 FieldID names; null values leave existing entries
    // untouched.
    for(int k = 0; k < 61; k++)
    {
      f  = FieldID.getName(k);
      v  = i.getEdit(f);
      if(v != null)
        values.put(f, v);
    }

    // Adopts the issue's crosslink map only when the form has none yet.
    setIssueLinkMap(i);

    for(int k = 0; k < TRAIL_FIELDS.length; k++)
    {
      f = TRAIL_FIELDS[k];
      values.put(f, i.get(f));
    }

    // A new issue (id 0) gets the project defaults; an existing one copies its value instead.
    if(i.getId() == 0)
      applyDefaults(project);
    else
      values.put(decode(""), i.get(decode("")));

    if(!onlyDefaults && i.getId() != 0)
    {
      values.put(decode(""), i.get(decode("")));
    }
    else if(i.getId() == 0)
    {
      // join the texts of all trail entries into one value
      Trail trails[] = i.getTrailArray(), trail;
      if(trails != null && trails.length > 0)
      {
        String author;
        StringBuffer sb = new StringBuffer();
        Access a = project.getAccess();
        
        // The first trail text stands alone. Each later one is preceded by a blank line, a heading
        // line, the author's full name with the id in parentheses, the formatted date and a colon.
        for(int k = 0; k < trails.length; k++)
        {
          trail = trails[k];
          if(k > 0)
          {
            author = trail.get(decode(""));
            sb.append('\n').append('\n');
            sb.append(decode("")).append('\n');
            sb.append(a.getFullname(author)).append('(').append(author).append(')').append(',').append(' ');
            sb.append(DateFormater.formatEdit(new Date(trail.getDate())));
            sb.append(':').append(' ');              
          }
          sb.append(trail.get(decode("")));
        }
        v = sb.toString();
        values.put(decode(""), v);
      }

      if(crosslinks != null)
      {
        linksInFormOnly = true;
      }
    }

    int start = 1;
    String base;
    // Walks the numbered fields 1 to 60, built from a prefix plus the number, such as prefix plus
    // 5 for q = 5. For a new issue whose form already held more than its initial values,
    // non-carry-over multi-select fields and non-user text fields are skipped, so the form's
    // entries survive.
    for(int q = start; q <= 60; q++)
    {
      base = decode("") + q;
      if(!Trail.isFieldCarryOver(q) && !onlyDefaults && i.getId() == 0)
      {
        Field fld = project.getField(base);
        if(fld.isMultiSelectField() ||
          fld.isTextField() && !fld.isUserField() )
        {
          continue;
        }
      }
      f  = base;
      v  = i.getEdit(f);
      if(v != null)
        values.put(f, v);
    }
    
    // Base values and the original author are copied in every case, after the loops.
    values.put(decode(""), i.getBase(decode("")));
    values.put(decode(""), i.getBase(decode("")));
    values.put(decode(""), i.getBase(decode("")));
    values.put(decode(""), i.getOriginalAuthor());
    this.cc = i.getCC();
    this.copiedByUser = i.getCopiedByUser();
  }

  private void applyDefaults(Project p)
  {
    // A non-mandatory field gets the decoded AUTO_ASSIGNMENT; the state always gets the project's
    // new state.
    if(!p.isFieldMandatory(decode("")))  
      values.put(decode(""), decode(AUTO_ASSIGNMENT));
    values.put(STATE, p.getNewState());  
  }

  public String getCurrentObjectField()
  {
    return currentObjectField;
  }

  public void setCurrentObjectField(String field)
  {
    this.currentObjectField = field;
  }

  public Map getLinks(String fieldName)
  {
    return crosslinks != null ? (Map)crosslinks.get(fieldName) : null;
  }

  public void addLinks(String fieldName, Set ids)
  {
    if(fieldName == null || ids == null || ids.isEmpty())
      return;

    // linksFor runs before the object-field check, so a map is created even when the method then
    // returns.
    Map linkMap = linksFor(fieldName);
    Field f = project.getField(fieldName);
    if(!f.isObjectField())
      return;

    String objectId = f.getObjectId();
    Object i;
    for(Iterator it = ids.iterator(); it.hasNext();)
    {
      i = it.next();
      // Ids already present keep their linked issue; only new ids get a placeholder Issue for the
      // field's object id.
      if(!linkMap.containsKey(i))
      {
        linkMap.put(i, new Issue(objectId));
      }
    }
  }

  public void addLink(String fieldName, Integer id, Issue linked)
  {
    if(fieldName == null || id == null)
      return;
    Map linkMap = linksFor(fieldName);
    // A null issue is replaced by a placeholder, but only for object fields; an existing entry for
    // the id is overwritten.
    if(linked == null)
    {
      Field f = project.getField(fieldName);
      if(!f.isObjectField())
        return;
      String objectId = f.getObjectId();
      linked = new Issue(objectId);
    }
    linkMap.put(id, linked);
  }

  public void deleteLinks(String fieldName, Set removeIds)
  {
    Map linkMap = getLinks(fieldName);
    if(linkMap != null)
    {
      linkMap.keySet().removeAll(removeIds);
    }
  }

  public void updateIssueLinks(Issue i)
  {
    // Skips when the form has no links, or still shares the issue's own map, since copying would
    // feed the map into itself.
    if(crosslinks == null || crosslinks == i.getCrosslinkMap())
      return;
    String fieldName;
    Set set = crosslinks.keySet();
    for(Iterator it = set.iterator(); it.hasNext();)
    {
      fieldName = (String)(it.next());
      i.addLinks(fieldName, getLinks(fieldName));
    }
  }

  public void setIssueLinkMap(Issue i)
  {
    if(crosslinks == null)
    {
       crosslinks = i.getCrosslinkMap();
    }
  }

  public boolean isLinksInFormOnly()
  {
    return linksInFormOnly;
  }

  public int getLockCount()
  {
    return lockCount;
  }

  public void setLockCount(int count)
  {
    this.lockCount = count;
  }

  public boolean getNoEmailToResponsible(String groupId)
  {
    // A null set means no group is suppressed.
    return noEmailToResponsibleSet != null && noEmailToResponsibleSet.contains(groupId);
  }

  public void setNoEmailToResponsible(String groupId, boolean noEmail)
  {
    if(noEmail)
    {
      if(noEmailToResponsibleSet == null)
        noEmailToResponsibleSet = new HashSet();
      noEmailToResponsibleSet.add(groupId);
    }
    else
    {
      if(noEmailToResponsibleSet != null)
        noEmailToResponsibleSet.remove(groupId);
    }
  }

  public int getCopiedByUser()
  {
    return copiedByUser;
  }

  private Map linksFor(String fieldName)
  {
    // Creating the outer map here means the links live only in the form, hence the flag.
    if(crosslinks == null)
    {
      crosslinks = new HashMap();
      linksInFormOnly = true;
    }
    Map map = (Map)crosslinks.get(fieldName);
    if(map == null)
    {
      // Each field's map is created lazily by Crosslink and kept for later calls.
      map = Crosslink.createSortedMap();
      crosslinks.put(fieldName, map);
    }
    return map;
  }

  /**
    * Restores a string constant kept in scrambled form.
    */
  private static String decode(String code)
  {
    // Each char is XORed with a key chosen by its position modulo 5. XOR is its own inverse, so
    // the same routine also produces the scrambled form.
    char chars[] = code.toCharArray(); 
    int len = chars.length;
    char ch;
    int i = 0;
    
    while (i < len)
    {
      switch(i % 5)
      {
      default:
        ch = 45;
        break;

      case 0:
        ch = 28;
        break;

      case 1:
        ch = 4;
        break;

      case 2:
        ch = 54;
        break;

      case 3:
        ch = 7;
        break;
      }
      chars[i] ^= ch;
      i++;
    }
    return new String(chars);
  } 
  
  /**
   * Stored scrambled and passed through decode before use.
   */
  public static final String AUTO_ASSIGNMENT = "";
}
