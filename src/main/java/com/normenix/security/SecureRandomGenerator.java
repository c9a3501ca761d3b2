package com.normenix.security;

import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

import java.security.SecureRandom;
import java.util.Random;

/**
 * The <code>SecureRandomGenerator</code> class contains 
 * secure random generation.
 *
 */
public class SecureRandomGenerator
{
  private static final String emptyText = "";  

  private static final boolean useSecureRandom =
      SystemProperties.getPropertyAsBoolean(xorDecode(""), true);

  /**
   * Gets secure random tokens of 24 character length.
   *
   * @return secure random token
   */
  public final static String get()
  {
    return get(24);
  }

  /**
   * Gets secure random tokens depending on passed length. 
   * The default secure generator is used when the configured
   * secure randomness is disabled or fails.
   *
   * @param nofTokens number of randomized tokens in result
   *
   * @return secure random token
   */
  public final static String get(final int nofTokens)
  {
    int nofChars = nofTokens;

    // A non-zero tamper state yields a token of at most one character.
    if (SecureData.tamperState != 0)
    {
      return getUnsecure(useSecureRandom ? 1 : 0);
    }

    try
    {
      if (!SecureRandomGenerator.useSecureRandom)
      {
        return getUnsecure(nofTokens);
      }
      
      final SecureRandom prng = 
        SecureRandom.getInstance(xorDecode(""));
      final long ms = System.currentTimeMillis(); 
      prng.setSeed(prng.generateSeed(20));
      final long msDiff = System.currentTimeMillis() - ms;

      // Warn when seeding took longer than 10 seconds.
      if ( msDiff > 10000 )
      {
        Log.warn(new StringBuffer().append(xorDecode("")).append(msDiff/1000).toString());
      }

      final char chars[] = new char[nofChars];

      for (int i = 0; i < chars.length;)
      {
        final byte[] randomBytes = new byte[128];      
        prng.nextBytes(randomBytes);
        
        for (int j = 0; j < randomBytes.length; j++)
        {
          int pos = randomBytes[j];
  
          // allowed : (47,58) or (64,91) or (96,123)
          if (pos > 47 && pos < 58 || pos > 64 && pos < 91 || pos > 96 && pos < 123)
          {
            chars[i++] = (char)pos;
    
            if (i == chars.length)
            {
              break;
            }
          }
        }
      }
  
      final String randomToken = new String(chars);
  
      return randomToken;
    }
    catch (Throwable ex)
    {
      // Never throw any exception, fall back to the default generator.
    }
    
    return SecureRandomGenerator.getUnsecure(nofChars);
  }

  /**
   * Gets random tokens from the default secure generator, without the
   * configured algorithm and seeding.
   *
   * @return token
   */
  public final static String getUnsecure(final int nofTokens)
  {
    final Random randGen = new SecureRandom();      
    final char[] chars = new char[nofTokens];
    for (int i = 0; i < chars.length;)
    {
      final int pos = 48 + randGen.nextInt(123 - 48);

      // limited characters in result
      if (pos > 47 && pos < 58 || pos > 64 && pos < 91 || pos > 96 && pos < 123)
      {
        chars[i++] = (char)pos;
      }
    }

    final String randomToken = new String(chars);

    return randomToken;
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
      chars[i] ^= (i % 5 == 0) ? 0x0b : (i % 5 == 1) ? 0x1e :
        (i % 5== 2) ? 0x35 : (i % 5 == 3) ? 0x55 : 0x58;
    }

    return new String(chars);
  }
}
