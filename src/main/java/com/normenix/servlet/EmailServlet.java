/*
 * Receives error reports posted to it and stores each one as an EmailedIssue, or logs why it could
 * not. init blocks in ServletUtil.waitForDatabase before the servlet serves any request. doPost
 * writes nothing to the response, so every outcome, including any Throwable, ends only in a save
 * or a log entry.
 */
package com.normenix.servlet;

import com.normenix.bean.EmailedIssue;
import com.normenix.util.MemoryCounter;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EmailServlet extends HttpServlet {
    
    private static final String emptyString = "";
    private static final String emptyAltString = "";
    
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        ServletUtil.waitForDatabase();
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException {
        try {
            // A body longer than the maximum heap size reported by MemoryCounter is refused before
            // any parameter is read. getContentLength returns -1 when the length is unknown, which
            // passes this check.
            if (request.getContentLength() <= MemoryCounter.getHeapMaxSize()) {
                String comment = request.getParameter(decodeString(""));
                String from = request.getParameter(decodeString(""));
                String error = request.getParameter(decodeString(""));
                if (from != null) {
                    // The sender text is turned into bytes in the named charset and then rebuilt
                    // with the platform default charset.
                    from = new String(from.getBytes(decodeString("")));
                }
                if (error != null) {
                    // An error parameter is required. With a comment the report is saved, without
                    // one the error text is only logged, and with no error at all a fixed message
                    // is logged.
                    if (comment != null) {
                        new EmailedIssue(comment, from, error.getBytes(decodeString(""))).save();
                    } else {
                        String msg = StringUtil.replace(MessageCode.get(decodeString("")), decodeString(""))
                            + "\n" + error;
                        Log.error(msg);
                    }
                } else {
                    String msg = MessageCode.get(decodeString(""));
                    Log.error(msg);
                }
            } else {
                String msg = decodeString("") 
                    + MessageCode.get(decodeString(""));
                Log.error(msg);
            }
        } catch (Throwable t) {
            Log.error(t);
        }
    }
    
    // XOR-decodes an obfuscated string literal
    private static String decodeString(String str) {
        // Each char is XORed with a key char picked by its index modulo 5, the same scheme as the
        // other servlets but with its own five keys.
        char[] chars = str.toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            char key;
            switch (i % 5) {
                case 0:
                    key = '\u001E';
                    break;
                case 1:
                    key = '}';
                    break;
                case 2:
                    key = '.';
                    break;
                case 3:
                    key = 'I';
                    break;
                default:
                    key = 'A';
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
}
