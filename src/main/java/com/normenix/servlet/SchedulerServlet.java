/*
 * Starts background scheduling when the servlet is initialized and tears shared resources down
 * when it is destroyed; the servlet answers no requests itself. init preloads the AWT toolkit
 * under the system class loader and launches a SchedulerTask thread that holds this servlet.
 * Package-level static methods expose the private server-info builder, the timers array and mail
 * box loading to other classes in the package. destroy stops child threads, cancels any registered
 * timers and shuts down the mail box daemon, the connection pool and thread-local formatters.
 */
package com.normenix.servlet;

import com.normenix.VersionUID;
import com.normenix.bean.MailBoxDaemon;
import com.normenix.bean.Project;
import com.normenix.persistence.ConnectionPool;
import com.normenix.util.DateFormater;
import com.normenix.util.Env;
import com.normenix.util.MemoryCounter;
import com.normenix.util.NumberFormater;
import com.normenix.util.ThreadUtil;
import com.normenix.util.log.Log;

import java.awt.Toolkit;
import java.net.InetAddress;
import java.util.Locale;
import java.util.Timer;

import javax.servlet.GenericServlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class SchedulerServlet extends GenericServlet {

  /**
   * Stays null until set through setTimers; destroy cancels each timer only when the array has
   * been set.
   */
  private Timer timers[] = null;

  public void init() throws ServletException {
    preloadToolkit();

    ThreadUtil.startNewThread(new SchedulerTask(this));
  }

  public void service(ServletRequest request, ServletResponse response) {
    // requests are ignored
  }

  /**
   * If the context has the decoded resource and the edition reports screenshot, a context
   * attribute is set and the warning is skipped; a missing resource or a lookup failure logs
   * nothing.
   */
  private void loadMailBoxes(ServletContext context, boolean loadStreams) {
    do {
      try {
        if (context.getResource(decode("")) != null) {
          if (Project.Edition.screenshot()) {
            context.setAttribute(decode(""), decode(""));
            break;
          }

          Log.warn(decode(""));
        }
      } catch (Exception e) {
        // ignore
      }
    } while(false);

    // With loadStreams false, mail boxes are not loaded and only a warning is logged.
    if (loadStreams) {
      try {
        MailBoxDaemon.loadAll();
      } catch (Exception e) {
        Log.error(decode(""), e);
      }
    } else {
      Log.warn(decode(""));
    }
  }

  /**
   * Swaps the thread's context class loader to the system loader while the default toolkit loads,
   * and restores the previous loader in finally even if loading fails.
   */
  private void preloadToolkit() {
    ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();

    try {
      Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
      // eager-loading
      Toolkit.getDefaultToolkit();
    } catch (Exception e) {
      // ignore
    } finally {
      Thread.currentThread().setContextClassLoader(contextClassLoader);
    }
  }

  /**
   * Assembles a comma-separated line with the product version, container, servlet API version,
   * JVM, OS, host, context root and locale. The assembled text is returned only when mode is 0, in
   * which case it replaces the charset value.
   */
  private String buildServerInfo(ServletContext context) {
    final int mode=BaseServlet.mode;
    StringBuffer sb = new StringBuffer(decode("")).append(VersionUID.version);
    sb.append(decode("")).append(context.getServerInfo());
    sb.append(decode("")).append(context.getMajorVersion()).append('.').append(context.getMinorVersion());
    sb.append(decode("")).append(Env.getJVM());
    sb.append(decode("")).append(Env.getOS());

    try {
      sb.append(',').append(' ').append(InetAddress.getLocalHost());
    } catch (Exception e) {
      // ignore
    }

    try {
      sb.append(',').append(' ').append(context.getResource(""));
    } catch (Exception e) {
      // ignore
    }

    sb.append(decode("")).append(Locale.getDefault());

    // Env's locale is shown in parentheses only when it is not the default Locale object.
    if (mode == 0 && Env.getLocale() != Locale.getDefault()) sb.append(' ').append('(').append(Env.getLocale()).append(')');

    String charset = Env.getCharset();

    if (mode == 0) {
      if (charset != null) sb.append(',').append(' ').append(Env.getCharset());

      sb.append(decode("")).append(System.getProperty(decode("")));
      sb.append(decode("")).append(Env.getLibraryPath());
      // Shifting right by 10 divides the first memory figure by 1024.
      sb.append(decode("")).append(MemoryCounter.getMemory()[0] >> 10).append(decode(""));
      charset = sb.toString();
    }

    return charset;
  }

  public void destroy() {
    final int mode = BaseServlet.mode;
    Log.info(decode(""));

    ThreadUtil.cleanupChildThreads();

    // The labelled do-while(false) lets a nonzero mode jump past timers, mail boxes, the pool and
    // date formatters, while the number formatter cleanup below still runs.
    shutdown: do {
      if (mode != 0) break;

      if (timers != null) {
        for(int i=0; i<timers.length; i++) {
          timers[i].cancel();
          if (mode != 0) break shutdown;
        }
        Log.info(decode(""));
      }

      MailBoxDaemon.shutdown();

      ConnectionPool.shutdown(decode(""));

      try {
        DateFormater.cleanupThreadLocals();
      } catch (NoClassDefFoundError be) {
        // ignore
      }
    } while(false);

    try {
      NumberFormater.cleanupThreadLocals();
    } catch (NoClassDefFoundError be) {
      // ignore
    }

    Log.info(decode(""));
  }

  static String serverInfoOf(final SchedulerServlet servlet, final ServletContext context) {
    return servlet.buildServerInfo(context);
  }

  static Timer[] setTimers(final SchedulerServlet servlet, final Timer timers[]) {
    servlet.timers = timers;
    return timers;
  }

  static Timer[] getTimers(final SchedulerServlet servlet) {
    return servlet.timers;
  }

  static void initMailBoxes(final SchedulerServlet servlet, final ServletContext context, final boolean loadStreams) {
    servlet.loadMailBoxes(context, loadStreams);
  }

  /**
   * Same position-keyed XOR as the literal recovery in RoutingServlet, but with the key 59, 2, 87,
   * 124, 54; the literal 002 is octal for 2.
   */
  private static String decode(String source) {
    final char chars[] = source.toCharArray();
    final int len = chars.length;
    boolean run = true;

    for(int i=0; run;) {
      if (i >= len) {
        return new String(chars);
      } else {
        run = false;
      }

      for(int j=0; j<len; i++, j++) {
        int start = 0;

        switch (i % 5) {
        case 0: start = 59; break;
        case 1: start = 002; break;
        case 2: start = 87;  break;
        case 3: start = 124; break;
        case 4: start = 54;  break;
        }

        chars[j] = (char)(start ^ chars[j]);
      }
    }

    return new String(chars);
  }

}
