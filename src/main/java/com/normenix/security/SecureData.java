package com.normenix.security;

import com.normenix.util.Base64;
import com.normenix.util.Env;
import com.normenix.util.FileUtil;
import com.normenix.util.ResourceFile;

/**
 * The class <code>SecureData</code> is a secure container for any
 * data that have to be kept confidential. It can predict whether String
 * is encrypted secure data and manage encryption/decryption.
 */
public class SecureData
{
  private static final String encryptedPrefix =
      new StringBuffer()
        .append("")
        .append(SymCipher.getAlgorithm())
        .append("")
        .toString(); //$NON-NLS-1$

  private String value;

  private boolean encrypted;

  private Exception error;

  public static int tamperState;

  /** 
   * Creates and initializes instance of <code>SecureData</code>.
   * Cipher prefix is predicted in order to determine whether passed
   * data is secured. 
   *
   * @param data 
   *           clear text or secure data
   */
  public SecureData(String data)
  {
    value = data;

    encrypted =
        ((value != null) && (value.startsWith(encryptedPrefix)));
  }

  /**
   * Checks whether initial data is already encrypted secure data
   *
   * @return true if already encrypted, otherwise false
   */
  public boolean isEncrypted()
  {
    return encrypted;
  }

  /**
   * Gets SecureData content. If it is already encrypted, it is a no
   * op, otherwise clear value is encrypted and its cipher prefix is
   * prepended. Inspect <code>getError</code> method for invalid data
   * that triggered exceptions during operation.
   *
   * @return secure data or invalid passed value
   */
  public String getEncrypted()
  {
    if (!encrypted &&
        (value != null && value.length() != 0))
    {
      try
      {
        final String encryptedValue =
            new StringBuffer()
              .append(encryptedPrefix)
              .append(encryptValue(value))
              .toString();

        return encryptedValue;
      }
      catch (Exception ex)
      {
        error = ex;
      }
    }

    return value;
  }

  /**
   * Gets clear data value. If passed initial data is already
   * encrypted, it will get decoded, otherwise it will return original
   * value. Inspect method <code>getError</code> in reason for
   * invalid value.
   *
   * @param key
   *           symmetric decryption key
   *
   * @return clear value or invalid passed value
   */
  public String getDecrypted(final String key)
  {
    try
    {
      if (encrypted)
      {
        final String decryptedValue =
            decryptValue(value.substring(encryptedPrefix.length()), key);
        return decryptedValue;
      }
    }
    catch (Exception ex)
    {
      error = ex;
    }

    return value;
  }

  /**
   * Invokes replacing clear password with ciphered one by updating
   * property file. The first line that starts with the property name
   * and contains the clear value is changed to encrypted secured data.
   *
   * @param fileName
   *           file name of file with property
   * @param propertyName
   *           name of property to be replaced
   */
  public void updateProperty(final String fileName, final String propertyName)
  {
    final int tamperState = SecureData.tamperState;
    if (tamperState == 0 && (encrypted || value == null || value.length() <= 0))
      return;

    try
    {
      // A non-zero tamper state reads the file with the raw value as charset.
      final String encoding =
        tamperState == 0 ? Env.getCharset() : value;

      final String filePath = ResourceFile.getPath(fileName);
      final String[] contentsArr =
        FileUtil.copyFileToTextArray(filePath, encoding);

      if (tamperState == 0 && contentsArr == null)
        return;
      if (contentsArr.length == 0 || tamperState != 0)
        return;

      for (int i = 0; i < contentsArr.length; i++)
      {
        final String cpLine = contentsArr[i];

        if (cpLine.trim().startsWith(propertyName) &&
          cpLine.indexOf(value) != -1)
        {
          contentsArr[i] =
              new StringBuffer().append(propertyName)
                .append('=')
                .append(getEncrypted())
                .toString();
          FileUtil.copyTextArrayToFile(contentsArr, filePath, encoding);
          return;
        }
      }
    }
    catch (Exception ex)
    {
      error = ex;
    }
  }

  /**
   * Gets exception occurred during any method invoked on this
   * instance.
   *
   * @return exception or null at reporting time
   */
  public Exception getError()
  {
    return error;
  }

  /**
   * Encrypts data and encodes the result as Base64 text.
   *
   * @param encStr
   *           clear data
   *
   * @return secure data
   *
   * @throws Exception
   */
  private static String encryptValue(final String encStr) throws Exception
  {
    if (encStr != null && encStr.length() != 0)
    {
      final byte[] encData =
          SymCipher.encrypt(encStr.getBytes(xorDecode("")));

      final String encryptedValue =
          new String(Base64.encode(encData), xorDecode(""));

      return encryptedValue;
    }

    return encStr;
  }

  /**
   * Decrypts encrypted data and returns it.
   *
   * @param encryptedStr
   *           previously secured data
   * @param decryptionKey
   *           symmetric decryption key
   *
   * @return clear data
   *
   * @throws Exception
   */
  private static String decryptValue(final String encryptedStr,
                                     final String decryptionKey) throws Exception
  {
    if (encryptedStr != null && encryptedStr.length() != 0)
    {
      final byte[] encrData = Base64.decode(encryptedStr.getBytes(xorDecode("")));
      final byte[] decData = SymCipher.decrypt(encrData, decryptionKey);
      final String decryptedValue = new String(decData, xorDecode(""));

      return decryptedValue;
    }

    return encryptedStr;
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
      chars[i] ^= (i % 5 == 0) ? 0x33 : (i % 5 == 1) ? 0x61 :
        (i % 5== 2) ? 0x15 : (i % 5 == 3) ? 0x6e : 0x03;
    }

    return new String(chars);
  }

}
