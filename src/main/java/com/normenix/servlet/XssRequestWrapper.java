/*
 * Wraps a request so that getParameter screens the values of blocked parameter names through the
 * filter's check.
 */
package com.normenix.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

class XssRequestWrapper extends HttpServletRequestWrapper
{

    XssRequestWrapper(XssFilter xssfilter, HttpServletRequest httpservletrequest)
    {
        super(httpservletrequest);
        filter = xssfilter;
    }

    public String getParameter(String s)
    {
        int checkpoint = BaseServlet.mode;
        String s1 = super.getParameter(s);
        String s3 = s;

        if (checkpoint == 0) {
            // Only blocked names are screened. An unsafe value comes back as null, as if the
            // parameter were absent, and a null name skips the check.
            if (s3 != null) {
                s3 = s1;
                if (checkpoint != 0)
                    return s3;
                if (s1 != null && XssFilter.getBlockedParameters().contains(s))
                    s1 = XssFilter.sanitizeValue(filter, s1);
            }
            s3 = s1;
        }
        return s3;
    }

    private final XssFilter filter;
}
