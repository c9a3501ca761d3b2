/*
 * Rewrites generic SQL into the dialect of the configured database, using tables read from the
 * database properties. One eagerly built instance fills three maps in init: general replacements
 * and keyword replacements, both keyed by the text after the database-name prefix, and escapes for
 * literal contents. convert applies each general replacement, then the keyword replacements in the
 * fixed keywords order, then optional quote fixing; makeStr quotes a value and escapes it unless
 * it looks like a timestamp. init also derives the flags and settings the getters return, so
 * conversions reflect whatever init last read.
 */
package com.normenix.persistence;

import com.normenix.util.BooleanUtil;
import com.normenix.util.Env;
import com.normenix.util.Reloadable;
import com.normenix.util.StringUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * This map is used to convert generic SQL format for various RDBMS.
 * Replacement tokens, keywords and escapes are read from the database
 * properties (see DBProperties) for the database in use.
 *
 * This is a Singleton.
 */
public
class DatabaseMap extends Reloadable {

private static final String EMPTY = "";

// Tokens whose replacements are applied after the general replacements
private static
final String[] keywords =
  { decode(""), decode(""), decode(""), decode("") };

/**
 * Token-to-text pairs applied by convert in HashMap iteration order, so tokens that overlap have
 * no fixed precedence among themselves.
 */
private HashMap replacements;
/**
 * Holds only tokens matching a keywords entry ignoring case, but convert looks them up by the
 * exact keyword spelling.
 */
private HashMap keywordMap;
/**
 * Literal-text substitutions used by escape and therefore by makeStr.
 */
private HashMap escapes;
private String databaseName;
private boolean cascadeEnabled;
/**
 * Stays zero until init reads a numeric fetch-size property; an absent or non-numeric value leaves
 * the previous value.
 */
private int fetchSize;
private boolean nationalStrings;
/**
 * When true, fixQuotes skips its lookahead check and replaces every match.
 */
private boolean upperCaseKeys;
/**
 * Enables fixQuotes; its token is removed from replacements, so convert never substitutes it into
 * SQL.
 */
private boolean checkQuotes;
private boolean subQueryEnabled;
private String upperCase;

/**
 * Built during class initialisation, so the properties are read the first time the class is used.
 */
private static
final DatabaseMap instance =
    new DatabaseMap();

private
DatabaseMap() {
    init();
}

public
static
DatabaseMap getMap() {
    return instance;
}

/**
 * Returns the database name obtained from the
 * DBProperties class.
 * @see com.normenix.persistence.DBProperties
 */
public
String database() {
    return databaseName;
}

public
boolean cascade() {
    return cascadeEnabled;
}

public
int fetchSize() {
    return fetchSize;
}

public
boolean isSubQueryEnabled() {
    return subQueryEnabled;
}

public
String upper() {
    return upperCase;
}

public
String convert( String s ) {
    String key;
    Iterator it;
    for ( it = replacements.keySet().iterator(); it.hasNext(); ) {
	key = (String)it.next();
	s = StringUtil.replace( s,
			        key,
			        (String)replacements.get( key ) );
    }

    String repl;
    // Keyword replacements run after all general replacements, so they see and can rewrite their
    // output.
    for ( int ii = 0; ii < keywords.length; ii++ ) {
        repl = (String)keywordMap.get( keywords[ii] );
        if ( repl != null )
            s = StringUtil.replace( s, keywords[ii], repl );
    }

    return fixQuotes( s );
}

public
String makeStr( String s ) {
    StringBuffer ret =
	new StringBuffer();
    // The 19-character timestamp shape is quoted unchanged; any other value is escaped and, when
    // nationalStrings is on, gets an N prefix.
    if ( isTimestamp( s ) ) {
	ret.append( '\'' )
	   .append( s )
	   .append( '\'' );
	return ret.toString();
    }
    else {
	if (nationalStrings) {
	    ret.append( 'N' );
	}
	ret.append( '\'' )
	   .append( escape( s ) )
	   .append( '\'' );
	return ret.toString();
    }
}

/**
 * Applies the configured escape replacements to the given String.
 */

public
String escape( String s ) {
    String key;
    Iterator it;
    for ( it = escapes.keySet().iterator(); it.hasNext(); ) {
	key = (String)it.next();
	s = StringUtil.replace( s,
			        key,
			        (String)escapes.get( key ) );
    }
    return s;
}

/**
 * Checks whether the String has the form
 * ####-##-## ##:##:##
 * Such values are quoted as they are, without escaping.
 */
private
boolean isTimestamp( String s ) {
    // Length is checked first, so the charAt calls at indexes 0 to 18 never run past the end;
    // isDigit also accepts non-ASCII digits.
    return( s.length() == 19
    	 && Character.isDigit( s.charAt( 0 ) )
         && Character.isDigit( s.charAt( 1 ) )
         && Character.isDigit( s.charAt( 2 ) )
         && Character.isDigit( s.charAt( 3 ) )
         && s.charAt( 4 ) == '-'
         && Character.isDigit( s.charAt( 5 ) )
         && Character.isDigit( s.charAt( 6 ) )
         && s.charAt( 7 ) == '-'
         && Character.isDigit( s.charAt( 8 ) )
         && Character.isDigit( s.charAt( 9 ) )
         && s.charAt( 10 ) == ' '
         && Character.isDigit( s.charAt( 11 ) )
         && Character.isDigit( s.charAt( 12 ) )
         && s.charAt( 13 ) == ':'
         && Character.isDigit( s.charAt( 14 ) )
         && Character.isDigit( s.charAt( 15 ) )
         && s.charAt( 16 ) == ':'
         && Character.isDigit( s.charAt( 17 ) )
         && Character.isDigit( s.charAt( 18 ) ) );
}

/**
 * Get the String value that is associated with this replacement token,
 * if one exists.
 */
public
String get( String key ) {
    String ret =
	(String)replacements.get( key );
    // A missing token yields EMPTY instead of null, so callers can concatenate the result
    // directly.
    if ( ret == null )
	ret = EMPTY;
    return ret;
}

protected
void init() {
    // On a repeated init the existing maps are cleared rather than replaced, keeping the same map
    // objects in the fields.
    if ( replacements == null )
	replacements =
	    new HashMap();
    else
	replacements.clear();

    if ( keywordMap == null )
	keywordMap =
	    new HashMap();
    else
	keywordMap.clear();

    if ( escapes == null )
	escapes =
	    new HashMap();
    else
	escapes.clear();

    databaseName =
	DBProperties.getDatabaseName( decode("") );

    // default escape
    escapes.put( "", decode("") );

    // database-specific escapes
    if ( databaseName.equals( decode("") ) ) {
      escapes.put( decode(""), decode("") );
    } else if ( databaseName.equals( decode("") ) ) {
      escapes.put( "", decode("") );
    }

    Properties props =
	DBProperties.getProperties();

    // force lowercasing
    if ( decode("").equals( databaseName ) ) {
      String charSet = Env.getCharset();
      if ( charSet != null && charSet.equals( decode("") ) ) {
        // For one database and charset, every value longer than 7 characters that starts with a
        // given prefix, compared in upper case, has its first 7 characters replaced and the rest
        // lowercased, changing the Properties object returned above.
        for ( Enumeration props_e = props.propertyNames();
              props_e.hasMoreElements(); ) {
          String key = (String)props_e.nextElement();
          String value = props.getProperty( key );
          if ( value.length() > 7
               && value.toUpperCase().indexOf( decode("") ) == 0 ) {
            props.setProperty(
                key, new StringBuffer( decode("") )
                .append( value.substring(7).toLowerCase() ).toString() );
          }
        }
        props.setProperty( decode(""), decode("") );
        props.setProperty( decode(""), decode("") );
        if ( props.getProperty( decode("") ) == null ) props.setProperty( decode(""), decode("") );
      }
    }
    // Skips the database name plus one separator character; with a 5-character name the token
    // starts at index 6.
    int keyStart = databaseName.length()+1;

    for ( Enumeration e = props.propertyNames();
	  e.hasMoreElements(); ) {
	String key =
	    (String)e.nextElement();
	// Offset 0 means the key starts with the database name; a later offset is accepted only for
	// keys with a fixed prefix, which feed escapes.
	int offs = key.indexOf( databaseName );
	if ( offs == 0 ) {
	    String token = key.substring( keyStart );
	    if ( isKeyword( token ) ) {
		keywordMap.put( token, props.getProperty( key ) );
	    } else {
	        replacements.put( token, props.getProperty( key ) );
	    }
	} else if ( offs > 0
		    && key.startsWith( decode("") ) ) {
	    // The token starts after the prefix, the name and one separator; with offs 7 and a
	    // 5-character name it starts at index 13.
	    String token = key.substring( keyStart+offs );
	    escapes.put( token, props.getProperty( key ) );
	}
    }

    // The removed replacement is put back only when its value is empty; cascadeEnabled is then
    // false whenever the checked key is still in replacements.
    String cascade =
	(String)replacements.remove( decode("") );
    if ( cascade != null
	&& cascade.length() == 0 )
	replacements.put( decode(""), cascade );
    cascadeEnabled =
	! replacements.containsKey( decode("") );

    cascade =
	props.getProperty( decode("") + "." + databaseName + decode("") );
    if ( cascade != null ) {
	try {
	    fetchSize =
		Integer.parseInt( cascade );
	} catch ( NumberFormatException nfe ) {
	    // invalid value, keep the previous fetch size
	}
    }
    upperCase =
	props.getProperty( decode("") + "." + databaseName + decode("") );
    // A blank value becomes null, so upper() returns either real text or null.
    if ( upperCase != null ) {
	upperCase =
	    upperCase.trim();
	if ( upperCase.length() == 0 )
	    upperCase = null;
    }
    subQueryEnabled =
	BooleanUtil.getBoolean( props.getProperty( decode("") ), false );
    upperCaseKeys =
	decode("").equals( databaseName )
	&& decode("").equalsIgnoreCase( (String)replacements.get( decode("") ) );
    checkQuotes =
	decode("").equalsIgnoreCase( (String)replacements.remove( decode("") ) );

    // use national string literals (N'...') if enabled for this RDBMS
    cascade =
	props.getProperty( databaseName + decode("") );
    // National string literals stay off unless this database's property is present and matches
    // ignoring case.
    if ( cascade == null )
        nationalStrings = false;
    else
        nationalStrings =
          cascade.equalsIgnoreCase( decode("") );

}

private
boolean isKeyword( String test ) {
  for ( int jj = 0; jj < keywords.length; jj++ ) {
     if ( test.equalsIgnoreCase( keywords[jj] ) )
       return true;
  }
  return false;
}

/**
 * Replaces quote tokens in the SQL if quote checking is enabled.
 */
private
String fixQuotes( String s ) {
  // Returns the input unchanged when quote checking is off or the input is null.
  if ( s == null || !checkQuotes )
    return s;

  int ii = s.indexOf( decode("") );
  if ( ii == -1 )
    return s;

  int hh = 0;
  StringBuffer sb = new StringBuffer();

  while ( ii != -1 ) {
    // Unless upperCaseKeys is set, a second match starting under 6 characters after this one
    // leaves this match in place, and the search resumes from that second match.
    int jj = upperCaseKeys
            ? -1
            : s.indexOf( decode(""), ii );
    if ( jj > 0
         && jj - ii < 6 ) {
      ii = s.indexOf( decode(""), jj );
      continue;
    }
    sb.append( s.substring( hh, ii ) );
    sb.append( decode("") );
    // Skips four characters, the length the matched token is treated as having.
    hh = ii+4;
    ii = s.indexOf( decode(""), hh );
  }
  // Appends the text after the last replaced match.
  sb.append( s.substring( hh ) );
  return sb.toString();
}

public static
void main( String[] args ) throws Exception {

    // Prints each escape pair and the cascade flag, then the raw text of one parsed SQL file.
    DatabaseMap map =
	DatabaseMap.getMap();
    for ( Iterator it = map.escapes.keySet().iterator();
	  it.hasNext(); ) {
	String key =
	    (String)it.next();
	System.out.println( key + "" + map.escapes.get( key ) );
    }
    System.out.println( decode("") + map.cascade() );
    SQLProc sp =
	SQLFileParser.make( decode("") );
    System.out.println( sp.getRawString() );

}

// Decodes an obfuscated string constant.
private static
String decode( String s ) {
    // Each character is XORed with one of five values chosen by its index modulo 5, so applying
    // the method twice returns the input.
    char[] chars = s.toCharArray();
    int ii = 0;
    while ( ii < chars.length ) {
        int key;
        switch ( ii % 5 ) {
        case 0:
            key = 113;
            break;
        case 1:
            key = 108;
            break;
        case 2:
            key = 101;
            break;
        case 3:
            key = 80;
            break;
        default:
            key = 89;
            break;
        }
        chars[ii] = (char)( chars[ii] ^ key );
        ii++;
    }
    return new String( chars );
}

}
