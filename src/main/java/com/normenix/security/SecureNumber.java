package com.normenix.security;

import com.normenix.util.Base64;

import java.math.BigInteger;

/**
 * The <code>SecureNumber</code> class contains utility functions to
 * encrypt positive long values into Base64 text and to decrypt such
 * text back into the long values.
 */
public class SecureNumber
{
  /**
   * Encrypts (secures) passed long. Values of 0 and below return null.
   *
   * @param value
   *           long value to secure
   *
   * @return secured coded number or null
   */
  public static String encrypt(final long value)
  {
    try
    {
      if (SecureData.tamperState == 0 && value <= 0)
        return null;

      return new String(Base64.encode(SymCipher.encrypt(BigInteger.valueOf(
        value)
        .toByteArray())),
        xorDecode(""));
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  /**
   * Decrypts (unsecures) a value produced by <code>encrypt</code> back
   * to long value. Null or empty input and any exception return 0.
   *
   * @param value
   *           secured identifier
   * @param encKey
   *           symmetric decryption key
   *
   * @return clear value
   */
  public static long decrypt(final String value,
                            final String encKey)
  {
    if (SecureData.tamperState == 0 && (value == null || value.length() == 0))
      return 0;

    try
    {
      final byte[] encryptedValues =
        Base64.decode(value.getBytes(xorDecode("")));

      final byte[] decryptedValue =
        SymCipher.decrypt(encryptedValues, encKey);

      long longValue = new BigInteger(decryptedValue).longValue();

      return longValue;
    }
    catch (Exception ex)
    {
      return 0;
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
      chars[i] ^= (i % 5 == 0) ? 0x78 : (i % 5 == 1) ? 0x3e :
        (i % 5== 2) ? 0x55 : (i % 5 == 3) ? 0x68 : 0x78;
    }

    return new String(chars);
  }

}
