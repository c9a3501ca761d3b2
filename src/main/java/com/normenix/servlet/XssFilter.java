/*
 * Servlet filter that passes every request down the chain inside an XssRequestWrapper. The wrapper
 * consults the static set of blocked parameter names and, for those names, asks checkSafe whether
 * the value is acceptable. A value holding any of four HTML-sensitive characters is rejected
 * outright rather than escaped.
 */
package com.normenix.servlet;

import java.io.IOException;
import java.util.HashSet;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class XssFilter implements Filter
{

    /**
     * No configuration is read and nothing is held, so init and destroy are empty.
     */
    public void init(FilterConfig filterconfig) throws ServletException { }

    public void destroy() { }

    /**
     * Returns s unchanged, or null if it contains <, >, a double quote or a single quote; e.g.
     * "O'Neil" yields null. s must not be null.
     */
    private String checkSafe(String s)
    {
        int checkpoint = BaseServlet.mode;
        if (s.indexOf('<') != -1) {
            return null;
        }

        if (checkpoint == 0) {
            if (s.indexOf('>') != -1)
                return null;

            if (checkpoint == 0) {
                if (s.indexOf('"') != -1)
                    return null;

                if (checkpoint == 0) {
                    if (s.indexOf('\'') != -1)
                        return null;
                }
            }
        }
        return s;
    }

    public void doFilter(ServletRequest servletrequest, ServletResponse servletresponse, FilterChain filterchain)
        throws IOException, ServletException
    {
        HttpServletRequest httpservletrequest = (HttpServletRequest) servletrequest;
        // The cast assumes an HTTP request; a new wrapper is made for each request, and all of
        // them share this filter instance.
        filterchain.doFilter (new XssRequestWrapper (this, httpservletrequest), servletresponse);
    }

    static HashSet getBlockedParameters()
    {
        // Returns the shared set itself, so a change made by a caller affects every request.
        return blockedParameters;
    }

    /**
     * Static bridge that lets the wrapper reach the private checkSafe through a given filter
     * instance.
     */
    static String sanitizeValue(XssFilter filter, String s)
    {
        return filter.checkSafe(s);
    }

    /**
     * Filled once at class load. Because it is a set, repeated names collapse, so it holds at most
     * nine entries; the capacity of 8 is only the starting size.
     */
    private static HashSet blockedParameters = new HashSet(8);
    static {
        blockedParameters.add(decodeString(""));
        blockedParameters.add(decodeString(""));
        blockedParameters.add(decodeString(""));
        blockedParameters.add(decodeString(""));
        blockedParameters.add(decodeString(""));
        blockedParameters.add(decodeString(""));
        blockedParameters.add(decodeString(""));
        blockedParameters.add(decodeString(""));
        blockedParameters.add(decodeString(""));
    }

    // XORs each character with a key chosen by its position.
    private static String decodeString(String s)
    {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int i = 0;
        boolean checkEnd = length != 1;
        while (true) {
            if (checkEnd) {
                if (i >= length)
                    return new String(chars);
                checkEnd = false;
                continue;
            }
            int key;
            switch (i % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 56;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
            checkEnd = true;
        }
    }
}
