/*
 * Wraps a name, a content type and a byte array as a read-only javax.activation DataSource, so
 * that in-memory bytes can be handed to code that reads content through that interface. Each
 * getInputStream call opens a fresh stream over the same array, and any request to write is
 * refused.
 */
package com.normenix.mail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class ByteArrayDataSource implements DataSource {
  private String name;
  private String contentType;
  private byte[] data;

  public ByteArrayDataSource(String name, String contentType, byte[] data) {
    this.name = name;
    this.contentType = contentType;
    this.data = data;
  }

  public String getContentType() {
    return contentType;
  }

  public final String getName() {
    return name;
  }

  /**
   * A source built with a null array fails here with IOException. Otherwise the array is read
   * exactly as it was passed, because the constructor keeps the reference, so later changes to it
   * show through.
   */
  public InputStream getInputStream() throws IOException {
    if (data == null) {
      throw new IOException(decodeString(""));
    }
    return new ByteArrayInputStream(data);
  }

  public final OutputStream getOutputStream() throws IOException {
    throw new UnsupportedOperationException(decodeString(""));
  }

  // Decodes an obfuscated string constant by XOR with a repeating five-key pattern.
  private static String decodeString(String p) {
    char[] c = p.toCharArray();
    int l = c.length;
    boolean fl = l != 1;
    for (int i = 0;;) {
      if (fl) {
        if (i < l) {
          fl = false;
        } else {
          return new String(c);
        }
        continue;
      }
      c[i] ^= 
      (i % 5 == 0) ? 85 :
      (i % 5 == 1) ? 14 :
      (i % 5 == 2) ? 48 :
      (i % 5 == 3) ? 6 :
      43;
      i++;
      fl = true;
    }
  }
}
