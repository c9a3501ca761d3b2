/*
 * Boots the web application in embedded Jetty and inspects the handler's servlet, filter and
 * listener tables. When settings load, it also posts to each mapped path. The servlet list drives
 * both the mapping checks and the live requests, and the server is stopped in finally whatever the
 * outcome.
 */
package com.normenix.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterMapping;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/**
 * Starts src/main/webapp the way jetty:run does (the webapp's classes come from the
 * test classpath) and checks that each path reaches its servlet.
 */
public class WebAppTest {

	/**
	 * Each name is both the servlet name and its class's simple name, and is expected at slash
	 * plus that name.
	 */
	private static final String[] SERVLETS = { "LoginServlet", "RegisterServlet", "PasswordServlet",
			"PrefsServlet", "UserServlet", "GroupServlet", "ProjectServlet", "ProjectEmailServlet",
			"ProjectThemeServlet", "PermissionServlet", "FieldOrderServlet", "WorkflowServlet",
			"RoutingServlet", "ReminderServlet", "MailBoxServlet", "EmailTriggerServlet", "IssueServlet",
			"QuickActionServlet", "QueryServlet", "ReportServlet", "SortingServlet", "ExportServlet",
			"DownloadServlet", "UploadServlet", "ScreenCaptureServlet", "FormServlet", "EmailServlet",
			"ReloadableServlet" };

	private static final String PKG = "com.normenix.servlet.";

	@Test
	public void everyPathReachesItsServlet() throws Exception {
		// Port 0 lets the system choose a free port, which is read back from the connector before
		// the requests.
		Server server = new Server(0);
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		try {
			ServletHandler handler = context.getServletHandler();
			for (String name : SERVLETS) {
				assertEquals(PKG + name, servletAt(handler, "/" + name));
			}
			// DownloadServlet also answers the wildcard path below its name.
			assertEquals(PKG + "DownloadServlet", servletAt(handler, "/DownloadServlet/*"));
			assertNull(handler.getServletMapping("/AdminServlet"));
			// SchedulerServlet is declared with init order 1 so it starts with the context, yet
			// has no URL mapping.
			ServletHolder scheduler = handler.getServlet("SchedulerServlet");
			assertEquals(PKG + "SchedulerServlet", scheduler.getClassName());
			assertEquals(1, scheduler.getInitOrder());
			assertTrue(Arrays.stream(handler.getServletMappings())
					.noneMatch(m -> m.getServletName().equals("SchedulerServlet")));
			String[] filters = Arrays.stream(handler.getFilterMappings()).map(FilterMapping::getFilterName)
					.toArray(String[]::new);
			// The mappings are compared in sequence, so the order of the three filters is part of
			// the check.
			assertArrayEquals(new String[] { "UTF8Filter", "XssFilter", "GzipFilter" }, filters);
			for (FilterMapping m : handler.getFilterMappings()) {
				assertArrayEquals(new String[] { "/*" }, m.getPathSpecs());
				// Loading without initialising only proves each filter class is on the classpath.
				Class.forName(handler.getFilter(m.getFilterName()).getClassName(), false, getClass().getClassLoader());
			}
			// Error403Filter is declared even though it is not among the mapped filters.
			assertNotNull(handler.getFilter("Error403Filter"));
			assertTrue(Arrays.stream(handler.getListeners()).anyMatch(l -> l.getClassName().equals(PKG + "SystemListener")));

			// If the settings class cannot load, the context must have failed in startup and the
			// live requests are skipped.
			if (!settingsLoad()) {
				// the settings bundle's name is removed text: the start stops in the listener's own code
				assertFalse(context.isAvailable());
				// The innermost cause's stack has to pass through SystemListener, tying the
				// failure to that listener rather than elsewhere.
				assertTrue(Arrays.stream(rootCause(context.getUnavailableException()).getStackTrace())
						.anyMatch(e -> e.getClassName().equals(PKG + "SystemListener")));
				return;
			}
			assertTrue(context.isAvailable());
			assertNotNull(scheduler.getServletInstance());
			int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			// An unmapped path gives 404, the baseline that makes the non-404 checks below
			// meaningful.
			assertEquals(404, post(port, "/NoSuchServlet"));
			for (String name : SERVLETS) {
				// Any status except 404 counts, since a servlet may refuse an empty post. Once
				// requested, each servlet must have an instance.
				assertNotEquals(name, 404, post(port, "/" + name));
				assertNotNull(name, handler.getServlet(name).getServletInstance());
			}
		} finally {
			server.stop();
		}
	}

	/** Class of the servlet mapped at pathSpec; the class must exist. */
	private String servletAt(ServletHandler handler, String pathSpec) throws Exception {
		// Throws NullPointerException when no mapping exists at the path, because
		// getServletMapping then returns null.
		ServletHolder holder = handler.getServlet(handler.getServletMapping(pathSpec).getServletName());
		// Loading without initialising proves the class exists without running its static code.
		Class.forName(holder.getClassName(), false, getClass().getClassLoader());
		return holder.getClassName();
	}

	/**
	 * Follows getCause to the innermost throwable.
	 */
	private static Throwable rootCause(Throwable t) {
		while (t.getCause() != null) {
			t = t.getCause();
		}
		return t;
	}

	/**
	 * Loading the class runs its static initialiser, and any Throwable from that, errors included,
	 * counts as settings not loading.
	 */
	static boolean settingsLoad() {
		try {
			Class.forName("com.normenix.util.SystemProperties");
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Sends a POST with an empty body and returns the status. Redirects are not followed, so a
	 * redirect still counts as reaching the servlet, and the long read timeout leaves room for
	 * slow servlet start-up.
	 */
	private static int post(int port, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		c.setRequestMethod("POST");
		c.setInstanceFollowRedirects(false);
		c.setReadTimeout(120000);
		c.setDoOutput(true);
		// Opening and closing the output stream sends the empty body, so the request goes out as a
		// POST with content.
		c.getOutputStream().close();
		try {
			return c.getResponseCode();
		} finally {
			// Disconnecting after reading the code frees the connection before the next path is
			// tried.
			c.disconnect();
		}
	}
}
