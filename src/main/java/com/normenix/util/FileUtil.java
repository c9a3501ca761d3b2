package com.normenix.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A class of helper methods for working with files.
 */

public class FileUtil {

	/**
	 * Get the InputStream from a specified resource
	 * @param   name   resource name
	 * @return InputStream on the file
	 * @throws IOException If can't
	 */
	public static InputStream getInputStream (String name) throws IOException {
		InputStream in = null;
		if(name!=null) {
			in = ClassLoaderUtil.getClassLoader().getResourceAsStream(name);
		}
		if(in==null && name!=null) {
			if(new File(name).isAbsolute())
			{
				try
				{
					in = new FileInputStream(name);
				}
				catch(IOException ex)
				{
				}
			}
			else
			{
				String dir = SystemProperties.getProperty(decrypt(""));
				if(dir!=null && (new File(dir)).exists())
				{
					try
					{
						in = new FileInputStream(new File(dir, name));
					}
					catch(IOException ex)
					{
					}
				}
			}
		}
		if(in==null) {
			throw new IOException(decrypt("")+name);
		}
		return in;
	}
	/**
	 * Reads file data from rep
	 * @param	pathName	filename for read
	 * @return  data of entire file
	 * @throws 	IOException If can't read file
	 */
	public static byte[] read(String pathName) throws IOException 
	{
		InputStream in = null;
		try {
			in   = getInputStream(pathName);
			byte[]  ret = in.readAllBytes();
			return ret;
		} finally {
			if(in!=null) in.close();
		}
	}
	/**
	 * Reads file data from rep
	 * @param	pathName	filename for read
	 * @return  data of entire file
	 * @throws 	IOException
	 */
	public static String read(String pathName, String encoding) throws IOException  {
		InputStream in = null;
		try {
			in   = getInputStream(pathName);
			byte[]  ret = in.readAllBytes();
			return (encoding!=null? new String(ret, encoding) : new String(ret));
		} finally {
			if(in!=null) in.close();
		}
	}
	/**
	 * copy any type a file/directory to another file/directory
	 * @param	srcS	filename for read
	 * @param	destS	filename for write
	 * @throws 	IOException If can't write file
	 */
	public static void cp(String srcS, String destS) throws IOException  {
		if(StringUtil.flag==0)
		{
			File src  = new File(srcS);
			File dest = new File(destS);
			if(StringUtil.flag==0){
				if(!src.exists()) throw new IOException(new StringBuffer(decrypt("")).insert(18, srcS).toString());
			}
			String srcPath  =  src.getAbsolutePath();
			String destPath =  dest.getAbsolutePath();
			if(StringUtil.flag==0){
				if(destPath.equals(srcPath) || destPath.startsWith(srcPath + File.separator)) return;
			}
			if(StringUtil.flag==0){
				if(srcPath.startsWith(destPath + File.separator)) return; 
			}
			if(StringUtil.flag==0){
				if(src.isFile()) {
					copyFileTo(src, dest);
					if(StringUtil.flag==0){
						return;
					}
				} 
			}
			if(StringUtil.flag==0){
				if(dest.exists()) { 
					if(StringUtil.flag==0){
						if(dest.isFile()) {
							boolean del = dest.delete(); 
							if(StringUtil.flag==0){
								if(!del) throw new IOException(destPath + decrypt(""));
							}
							dest.mkdir(); 
						}
					} 
				} else {
					dest.mkdirs(); 
				}
			}
			File[] list = src.listFiles();
			for(int i=0; i<list.length; i++) {
				File s = list[i];
				if(StringUtil.flag==0){
					if(s.isFile()) {
						copyFileTo(s, dest);
						if(StringUtil.flag==0) continue;
					}
				} 
				String name = s.getName();
				if(StringUtil.flag==0){
					if(!srcS.endsWith(File.separator)) srcS += File.separator;
				}
				if(StringUtil.flag==0){
					if(!destS.endsWith(File.separator)) destS += File.separator;
				}
				String src2  = srcS + name;
				String dest2 = destS + name;
				cp(src2, dest2);
			}
		}
	}
	/**
	 * copy a file to directory
	 * @param	src	source file
	 * @param	dir	destination file
	 * @throws 	IOException If can't write file
	 */
	private static void copyFileTo(File src, File dir) throws IOException 
	{
		if(!src.exists() || !src.isFile()) throw new IOException(new StringBuffer(decrypt("")).insert(5, src.getPath()).toString());
		if(dir.exists()) {
			if(dir.isFile()) {
				boolean del = dir.delete(); 
				if(!del) throw new IOException(new StringBuffer(decrypt("")).insert(5, dir.getPath()).toString());
			} else {
				String fName = src.getName();
				dir = new File(dir, fName);
				if(dir.exists()) rm(dir);
			}
		}
		copy(new FileInputStream(src), new FileOutputStream(dir));
	}
	/**
	 * move file/directory to other file/directory
	 * @param	srcS	filename for read
	 * @param	destS	filename destination
	 * @throws 	IOException If can't write file
	 */
	public static void mv(String srcS, String destS) throws IOException  
	{
		File src = new File(srcS);
		if(!src.exists()) throw new IOException(new StringBuffer(decrypt("")).insert(5, srcS).toString());
		File dest = new File(destS);
		if(dest.exists()) { 
			if(!rm(dest) && dest.exists()) throw new IOException(new StringBuffer(decrypt("")).insert(5, destS).toString());
		}
		if(!src.renameTo(dest)) throw new IOException(destS);
	}
	/**
	 * remove file/directory from file system
	 * @param	fileS	filename removed
	 * @return  true if file has removed successfully
	 */
	public static boolean rm(String fileS)
	{
		return rm(new File(fileS));
	}
	/**
	 * remove file/directory from file system
	 * @param	file	filename removed
	 * @return  true if file has removed successfully
	 */
	public static boolean rm(File file) {
		if(!file.exists()) {
			return false;
		}
		if(file.isFile()) {
			return file.delete();
		}
		File[] subList = file.listFiles();
		if(subList.length==0) return file.delete();
		for(int i=0; i<subList.length; i++) {
			File subFile = subList[i];
			if(!rm(subFile)) return false;
		}
		return file.delete();
	}
	/**
	 * save text array to file
	 * @param	lines	text array
	 * @param	fileName filename saved
	 * @throw   an IOException
	 */
	public static void copyTextArrayToFile(String[] lines, String fileName, String charset) throws IOException
	{
		rm(fileName);
		BufferedOutputStream out = null;
		byte[] sep = ((System.getProperty(decrypt(""))).getBytes());
		try {
			if(charset==null) charset = decrypt("");
			out = new BufferedOutputStream(new FileOutputStream(fileName));
			for(int i=0; i< lines.length; i++)
			{
				if(i>0) out.write(sep);
				byte[] line= (lines[i].getBytes(charset));
				out.write(line);
			}
			out.flush(); 
		} finally {
			if(out!=null) out.close();
		}
	}
	/**
	 * save file to text array
	 * @param	fileName filename saved
	 * @throw   an IOException
	 */
	public static String[] copyFileToTextArray(String fileName, String charset) throws IOException
	{
		if(charset==null) charset = decrypt("");
		String str = copyFileToString(fileName, charset);
		return (StringUtil.makeLines(str));
	}
	/**
	 * read file to string
	 * @param	fileName filename read
	 * @return the string created from file
	 * @throw   an IOException
	 */
	public static String copyFileToString(String fileName, String charset) throws IOException
	{
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(fileName));
			byte[] bytes = new byte[in.available()];
			in.read(bytes); 
			String str;
			if(charset!=null) {
				str = new String(bytes, charset);
			} else {
				str = new String(bytes);
			}
			return str; 
		} finally {
			if(in!=null) in.close();
		}
	}
	/**
	 * write inputstream to outputstream
	 * @param	in inputstream
	 * @param	out outputstream
	 * @throw   an IOException
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException
	{
		BufferedInputStream bin = null;
		try {
			bin = new BufferedInputStream(in);
			int size; byte[] data = new byte[1024];
			while((size = bin.read(data))>-1) {
				out.write(data, 0, size);
				out.flush();
			}
		} finally {
			if(out != null) out.close();
			if(bin != null) bin.close();
		}
	}
	/**
	 * write input string to filename
	 * @param	bytes string to write
	 * @param	file filename
	 * @param	append true if append to a file
	 * @throw   an IOException
	 */
	public static void copyToFile(byte[] bytes, File file, boolean append) throws IOException
	{
		OutputStream out = null;
		try {
			out = new FileOutputStream(file, append);
			out.write(bytes); out.flush();
		} finally {
			if(out!=null) out.close(); 
		}
	}
    /** Converts a File object to a URL object
     * @throws MalformedURLException  if MalformedURLException
     * @return URL object represented the file
	 */
    public static URL toURL(File file) throws MalformedURLException {
        try {
            return file.toURI().toURL();
        } catch (LinkageError e) {
            return file.toURL();
        }
    }
	/**
	 * check for writing on directory 
	 * @param	dir Directory to check
	 * @return true if directory can write
	 */
	public static boolean canWrite(File dir) 
	{
		boolean canWrite = dir.canWrite();
		if(!canWrite) return canWrite;
		FileOutputStream fo = null;
		try {
			if(dir.isFile()) {
				fo = new FileOutputStream(dir, true);
			} else {
				File temp = new File(dir, decrypt(""));
				boolean exist = temp.exists();
				fo = new FileOutputStream(temp, exist);
				if(!exist) {
					fo.close();
					temp.delete();
				}
			}
		} catch(IOException ex) {
			canWrite = false;
		} finally {
			if(fo!=null) {
				try {
					fo.close();
				} catch(Exception ex){}
			}
		}
		return canWrite;
	}
// Decodes a string obfuscated with a rotating five-value XOR key.
private static String decrypt( String cypherText )
    {
      char chars[] = cypherText.toCharArray();
      for( int pos = 0, keyPos, charPos; pos < chars.length; pos++ )
      {
        keyPos = pos % 5;
        charPos = (int) chars[ pos ];
        switch( keyPos )
        {
          case 0:  charPos ^= 0x54; break;
          case 1:  charPos ^= 0x6b; break;
          case 2:  charPos ^= 0x53; break;
          case 3:  charPos ^= 0x60; break;
          default: charPos ^= 0x41; break;
        }

        chars[ pos ] = (char) charPos;
      }
      return new String( chars );
    }
}
