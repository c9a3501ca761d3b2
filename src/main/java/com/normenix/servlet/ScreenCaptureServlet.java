/*
 * Accepts a posted screen capture and stores its raw body bytes as a new file in the attachment of
 * an issue form kept in the user's session. doPost resolves the session, checks the person and
 * token, then checks that the form exists, carries the requested id and may be saved by the
 * person. Only when every check passes is the body read and added; a failed check sets a message
 * instead. A set message is written as the response body with the content type built once in init,
 * while a stored capture produces no body.
 */
package com.normenix.servlet;

import com.normenix.bean.Attachment;
import com.normenix.bean.File;
import com.normenix.bean.IssueForm;
import com.normenix.bean.Person;
import com.normenix.util.Env;
import com.normenix.util.MessageCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
* Receives a screen capture image and adds it to the attachment of the
* issue form. Responds with a message if the image cannot be saved.
* 
*/
public class ScreenCaptureServlet extends BaseServlet
{
	/**
	 * Content type for message responses, built once in init and only read by requests afterwards.
	 */
	private String contentType;
	
	//--------------------------------------------------------------------------
	
	public void init( ServletConfig config ) throws ServletException 
	{
		super.init( config );
		String charset = Env.getCharset();
		StringBuffer sb = new StringBuffer( decodeCaptureString( "" ) );
		// When Env.getCharset() returns null, the content type is only the first decoded constant,
		// so no charset is appended.
		if( charset != null ) sb.append( decodeCaptureString( "" ) ).append( charset );
		contentType = sb.toString();
	}
	
	//--------------------------------------------------------------------------
	
	public void doPost( HttpServletRequest request, HttpServletResponse response ) 
	throws ServletException, IOException
	{ 
		int mode = BaseServlet.mode;
		String message = null;
		
		String formId = request.getHeader( decodeCaptureString( "" ) );
		String tokenId = request.getHeader( decodeCaptureString( "" ) );
		
		// getSession(false) never creates a session; without one, SessionUtil is asked for a
		// session by form id only when both header values are present or mode is nonzero,
		// otherwise session stays null for the checks below.
		HttpSession session = request.getSession( false );
		if( session == null && ( mode != 0 || ( formId != null && tokenId != null ) ) ) 
		{
			session = SessionUtil.getLastSessionWithFormId( formId );
		}
		Person person = getPerson( session, request, null );
		
		// An unknown person or a token that SessionUtil rejects for this session ends with a
		// message, and the body is never read.
		if( person == null || !SessionUtil.validToken( session, tokenId ) )
		{
			message = decodeCaptureString( "" );
			
		} else if( mode != 0 )
		{
			message = formId;
			
		} else if( formId == null )
		{
			message = decodeCaptureString( "" );
			
		} else
		{
			IssueForm form = SessionUtil.getIssueForm( session, formId );
			String language = SessionUtil.getLanguage( session );
	      
			if( form == null )
			{
				message = MessageCode.get( decodeCaptureString( "" ), language );
				
			} else
			{
				// The stored form must report the same id it was looked up under; a mismatch is
				// refused with its own message code.
				boolean allowed = formId.equals( form.getId() );
				if( !allowed )
				{
					message = MessageCode.get( decodeCaptureString( "" ), language );
			
				} else
				{
					// Save permission is checked against the issue the form belongs to, so a
					// person who may not save that issue cannot attach to it.
					allowed = person.saveAllowed( form.getIssueId() );
					if( !allowed )
					{
						message = MessageCode.get( decodeCaptureString( "" ), language );
					}
				}
				
				if( allowed )
				{
					ServletInputStream inputStream = request.getInputStream();
					
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					byte[] readBytes = new byte[1024];
		
					byte[] resultBytes = null;
					int read;
					// The body is copied in chunks of at most 1024 bytes until readLine returns
					// -1; each write uses the byte count readLine reports for that chunk.
					while( ( read = inputStream.readLine( readBytes, 0, readBytes.length ) ) != -1 )
					{
						outputStream.write( readBytes, 0, read );
						outputStream.flush();
					}
					resultBytes = outputStream.toByteArray();
					outputStream.close();

					// An empty body adds no file and produces a message instead.
					if( resultBytes.length > 0 )
					{
						Attachment attachment = form.getAttachment();
						// The form gets its Attachment on its first capture, and later captures
						// are added to that same Attachment.
						if( attachment == null ) 
						{
							attachment = new Attachment();
							form.setAttachment( attachment );
						}
						
						// This local shadows the field: the stored file keeps the request's
						// content type, while the response still uses the field.
						String contentType = request.getContentType();

						// The proposed name is a decoded prefix plus the subtype, so "image/png"
						// contributes "png"; it goes through attachment.getUniqueFileName before
						// the file is added.
						StringBuffer sb = new StringBuffer( decodeCaptureString( "" ) ).append( subtypeAfterSlash( contentType ) ); 
						String filename = attachment.getUniqueFileName( sb.toString() );
						attachment.add( new File( filename, contentType, resultBytes ) );
						
					} else
					{
						message = MessageCode.get( decodeCaptureString( "" ), language );
					}
				}
			}
		}
		
		if( message != null )
		{
			response.setContentType( contentType );
			PrintWriter out = response.getWriter();
			out.print( message );
		}
	}
	
	//--------------------------------------------------------------------------
	
	private String subtypeAfterSlash( String contentType )
	{
		String subType = null;
		
		// A null content type gives a decoded default; a value without a slash is used whole
		// ("png" stays "png"), otherwise the text after the first slash is returned ("image/png"
		// gives "png").
		if( contentType == null )
		{
			subType = decodeCaptureString( "" );
			
		} else
		{
			int subTypeIndex = contentType.indexOf( '/' );
			if( subTypeIndex == -1 )
			{
				subType = contentType;
			
			} else
			{
				subType = contentType.substring( subTypeIndex+1 );
			}
		}
		return subType;
	}
	
	//--------------------------------------------------------------------------
	
	private static String decodeCaptureString( String encodedString ) 
	{
	    char[] characterArray = encodedString.toCharArray();
	    int strLength = characterArray.length;
	    // Empty input sets finishedCoding at once, so the loop never touches position 0 and an
	    // empty string is returned.
	    boolean finishedCoding = strLength == 0;

	    int currentPosition = 0;

	    // decode while characters remain
	    while (!finishedCoding)
	    {
	      int key = 0;

	      // The key cycles through five values by position modulo 5, so position 7 uses key 39
	      // because 7 % 5 = 2; XOR with the same key applied again restores the character.
	      switch (currentPosition % 5)
	      {
	        case 0:
	          key = 64;
	          break;

	        case 1:
	          key = 56;
	          break;

	        case 2:
	          key = 39;
	          break;

	        case 3:
	          key = 13;
	          break;

	        default:
	          key = 31;
	          break;
	      }

	      characterArray[currentPosition] = (char)(characterArray[currentPosition] ^ key);
	      currentPosition++;

	      if (currentPosition >= strLength)
	      {
	        finishedCoding = true;
	      }
	    }
	    return new String(characterArray);
	}
}
