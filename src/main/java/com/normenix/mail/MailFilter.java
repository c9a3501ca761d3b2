/*
 * Keeps one shared set of substring filter lists, each loaded from its own file, and checks text
 * values, host names and message sizes against them. init fills the lists. getFilter reloads the
 * singleton under its lock when Reloadable reports it expired, and invalidate marks it expired so
 * that the next getFilter call reloads. Each list is a pair: index 0 holds blacklist entries,
 * index 1 whitelist entries.
 */
package com.normenix.mail;

import com.normenix.util.FileUtil;
import com.normenix.util.Reloadable;
import com.normenix.util.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MailFilter extends Reloadable{

  /**
   * Null when the file is missing, unreadable or has no entries; passesFilter then accepts any
   * value.
   */
  private String[][] receivedFilters;
  private String[][] fromFilters;
  private String[][] subjectFilters;
  private String[][] bodyFilters;
  private String[] allowedHosts;
  /**
   * Zero or less disables checkMessageSize; a missing file or non-numeric entry leaves the value
   * unchanged.
   */
  private long maxMessageSize;

  private static final MailFilter instance=new MailFilter();

  private MailFilter(){
    init();
  }

  protected void init(){
    receivedFilters=loadFilterFile(decode(""));
    fromFilters=loadFilterFile(decode(""));
    subjectFilters=loadFilterFile(decode(""));
    bodyFilters=loadFilterFile(decode(""));
    String[][] hosts=loadFilterFile(decode(""));
    if(hosts!=null){
      // Only whitelist lines count as hosts; blacklist lines in that file are ignored.
      allowedHosts=hosts[1];
      hosts=null;
    }
    String[][] maxSize=loadFilterFile(decode(""));
    if(maxSize!=null&&maxSize[1]!=null&&maxSize[1].length!=0){
      try{
        // Only the first whitelist line is parsed as the size.
        maxMessageSize=Long.parseLong(maxSize[1][0]);
      }
      catch(Exception e){}
      maxSize=null;
    }
  }

  public static final MailFilter getFilter(){
    // The unlocked test keeps the usual path lock-free; the second test under the lock stops two
    // threads from both reloading.
    if(instance.isExpired()){
      synchronized(instance){
        if(instance.isExpired())
          instance.reload();
      }
    }
    return instance;
  }

  public static void invalidate(){
    instance.setExpired();
  }
  /**
   * Passes when any remote host contains any allowed entry as a substring; e.g. "mail.test" admits
   * "mx1.mail.test". No allowed list admits all hosts, but a null or empty host array fails.
   */
  public boolean isHostAllowed(String[] remoteHosts){
    if(allowedHosts==null||allowedHosts.length==0) return true;
    if(remoteHosts==null||remoteHosts.length==0) return false;
    boolean allow;
    for(int i=0;i<remoteHosts.length;i++){
      String hst=remoteHosts[i];
      for(int j=0;j<allowedHosts.length;j++){
        allow=(hst.indexOf(allowedHosts[j])!=-1);
        if(allow) return true;
      }
    }
    return false;
  }

  public boolean checkFrom(String from, boolean isBlackList){
    return passesFilter(fromFilters,from,isBlackList);
  }

  public boolean checkSubject(String subject, boolean isBlackList){
    return passesFilter(subjectFilters,subject,isBlackList);
  }

  public boolean checkReceived(String[] received, boolean isBlackList){
    // Unlike the other checks, null or empty input fails here, and every value must pass.
    if(received==null||received.length==0) return false;
    boolean verified=true;
    for(int i=0;i<received.length;i++){
      verified=passesFilter(receivedFilters,received[i],isBlackList);
      if(!verified) break;
    }
    return verified;
  }

  public boolean checkBody(String body, boolean isBlackList){
    return passesFilter(bodyFilters,body,isBlackList);
  }

  /**
   * Passes when no limit is set, contents is null, or its length is at most the limit.
   */
  public boolean checkMessageSize(byte[] contents){
    if(maxMessageSize<=0||contents==null
       ||contents.length<=maxMessageSize)
      return true;
    return false;
  }

  /**
   * Blacklist mode scans index 0 and fails on the first entry found as a substring; whitelist mode
   * scans index 1 and passes on a match. With no match a blacklist passes, and a whitelist passes
   * only when it is empty; e.g. whitelist {"abc"} rejects "xyz".
   */
  private boolean passesFilter(String[][] filters, String value, boolean isBlackList){
    if(filters==null||value==null){
      return true;
    }
    int listIndex=0;
    if(!isBlackList)
      listIndex=1;
    for(int i=0;i<filters[listIndex].length;i++){
      if(value.indexOf(filters[listIndex][i])!=-1)
        return !isBlackList;
    }
    return isBlackList||filters[listIndex].length==0;
  }

  /**
   * Takes one entry per trimmed line, skipping blanks, lines beginning with # or ! and one fixed
   * prefix. Lines with a second prefix go, stripped, to the blacklist, the rest to the whitelist.
   * Returns null when no entries are found or reading fails.
   */
  private static String[][] loadFilterFile(String filterFileName){
    BufferedReader in=null;
    try{
      in=new BufferedReader(new InputStreamReader(FileUtil.getInputStream(filterFileName)));
      String entry=null;
      ArrayList whiteFilters=new ArrayList();
      ArrayList blackFilters=new ArrayList();
      while((entry=in.readLine())!=null){
        entry=entry.trim();
        if(entry.length()!=0&&entry.charAt(0)!='#'&&entry.charAt(0)!='!'
           &&entry.indexOf(decode(""))!=0){
          if(entry.startsWith(decode(""))){
            entry=entry.substring(decode("").length()).trim();
            if(entry.length()>0)
              blackFilters.add(entry);
          }
          else{
            whiteFilters.add(entry);
          }
        }
      }
      if(blackFilters.isEmpty()&&whiteFilters.isEmpty())
        return null;
      String[][] result=new String[2][];
      result[0]=(String[])blackFilters.toArray(new String[0]);
      result[1]=(String[])whiteFilters.toArray(new String[0]);
      return result;
    }
    catch(IOException e){
      if(Log.doDebug())
        Log.debug(decode("") + e.getMessage());
    }
    finally{
      if(in!=null)
        try{
          in.close();
        }
        catch(IOException ioe){}
    }
    return null;
  }

  public static void main(String[] args){
    getFilter();
  }

  /**
   * Same five-key XOR scheme as in MailBox, with other key values.
   */
  private static String decode(String s){
    char[] chars=s.toCharArray();
    for(int i=0;i<chars.length;i++){
      int key;
      switch(i%5){
        case 0:
          key=105;
          break;
        case 1:
          key=38;
          break;
        case 2:
          key=96;
          break;
        case 3:
          key=81;
          break;
        default:
          key=14;
          break;
      }
      chars[i]=(char)(chars[i]^key);
    }
    return new String(chars);
  }

}
