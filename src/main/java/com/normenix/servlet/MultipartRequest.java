/*
 * Parses a boundary-delimited servlet request body into two maps: text parameters, and uploaded
 * file parts held in memory. The constructors store the size limit and encoding and then run
 * parseRequest, which checks the content type, works out the boundary and reads the stream one
 * line at a time through readLine. Each part header sends the rest of that part to
 * readParameterValue or readFile. Both of those consume input up to and including the next
 * boundary line, so the loop always resumes on a header. The getters can be used only after a
 * constructor has finished, because that is when the maps exist.
 */
package com.normenix.servlet;

import com.normenix.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Set;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

public class MultipartRequest
{
   private static final String EMPTY_STRING = "";
   private static final String BLANK_STRING = "";
   /**
    * Default limit of 12 * 1024 * 1024 = 12582912 bytes, checked against both the declared content
    * length and the running count of bytes actually read.
    */
   private static final int DEFAULT_MAX_SIZE = 12 * 1024 * 1024;
   private static final String NO_STRING = "";

   /**
    * A value of zero or less turns off both size checks.
    */
   private int maxSize;
   /**
    * When null, bytes are decoded with the platform default charset.
    */
   private String encoding;
   private HashMap parameters;
   private HashMap files;
   private ServletInputStream inputStream;
   private String boundary;
   private int boundaryLength;
   /**
    * Running total updated by readLine; it is reset for each parse and is not bounded by the
    * declared length.
    */
   private long bytesRead;
   private static final String sysProperty = System.getProperty(xorDecode(""));

   public MultipartRequest(HttpServletRequest request) throws IOException
   {
      this(request, DEFAULT_MAX_SIZE);
   }

   public MultipartRequest(HttpServletRequest request, String encoding) throws IOException
   {
      this(request, DEFAULT_MAX_SIZE, encoding);
   }

   public MultipartRequest(HttpServletRequest request, int maxSize) throws IOException
   {
      this(request, maxSize, null);
   }

   public MultipartRequest(HttpServletRequest request, int maxSize, String encoding) throws IOException
   {
      if (request == null)
         throw new IllegalArgumentException(xorDecode(""));

      this.maxSize = maxSize;
      this.encoding = encoding;

      parseRequest(request);
   }


   /**
    * Returns false for a null content type; otherwise the type must contain character 47 and,
    * lowercased, start with a fixed decoded prefix.
    */
   public static boolean isMultipartRequest(HttpServletRequest request)
   {
      String contentType = request.getContentType();
      return (contentType != null)
          && (contentType.indexOf((char) 47) != -1)
          && (contentType.toLowerCase().startsWith(xorDecode("")));
   }

   /**
    * Returns the map's live key view, so removing a key here also removes that parameter.
    */
   public Set getParameterNames()
   {
      return parameters.keySet();
   }

   /**
    * When several parts share a name, the last one parsed wins, because each later put replaces
    * the earlier value.
    */
   public String getParameter(String name)
   {
      return (String) parameters.get(name);
   }

   public Set getFileNames()
   {
      return files.keySet();
   }

   /**
    * Returns null both for an unknown name and for a part whose content was empty, since readFile
    * stores null data in that case.
    */
   public byte[] getFileContent(String name)
   {
      Object file = files.get(name);
      return (file != null) ? ((MultipartPart) file).data : null;
   }

   /**
    * Does nothing when there is no content. Otherwise it overwrites the file at path and closes
    * the stream in finally even if the write throws.
    */
   public void writeFile(String name, String path) throws IOException
   {
      byte data[] = getFileContent(name);
      if (data == null)
         return;

      OutputStream fos = null;
      try
      {
         fos = new FileOutputStream(path);
         fos.write(data);
         fos.flush();
      }
      finally
      {
         if (fos != null)
            fos.close();
      }
   }

   public String getFileContentType(String name)
   {
      Object file = files.get(name);
      return (file != null) ? ((MultipartPart) file).name : null;
   }

   public String getFilename(String name)
   {
      Object file = files.get(name);
      return (file != null) ? ((MultipartPart) file).fileName : null;
   }


   /**
    * True when a part record exists and either its file name differs from a fixed decoded value or
    * it holds non-empty content.
    */
   public boolean fileExists(String name)
   {
      String filename = getFilename(name);
      return (filename != null) && (!xorDecode("").equals(filename) || (getFileContent(name) != null));
   }


