package com.normenix.servlet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Implementation of <b>HttpServletResponseWrapper</b> that works with
 * the GzipResponseStream implementation.
 */
public class GzipResponseWrapper extends HttpServletResponseWrapper
{
    /**
     * Constructor
     * @param response The response to be wrapped
     */
    public GzipResponseWrapper(HttpServletResponse response)
    {
        super( response );
        this.response = response;
    }

    // ========================================================= Public Methods

    /**
     * Close this response
     */
    protected void close()
    {
        try {
            if ( writer != null ) {
                writer.close();
            } else if ( outputStream != null ) {
                outputStream.close();
            }
        } catch ( java.io.IOException e ) {
            // errors on close are ignored
        }
    }
    
    /**
     * Flush the current buffer to the output stream
     * @exception IOException, thrown on error
     */
    public void flushBuffer() throws IOException
    {
        if ( outputStream != null ) {
            outputStream.flush();
        }
    }

    /**
     * Getter for the outputstream associated with this response
     * @return The output stream
     * @exception IOException thrown on error
     */
    public ServletOutputStream getOutputStream() throws IOException
    {
        int mode = BaseServlet.mode;
        if (mode == 0) {
            if ( writer != null ) {
                throw new IllegalStateException(decodeString(""));
            }
            if ( outputStream == null ) {
                outputStream = new GzipResponseStream( response );
            }
        }
        return outputStream;
    }

    /**
     * Getter for the print writer
     * @return The writer to the httpresponse
     * @exception IOException thrown on error
     */
    public PrintWriter getWriter() throws IOException
    {
        int mode = BaseServlet.mode;
        if (mode == 0) {
            if ( writer != null ) {
                return writer;
            }
            if ( outputStream != null ) {
                throw new IllegalStateException(decodeString(""));
            }
            outputStream = getOutputStream();
        }
        String charEnc = response.getCharacterEncoding();
        writer = new PrintWriter( new OutputStreamWriter( outputStream, charEnc ) );
        return writer;
    }

    /**
     * Ignored: the length of the uncompressed content doesn't fit the compressed body
     */
    public void setContentLength(int length)
    {
    }

    /**
     * Ignored: the length of the uncompressed content doesn't fit the compressed body
     */
    public void setContentLengthLong(long length)
    {
    }

    // =========================================================== Private Methods

    /** Decodes an obfuscated string constant */
    private static String decodeString(String s)
    {
        char[] c = s.toCharArray();
        int r = 0;
        while (r < c.length) {
            char x;
            switch(r % 5) {
                case 1:  x = '\\'; break;
                case 2:  x = 'y'; break;
                case 3:  x = '*'; break;
                case 4:  x = '\u0019'; break;
                default: x = '/'; break;
            }
            c[r] = (char)(c[r] ^ x);
            r++;
        }
        return new String(c);
    }

    // =========================================================== Private members

    /**
     * The servlet response
     */
    private HttpServletResponse response;

    /**
     * The output stream
     */
    private ServletOutputStream outputStream;

    /**
     * The printwriter to the output stream
     */
    private PrintWriter writer;

}
