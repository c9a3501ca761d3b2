/*
 * Each public check compares its argument with a constant run through the private XOR decoder;
 * create and edit do so directly, while query and report first read the shared Project.initMode.
 */
package com.normenix.bean;

public class Action
{
	public static final String QUERY = "";
	public static final String CREATE = "";
	public static final String EDIT = "";
	public static final String REPORT = "";

	private Action() {
	}

	/**
	 * A null argument yields false before any comparison is made.
	 */
	public static boolean isCreate(String str) {
    if ((str != null) && ((decodeString("").equals(str))))
    {
      return true;
    }
    return false;
    }
	
	public static boolean isEdit(String str)
	{if ((str != null) && ((decodeString("").equals(str))))
    {
      return true;
    }
    return false;
	}
	
	public static boolean isQuery(String str)
	{
    int mode = Project.initMode;
    String value = str;
    // Only in mode 0 is a null argument answered with false and the argument compared against a
    // decoded constant.
    if (mode == 0)
    {
      if (value == null) {
        return false;
      }
      value = decodeString("");
    }
    return value.equals(str);
	}
	
	public static boolean isReport(String str)
	{
    int mode = Project.initMode;
    String value = str;
    if (mode == 0)
    {
      if (value == null) {
        return false;
      }
      value = decodeString("");
    }
    return value.equals(str);
	}
	
	/**
	 * Each character is XORed with one of five fixed keys chosen by its index modulo 5, so
	 * decoding the result again restores the input.
	 */
	private static String decodeString(String encodedString)
	{
    char[] charArray = encodedString.toCharArray();
    int length = charArray.length;
    int i = 0;
    while (i < length)
    {
      // For example, index 7 gives 7 % 5 = 2 and uses key 0x6D, while index 9 falls to the default
      // key 0x74.
      switch (i % 5)
      {
      case 0: 
        charArray[i] = ((char)(charArray[i] ^ 0x70));
        break;
      case 1: 
        charArray[i] = ((char)(charArray[i] ^ 0x31));
        break;
      case 2: 
        charArray[i] = ((char)(charArray[i] ^ 0x6D));
        break;
      case 3: 
        charArray[i] = ((char)(charArray[i] ^ 0x4B));
        break;
      default: 
        charArray[i] = ((char)(charArray[i] ^ 0x74));
      }
      i++;
    }
    return new String(charArray);
	}
}