   private void parseRequest(HttpServletRequest request) throws IOException
   {
      String contentType = request.getContentType();
      // 检查请求的内容类型
      boolean isMultipart = (contentType != null) && contentType.toLowerCase().startsWith(xorDecode(""));
      if (!isMultipart)
      {
         logRequestError(request, xorDecode("") + contentType);
         throw new IOException(xorDecode(""));
      }

      int contentLength = request.getContentLength();
      // An unknown length is reported as -1, so it passes here; readLine still enforces the limit
      // while reading.
      if ((maxSize > 0) && (contentLength > maxSize))
         throw new IOException(new StringBuffer(xorDecode("")).insert(18, contentLength).toString());

      int index = contentType.indexOf(xorDecode(""));
      if (index == -1)
      {
         logRequestError(request, xorDecode("") + contentType);
         throw new IOException(xorDecode(""));
      }

      int length = contentType.length();
      // Requires at least one character after the nine skipped at index, so the substring taken
      // next is never empty.
      if (length < index + 10)
      {
         logRequestError(request, xorDecode("") + contentType);
         throw new IOException(xorDecode(""));
      }

      boundary = contentType.substring(index + 9);
      // The located token is trimmed and given a fixed prefix, and every later delimiter
      // comparison uses it with startsWith.
      boundary = xorDecode("") + boundary.trim();
      boundaryLength = boundary.length();
      parameters = new HashMap();
      files = new HashMap();
      inputStream = request.getInputStream();
      bytesRead = 0;
      // A 1024-byte buffer means a longer line comes back in several chunks. readFile copes with
      // this because it appends every chunk and only looks at the line ending of each one.
      byte data[] = new byte[1024];
      int dataLength;
      String line;
      dataLength = readLine(data, 0, data.length);
      line = (dataLength == -1) ? null : decodeLine(data, dataLength, encoding);
      // The body must open with a delimiter line; any preamble before it causes a failure.
      boolean isBoundary = (line != null) && line.startsWith(boundary);
      if (!isBoundary)
      {
         logRequestError(request, xorDecode("")
               + ((line != null) ? line + xorDecode("") + contentType : xorDecode("")));
         throw new IOException(xorDecode(""));
      }

      String name;
      String fileName;
      do
      {
         // header line of the next part
         dataLength = readLine(data, 0, data.length);
         if (dataLength > -1)
         {
            line = decodeLine(data, dataLength, encoding);
            // The header check ignores case, but the key searches below are case-sensitive.
            isBoundary = line.toLowerCase().startsWith(xorDecode(""));
            if (!isBoundary)
            {
               logRequestError(request, xorDecode("") + line);
               throw new IOException(xorDecode(""));
            }
            index = line.indexOf(xorDecode(""));
            if (index == -1)
            {
               Log.error(xorDecode("") + line);
               throw new IOException(xorDecode(""));
            }
            // skip the key and its opening quote
            index += 6;
            length = line.indexOf((char) 34, index);
            if (length == -1)
            {
               Log.error(xorDecode("") + line);
               throw new IOException(xorDecode(""));
            }

            name = line.substring(index, length);
            if (name.length() != 0)
            {
               // The absence of the second key makes this a plain parameter; its presence makes it
               // a file part.
               index = line.indexOf(xorDecode(""));
               if (index < 0)
               {
                  fileName = readParameterValue();
                  parameters.put(name, fileName);
               }
               else
               {
                  // skip the key and its opening quote
                  index = index + 10;
                  length = line.indexOf((char) 34, index);
                  // If the closing quote is missing, length is -1 and substring throws
                  // StringIndexOutOfBoundsException rather than IOException.
                  fileName = sanitizeFileName(line.substring(index, length));
                  MultipartPart file = readFile(fileName);
                  // readFile can return null for an empty file name, and that null is stored under
                  // the part name.
                  files.put(name, file);
               }
            }
            else
            {
               Log.error(xorDecode("") + line);
               throw new IOException(xorDecode(""));
            }
         }
         else
         {
            // end of input
            break;
         }
      }
      while (true);
   }

   private String sanitizeFileName(String name) throws IOException
   {
      // 只取文件名称, 从路径中提取文件名
      int index = Math.max(name.lastIndexOf((char) 47), name.lastIndexOf((char) 92));
      if (index > -1)
         name = name.substring(index + 1);

      // 去除首尾空格
      name = name.trim();
      int length = name.length();
      // An empty result is replaced by a fixed decoded default. A first character that cannot
      // appear in a Java identifier only causes a warning and is kept.
      if (length == 0)
         name = xorDecode("");
      else if (!Character.isJavaIdentifierPart(name.charAt(0)))
         Log.warn(new StringBuffer(xorDecode("")).insert(12, name).toString());

      return name;
   }

   private int readLine(byte[] b, int off, int len) throws IOException
   {
      // Reads up to len bytes, stopping after a newline. It returns -1 at end of input, and that
      // value is passed on without being counted.
      int count = inputStream.readLine(b, off, len);
      if (count > 0)
      {
         bytesRead += count;
         if ((maxSize > 0) && (bytesRead > maxSize))
            throw new IOException("Posted content exceeds limit of " + maxSize + " bytes");
      }
      return count;
   }

