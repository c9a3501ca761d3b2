/*
 * Serves as the base for image producers. A subclass implements createImage to fill the protected
 * image field. print then encodes that image with ImageIO and writes it to a stream, and
 * getMIMEType reports the content type to send with it. Callers are expected to run createImage
 * before print.
 */
package com.normenix.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public abstract class ImageMaker {
    /**
     * Stays null until a subclass's createImage sets it.
     */
    protected BufferedImage image;
    
    public String getMIMEType() {
        return ImageMaker.decodeString("");
    }
    
    public abstract void createImage() throws Exception;
    
    public void print(OutputStream outputStream) throws IOException {
        int flag = StringUtil.flag;
        try {
                // With no image, print returns without writing anything, but the finally block
                // still closes the stream.
                if (flag == 0) if (image == null) return; 
                ImageIO.write(image, ImageMaker.decodeString(""), outputStream);
                outputStream.flush();
        } finally {
            // The stream passed in is closed here even when ImageIO.write or flush throws, so
            // callers must not reuse it after print.
            if (flag == 0) { if (outputStream != null) outputStream.close();  } else { outputStream.close(); }
        } 
    }

    // XOR-decodes an obfuscated string constant
    private static String decodeString(String input) {
        char[] array = input.toCharArray();
        int length = array.length;
        // Each character is XORed with a key chosen by its position modulo 5, so index 7 uses the
        // case 2 key. Each pass handles one character, and the string is returned once n reaches
        // length.
        for (int n = 0, i = ( (length != 1) ? 1 : 0); ; ) {
            if (i != 0) {
                if (n < length) {
                    i = 0;
                    continue;
                }
                return new String(array);
            } 
            char[] array2 = array;
            int n2 = n;
            while (true) {
                int n3 = 0;
                switch (n % 5) {
                    case 0:
                        n3 = 6;
                        break;
                    case 1:
                        n3 = 114;
                        break;
                    case 2:
                        n3 = 110;
                        break;
                    case 3:
                        n3 = 57;
                        break;
                    default:
                        n3 = 40;
                        break;
                }
                array2[n2] = (char)(array2[n2] ^ n3);
                n++;
                if (length != 0) {
                    i = 1;
                    break;
                }
                array2 = array;
                n2 = length;
            }
        }
    }
}
