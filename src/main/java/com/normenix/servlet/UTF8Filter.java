/*
 * Sets each request's character encoding to the charset that init reads once from Env, then passes
 * the request on down the chain; a null charset leaves the encoding untouched.
 */
package com.normenix.servlet;

import com.normenix.util.Env;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class UTF8Filter implements Filter {
	
	
	private FilterConfig filterConfig = null;
	
	private String charset = null;

	
	public void init(FilterConfig fc) throws ServletException {
		this.filterConfig = fc;

		charset = Env.getCharset();
	}

	
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException
    {
        
		if (charset != null) {
			try {
				// This has to run before any parameter is read, because the servlet API ignores
				// the encoding once parameters are parsed; an unsupported name is ignored.
				request.setCharacterEncoding(charset);
	        } catch (UnsupportedEncodingException ex) {
	        }
		}
		
        chain.doFilter(request, response);
    } 

	
	public void destroy() {
		
		this.filterConfig = null;
	}
}
