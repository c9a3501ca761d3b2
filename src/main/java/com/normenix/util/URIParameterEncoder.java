package com.normenix.util;

/**
 * A wrapper class around the URLEncoder class. Parameter values are
 * converted to bytes in the given character set and Base64-encoded
 * before being URL-encoded.
 **/
public class URIParameterEncoder {
	public static String encode(String s, String charset) {
		try {
			byte[] stringBytes;

			if (charset != null) {
				stringBytes = s.getBytes(charset);
			} else {
				stringBytes = s.getBytes();
			}

			s = new String(Base64.encode(stringBytes));
		} catch (Exception e) {
		}

		s = URLEncoder.encode(s);

		return s;
	}

	public static String decode(String s, String charset) {
        try {
            byte[] stringBytes = Base64.decode(s.getBytes(decodeString("")));
            if (charset!=null){
            	s = new String(stringBytes, charset);
	        }else{
    	        s=new String(stringBytes);
        	}
        } catch (Exception e) {
        }
        return s;
	}
	
	
	// Restores an obfuscated string literal by XOR with a five-value key.
	private static String decodeString(String x){
		char[] z = x.toCharArray();
		int i = 0;
		while (i < z.length) {
			int key;
			switch (i % 5) {
			case 0:
				key = 123;
				break;
			case 1:
				key = 104;
				break;
			case 2:
				key = 57;
				break;
			case 3:
				key = 62;
				break;
			default:
				key = 69;
				break;
			}
			z[i] = (char) (z[i] ^ key);
			i++;
		}
		return new String(z);
	}
}
