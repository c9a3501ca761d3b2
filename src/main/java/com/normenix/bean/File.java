/*
 * Serializable holder for a named file, built either with a type and content bytes or with only a
 * name and byte size, plus a settable status. The size falls back to the content length, and getKb
 * formats it in whole kilobytes.
 */
package com.normenix.bean;

import java.io.Serializable;

public class File implements Serializable {
    private String name;
    private int size;
    private int status;
    private String type;
    private byte content[];

    /**
     * Stores the given array without copying it; size stays 0, so getSize reports the content
     * length.
     */
    public File(String name, String type, byte[] content) {
        this.name = name;
        this.type = type;
        this.content = content;
    }

    public File(String name, int size) {
        this.name = name;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public byte[] getContent() {
        return content;
    }
    public int getStatus() {
        return status;
    }
    public void setStatus(int status) {
        this.status = status;
    }

    public int getSize() {
        // An explicit nonzero size takes precedence over the content length.
        if (content != null && (size == 0)) {
            return content.length;
        }
        return size;
    }
    
    public String getKb() {
        // Integer division truncates, so 2500 bytes gives 2 and then 2K; under 1024 bytes gives 0,
        // and a fixed string is returned instead.
        int kb = getSize() / 1024;
        if (kb == 0)
            return decryptString("");
        
        return new StringBuffer().append(kb).append('K').toString();
    }
    
    // XORs every character with a repeating five-value key.
    private static String decryptString(String arg) {
	int KEY_LENGTH = 5;
	char[] buffy = arg.toCharArray();
	int length = buffy.length;
	for (int i = 0; i < length; i++) {
	    int repeatedKey;
	    // The key is picked by position modulo 5, so index 5 uses case 0 again.
	    switch (i % KEY_LENGTH) {
		case 0: repeatedKey = 82; break;
		case 1: repeatedKey = 60; break;
		case 2: repeatedKey = 62; break;
		case 3: repeatedKey = 10; break;
		default: repeatedKey = 2; break;
	    }
	    buffy[i] =(char) (buffy[i] ^ repeatedKey);
	    if (i >= length-1) break;
	}
	return new String(buffy);
    }
}
