/*
 * Compresses bytes with Deflater at best compression and restores them with Inflater. The String
 * overloads work as a pair: compress turns the text into bytes with the platform default charset,
 * deflates them and Base64-encodes the result. decompress Base64-decodes, inflates and rebuilds
 * the text with the same default charset. A round trip therefore depends on both sides sharing
 * that default.
 */
package com.normenix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class StringCompress
{    
    private StringCompress()
    {
        super();
    }
   
    public final static byte[] compress(final byte[] data) throws IOException
    {
    	int flag = StringUtil.flag;
 
       // With flag 0, null or empty input comes back as is, and any nonzero flag also returns the
       // input unchanged.
       if (flag == 0)
       {
    	   if (data!=null && data.length!=0) 
    	   {

        final Deflater compressor = new Deflater();
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
        try
        {
            compressor.setLevel(Deflater.BEST_COMPRESSION);
            compressor.setInput(data);
            // finish must come before the read loop, or finished never turns true and the loop
            // would not end.
            compressor.finish();
            byte[] buf = new byte[1024];
                            
            // Drains the output in 1024-byte chunks until the deflater reports it is finished.
            do
            {
                if (compressor.finished())
                    break;
                final int count = compressor.deflate(buf);
                baos.write(buf,0,count);
            } while (flag == 0);
        }
        finally
        {
            baos.close();
        }
        return baos.toByteArray();
    } else
    	   return data;
       } else
    	      return data;
    }

    public final static String compress(final String value) throws IOException
    {
        if (value == null)
            return value;
        final byte[] result = compress(value.getBytes());
        if (result!=null && result.length != 0)
        {
           return new String(Base64.encode(result));
        }
        // An empty string deflates to nothing, so the result is null rather than an empty string.
        return null;
    }

    public final static String decompress(final String value) throws IOException
    {
        if (value == null)
            return value;
        final byte[] data = decompress(Base64.decode(value.getBytes()));
        if (data != null && data.length != 0)
        {
           return new String(data);
        }
        return null;
    }
   
    public final static byte[] decompress(final byte[] data) throws IOException
    {
        if (data==null || data.length == 0)
            return data;
        final Inflater decompressor = new Inflater();
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
        try
        {
            decompressor.setInput(data);
            byte[] buf = new byte[1024];
            // Stops when the stream ends, or when the inflater needs more input and produced
            // nothing, as happens with truncated data. Without the needsInput check, such input
            // would spin here forever.
            while (!decompressor.finished())
            {
                final int count = decompressor.inflate(buf);
                if (count == 0 && decompressor.needsInput())
                    break;
                baos.write(buf,0,count);
            }
        }
        catch (DataFormatException ex)
        {
        }
        finally
        {
            baos.close();
        }
        // A DataFormatException is swallowed by the catch, so any bytes inflated before it are
        // still returned.
        return baos.toByteArray();        
    }

    /**
     * Prints the compressed form of the decoded string, followed by its original length and
     * compressed length.
     */
    public static void main(String[] args) throws Exception
    {
        final String test = StringCompress.decodeString("");
        final String compress = StringCompress.compress(test);
        System.out.println(compress);
        System.out.println(test.length()+":"+(compress==null?0:compress.length()));
    }
    
    /**
     * XORs each char with a key chosen by its index modulo 5, so applying it twice returns the
     * input. Only main calls it.
     */
    private static String decodeString(String p_string)
    {
        char[] retChars = p_string.toCharArray();
        int len = retChars.length;
        int i = 0;

        while (i < len)
        {
            int offset = 0;
            switch (i%5)
            {
              case 0:
              	offset = 0x18;
              	break;
              case 1:
              	offset = 0x04;
              	break;
              case 2:
              	offset = 0x7d;
              	break;
              case 3:
              	offset = 0x32;
              	break;
              default:
              	offset = 0x71;
            }
            retChars[i] ^= offset;
            i++;
        }
        return(new String(retChars));
    }
}
