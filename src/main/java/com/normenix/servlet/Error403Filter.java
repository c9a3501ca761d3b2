/*
 * Answers every HTTP request it filters with status 403 and a fixed text body. It never calls
 * chain.doFilter, so the request does not reach the resource it was mapped in front of. A request
 * that is not HTTP gets no output from it and is not passed on either.
 */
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

public class Error403Filter implements Filter {
    
    private FilterConfig filterConfig = null;
    
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
        
    }

    public void doFilter(ServletRequest request, ServletResponse response, 
        FilterChain chain) throws IOException, ServletException {
        if (request instanceof HttpServletRequest) {
            // The response is cast on the strength of the request's type so that the status can be
            // set.
            HttpServletResponse hr = (HttpServletResponse)response;
            hr.setStatus(HttpServletResponse.SC_FORBIDDEN);
            hr.setContentType(decodeString(""));
            // The content type is set before getWriter is called, so the charset it names applies
            // to the body written here.
            response.getWriter().println(decodeString(""));
        }
    }
    
    public void destroy() {
        filterConfig = null;
    }
    
    // XOR-decodes an obfuscated string literal
    private static String decodeString(String str) {
        // Each char is XORed with one of five key chars picked by its index modulo 5, and XORing
        // the result the same way restores the input.
        char[] chars = str.toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            char key;
            switch (i % 5) {
                case 0:
                    key = '=';
                    break;
                case 1:
                    key = 'S';
                    break;
                case 2:
                    key = '0';
                    break;
                case 3:
                    key = 'o';
                    break;
                default:
                    key = 'm';
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
}
