/*
 * Reads the cluster's node URLs from a properties resource once, when the class loads, and keeps
 * them in a static array shared by every method. getLocalNode and getOtherPrimaryNode work out
 * this JVM's place in that array by posting to or pinging each node. The invalidate overloads all
 * funnel into the four-argument form. That form builds one form-encoded request carrying this
 * JVM's id, the invalidate value and any class names, and posts it to every node except the known
 * local one. main is a command-line entry that sends one such request to a given URL.
 */
package com.normenix.bean;

import com.normenix.util.PropertyLoader;
import com.normenix.util.http.HttpPing;
import com.normenix.util.http.HttpPost;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.net.URL;
import java.rmi.dgc.VMID;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

public class ReloadableManager {

    /**
     * A per-JVM id sent in every post; findLocalNode takes the first node that answers a post
     * carrying it with an empty body as being this JVM.
     */
    public static final String nodeID = new VMID().toString();

    public static final String param_node = "";
    public static final String param_class = "";
    public static final String param_method = "";
    public static final String param_args = "";

    /**
     * Stays null unless the properties yield at least two valid URLs; index order follows the
     * sorted property keys.
     */
    private static URL[] nodes = null;
    /**
     * -1 means not yet known. getLocalNode fills it lazily, and invalidate can also set it when a
     * node answers with an empty body.
     */
    private static int localNode = -1;

    static {
        try {
            final Properties props = PropertyLoader.getProperties(decrypt(""));
            if (props != null) {
                // The TreeMap orders the values by property key, so a given properties file always
                // yields the same node indices.
                final SortedMap props_sorted = new TreeMap(props);
                List nodeList = null;
                Iterator it = props_sorted.values().iterator();
                ArrayList alist = new ArrayList(props.size());
                while (it.hasNext()) {
                    try {
                        String s = (String) it.next();
                        // Empty values are skipped rather than turned into URLs.
                        if (s == null || s.length() == 0) {
                            continue;
                        }
                        s = normalizeUrl(s);
                        alist.add(new URL(s));
                    } catch (Exception e) {
                        Log.error(e);
                    }
                }
                // A single node does not count as a cluster, so with one valid URL nodes stays
                // null and the lookups below do nothing.
                if (alist.size() > 1) {
                    nodeList = alist;
                }
                if (nodeList != null) {
                    nodes = (URL[]) nodeList.toArray(new URL[0]);
                    if (nodes != null && Log.doDebug()) {
                        StringBuffer buf = null;
                        for (int i = 0; i < nodes.length; i++) {
                            if (buf == null) {
                                buf = new StringBuffer();
                            }
                            // Each debug entry is a system property value, two spaces, then the
                            // node URL.
                            buf.append(
                                            System.getProperty(
                                                    decrypt("")))
                                    .append(' ')
                                    .append(' ')
                                    .append(nodes[i].toString());
                        }
                        if (buf != null) {
                            Log.info(decrypt("") + buf.toString());
                        }
                    }
                }
            }
        } catch (MissingResourceException mre) {
            // properties resource not present
        }
    }

    /**
     * Appends one of two suffixes, chosen by whether the URL already ends in '/', unless the URL
     * already ends with the expected ending; null is returned unchanged.
     */
    private static String normalizeUrl(String s) {
        if (s != null && !s.endsWith(decrypt(""))) {
            if (s.charAt(s.length() - 1) == '/') {
                s = s + decrypt("");
            } else {
                s = s + decrypt("");
            }
        }
        return s;
    }

    public static URL[] getNodes() {
        return nodes;
    }

    public static int getLocalNode() {
        // findLocalNode returns -1 when no node answers as local, so the lookup is repeated on
        // every call until one does.
        if (localNode < 0) {
            localNode = findLocalNode();
        }
        return localNode;
    }

    /**
     * Returns the first node, in index order, that lies before the local node and answers a ping.
     * With local index 0 this is always null; with an unknown local node (-1) the loop never
     * breaks, so any live node can be returned.
     */
    public static URL getOtherPrimaryNode() {

        if (nodes != null && nodes.length > 1) {
            final int local = getLocalNode();
            for (int i = 0; i < nodes.length; i++) {
                if (local == i) {
                    // not find a primary node
                    break;
                }
                if (HttpPing.isAlive(nodes[i])) {
                    return nodes[i];
                }
            }
        }
        return null;
    }

