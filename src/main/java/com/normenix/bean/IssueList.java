package com.normenix.bean;

import java.io.Serializable;

/**
  * Bean IssueList keeps an array of sorted Issue's
  *
  */
public class IssueList implements Serializable
{
  private String  sortColumn;
  private String  sortColumn2;
  private boolean desc;
  private boolean desc2;
  private int     start;
  private int     end;
  private Issue[] issues;
  private Issue[][] issueGroups;
  private int     count;
  private long    lastRefreshTime;

  /**
    * Constructs Issue array from array of Issue arrays.
    */
  public IssueList(Issue[][] x)
  {
    setIssues(x);
  }

  /**
    * Constructs IssueList from Issue array.
    */
  public IssueList(Issue[] x)
  {
    setIssues(x);
  }

  /**
    * Constructs with sort parameters.
    */
  public IssueList(Issue[][] x, String column, String column2, boolean desc, boolean desc2)
  {
    setIssues(x);
    sortColumn = column;
    sortColumn2 = column2;
    this.desc = desc;
    this.desc2 = desc2;
  }

  /**
    * Return name of sort column.
    */
  public String getSortColumn()
  {
    return sortColumn;
  }

  /**
    * Return name of secondary sort column.
    */
  public String getSortColumn2()
  {
    return sortColumn2;
  }

  /**
    * Return descending sort order flag.
    */
  public boolean isDesc()
  {
    return desc;
  }

  /**
    * Return descending sort order flag of secondary sort.
    */
  public boolean isDesc2()
  {
    return desc2;
  }

  /**
    * Return value of start record.
    */
  public int getStart()
  {
    return start;
  }

  /**
    * Return value of start record.
    * if specified page is within range, return start value,
    * otherwise return given value in argument.
    */
  public int getStart(int _start)
  {
    if(_start > start && _start < end) 
      return start;
    else
      return _start;
  }

  /**
    * Return value of last record.
    */
  public int getEnd()
  {
    return end;
  }

  /**
    * Set value of start record.
    */
  public void setStart(int s)
  {
    start = s;
  }

  /**
    * Set value of last record.
    */
  public void setEnd(int e)
  {
    end = e;
  }

  /**
    * Return size of list.
    */
  public int size()
  {
    return count;
  }

  /**
    * Return Issue object at specified index.
    */
  public Issue get(int index)
  {
    return issues[index];
  }

  /**
    * Return Issue array.
    */
  public Issue[] getIssues()
  {
    return issues;
  }

  /**
    * Return Issue object id at specified index.
    */
  public int getId(int index)
  {
    return index > -1 && index < count ? issues[index].getId() : 0;
  }

  /**
    * Return Issue Project id (Project in Issue object).
    */
  public String getProjectId(int index)
  {
    return index > -1 && index < count ? issues[index].getProjectId() : null;
  }

  /**
    * Return true, if IssueList expired.
    */
  public boolean isExpired()
  {
    return System.currentTimeMillis() - lastRefreshTime > 60000;
  }

  /**
    * Set current lastRefreshTime;
    */
  public void refresh()
  {
    lastRefreshTime = System.currentTimeMillis();
  }

  /**
    * Set Issue array.
    */
  public void setIssues(Issue x[][])
  {
    issueGroups = x;
    if(x != null)
    {
      count = 0;
      for(int i = 0; i < x.length; i++)  
        count += x[i].length;  
      issues = new Issue[count];
      
      flattenGroups();
      refresh();
    }
    else
    {
      count = 0;
      issues = null;
    }
  }

  /**
    * Set Issue array.
    */
  public void setIssues(Issue x[])
  {
    issues = x;
    if(x != null)
    {
      count = x.length;
      groupByProject();
      refresh();
    }
    else
    {
      count = 0;
      issueGroups = null;
    }
  }

  private void flattenGroups()
  {
  	if(count <= 0) return;
    Issue[] x;
    for(int i = 0, k = 0; i < issueGroups.length; i++)
    {
      x = issueGroups[i];              
      if(x != null)
      {
        for(int j = 0; j < x.length; j++) 
          issues[k++] = x[j];
      }
    }  
  }

  private void groupByProject()
  {
  	if(count <= 0) return;
    String projectId, previousId = null;
    int[] ic = new int[count];
    
    int k = -1;
    for(int i = 0; i < issues.length; i++)
    {
      projectId = issues[i].getProjectId();
      if(!projectId.equals(previousId))
      {
        k++;
        previousId = projectId;
      }
      ic[k]++;
    }
    
    k++;
    issueGroups = new Issue[k][];
    int n = 0;
    for(int i = 0; i < issueGroups.length; i++)
    {
      issueGroups[i] = new Issue[ic[i]];
      for(int j = 0; j < issueGroups[i].length; j++)
      {
        issueGroups[i][j] = issues[n++];
      }
    }
  }

  /**
    * Sort this list by specified column
    * or change order of sorting to desc.
    */
  public void sort(String column)
  {
    if(issueGroups == null)
      return;
      
    if(sortColumn != null && sortColumn.equals(column))
    {
      desc = !desc;
      for(int i = 0; i < issueGroups.length; i++)
      {
        Sorter.sort(issueGroups[i], sortColumn, desc);
      }
    }
    else
    {
      sortColumn2 = sortColumn;
      desc2 = desc;
      sortColumn = column;
      
      for(int i = 0; i < issueGroups.length; i++)
      {
        Sorter.sort(issueGroups[i], sortColumn, desc);
      }
    }
    
    flattenGroups();
  }
  
  /**
    * Reverse this list order
    * and toggle the descending flag.
    */
  private void reverseGroups()
  {
    if(issueGroups != null)
    {
      for(int i = 0; i < issueGroups.length; i++)
      {
        Sorter.reverse(issueGroups[i]);
      }
      desc = !desc;
    }
  }
  
}
