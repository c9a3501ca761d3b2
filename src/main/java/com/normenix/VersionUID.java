/*
 * Computes a version string once, in the static initializer, and stores it in the public field
 * version, which main prints. The initializer first asks the package of a class loaded by name for
 * its implementation version. If that is null, it reads a manifest from a file two directory
 * levels above a resource, trying a plain manifest file first and then a jar. Any exception in
 * this process is caught, and a fixed fallback string is used whenever no version was found. Every
 * string literal passes through decode before use.
 */
package com.normenix;

import com.normenix.util.ResourceFile;

import java.io.File;
import java.io.FileInputStream;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/** Determines the implementation version of this package. */
public final class VersionUID
{
    public static String version;
    /**
     * Caches the class resolved by loadClass; the initializer only calls loadClass while this is
     * still null.
     */
    static Class cachedClass;
    public static int mode;

    static
    {
        version = null;
        try
        {
            Class cls = cachedClass;
            if(cls == null)
            {
                cls = loadClass(decode(""));
                cachedClass = cls;
            }
            String implVersion = cls.getPackage().getImplementationVersion();
            if(implVersion != null)
            {
                version = new StringBuffer().append(decode("")).append(implVersion).toString();
            } else
            {
                // No package version available: read it from a manifest next to the resources
                FileInputStream is = null;
                try
                {
                    Manifest m = null;
                    // Goes up from the resource file to its directory and then to that directory's
                    // parent, where both candidate files are looked up.
                    String parent = ResourceFile.getFile(decode("")).getParentFile().getParent();
                    File file = new File(parent, decode(""));
                    if(file.exists())
                    {
                        is = new FileInputStream(file);
                        m = new Manifest(is);
                    } else
                    {
                        // Consulted only when the first file is absent; its manifest comes from
                        // the jar stream rather than being parsed directly.
                        file = new File(parent, decode(""));
                        if(file.exists())
                        {
                            is = new FileInputStream(file);
                            m = new JarInputStream(is).getManifest();
                        }
                    }
                    if(m != null)
                    {
                        implVersion = m.getMainAttributes().getValue(decode(""));
                    }
                    // Still null if neither file existed or the manifest lacks the attribute,
                    // which leaves version null for the fallback below.
                    if(implVersion != null)
                    {
                        version = new StringBuffer().append(decode("")).append(implVersion).toString();
                    }
                }
                finally
                {
                    // Runs even when reading the manifest throws, closing whichever stream was
                    // opened.
                    if(is != null)
                    {
                        is.close();
                    }
                }
            }
        }
        catch(Exception e)
        {
        }
        // Covers both a missing version and any exception swallowed by the catch above.
        if(version == null)
        {
            version = decode("");
        }
    }

    public static void main(String[] args)
    {
        System.out.println(version);
    }

    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch(ClassNotFoundException e)
        {
            // Being an Error rather than an Exception, this escapes the initializer's catch and
            // makes class initialization fail.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    private static String decode(String s)
    {
        char[] cs = s.toCharArray();
        int i = 0;
        while (i < cs.length)
        {
            int key;
            // Each character is XORed with a key picked by its index modulo 5, so applying decode
            // twice restores the input; for example, index 7 gives 7 % 5 = 2 and key 68.
            switch(i % 5)
            {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 73;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
            i++;
        }
        return new String(cs);
    }
}
