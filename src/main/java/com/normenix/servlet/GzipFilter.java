package com.normenix.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter for compression, use gzip compression.<br>
 */
public class GzipFilter implements Filter
{
    /** The header name */
    protected static final String headerName = "";
    /** The header value */
    protected static final String encodingValue = "";
    private static final String emptyValue = "";

    /**
     * Init method for this filter
     * @param filterConfig The initial filter configuration
     * @exception ServletException
     */
    public void init( FilterConfig filterConfig )
    throws ServletException
    {
        this.filterConfig = filterConfig;
    }

    /**
     * The filter method
     * @param request The request object
     * @param response The response object
     * @param chain The chain of filters
     * @exception IOException
     * @exception ServletException
     */
    public void doFilter( ServletRequest request,
                          ServletResponse response,
                          FilterChain chain )
    throws IOException, ServletException
    {
        int mode = BaseServlet.mode;
        if (mode == 0) {
            // If this filter has been configured for a servlet, then we will
            // need to check if this is a HTTP request.
            if (!( request instanceof HttpServletRequest ))
                return;
        }

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        String acceptEncoding = httpRequest.getHeader( decodeString("") );
        boolean supportCompression = false;
        if (mode == 0) {
            supportCompression = ( ( acceptEncoding != null ) &&
                ( acceptEncoding.indexOf( decodeString("") ) != -1 ) );
        }

        if ( supportCompression ) {
            // Create a wrapper for the response object
            GzipResponseWrapper wrappedResponse = new GzipResponseWrapper(httpResponse);

            try
            {
                // Pass the wrapped response object to the chain.
                // Once the request has returned from the chain, complete
                // the compression.
                chain.doFilter( request, wrappedResponse );
            }
            finally
            {
                wrappedResponse.close();
            }
        } else {
            // Pass the control on to the next filter in the chain
            chain.doFilter( request, response );
        }
    }

    /**
     * This filter is being destroyed
     */
    public void destroy()
    {
        this.filterConfig = null;
    }

    // ------------------------------------------------------ private methods

    /** Decodes an obfuscated string constant */
    private static String decodeString(String s)
    {
        char[] c = s.toCharArray();
        int r = 0;
        while (r < c.length) {
            char x;
            switch(r % 5) {
                case 1:  x = '\u000f'; break;
                case 2:  x = 'G'; break;
                case 3:  x = 'B'; break;
                case 4:  x = '@'; break;
                default: x = '\u007f'; break;
            }
            c[r] = (char)(c[r] ^ x);
            r++;
        }
        return new String(c);
    }

    /** Filter configuration data */
    private FilterConfig filterConfig = null;
}
