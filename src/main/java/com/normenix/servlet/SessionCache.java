/*
 * Keeps one SessionCacheEntry per HTTP session, normally in a static ConcurrentHashMap keyed by
 * session id and shared by all requests. When the session has no id or SystemListener reports the
 * listener disabled, the entry lives in a session attribute instead. get reattaches the caller's
 * HttpSession to a map entry, and getOrCreate builds a missing entry where get will look for it.
 * remove, containsValue and iterator work on the map alone, so entries kept as attributes are
 * outside their reach.
 */
package com.normenix.servlet;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

public class SessionCache
{
   private static final String sessionAttributeKey = "";
   /**
    * ConcurrentHashMap lets concurrent requests read and write entries without extra locking.
    */
   private static final ConcurrentHashMap entries = new ConcurrentHashMap();
   
   
   protected static SessionCacheEntry get( HttpSession session )
   {
      SessionCacheEntry e = null;
      
      String id = session.getId();
      if( id == null || SystemListener.isListenerDisabled() )
      {
         e = (SessionCacheEntry)session.getAttribute( decodeSessionString( "" ) );
         
      } else
      {
         e = (SessionCacheEntry)entries.get( id );
         // Each lookup sets the caller's HttpSession on the entry, so its transient session field
         // is filled again after the entry was created or restored.
         if( e != null ) e.setSession( session );
      }      
      return e;
   }
   
   protected static SessionCacheEntry getOrCreate( HttpSession session )
   {
      int mode = BaseServlet.mode;
      SessionCacheEntry e = get( session );
      String id = session.getId();
      
      // A new entry is made only when mode is 0; otherwise a missing entry stays null and the
      // caller receives null.
      if( e == null && mode == 0 )
      {
         e = new SessionCacheEntry();
         
         // Uses the same condition as get, so the new entry is stored exactly where a later get
         // will search.
         if( id == null || SystemListener.isListenerDisabled() )
         {
            session.setAttribute( decodeSessionString( "" ), e );
         } else
         {
            e.setSession( session );
            entries.put( id, e );
         }
      }
      return e;
   }
   
   protected static SessionCacheEntry get( String sessionid )
   {
      // A null id returns null without touching the map, since ConcurrentHashMap rejects null
      // keys.
      return ( sessionid != null ) ? (SessionCacheEntry)entries.get( sessionid ) : null;   
   }
   
   protected static SessionCacheEntry remove( HttpSession session )
   {
      return ( session != null ) ? (SessionCacheEntry)entries.remove( session.getId() ) : null;   
   }
   
   protected static boolean containsValue( SessionCacheEntry entry )
   {
      return ( entry != null ) ? entries.containsValue( entry ) : false;   
   }
   
   protected static Iterator iterator()
   {
      // Yields session ids, not entries; the iterator is weakly consistent and does not fail while
      // other threads change the map.
      return entries.keySet().iterator();   
   }
   
   
   private static String decodeSessionString( String encodedString )
   {
      char[] characterArray = encodedString.toCharArray();
      
      int strLength = characterArray.length;
      boolean finishedCoding = strLength == 0;
      
      int currentPosition = 0;
      
      // decode while characters remain
      while( !finishedCoding )
      {
         int key = 0;
         
         switch( currentPosition % 5 )
         {   
            case 0: key = 38; break;
            
            case 1: key = 28; break;
            
            case 2: key = 117; break;
            
            case 3: key = 60; break;
            
            default: key = 119;
         }
         characterArray[currentPosition] = (char)( characterArray[currentPosition] ^ key );
         currentPosition++;
         
         if( currentPosition >= strLength )
         {
            finishedCoding = true;
         }
      }
      return new String( characterArray );
   }
}
