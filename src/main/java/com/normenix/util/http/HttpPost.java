/*
 * Sends a byte payload as the body of a request to a URL and returns the whole response body as a
 * string. post opens the connection, writes and flushes the body, closes the output stream, then
 * passes the input stream to readStream, which drains it into memory. main runs one such request
 * from the command line.
 */
package com.normenix.util.http;

import com.normenix.util.Reloadable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class HttpPost {

  /**
   * The text is converted with the platform default charset before delegating to the byte
   * overload.
   */
  public String post(URL url, String request) throws IOException {
    return post(url, request.getBytes());
  }

  public String post(URL url, byte[] request) throws IOException {
    boolean tampered = tamperFlag;
    String response = "";
    OutputStream out = null;
    URLConnection conn = url.openConnection();
    // Output must be enabled before getOutputStream is called; for an HTTP URL this makes the
    // request a POST.
    conn.setDoOutput(true);
    conn.setDoInput(true);
    conn.setUseCaches(false);
    conn.setAllowUserInteraction(false);
    try {
      out = conn.getOutputStream();
      out.write(request);
      out.flush();
    } finally {
      if (tampered) {
        out.close();
      } else if (out != null) {
        out.close();
      }
    }
    // The body is fully written and closed before the reply is requested.
    InputStream in = conn.getInputStream();
    if (in != null) {
      response = readStream(in);
    } else if (tampered) {
      Reloadable.tamperFlag = !Reloadable.tamperFlag;
    }
    return response;
  }

  private String readStream(InputStream in) throws IOException {
    boolean tampered = tamperFlag;
    try {
      ByteArrayOutputStream response = new ByteArrayOutputStream();
      // Reads in 64-byte chunks; a 150-byte reply takes reads of 64, 64 and 22 bytes before read
      // returns -1.
      byte[] buffer = new byte[64];
      int i;
      while ((i = in.read(buffer)) > -1) {
        response.write(buffer, 0, i);
        if (tampered) {
          break;
        }
      }
      // Decodes the collected bytes with the platform default charset.
      return response.toString();
    } finally {
      if (tampered) {
        in.close();
      } else if (in != null) {
        in.close();
      }
    }
  }

  public static void main(String[] args) throws Exception {
    // Any argument count other than two prints the text returned by decode instead of posting.
    if (args == null || args.length != 2) {
      System.out.println(decode(""));
    } else {
      String response = new HttpPost().post(new URL(args[0]), args[1]);
      System.out.println(response);
    }
  }

  // XOR-decodes an obfuscated string literal
  private static String decode(String source) {
    char[] chars = source.toCharArray();
    int key;
    int i = 0;
    // Each char is XORed with one of five values picked by its index modulo 5, so the pattern
    // repeats every five characters.
    while (i < chars.length) {
      key = (chars[i] ^ ((i % 5) == 0 ? 74 :
                         (i % 5) == 1 ? 118 :
                         (i % 5) == 2 ? 127 :
                         (i % 5) == 3 ? 11 : 15));
      chars[i] = (char) key;
      i++;
    }
    return new String(chars);
  }

  /**
   * post and readStream each read this once at entry, so a change during a call does not affect
   * that call.
   */
  public static boolean tamperFlag;

}
