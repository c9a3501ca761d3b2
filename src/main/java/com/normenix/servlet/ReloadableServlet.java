/*
 * Lets cluster peers run a named public static method on this node by reflection. doPost discards
 * requests that are too long or have the wrong content type. It also discards a sender id shorter
 * than 30 characters or equal to ReloadableManager.nodeID, and a remote address that isNode
 * rejects. invokeReloadMethod resolves the class and method, types every argument with one class
 * cached in cachedClass, and returns a success text or the exception text, which doPost writes as
 * the response body.
 */
package com.normenix.servlet;

import com.normenix.bean.ReloadableManager;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is reloadable servlet.
 */
public class ReloadableServlet extends HttpServlet
{

  private static final int maxContentLength = 500;

  static Class cachedClass;

  public ReloadableServlet()
  {
  }

  /**
   * HTTP POST is how parameters are sent to this servlet.
   *
   * @param request servlet request object
   * @param response servlet response object
   * @throws ServletException
   * @throws IOException
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    // getContentLength returns -1 when the length is unknown, which passes this check.
    if (request.getContentLength() > maxContentLength)
      return;
    String type = request.getContentType();
    // A null content type fails here, and a type with extra parameters fails too, because the
    // whole string must match, ignoring case.
    if (!decodeString("").equalsIgnoreCase(type))
      return;
    String remote_id = request.getParameter(decodeString(""));
    if ((remote_id == null) || (remote_id.length() < 30) || ReloadableManager.nodeID.equals(remote_id))
      return;

    if (!isNode(request.getRemoteAddr()))
      return;

    // execute the requested static method
    String result = null;
    String className = request.getParameter(decodeString(""));
    if (className != null)
    {
      result = invokeReloadMethod(className, request.getParameter(decodeString("")),
          request.getParameterValues(decodeString("")), remote_id);
    }
    else
    {
      // Without a class name nothing is invoked and a fixed text is returned.
      result = decodeString("");
    }
    response.setContentType(decodeString(""));
    response.getWriter().print(result);
  }

  private String invokeReloadMethod(String className, String methodName, String[] args, String trigger_id)
  {
    if (Log.doDebug())
    {
      Log.debug(new StringBuffer(className).append('.').append(methodName).append(decodeString("")).append(trigger_id).toString());
    }

    try
    {
      Class clazz = Class.forName(className);
      Class paramTypes[] = null;
      if (args != null)
      {
        // An empty array or a single blank value means a zero-argument call; getMethod treats null
        // parameter types as none, and invoke accepts null arguments.
        if (args.length == 0)
          args = null;
        else if (args.length == 1 && args[0].trim().length() == 0)
          args = null;
      }
      if (args != null)
      {
        paramTypes = new Class[args.length];
        for (int i = 0; i < paramTypes.length; i++)
        {
          // Lazy and unsynchronized; concurrent first calls may each load the class, yielding the
          // same Class object.
          if (cachedClass == null)
            cachedClass = loadClass(decodeString(""));
          paramTypes[i] = cachedClass;
        }
      }
      // invoke with a null target requires a static method; each String argument must fit the
      // cached parameter type or invoke throws, and its text becomes the response.
      clazz.getMethod(methodName, paramTypes).invoke(null, (Object[]) args);
    }
    catch (Exception e)
    {
      Log.error(e);
      return e.toString();
    }
    // The class name is inserted at character offset 4 of a fixed text.
    return new StringBuffer(decodeString("")).insert(4, className).toString();
  }

  // only this machine or a configured cluster node may ask for a reload
  private static boolean isNode(String address) throws IOException
  {
    // A loopback address is accepted without looking at the node list.
    if (InetAddress.getByName(address).isLoopbackAddress())
      return true;
    URL[] nodes = ReloadableManager.getNodes();
    for (int i = 0; nodes != null && i < nodes.length; i++)
    {
      try
      {
        // Every address a configured node resolves to is compared as text with the caller's
        // address; a node that fails to resolve is logged and skipped.
        InetAddress[] hosts = InetAddress.getAllByName(nodes[i].getHost());
        for (int j = 0; j < hosts.length; j++)
          if (hosts[j].getHostAddress().equals(address))
            return true;
      }
      catch (IOException e)
      {
        Log.error(e);
      }
    }
    return false;
  }

  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // The NoClassDefFoundError is an Error, so it escapes invokeReloadMethod's catch of
      // Exception.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

  // XORs each character with a key that cycles over five values
  private static String decodeString(String text0)
  {
    char[] temp = text0.toCharArray();
    int length = temp.length;
    int i = 0;
    while (i < length)
    {
      int key;
      switch (i % 5)
      {
        // E.g. index 8 gives 8 % 5 = 3, key 26.
        case 0:  key = 10; break;
        case 1:  key = 12; break;
        case 2:  key = 52; break;
        case 3:  key = 26; break;
        default: key = 69; break;
      }
      temp[i] = (char) (temp[i] ^ key);
      i++;
    }
    return new String(temp);
  }
}
