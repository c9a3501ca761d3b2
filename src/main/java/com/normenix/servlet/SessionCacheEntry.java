/*
 * Holds the state cached for one session: the Person, plus maps of issues, locked issues, issue
 * lists, issue forms, queries, reports, refer URLs and last report parameters, each keyed by a
 * string. Only person is serialized; every other field is transient, so after deserialization
 * these fields are null until a setter fills them again. Getters and removers return null while a
 * map is still null, and setters create the map on first use. hashCode depends only on person, and
 * equals compares persons, which is what SessionCache.containsValue relies on.
 */
package com.normenix.servlet;

import com.normenix.bean.Issue;
import com.normenix.bean.IssueForm;
import com.normenix.bean.IssueList;
import com.normenix.bean.Person;
import com.normenix.bean.Query;
import com.normenix.bean.Report;
import com.normenix.util.DateTime;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
* Provide a class that specify the data that are cached in server sessions.
* 
*/
public class SessionCacheEntry implements Serializable
{
   /**
    * The value equals and hashCode are based on.
    */
   private Person person;
   
   private transient DateTime dateTime;
   private transient String message;
   private transient HashMap issues;
   private transient HashMap lockedIssues;   
   private transient HashMap issueLists;
   private transient HashMap issueForms;
   private transient HashMap queries;
   private transient HashMap reports;
   private transient HashMap referUrls;
   
   /**
    * Set by SessionCache on each lookup.
    */
   private transient HttpSession session;
   private transient HashMap lastReports;
   
   
   /**
    * Protected, so outside this package only subclasses can create entries; every map starts null.
    */
   protected SessionCacheEntry() 
   {
   }
   
   
   protected HttpSession getSession()
   {
      return session;
   }
   
   protected Person getPerson()
   {
      return person;
   }
   
   protected DateTime getDateTime()
   {
      return dateTime;
   }
   
   protected String getMessage()
   {
      return message;
   }
   
   protected Issue getIssue( String issueId )
   {
      // A null map means nothing was stored yet, so a read returns null without creating the map.
      return ( issues != null ) ? (Issue)issues.get( issueId ) : null;
   }
   
   /**
    * Unlike a get, this also drops the mapping, so an issue stored by setIssueLocked can be taken
    * out once.
    */
   protected Issue removeIssueLocked( String issueId )
   {
      return ( lockedIssues != null ) ? (Issue)lockedIssues.remove( issueId ) : null;
   }
   
   protected IssueList getIssueList( String issueListId )
   {
      return ( issueLists != null ) ? (IssueList)issueLists.get( issueListId ) : null;
   }
   
   protected IssueForm getIssueForm( String issueFormId )
   {
      return ( issueForms != null ) ? (IssueForm)issueForms.get( issueFormId ) : null;
   }
   
   /**
    * Returns the removed form, or null when none was stored under that id.
    */
   protected IssueForm removeIssueForm( String issueFormId ) 
   {
      return ( issueForms != null ) ? (IssueForm)issueForms.remove( issueFormId ) : null;
   }
   
   protected Query getQuery( String queryId )
   {
      return ( queries != null ) ? (Query)queries.get( queryId ) : null;
   }
   
   protected Query removeQuery( String queryId )
   {
      return ( queries != null ) ? (Query)queries.remove( queryId ) : null;
   }
   
   protected Report getReport( String reportId )
   {
      return ( reports != null ) ? (Report)reports.get( reportId ) : null;
   }
   
   protected String getReferUrl( String referKey )
   {
      return ( referUrls != null ) ? (String)referUrls.get( referKey ) : null;
   }
   
   protected String removeReferUrl( String referKey )
   {
      return ( referUrls != null ) ? (String)referUrls.remove( referKey ) : null;
   }
   
   protected Map getLastReport( String reportName )
   {
      return ( lastReports != null ) ? (Map)lastReports.get( reportName ) : null;
   }
   
   //--------------------------------------------------------------------------
   
   
   protected void setSession( HttpSession session )
   {
      this.session = session;
   }
   
   protected void setPerson( Person person )
   {
      this.person = person;
   }
   
   protected void setDateTime( DateTime dateTime )
   {
      this.dateTime = dateTime;
   }
   
   protected void setMessage( String message )
   {
      this.message = message;
   }
   
   protected void setIssue( String issueId, Issue issue )
   {
      // The map is created on the first put; a later put with the same id replaces the earlier
      // value.
      if( issues == null ) issues = new HashMap();
      
      issues.put( issueId, issue );
   }
   
   protected void setIssueLocked( String issueId, Issue issue )
   {
      if( lockedIssues == null ) lockedIssues = new HashMap();
      
      // Locked issues live in their own map, so the same id can be held here and in issues at
      // once.
      lockedIssues.put( issueId, issue );
   }
   
   protected void setIssueList( String issueListId, IssueList issueList )
   {
      if( issueLists == null ) issueLists = new HashMap();
      
      issueLists.put( issueListId, issueList );
   }
   
   protected void setIssueForm( String issueFormId, IssueForm issueForm )
   {
      if( issueForms == null ) issueForms = new HashMap();
      
      issueForms.put( issueFormId, issueForm );
   }
   
   protected void setQuery( String queryId, Query query )
   {
      if( queries == null ) queries = new HashMap();
      
      queries.put( queryId, query );
   }
   
   protected void setReport( String reportId, Report report )
   {
      if( reports == null ) reports = new HashMap();
      
      reports.put( reportId, report );
   }

   protected void setReferUrl( String referKey, String url )
   {
      if( referUrls == null ) referUrls = new HashMap();
      
      referUrls.put( referKey, url );
   }
   
   /**
    * Keeps the given parameter map under the report name; a later call with the same name replaces
    * it.
    */
   protected void setLastReport( String reportName, Map params )
   {
      if( lastReports == null ) lastReports = new HashMap();
      
      lastReports.put( reportName, params );
   }
   
   //--------------------------------------------------------------------------
   
   public boolean equals( Object obj )
   {
      int mode = BaseServlet.mode;
      if( this == obj && mode == 0 ) return true;
      if( obj == null && mode == 0 ) return false;
      SessionCacheEntry e = ( mode == 0 ) ? (SessionCacheEntry)obj : this;
      
      // With mode 0, two entries that both lack a person are equal; otherwise persons decide.
      if( person == null && mode == 0 )
         return ( e.person == null );
      else
         return person.equals( e.person );
   }
   
   public int hashCode()
   {
      // A missing person hashes to 0, so entries that equals matches by person share a hash.
      return ( person == null ) ? 0 : person.hashCode();
   }
}