    private static int findLocalNode() {
        if (nodes != null && nodes.length > 1) {
            final HttpPost http = new HttpPost();
            final String s =
                    new StringBuffer(decrypt(""))
                            .append('=')
                            .append(nodeID)
                            .toString();
            for (int i = 0; i < nodes.length; i++) {
                try {
                    final String resp = http.post(nodes[i], s);
                    // Only an empty, non-null body marks a match. A null body or an IOException
                    // moves on to the next node.
                    if (resp != null && resp.length() == 0) {
                        return i;
                    }
                } catch (IOException ioe) {
                    // node not reachable, try the next one
                }
            }
        }
        return -1;
    }

    public static void invalidate(final String invalidate) {
        invalidate(invalidate, (String[]) null);
    }

    public static void invalidate(
            final String invalidate, final String className) {
        invalidate(
                invalidate, className == null ? null : new String[] {className});
    }

    public static void invalidate(
            final String invalidate, final String[] classNames) {
        invalidate(null, invalidate, classNames);
    }

    public static void invalidate(
            final String url,
            final String invalidate,
            final String[] classNames) {
        URL[] nodeList;
        // An explicit URL is only used when no cluster nodes were configured; otherwise the
        // configured nodes win and the URL is ignored.
        if (url != null && (nodes == null || nodes.length <= 0)) {
            try {
                nodeList = new URL[] {new URL(normalizeUrl(url))};
            } catch (Exception e) {
                // A malformed explicit URL aborts the call after printing the trace.
                e.printStackTrace();
                return;
            }
        } else {
            nodeList = nodes;
        }
        if (nodeList == null || nodeList.length == 0) {
            return;
        }
        // The request is key=nodeID&key=invalidate&…; each class name is appended after its own
        // prefix. With classNames null the class part holds only the fixed text.
        final StringBuffer buf =
                new StringBuffer(decrypt(""))
                        .append('=')
                        .append(nodeID)
                        .append('&')
                        .append(decrypt(""))
                        .append('=')
                        .append(invalidate)
                        .append('&')
                        .append(decrypt(""))
                        .append(decrypt(""));
        if (classNames != null) {
            for (int i = 0; i < classNames.length; i++) {
                buf.append(decrypt("")).append(classNames[i]);
            }
        }
        final String s = buf.toString();

        final HttpPost http = new HttpPost();
        // This compares against the raw field, not getLocalNode(), so while the local node is
        // unknown (-1) every node is posted to.
        for (int i = 0; i < nodeList.length; i++)
            if (i != localNode) {
                try {
                    final String resp = http.post(nodeList[i], s);
                    // As in findLocalNode, an empty body identifies this JVM's node, which is then
                    // skipped by later calls.
                    if (resp != null && resp.length() == 0) {
                        localNode = i;
                    }
                    // With an explicit URL (command-line use) the response and any errors go to
                    // the console; otherwise errors go to the log.
                    if (url != null) {
                        System.out.println(resp);
                    }
                } catch (IOException ioe) {
                    if (url != null) {
                        ioe.printStackTrace();
                    } else {
                        Log.error(ioe);
                    }
                }
            }
    }

    public static void main(final java.lang.String[] args) throws Exception {
        // Expects a URL and an invalidate value, plus an optional class name. With fewer than two
        // arguments only the usage text is printed.
        if (args == null || args.length < 2) {
            System.out.println(decrypt(""));
            return;
        }
        String[] classNames = null;
        if (args.length == 3) {
            classNames = new String[] {args[2]};
        }
        invalidate(args[0], args[1], classNames);
    }

    // XOR-decodes an obfuscated string constant
    private static String decrypt(String s) {
        final char[] carr = s.toCharArray();
        final int len = carr.length;
        for (int i = 0; i < len; i++) {
            final int key;
            // The key cycles through five values by character position, so applying the method
            // twice restores the input.
            switch (i % 5) {
                case 0:
                    key = 0x000032;
                    break;
                case 1:
                    key = 0x000029;
                    break;
                case 2:
                    key = 0x000037;
                    break;
                case 3:
                    key = 0x00004b;
                    break;
                default:
                    key = 0x000056;
            }
            carr[i] = (char) (carr[i] ^ key);
        }
        return new String(carr);
    }

}
