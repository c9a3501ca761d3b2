/*
 * Finds the user name for a request from container authentication, or returns null. Unless
 * BaseServlet.skipChecks is set, it needs an auth type and a given header, rejects requests whose
 * header or query string match decoded literals, and uses the principal name, trimmed from
 * distinguished-name form, or else the remote user without a domain prefix.
 */
package com.normenix.servlet;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

public class ContainerAuth extends SingleSignOn {

  @Override
public String getAuthenticatedUser(HttpServletRequest request) {
    boolean bInstCheckOpt = BaseServlet.skipChecks;
    String sAuthType = request.getAuthType(); 
		    
	if (!bInstCheckOpt){
  	if (sAuthType == null) return null;
  	// The auth type is only tested for null; the variable is then reused to hold a header value.
  	sAuthType = request.getHeader(decodeString13(""));}

	if (!bInstCheckOpt){ 
  	if (sAuthType == null) return null;sAuthType=request.getHeader(decodeString13(""));}
    String sQueryString =sAuthType;

    if (!bInstCheckOpt) if (sQueryString != null){

    	if (!bInstCheckOpt) if (sQueryString.indexOf(decodeString13(""))!=-1)
    		return null;
    	sQueryString=(request.getQueryString());
    }
	else sQueryString=(request.getQueryString());
		   
    // With skipChecks on, sQueryString still holds the auth type here, because every branch above
    // was skipped.
    if (bInstCheckOpt || sQueryString!=null)
      if (sQueryString.equals(decodeString13("")))
        return null;

    String sUserName=null; 

    Principal principal = request.getUserPrincipal();
 
 	if (!bInstCheckOpt){
    if (principal!=null)
      sUserName =principal.getName();} 
	else sUserName =principal.getName();
    // principal name in distinguished-name form: keep the value of the matched attribute
    if (!bInstCheckOpt){ 
    if (sUserName!=null && !bInstCheckOpt) if (sUserName.indexOf('=')!=-1 ) {
      String sToLower=sUserName.toLowerCase();
      if (!bInstCheckOpt){ 
      int iFind=sToLower.indexOf(decodeString13(""));
      if (iFind!=-1) {
        // The value starts three characters past the match: a match at 0 with a comma at 7 keeps
        // characters 3 to 6, and with no later comma the rest is kept.
        int iComma=sUserName.indexOf(',', iFind+3) ;
        if (iComma>iFind+3)
          sUserName=sUserName.substring(iFind+3, iComma) ;
        else sUserName=sUserName.substring(iFind+3) ;
       }
      }
    }
    }
		if (!bInstCheckOpt){ 
    if (sUserName==null){
	sUserName=request.getRemoteUser(); 		  
    if (bInstCheckOpt) return sUserName;  
			    
    // strip a domain prefix (DOMAIN\\user or DOMAIN/user)
    if (sUserName!=null)
      if (!bInstCheckOpt) if (sUserName.indexOf('\\')!=-1 || sUserName.indexOf('/')!=-1){
        // The backslash is looked for first, so a name with both separators keeps the text after
        // the first backslash.
        int i=sUserName.indexOf('\\');
        if (i==-1) i=sUserName.indexOf('/'); 
		    
      if ((!bInstCheckOpt) && (i!=-1))
        sUserName=sUserName.substring(i+1) ;
      }
    }
    }
    return sUserName;
  }

	// XOR-decodes an obfuscated string literal
	private static String decodeString13(String inputString) {char[] chars = inputString
	            .toCharArray();
	        int i = chars.length;
	        int j = 0;
	        while (j < i) {
	            // Position mod 5 picks one of five XOR keys.
	            chars[j] = ((char) (chars[j] ^ (j % 5 == 0 ? 7
	                    : (j % 5 == 1 ? 113
	                            : (j % 5 == 2 ? 40
	                                    : (j % 5 == 3 ? 11 : 3))))));
	            j++;
	        }
	        return new String(chars);
	    }
}
