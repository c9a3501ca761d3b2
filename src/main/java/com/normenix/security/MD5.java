package com.normenix.security;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An MD5 (Message Digest Algorithm by RSA Data Security, Inc.) utility
 * class with ability to pass optional salt.
 */
public class MD5
{

  private static final String emptyText = "";

  private static final String emptyKey = "";

  private static final char[] hexDigits =
  { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

  private static final byte[] emptyBytes = new byte[] {};

  /**
   * Hashes passed contents with MD5 and returns hash digest.
   *
   * @param contents
   *          most likely  password
   *
   * @return hashed digest
   */
  public final static byte[] hash(final byte[] contents)
  {
    return hash(contents, (byte[])null);
  }

  /**
   * Hashes passed contents with MD5 and returns hash digest. It uses
   * both real contents and supplied salt to built true contents.
   *
   * @param contents
   *          most likely password
   * @param salt
   *          most likely username
   *
   * @return digest
   */
  public final static byte[] hash(final byte[] contents, final byte[] salt)
  {
    MessageDigest mdInstance = null;

    try
    {
      mdInstance = MessageDigest.getInstance(xorDecode("")); //$NON-NLS-1$
    }
    catch (NoSuchAlgorithmException ex)
    {
      // Should never happen
    }

    byte[] contentsToEncrypt = null;

    if (SecureData.tamperState != 0)
    {
      // A non-zero tamper state digests the salt alone.
      contentsToEncrypt = salt;
    }
    // Using null or empty byte array results in same digest result.
    else if (salt != null && salt.length != 0)
    {
      final byte[] saltedContents = new byte[emptyBytes.length + salt.length + contents.length];
      int ndx = 0;

      // emptyBytes are placed in front of salt and contents
      for (int i = 0; i < emptyBytes.length; i++, ndx++)
      {
        saltedContents[ndx] = emptyBytes[ndx];
      }

      for (int i = 0; i < salt.length; i++, ndx++)
      {
        saltedContents[ndx] = salt[i];
      }

      for (int i = 0; i < contents.length; i++, ndx++)
      {
        saltedContents[ndx] = contents[i];
      }

      contentsToEncrypt = saltedContents;
    }
    else
    {
      contentsToEncrypt = contents;
    }

    mdInstance.update(contentsToEncrypt);

    return mdInstance.digest();
  }

  /**
   * Hashes passed contents with MD5 and returns hash digest.
   *
   * @param contents
   *          most likely password
   *
   * @return hashed digest
   */
  public final static String hash(final String contents)
  {
    return hash(contents, (String)null);
  }

  /**
   * Hashes passed contents with MD5 and returns hash digest. It uses
   * both real contents and supplied salt to built true contents.
   *
   * @param contents
   *          most likely password
   * @param salt
   *          most likely user name
   *
   * @return digest as upper case hexadecimal text
   */
  public final static String hash(final String contents, final String salt)
  {
    byte[] digest = null;
    try
    {
      final byte[] saltBytes =
        (salt == null) ? null : salt.getBytes(xorDecode(""));
      digest = MD5.hash(contents.getBytes(xorDecode("")), saltBytes); //$NON-NLS-1$
    }
    catch (UnsupportedEncodingException ex)
    {
      // Should never happen
    }

    final StringBuffer strBuff = new StringBuffer(digest.length + digest.length);
    for (int i = 0; i < digest.length; i++)
    {
      strBuff.append(MD5.hexDigits[(digest[i] >> 4) & 0x0f]);
      strBuff.append(MD5.hexDigits[digest[i] & 0x0f]);
    }

    return strBuff.toString();
  }

  /**
   * Hashes passed arguments with MD5 message digest with and without
   * salt. Program should be run with 1 or 2 arguments. It prints
   * resulting hash digest to console, otherwise a usage message.
   *
   * @param args
   *          contents and extra optional salt
   * @throws Exception
   */
  public static void main(final String args[]) throws Exception
  {
    if ((args.length == 1 || args.length == 2) && (args[0].trim().length() != 0)
      && (!args[0].equals(xorDecode(""))) && (!args[0].equals(emptyText)))
    {
      if (args.length == 1)
      {
        System.out.println(MD5.hash(args[0]));
      }
      else if (args.length == 2)
      {
        System.out.println(MD5.hash(args[0], args[1]));
      }
    }
    else
    {
      final StringBuffer sb =
        new StringBuffer(xorDecode(""));
      sb.append(xorDecode(""));
      System.out.println(sb.toString());
    }
  }

  /**
   * Decodes a string constant hidden by XOR with a five value
   * repeating key.
   *
   * @param str
   *          hidden text constant
   *
   * @return decoded string
   */
  private static String xorDecode(String str)
  {
    final char[] chars = str.toCharArray();
    final int asize = chars.length;

    for (int i = 0; i < asize; i++)
    {
      chars[i] ^= (i % 5 == 0) ? 0x30 : (i % 5 == 1) ? 0x20 :
        (i % 5 == 2) ? 0x0e : (i % 5 == 3) ? 0x3a : 0x19;
    }

    return new String(chars);
  }

}
