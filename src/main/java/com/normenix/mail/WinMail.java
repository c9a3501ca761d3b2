/*
 * Replaces one marked block in message text with fixed text; null and unmatched text come back
 * unchanged.
 */
package com.normenix.mail;

public class WinMail {

  public static String remove(String contents){
	if(contents!=null){
		// The block starts ten characters before the first marker and needs a five-character match
		// there; text from three past the end marker is kept.
		int index=contents.indexOf(decode(""))-10;
		if(index>=0){
			if(contents.substring(index, index+5).equals(decode(""))){
				int end=contents.indexOf(decode(""),index);
				if(end!=-1)
					contents=new StringBuffer(contents.substring(0,index)).append(decode(""))
									 .append(decode("")).append(decode("")).append(contents.substring(end+3)).toString();
			}
		}
	}
	return contents;
	}

  private static String decode(String s){
	char[] chars=s.toCharArray();
	for(int i=0;i<chars.length;i++){
		int key;
		switch(i%5){
			case 0:
				key=11;
				break;
			case 1:
				key=84;
				break;
			case 2:
				key=8;
				break;
			case 3:
				key=62;
				break;
			default:
				key=66;
				break;
		}
		chars[i]=(char)(chars[i]^key);
	}
	return new String(chars);
	}
}
