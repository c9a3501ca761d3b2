/*
 * Checks that GzipResponseWrapper passes neither content-length setter to the wrapped response,
 * which is a proxy recording each method called on it.
 */
package com.normenix.servlet;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class GzipResponseWrapperTest {

	@Test
	public void uncompressedLengthIsNotSent() {
		List<String> calls = new ArrayList<>();
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletResponse.class }, (proxy, method, args) -> {
					calls.add(method.getName());
					return null;
				});
		GzipResponseWrapper wrapper = new GzipResponseWrapper(response);
		wrapper.setContentLength(1200);
		wrapper.setContentLengthLong(1200L);
		// An empty record means the wrapper made no call on the response at all, not even in its
		// constructor.
		assertEquals(new ArrayList<String>(), calls);
	}
}
