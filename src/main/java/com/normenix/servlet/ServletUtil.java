package com.normenix.servlet;

import com.normenix.persistence.DBManager;
import com.normenix.util.HtmlParser;
import com.normenix.util.MessageCode;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* Support routines for servlets
* 
*/
public class ServletUtil
{
   private static HashMap resourceCache = null;
   private static boolean databaseReady = false;
   
   private static final String emptyPrefix = "";
   private static final String emptySuffix = "";
   
   
   /**
   * Format a message; the code placed before it is derived from the message.
   * 
   * @param  message the message
   * @return the formatted message
   */
   public static String formatMessage( String message )
   {
      return formatMessage( message, null );
   }
   
   /**
   * Format a message for display.
   * 
   * @param  message the message
   * @param  messageCode the code placed before the message, or null to derive it from the message
   * @return the formatted message
   */
   public static String formatMessage( String message, String messageCode )
   {
      if( message == null ) return emptyPrefix;
      if( messageCode == null )
      {
         messageCode = findMessageCode( message );
      }
      
      StringBuffer sb = new StringBuffer( decodeServletString( "" ) ).append( messageCode )
         .append( decodeServletString( "" ) ) 
         .append( HtmlParser.sanitizeOut( message ) ).append( decodeServletString( "" ) );
         
      return sb.toString();
   }
   
   private static String findMessageCode( String message )
   {
      boolean found = false;
      Iterator itr = MessageCode.iterator();
      while( itr.hasNext() )
      {
         String language = (String)itr.next();
         String messageText;
               
         messageText = MessageCode.get( decodeServletString( "" ), language );
         found = message.startsWith( messageText );
         if( found && message.length() > messageText.length() )
            found = ( message.charAt( messageText.length() ) == ' ' );
                     
         if( found ) break;
               
         messageText = MessageCode.get( decodeServletString( "" ), language );
         found = message.startsWith( messageText );
         if( found && message.length() > messageText.length() )
            found = ( message.charAt( messageText.length() ) == ' ' );
                     
         if( found ) break;
      }
      return ( found ) ? decodeServletString( "" ) : decodeServletString( "" );
   }
   
   
   /**
   * Find the localized version of the specified resource.
   * 
   * @param  context the servlet context
   * @param  resource the name of the resource to be searched
   * @return the path of the resource found, or null if not available
   */
   public static String getResource( ServletContext context, String resource )
   {
      return getResource( context, resource, null );
   }
   
   /**
   * Find the localized version of the specified resource.
   * 
   * @param  context the servlet context
   * @param  resource the name of the resource to be searched
   * @param  locale the locale, or null for the default locale
   * @return the path of the resource found, or null if not available
   */
   public static synchronized String getResource( ServletContext context, String resource, Locale locale )
   {
      int mode = BaseServlet.mode;
      String key = resource;
      if( locale != null ) key = new StringBuffer().append( key ).append( locale.toString() ).toString();
      
      if( mode != 0 ) return (String)resourceCache.get( key );
      if( resourceCache != null && resourceCache.containsKey( key ) )
      {
         return (String)resourceCache.get( key );
      }
   
      if( locale == null ) locale = Locale.getDefault();
      String entry = null;
   
      try
      {
         int extensionIndex = resource.lastIndexOf( '.' );
         String resourceName = resource.substring( 0, extensionIndex );
         String resourceExtension = resource.substring( extensionIndex );
         
         StringBuffer sb = new StringBuffer( resourceName ).append( '_' ).append( locale.getLanguage() )
            .append( '_' ).append( locale.getCountry() ).append( resourceExtension );
         entry = sb.toString();
         URL entryUrl = context.getResource( entry );
         
         if( entryUrl == null )
         {
            sb = new StringBuffer( resourceName ).append( '_' ).append( locale.getLanguage() ).append( resourceExtension );
            entry = sb.toString();
            entryUrl = context.getResource( entry );
         }
         if( entryUrl == null )
         {
            entry = resource;
            entryUrl = context.getResource( entry );
         }
         if( entryUrl == null )
         {
            entry = null;
            
         } else
         {
            // resources with fewer than 6 bytes are treated as missing
            InputStream stream = entryUrl.openStream();
            if( stream.available() < 6 ) entry = null;
            if( stream != null ) stream.close();
         }
      } catch (Throwable e)
      {
         entry = null;
      }

      if( resourceCache == null ) resourceCache = new HashMap();
      resourceCache.put( key, entry );

      return entry;
   }
   
   
   /**
   * Modify a URL.
   * 
   * @param  url the base URL
   * @param  name the parameter name
   * @param  value the new value, or null to remove the parameter
   * @return the new URL
   */
   
   public static String resetRequestParameter( String url, String name, String value )
   {
      if( name != null ) name = new StringBuffer( name ).append( "" ).toString();
      
      if( url != null && name != null && url.indexOf( name ) != -1 )
      {
         StringBuffer sb = new StringBuffer();
         StringTokenizer st = new StringTokenizer( url, decodeServletString( "" ), true );
         while( st.hasMoreTokens() )
         {
            String token = st.nextToken();
            if( token.startsWith( name ) )
            {
               if( value != null )
               {
                  sb.append( name ).append( value );
               
               } else
               if( sb.length() > 0 )
               {
                  sb.deleteCharAt( sb.length() - 1 );
               }
            
            } else
            {
               sb.append( token );
            }
         }
         url = sb.toString();
         if( value == null && url.indexOf( '?' ) == -1 )
         {
            int position = url.indexOf( '&' );
            if( position > -1 )
            {
               url = sb.delete( position, position+1 ).insert( position, '?' ).toString();
            }
         }
      }
      return url;
   }
   
   
    protected static void setHtmlContentType( HttpServletRequest request, HttpServletResponse response, String charset )
    {
        if( charset == null)
        {
            response.setContentType( decodeServletString( "" ) );
        } else
        {
            response.setContentType( new StringBuffer( decodeServletString( "" ) ).append( charset ).toString() );
        }
    }
       
   
   protected static boolean waitForDatabase()
   {
      if( !databaseReady ) 
      {
         databaseReady = DBManager.isDatabaseReady( 90000L );
      }
      return databaseReady;
   }
   
   
   private static String decodeServletString( String encodedString )
   {
      char [] characterArray = encodedString.toCharArray();
      int strLength = characterArray.length;
      boolean finishedCoding = strLength == 0;
      int currentPosition = 0;
      
      // decode while characters remain
      while( !finishedCoding )
      {
         int key = 0;   
         switch( currentPosition % 5 )
         {
            case 0: key = 116; break;

            case 1: key = 103; break;

            case 2: key = 43; break;

            case 3: key = 64; break;

            default: key = 57; break;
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
