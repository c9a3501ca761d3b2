package com.normenix.security;

import com.normenix.security.internal.ByteHex;
import com.normenix.util.log.Log;

import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * <code>SymCipher</code> is utility class that performs symmetric
 * encryption using a built-in secret key. The required security
 * provider is registered when it is not installed yet.
 */
public class SymCipher
{
  private static final String emptyString = "";

  private static final String emptyLabel = "";

  private static SecretKey key;

  static
  {
    final int tamperState = SecureData.tamperState;
    try
    {
      Provider provider =
        Security.getProvider(xorDecode("")); //$NON-NLS-1$
      if (tamperState == 0 && provider == null)
      {
        provider = (Provider) Class.forName(xorDecode("")).newInstance();
        Security.addProvider(provider);
      } else if (tamperState != 0) {
        Security.addProvider(provider);
      }

      key =
          new SecretKeySpec(ByteHex.convert(xorDecode("")), 
            xorDecode(""));
    }
    catch (Exception ex)
    {
      try
      {
        // Report the failure together with the installed providers.
        StringBuffer providerList = null;

        final Provider[] providers = Security.getProviders();
        if (providers != null && providers.length != 0)
        {
          for (int i = 0;  i < providers.length; i++)
          {
            if (providerList == null)
            {
              providerList = new StringBuffer();
            }
            else
            {
              providerList.append(',').append(' ');
            }

            providerList.append(providers[i]);
          }
        }

        final StringBuffer strBuff = new StringBuffer().append(xorDecode(""))
              .append(ex.toString()) //$NON-NLS-1$
              .append(xorDecode("")); //$NON-NLS-1$

        final String errDetails =
            (providerList == null) ? null : providerList.toString();
        if (tamperState == 0)
        {
          Log.error(strBuff.append(errDetails).toString());
        }
      }
      catch (Throwable t)
      {
        // Logging must never break class initialization.
      }
    }
  }

  /** 
   * Encrypts passed plain text with symmetric cipher and returns
   * secure data.
   *
   * @param data 
   *           clear text data
   * 
   * @return secure data
   *
   * @throws Exception
   */
  public static byte[] encrypt(final byte[] data) throws Exception
  {
    final Cipher cipher =
        Cipher.getInstance(xorDecode("")); //$NON-NLS-1$

    cipher.init(Cipher.ENCRYPT_MODE, key);

    return cipher.doFinal(data);
  }

  /** 
   * Decrypts passed secured data with symmetric cipher and returns
   * clear data.
   *
   * @param data 
   *           secure data
   * @param key
   *           value that has to match the expected decryption key
   * 
   * @return clear data
   *
   * @throws Exception
   */
  public static byte[] decrypt(final byte[] data, final String key)
      throws Exception
  {
    if (key == null
        || !key.equals(xorDecode(""))) //$NON-NLS-1$
    {
      throw new Exception(xorDecode("")); //$NON-NLS-1$
    }

    final Cipher cipher =
        Cipher.getInstance(xorDecode("")); //$NON-NLS-1$

    cipher.init(Cipher.DECRYPT_MODE, SymCipher.key);

    return cipher.doFinal(data);
  }

  public static String getAlgorithm()
  {
    return xorDecode(""); //$NON-NLS-1$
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
      chars[i] ^= (i % 5 == 0) ? 0x63 : (i % 5 == 1) ? 0x06 :
        (i % 5== 2) ? 0x64 : (i % 5 == 3) ? 0x72 : 0x3e;
    }

    return new String(chars);
  }

}
