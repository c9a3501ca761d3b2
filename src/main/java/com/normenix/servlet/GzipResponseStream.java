package com.normenix.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

/**
 * Implementation of <code>ServletOutputStream</code> for compressing
 * the response.
 */
public class GzipResponseStream extends ServletOutputStream
{
    /**
     * Constructor
     * @param response The reponse to which this is linked to
     * @exception IOException thrown on error
     */
    public GzipResponseStream( HttpServletResponse response ) throws IOException {
        this.response = response;
        // Calling the getGzipStream() just sets up the gzip stream
        getGzipStream();
    }

    // =========================================================== Public Methods


    /**
     * Close this stream
     * @exception IOException thrown on error
     */
    public void close() throws IOException {
        if ( gzipStream != null )
            gzipStream.close();
    }


    /**
     * Flush this data output stream
     * @exception IOException thrown on error
     */
    public void flush() throws IOException {
        if ( gzipStream != null )
            gzipStream.flush();
    }


    /**
     * Write an integer to the ouput stream
     * @param b The integer value
     * @exception IOException thrown on error
     */
    public void write( int b ) throws IOException {
        if ( gzipStream != null )
            gzipStream.write( (byte) b );
    }

    /**
     * Write data to the output stream
     * @param b The bytes to be written
     * @exception IOException on error
     */
    public void write( byte[] b ) throws IOException {
        write( b, 0, b.length );
    }

    /**
     * Write a part of data to the output stream
     * @param b The bytes to be written
     * @param off The offset value
     * @param len The length of the array to be written
     * @exception IOException thrown on error
     */
    public void write( byte[] b, int off, int len ) throws IOException {
        if ( gzipStream != null )
            gzipStream.write( b, off, len );
    }

    public boolean isReady() {
        return true;
    }

    public void setWriteListener( javax.servlet.WriteListener writeListener ) {
    }

    // ========================================================== Private Methods

    /** The function to decode the header name and value */
    private static String decodeString(String s)
    {
        char[] c = s.toCharArray();
        int r = 0;
        while (r < c.length) {
            char x;
            switch(r % 5) {
                case 1:  x = 'z'; break;
                case 2:  x = '\"'; break;
                case 3:  x = 'H'; break;
                case 4:  x = 'v'; break;
                default: x = 'r'; break;
            }
            c[r] = (char)(c[r] ^ x);
            r++;
        }
        return new String(c);
    }

    /**
     * Getter for the gzip stream
     * @return OutputStream for this gzip stream
     * @exception IOException thrown on error
     */
    private OutputStream getGzipStream() throws IOException
    {
        int mode = BaseServlet.mode;
        if (mode == 0) {
            if ( gzipStream == null ) {
                // Check if response has been already committed
                // Header can be set only before committing
                if (mode == 0) {
                    if ( response.isCommitted() ) {
                        try {
                            gzipStream = this.response.getOutputStream();
                            return gzipStream;
                        } catch ( IllegalStateException e ) {
                            // the output stream is not available
                            if (mode == 0) {
                                return gzipStream;
                            }
                        }
                    }
                }

                // Set the header to set the response with compression
                response.addHeader( decodeString(""), decodeString("") );
                gzipStream = new GZIPOutputStream( response.getOutputStream() );
            }
            return gzipStream;
        } else {
            return gzipStream;
        }
    }

    // ======================================================== private members

    /** The response */
    private HttpServletResponse response;
    /** The outputstream */
    private OutputStream gzipStream;

}
