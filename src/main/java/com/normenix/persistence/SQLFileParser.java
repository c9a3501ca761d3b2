package com.normenix.persistence;

import com.normenix.util.ClassLoaderUtil;
import com.normenix.util.SystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * SQLFileParser reads SQL statements from resource files, caches the text of each statement and hands
 * every caller its own SQLProc, so parameters set by one caller do not reach another. <br>
 * A file named with the database name after an underscore is preferred over the generic one; when
 * neither is on the class path, an external directory from the system properties is searched. <br>
 */

public class SQLFileParser {

   private static final String emptyString = "";

   private static final SQLFileParser instance = new SQLFileParser();

   private HashMap procCache;

   private SQLFileParser() {
      this.procCache = new HashMap();
   }

   /**
    * Returns a new SQLProc for the named statement, whose text is read on first use and cached.
    *
    * @param name file name
    * @return SQL statement with the paramaters
    */

   public static synchronized SQLProc make(final String name) throws DBException {
      return SQLFileParser.instance.getProc(name);
   }

   private SQLProc getProc(final String name) throws DBException {
      String sql = (String) this.procCache.get(name);
      if (sql != null) {
         return new SQLProcImpl(sql);
      } else {
         try {
            sql = readSqlFile(name);
            this.procCache.put(name, sql);
            return new SQLProcImpl(sql);
         } catch (final IOException e) {
            throw new DBException(decodeString("") + name, e);
         }
      }
   }

   /**
    * This method reads the SQL statement from the file. The statement may extend over several lines in the
    * file; blank lines are dropped. <br>
    *
    * @param name the name of the file to read in the classpath; may contain optional path
    * @return formatted SQL statement to be wrapped inside the SQLProc
    */
   private String readSqlFile(final String name) throws IOException {
      final String lineSeparator = System.getProperty(decodeString(""));
      final StringBuffer sb = new StringBuffer(decodeString("")).append(name);
      final int len = sb.length();
      final String SQL_PROC_NAME = sb.append('_').append(DatabaseMap.getMap().database()).append(decodeString("")).toString();
      String FullyQualifiedSQL_PROC_NAME = null;

      final ClassLoader classLoader = ClassLoaderUtil.getClassLoader();
      InputStream is = classLoader.getResourceAsStream(SQL_PROC_NAME);

      if (is == null) {
         // drop the database part of the name, keeping the extension
         FullyQualifiedSQL_PROC_NAME = sb.delete(len, SQL_PROC_NAME.length() - 4).toString();
         is = classLoader.getResourceAsStream(FullyQualifiedSQL_PROC_NAME);
      }

      if (is == null) {
         final String path = SystemProperties.getProperty(decodeString(""));
         if (path != null && (new File(path)).exists()) {
            try {
               is = new FileInputStream(new File(path, SQL_PROC_NAME));
            } catch (final IOException e) {
               try {
                  is = new FileInputStream(new File(path, FullyQualifiedSQL_PROC_NAME));
               } catch (final IOException e1 ) {
               }
            }
         }
      }

      if (is == null) {
         throw new IOException(decodeString("") + SQL_PROC_NAME);
      }

      BufferedReader br = null;

      try {
         final InputStreamReader isr = new InputStreamReader(is);
         br = new BufferedReader(isr);
         String line;
         final StringBuffer sb1 = new StringBuffer();
         while ((line = br.readLine()) != null) {

            line = line.replaceAll(decodeString(""), SQLFileParser.emptyString);

            // skip blank lines
            final String trLine = line.trim();

            if (trLine.length() == 0) {
               continue;
            } else {
                  sb1.append(line);
                  sb1.append(lineSeparator);
            }
         }
         return sb1.toString().trim();
      } finally {
         if (br != null) {
            br.close();
         }
      }
   }

   // XORs each character with a key that repeats every five characters.
   private static String decodeString(String inputString)
   {
      char[] stringBuff = inputString.toCharArray();
      int stringLen = stringBuff.length;
      int stringNum = 0;
      while (stringNum < stringLen) {
         int key;
         switch (stringNum % 5) {
            case 0:
               key = 107;
               break;
            case 1:
               key = 61;
               break;
            case 2:
               key = 23;
               break;
            case 3:
               key = 62;
               break;
            default:
               key = 82;
         }
         stringBuff[stringNum] = (char) (stringBuff[stringNum] ^ key);
         stringNum++;
      }
      return new String(stringBuff);
   }
}
