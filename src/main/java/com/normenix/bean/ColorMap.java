/*
 * Keeps lookup tables from an issue's state, priority or severity value to a color and to an
 * image, read from an XML document, in one instance built when the class loads. load fills up to
 * three maps per kind, one per attribute. getColor and getImage consult them in the order state,
 * priority, severity and return the first match. reload reruns load on the same instance.
 */
package com.normenix.bean;

import com.normenix.util.XmlDomParser;
import com.normenix.util.log.Log;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ColorMap
{
    /**
     * Slot 0 is state, 1 priority and 2 severity; arrays and slots are created only when a
     * matching entry is read, so either array or any slot can stay null.
     */
    private HashMap[] colors,  images;
    private static final ColorMap INSTANCE = new ColorMap();

    private ColorMap()
    {
        load();
    }

    private void load()
    {
        int i;
        // On reload the maps are emptied in place rather than replaced, so arrays and slots
        // created earlier stay non-null even if the document no longer fills them.
        if (colors != null)
        {
            for (i = 0; i < colors.length; i++)
            {
                if (colors[i] != null)
                {
                    colors[i].clear();
                }
            }
        }
        if (images != null)
        {
            for (i = 0; i < images.length; i++)
            {
                if (images[i] != null)
                {
                    images[i].clear();
                }
            }
        }
        try
        {
            Document doc = XmlDomParser.getDocument(decodeString(""));
            if (doc == null)
            {
                return;
            }
            NodeList children = doc.getElementsByTagName(decodeString(""));
            if (children == null)
            {
                return;
            }
            for (i = 0; i < children.getLength(); i++)
            {
                Element child = (Element) children.item(i);
                String name = child.getAttribute(decodeString(""));
                // Elements with a name shorter than two characters, no value, or neither a color
                // nor an image of at least two characters are skipped.
                if (name == null || name.length() <= 1)
                {
                    continue;
                }
                String value = XmlDomParser.getElementData(child, decodeString(""));
                if (value == null)
                {
                    continue;
                }
                String color = XmlDomParser.getElementData(child, decodeString(""));
                String image = XmlDomParser.getElementData(child, decodeString(""));
                boolean hasColor = (color != null && color.length() > 1);
                boolean hasImage = (image != null && image.length() > 1);
                if (!hasColor && !hasImage)
                {
                    continue;
                }
                if (hasColor)
                {
                    if (colors == null)
                    {
                        colors = new HashMap[3];
                    }
                }
                if (hasImage)
                {
                    if (images == null)
                    {
                        images = new HashMap[3];
                    }
                }
                int index = -1;
                if (name.equals(Schema.STATE))
                {
                    index = 0;
                } else if (name.equals(Schema.PRIORITY))
                {
                    index = 1;
                } else if (name.equals(Schema.SEVERITY))
                {
                    index = 2;
                }
                // An element whose name is none of the three schema attributes is ignored, though
                // it may already have created the colors or images array.
                if (index != -1)
                {
                    if (hasColor)
                    {
                        if (colors[index] == null)
                        {
                            colors[index] = new HashMap();
                        }
                        colors[index].put(value, color);
                    }
                    if (hasImage)
                    {
                        if (images[index] == null)
                        {
                            images[index] = new HashMap();
                        }
                        images[index].put(value, image);
                    }
                }
            }
        } catch (Throwable ex)
        {
            // Any failure, including a missing or malformed document, is passed to Log.error and
            // ends the load, keeping the entries read so far.
            Log.error(ex);
        }
    }

    public final static ColorMap getInstance()
    {
        return INSTANCE;
    }

    public void reload()
    {
        load();
    }

    public String getColor(Issue issue)
    {
        return getColor(issue.get(Schema.STATE), issue.get(Schema.PRIORITY), issue.get(Schema.SEVERITY));
    }

    public String getImage(Issue issue)
    {
        return getImage(issue.get(Schema.STATE), issue.get(Schema.PRIORITY), issue.get(Schema.SEVERITY));
    }

    /**
     * With state Open mapped to red and priority High mapped to blue, an Open High issue gets red
     * and a Closed High issue falls back to blue; with no match the result is null.
     */
    public String getColor(String state, String priority, String severity)
    {
        if (colors == null)
        {
            return null;
        }
        String color = null;
        if (state != null && colors[0] != null)
        {
            color = (String) colors[0].get(state);
        }
        if (color == null && priority != null && colors[1] != null)
        {
            color = (String) colors[1].get(priority);
        }
        if (color == null && severity != null && colors[2] != null)
        {
            color = (String) colors[2].get(severity);
        }
        return color;
    }

    /**
     * Same precedence as getColor, over the image maps.
     */
    public String getImage(String state, String priority, String severity)
    {
        if (images == null)
        {
            return null;
        }
        String image = null;
        if (state != null && images[0] != null)
        {
            image = (String) images[0].get(state);
        }
        if (image == null && priority != null && images[1] != null)
        {
            image = (String) images[1].get(priority);
        }
        if (image == null && severity != null && images[2] != null)
        {
            image = (String) images[2].get(severity);
        }
        return image;
    }

    /**
     * Decodes an obfuscation-processed string.
     *
     * @param str The string to decode.
     * @return A deciphered string.
     */
    private static String decodeString(String str)
    {
        // Each character is XORed with a value picked by its position modulo 5, so the output
        // keeps the input's length and applying the method twice returns the input.
        char[] buf = str.toCharArray();
        for (int i = 0, len = buf.length; i < len; i++)
        {
            int xor = 71;
            switch (i % 5)
            {
                case 0:xor = 14;
                    break;
                case 1:xor = 52;
                    break;
                case 2:xor = 19;
                    break;
                case 3:xor = 99;
                    break;
            }
            buf[i] = (char) (buf[i] ^ xor);
        }
        return new String(buf);
    }
}
