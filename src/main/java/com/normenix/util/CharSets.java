package com.normenix.util;

/**
 * This constants class contains constants for commonly used character set
 * encodings, as well as various other character and byte constants.
 */
public interface CharSets
{
   String ISO_8859_1   = "";
   String UTF_8        = "";
   String UTF_16LE     = "";

   byte BOM_16LE[] = new byte[] {(byte)0xff, (byte)0xfe};    
}