   // 解码对应的字符
   private String decodeLine(byte[] data, int dataLength, String encoding) throws UnsupportedEncodingException
   {
      return (encoding == null) ? new String(data, 0, dataLength) : new String(data, 0, dataLength, encoding);
   }

   /** Reads and returns the value of a parameter field. */
   private String readParameterValue() throws IOException
   {
      byte[] data = new byte[1024];
      int dataLength;
      String line;

      // blank line
      dataLength = readLine(data, 0, data.length);
      line = decodeLine(data, dataLength, encoding);
      // After the part header, a line with any non-whitespace content is rejected as a format
      // error.
      if (line.trim().length() > 0)
         throw new IOException(xorDecode(""));

      // content
      StringBuffer content = new StringBuffer();
      dataLength = readLine(data, 0, data.length);
      content.append(decodeLine(data, dataLength, encoding));
      while (true)
      {
         dataLength = readLine(data, 0, data.length);
         if (dataLength == -1)
            break;
         line = decodeLine(data, dataLength, encoding);
         if (line.startsWith(boundary))
            break;
         content.append(line);
      }

      // Trimming removes the line break before the delimiter, along with any leading or trailing
      // whitespace in the value itself. Line breaks between lines of a multi-line value are kept.
      return content.toString().trim();
   }

   /** Reads an uploaded file part into memory and returns it. */
   private MultipartPart readFile(String name) throws IOException
   {
      byte[] data = new byte[1024];
      String line = null;

      int dataLength = readLine(data, 0, data.length);
      if (dataLength > -1)
         line = decodeLine(data, dataLength, encoding);

      String fileName;
      // An empty name, or end of input right after the header, means the part body is skipped
      // through the next delimiter without being stored.
      if ((name.length() == 0) || (dataLength == -1))
      {
         // empty filename
         while (true)
         {
            dataLength = readLine(data, 0, data.length);
            if (dataLength == -1)
               break;
            line = decodeLine(data, dataLength, encoding);
            if (line.startsWith(boundary))
               break;
         }
         return null;
      }

      // optional header line before the content
      if (line.toLowerCase().startsWith(xorDecode("")) && (line.length() > 14))
      {
         fileName = line.substring(14);
         // blank line
         dataLength = readLine(data, 0, data.length);
         line = decodeLine(data, dataLength, encoding);
         if (line.trim().length() > 0)
            throw new IOException(xorDecode(""));
      }
      else
      {
         if (line.trim().length() > 0)
            throw new IOException(xorDecode(""));
         fileName = xorDecode("");
      }

      // content
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      boolean lastCR = false;
      while (true)
      {
         dataLength = readLine(data, 0, data.length);
         if (dataLength == -1)
            break;

         // boundary found
         if ((dataLength > boundaryLength) && (data[0] == (byte) 45) && (data[1] == (byte) 45))
         {
            line = decodeLine(data, dataLength, encoding);
            if (line.startsWith(boundary))
               break;
         }
         // the held-back CR LF belongs to the file content
         if (lastCR)
         {
            baos.write((byte) 13);
            baos.write((byte) 10);
            lastCR = false;
         }
         // CR LF found - hold it back
         if ((dataLength >= 2) && (data[dataLength - 2] == (byte) 13) && (data[dataLength - 1] == (byte) 10))
         {
            lastCR = true;
            baos.write(data, 0, dataLength - 2);
         }
         else
         {
            baos.write(data, 0, dataLength);
         }
      }

      byte[] content = baos.toByteArray();
      MultipartPart multipartPart;
      // Empty content is stored as null data rather than as a zero-length array.
      if (content.length > 0)
         multipartPart = new MultipartPart(this, name, fileName, content);
      else
         multipartPart = new MultipartPart(this, name, fileName, null);
      return multipartPart;
   }

   private void logRequestError(HttpServletRequest request, String message)
   {
      // Prefixes the message with fixed text and the value of one request header; a missing header
      // appears as the text "null".
      Log.error(xorDecode("") + request.getHeader(xorDecode("")) + message);
   }


   // decodes an obfuscated string literal
   private static String xorDecode(String s)
   {
      int xorPhase = 0;
      int xorPhaseLen = 5;
      int xorSeed1 = 48;
      int xorSeed2 = 127;
      int xorSeed3 = 54;
      int xorSeed4 = 22;
      int xorSeed5 = 114;

      char chars[] = s.toCharArray();
      int len = chars.length;
      int i = 0;
      while (i < len)
      {
         int mask;
         switch (xorPhase++ % xorPhaseLen)
         {
            case 0:
               mask = xorSeed1;
               break;
            case 1:
               mask = xorSeed2;
               break;
            case 2:
               mask = xorSeed3;
               break;
            case 3:
               mask = xorSeed4;
               break;
            default:
               mask = xorSeed5;
               break;
         }
         chars[i] = (char) (chars[i] ^ mask);
         i++;
      }
      return new String(chars);
   }
}
