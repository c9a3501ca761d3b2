package com.normenix.util;

import java.net.URLEncoder;

/**
 * Utility class to escape and sanitize text for html
 */
public class HtmlParser 
{
	private static final String MARKER_A 	  = "";
	private static final String MARKER_B 	  = "";
	private static final String MARKER_C 	  = "";
	private static final String MARKER_D 	  = "";
	private static final String NEWLINE 	  = "\n";
	private static final String MARKER_F  	  = "";
	private static final String SPACE 	 	  = " ";
	private static final String MARKER_H  	  = "";
	private static final String MARKER_I  	  = "";
	private static final String MARKER_J  	  = "";
	private static final String MARKER_K  	  = "";
	private static final String MARKER_L  	  = "";
	private static final String MARKER_M  	  = "";
	private static final String MARKER_N  	  = "";
	private static final String MARKER_O  	  = "";
	private static final String MARKER_P  	  = "";
	private static final String MARKER_Q  	  = "";
	private static final String MARKER_R  	  = "";
	private static final String MARKER_S  	  = "";
	private static final String MARKER_T  	  = "";
	private static final String MARKER_U  	  = "";
	private static final String MARKER_V  	  = "";
	private static final String MARKER_W  	  = "";
	private static final String MARKER_X  	  = "";
	private static final String MARKER_Y  	  = "";
	private static final String MARKER_Z  	  = "";
	private static final String MARKER_UPPER_A= "";
	private static final String MARKER_UPPER_B= "";
	private static final String MARKER_UPPER_C= "";
	private static final String MARKER_UPPER_D= "";
	private static final String MARKER_UPPER_E= "";
	private static final String MARKER_UPPER_F= "";
	private static final String MARKER_UPPER_G= "";
	private static final String MARKER_UPPER_H= "";
	private static final String MARKER_UPPER_I= "";
	private static final String MARKER_UPPER_J= "";
	private static final String MARKER_UPPER_K= "";
	private static final String MARKER_UPPER_L= "";
	/**
	 * method to escape the given string
	 * @param	str input string
	 */
	public static String escapeTag(String str)
	{
		if(str == null) return ("");
		String ret = (StringUtil.replace(str, "", decrypt("")));
		ret = (StringUtil.replace(ret, "", decrypt("")));
		return ret;
	}
	/**
	 * method to escape the given string for alerts
	 * @param	str string to escape
	 */
	public static String escapeAlert(String str)
	{
		if(str == null) return ("");
		return (StringUtil.replace(str, decrypt(""), decrypt("")));
	}
	/**
	 * method to escape quotations
	 * @param String str string to escape
	 */
	public static String escapeQuotation(String str)
	{
		if(str == null) return ("");
		if (str.equals ( decrypt("") ))
			return (" ");
		return (StringUtil.replace(str, "", decrypt("")));
	}
	/**
	 * Method to escape text string to display in html format
	 * @param String text string to escape
	 * @return String escaped string
	 */
	public static String toHtml ( String text ) 
	{
		if (text == null) return ("");
		
		if (isHtml( text ) ) return escapeAlert ( removeMarkedBlocks ( stripElements ( stripElements ( stripElements ( text, decrypt(""), decrypt("") ), decrypt(""), decrypt("") ), decrypt(""), decrypt("") ) ) );
		
		text = escapeTag ( text );
		return StringUtil.replace ( StringUtil.replace ( StringUtil.replace ( text, NEWLINE, decrypt("") ), decrypt(""), decrypt("") ), decrypt(""), decrypt("")  );
	}
	/**
	 * Method to convert name in a name=value (header case.) to allowed
	 * format for web and js
	 * @param name Input name
	 * @return String in the allowed format
	 */
	public static String jsName ( String name ) 
	{
		String c = "";
		String r = URLEncoder.encode ( StringUtil.replace ( StringUtil.replace ( StringUtil.replace ( StringUtil.replace ( name, c, decrypt("") ), SPACE, decrypt("") ), "", decrypt("") ), "", decrypt("") ) );
		return  StringUtil.replace ( r, "", "" );
	}
	/**
	 * Method to sanitize the HTML string and apply further replacements
	 * for output
	 * @param str String to code
	 * @return encoded string
	 */
	public static String sanitizeOut (String str)
	{
		if(str == null) return ("");
		String ret = escapeAlert ( removeMarkedBlocks ( stripElements ( stripElements ( stripElements ( str, decrypt(""), decrypt("") ), decrypt(""), decrypt("") ), decrypt(""), decrypt("") ) ) );
		ret = (StringUtil.replace(ret, "", decrypt("")));
		ret = (StringUtil.replace(ret, "", decrypt("")));
		ret = (StringUtil.replace(ret, "", decrypt("")));
		ret = (StringUtil.replace(ret, "", decrypt("")));
		ret = (StringUtil.replace(ret, "", decrypt("")));
		return ret;
	}
	/**
	 * Method to sanitize the str input. Strings shorter than seven
	 * characters and null are returned unchanged.
	 * @param str String to sanitize
	 * @return sanitized string
	 */
	public static String sanitize (String str)
	{
		if(str == null || str.length() < 7) return str;
		String ret = str;
		ret = escapeAlert ( removeMarkedBlocks ( stripElements ( stripElements ( stripElements ( str, decrypt(""), decrypt("") ), decrypt(""), decrypt("") ), decrypt(""), decrypt("") ) ) );
		return ret;
	}
	/**
	 * Method to remove all elements from str between openMarker and the
	 * end of the tag holding closeMarker
	 * @param str String to process
	 * @param openMarker String with open marker for str
	 * @param closeMarker String with close marker for str
	 * @return str with removed elements, cut at a remaining open marker
	 */
	private static String stripElements(String str, String openMarker, String closeMarker)
	{
		if(StringUtil.flag==0){
			if (str == null) {return str;}
			if (str.indexOf( '<' ) == -1) {return str;}
			String string = str.toLowerCase();
			if (string.indexOf( openMarker ) == -1) 
				return str;
			int posOfOpen = 0;
			int posOfClose = string.indexOf(openMarker, posOfOpen);
			int posOfEnd   = string.indexOf(closeMarker, posOfClose);
			posOfEnd   = (posOfEnd!=-1 ? string.indexOf(62, posOfEnd) : posOfEnd);
			StringBuffer buf = null;
			while(posOfEnd>posOfClose) {
				if(buf==null) buf = new StringBuffer();
				buf.append(str.substring(posOfOpen, posOfClose));
				posOfOpen = posOfEnd + 1;
				posOfClose= string.indexOf(openMarker, posOfOpen);
				posOfEnd = (posOfClose!=-1 ? string.indexOf(closeMarker, posOfClose) : -1);
				if(posOfEnd!=-1) posOfEnd = string.indexOf(62, posOfEnd);
			}
			String ret;
			if(buf==null) {
				ret = str;
			} else {
				if(posOfOpen<str.length()) buf.append(str.substring(posOfOpen));
				ret = buf.toString();
			}
			// cut the result at a remaining open marker
			if(ret!=null) {
				int pos = ret.indexOf ( '<' );
				if(pos==-1) return ret;
				pos = ret.toLowerCase().indexOf(openMarker);
				if(pos==0) return null;
				if(pos>0) return ret.substring(0, pos);
			}
			return ret;
		}
		return str;
	}
	/**
	 * Method to remove all marked blocks from str
	 * @param str String to process
	 * @return str with removed marked blocks
	 */
	private static String removeMarkedBlocks(String str)
	{
		if(str==null || str.indexOf('<')==-1) return str;
		String string = str.toLowerCase();
		int posOfOpen = string.indexOf(decrypt("")), posOfClose = 0, posOfEnd = 0;
		if(posOfOpen==-1) return str;
		posOfEnd = findTagEnd ( string, posOfOpen );
		StringBuffer buf = null;
		while(posOfEnd>posOfOpen) {
			if(buf==null) buf = new StringBuffer();
			buf.append(str.substring(posOfClose, posOfOpen));
			posOfClose = posOfEnd + 1;
			posOfOpen  = string.indexOf(decrypt(""), posOfClose);
			posOfEnd = findTagEnd (string, posOfOpen);
		}
		if(buf==null) return str;
		if(posOfClose<str.length()) buf.append(str.substring(posOfClose));
		return buf.toString();
	}
	/*
	* Find the index of the '>' closing a marked block, or -1
	* @param string Lower case string
	* @param posOfOpen position of the block in the string 
	*/
	private static int findTagEnd(String string, int posOfOpen) {
		int end = (posOfOpen!=-1 ? string.indexOf('>', posOfOpen+5) : -1);
		if(end!=-1) {
			int nextOpen = string.indexOf(decrypt(""), posOfOpen);
			int nextClose= string.indexOf(decrypt(""), posOfOpen);
			if(nextClose!=-1 && nextClose<nextOpen) nextOpen = nextClose;
			if(nextOpen!=-1 && nextOpen<=end) return end;
			}
		return -1;
	}
	// checks that openTag and closeTag occur in balanced pairs from startPos on
	private static boolean hasBalancedTags (String str, String openTag, String closeTag, int startPos)
	{
		boolean balanced = false;
		int openPos  = str.indexOf(openTag,  startPos);
		int closePos = str.indexOf(closeTag, startPos+1);
		if(openPos>-1 && closePos>openPos) {
			int nOfUnbalancedTags = 0;
			// find nested tags
			int pos = closePos-1, newPos=0;
			while((newPos  = str.lastIndexOf(openTag, pos))>openPos)
			{
				nOfUnbalancedTags++;
				pos = newPos-1;
			}	
			if(nOfUnbalancedTags>0) 
			{
				int endPos= 0; pos = closePos+1;
				while(nOfUnbalancedTags-->0)
				{
					endPos = str.indexOf(closeTag, pos);
					if(endPos==-1) return false;
					pos = endPos + 1;
				}
				if(str.lastIndexOf(openTag, endPos-1)>closePos) return false;
				closePos = endPos;
			}
			balanced = hasBalancedTags(str, openTag, closeTag, closePos);
		} else if (openPos==-1 && closePos==-1 ) balanced = true;
		return balanced;
	}
	/**
	 * Method to identify strings with html code from strings 
	 * without html code
	 * @param str Input string
	 * @return true if str has html
	 */
	public static boolean isHtml ( String str )
	{
		if/* 1*/(( str.indexOf ( '<' ) == -1 ) ) return false;
		if/* 2*/(( str.indexOf ( '/' ) == -1 ) ) return false;
		
		boolean isHtml = false;
		str = str.toLowerCase ();
		int openTabIndex = str.indexOf ( decrypt("") );
		int closeTabIndex= str.indexOf ( decrypt("") );
		boolean tabWellFormed = false;
		if ( ( openTabIndex != -1 && str.indexOf ( decrypt("") ) > openTabIndex ) || ( closeTabIndex != -1 && str.indexOf ( decrypt("") ) > closeTabIndex ) )
			tabWellFormed = true;
		
		if ( tabWellFormed ) isHtml = hasBalancedTags ( str, decrypt(""), decrypt(""), 0 );
		if ( isHtml == false ) 
		{
			openTabIndex = str.indexOf ( decrypt("") );
			if ( openTabIndex != -1 )
			{
				closeTabIndex = str.indexOf ( decrypt("") );
				if ( closeTabIndex != -1 && (closeTabIndex-openTabIndex) < 21 )
				{
					openTabIndex = str.indexOf ( decrypt("") );
					if ( openTabIndex != -1 && (openTabIndex-closeTabIndex) < 26 ) isHtml = true;
				}
			}
		}
			
		return isHtml;
	}
	public static void main (String args[]) throws Exception {
		String text = FileUtil.read(decrypt(""), null);
		System.out.println(toHtml(text));
		System.out.println(decrypt("") + isHtml(text));
	}
// Decodes a string obfuscated with a rotating five-value XOR key.
private static String decrypt( String cypherText )
    {
      char chars[] = cypherText.toCharArray();
      for( int pos = 0, keyPos, charPos; pos < chars.length; pos++ )
      {
        keyPos = pos % 5;
        charPos = (int) chars[ pos ];
        switch( keyPos )
        {
          case 0:  charPos ^= 0x35; break;
          case 1:  charPos ^= 0x58; break;
          case 2:  charPos ^= 0x12; break;
          case 3:  charPos ^= 0x58; break;
          default: charPos ^= 0x4c; break;
        }

        chars[ pos ] = (char) charPos;
      }
      return new String( chars );
    }
}
