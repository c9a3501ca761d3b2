/*
 * Reads a mailbox's inbox into raw byte arrays through a JavaMail Session built once, in the
 * constructor, from the caller's Properties. The constructor resets out-of-range timeouts and
 * picks an authenticated or a plain session. It keeps any RuntimeException in initError instead of
 * throwing it, and connectStore throws that error on later calls. test() only connects and closes
 * a store. read() opens the inbox read-write, copies messages until their total size passes the
 * heap maximum, may flag them deleted, and closes the folder with expunge. The stores that test()
 * and read() open are closed in finally blocks.
 */
package com.normenix.mail;

import com.normenix.util.BooleanUtil;
import com.normenix.util.MemoryCounter;
import com.normenix.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

public class MailBox {

  public static final String CONNECT_ERROR="";
  /**
   * Once set, connectStore throws this, so test() and read() fail with the constructor's original
   * cause.
   */
  private MailException initError=null;
  private Session session;
  private Properties properties;
  /**
   * Defaults to true; when false, read() copies only messages without the SEEN flag and flags
   * nothing deleted.
   */
  private boolean deleteAfterRead;
  //class whose code source is logged when no store provider is found
  static Class codeSourceClass;

  /**
   * Changes the caller's Properties object in place; getProperties returns that same object.
   */
  public MailBox(Properties properties) {
    try{
	    this.properties=properties;
        // The protocol falls back to a default when absent and is written back, so
        // buildServerAddress can look it up later.
        String protocol=properties.getProperty(decode(""),decode(""));
        properties.setProperty(decode(""),protocol);
        String stringProtocol=decode("")+protocol+'.';
        String requiredKey=stringProtocol+decode("");
        // Throwing here is caught below, leaving session null and initError set.
        if(properties.getProperty(requiredKey)==null)
          throw new RuntimeException(decode("") + requiredKey);
        String userCheckFlag=properties.getProperty(stringProtocol+decode(""));
        String userName=properties.getProperty(decode(""));
        String userPassword=properties.getProperty(decode(""));
        deleteAfterRead=BooleanUtil.getBoolean(properties.getProperty(decode("")),true);
        // Each timeout key keeps its value only when that value parses to a number from 5000 to
        // 300000.
        setTimeoutIfOutOfRange(stringProtocol+decode(""),decode(""));
        setTimeoutIfOutOfRange(stringProtocol+decode(""),decode(""));

        // An Authenticator is used only when the check flag (default true) holds and the user name
        // is non-empty.
        if(BooleanUtil.getBoolean(userCheckFlag,true)&&userName!=null&&userName.length()>0){
          properties.setProperty(stringProtocol+decode(""),decode(""));
          // The entry is removed before the Session sees the properties; a matching value adds one
          // more key unless that key is already set.
          String useSystemProperties=(String)properties.remove(decode(""));
          if(useSystemProperties!=null&&useSystemProperties.equalsIgnoreCase(decode(""))
              &&!properties.containsKey(decode("")))
            properties.setProperty(decode(""),decode(""));
          session=Session.getInstance(
              properties,
              new PasswordAuthenticator(userName,userPassword)
          );
        }
        else{
          session=Session.getInstance(properties);
        }

    }
    catch(RuntimeException e){
      // Only RuntimeException is caught; the message and cause wait in initError.
      String errMessage=decode("");
      initError=new MailException(errMessage, e);
    }
  }

  /**
   * Missing or unparseable values leave timeout at 0, so they also get the default; e.g. "1000"
   * and "abc" are replaced, "60000" is kept.
   */
  private void setTimeoutIfOutOfRange(String key, String defaultTimeOut){
    int timeout=0;
    String strTimeOut=properties.getProperty(key);
    if(strTimeOut!=null){
      try{
        timeout=Integer.parseInt(strTimeOut);
      }
      catch(Exception e){}
    }
    if(timeout<5000||timeout>300000)
      properties.setProperty(key,defaultTimeOut);
  }

  public Properties getProperties(){
    return properties;
  }

  public void test() throws MailException{
    Store store=null;
    try{
      store=connectStore();
    }
    catch(Throwable e){
      // Any Throwable, including a stored initError, is wrapped with host and port.
      throw new MailException(decode("")+buildServerAddress(),e);
    }
    finally{
      closeStore(store);
    }
  }

  /**
   * Returns one array per copied message in inbox order. Failures report whether the connect step
   * failed (store still null) and the elapsed milliseconds.
   */
  public byte[][] read() throws MailException{
    Store store=null;
    long startTime=System.currentTimeMillis();
    try{
      store=connectStore();

      Folder inbox=store.getFolder(decode(""));
      inbox.open(Folder.READ_WRITE);
      Message[] messages=inbox.getMessages();
      byte[][] msgs=new byte[messages.length][];

      int index=0;
      //msgSize is the total size of copied messages, which must not exceed the maximum heap size
      int msgSize=0,sizeReachedIndex=messages.length;
      //messages that could not be read stay in the mailbox
      List unread=new ArrayList();
      for(int i=0;i<messages.length;i++){
        Message ml=messages[i];
        int currentLength=ml.getSize();
        //a message larger than the maximum heap size is kept as its headers only
        if(currentLength>MemoryCounter.getHeapMaxSize()){
          Enumeration e = ml.getAllHeaders();
          byte[] bytes=buildHeaderBytes(e);
          msgs[index++]=bytes;
        }
        else{
          try{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            boolean copyMsg=deleteAfterRead;
            // When messages are not deleted after reading, messages already flagged SEEN are
            // skipped.
            if(!copyMsg) copyMsg=!ml.getFlags().contains(Flags.Flag.SEEN);
            if(copyMsg){
              ml.writeTo(baos);
              msgs[index++]=baos.toByteArray();
              // Header-only entries do not count towards msgSize.
              msgSize+=currentLength;
            }
          }
          catch(IOException e){
            Log.error(e);
            unread.add(ml);
          }
        }
        // Checked after each message, so the one that crosses the limit is still returned; e.g.
        // sizes 40, 50, 30 with limit 80 stop after the second, with sizeReachedIndex 2.
        if(msgSize>MemoryCounter.getHeapMaxSize()){
          sizeReachedIndex=i+1;
          break;
        }
      }
      boolean delete = deleteAfterRead;
      if(delete){
        // Only messages the loop reached are flagged; later ones stay for the next read.
        if(sizeReachedIndex>=messages.length){
          inbox.setFlags(messages, new Flags(Flags.Flag.DELETED), true);
        }
        else{
          Message[] processedMsgs = new Message[sizeReachedIndex];
          System.arraycopy(messages,0,processedMsgs,0,sizeReachedIndex);
          inbox.setFlags(processedMsgs, new Flags(Flags.Flag.DELETED), true);
        }
        // Clearing DELETED again keeps messages that failed to copy on the server.
        for(int i=0;i<unread.size();i++)
          ((Message)unread.get(i)).setFlag(Flags.Flag.DELETED, false);
      }
      // Passing true expunges the messages flagged DELETED.
      inbox.close(true);
      // Skipped messages leave null slots at the end, so the result is trimmed to index entries.
      if(index<messages.length){
        byte[][] dest=new byte[index][];
        System.arraycopy(msgs,0,dest,0,index);
        return dest;
      }
      else
        return msgs;
    }
    catch(MessagingException e){
      String errorMsg;
      if(store==null)
        errorMsg=decode("");
      else
        errorMsg=decode("");
      errorMsg=errorMsg+buildServerAddress()+
          decode("") + (System.currentTimeMillis()-startTime);

      throw new MailException(errorMsg,e);
    }
    finally{
      closeStore(store);
    }
  }

  /**
   * Keeps only headers whose names equal one of two fixed names, each as "name: value" plus CRLF.
   * It then appends a line, a blank line ending the header block, and fixed body text, encoded
   * with the platform default charset.
   */
  private byte[] buildHeaderBytes(Enumeration e) {
    StringBuffer headerBuf=new StringBuffer();
    while(e.hasMoreElements()){
      Header header=(Header)e.nextElement();
      String name=header.getName();
      if(decode("").equals(name)
          ||decode("").equals(name)){
        headerBuf.append(name).append(':').append(' ')
                 .append(header.getValue()).append('\r').append('\n');
      }
    }
    headerBuf.append(decode("")).append('\r')
             .append('\n').append('\r').append('\n');
    headerBuf.append(decode(""));
    return headerBuf.toString().getBytes();
  }

  /**
   * A missing provider is logged with the load locations of codeSourceClass and the Session class.
   * Other MessagingExceptions close any partly opened store and propagate.
   */
  private Store connectStore() throws MailException,MessagingException {
    if(session==null||initError!=null)
      throw initError;
    Store store=null;
    try{
      store=session.getStore();
      store.connect();
      return store;
    }catch(NoSuchProviderException ex){
      Log.error(new StringBuffer(decode("")+System.getProperty(decode("")))
          .append(decode(""))
          .append((codeSourceClass==null?(codeSourceClass=classForName(decode(""))):codeSourceClass)
              .getProtectionDomain().getCodeSource().getLocation())
          .append(System.getProperty(decode("")))
          .append(decode(""))
          .append(session.getClass().getProtectionDomain().getCodeSource().getLocation())
          .toString());
      throw new MailException(decode("")+buildServerAddress(),ex);
    }catch(MessagingException e){
      closeStore(store);
      throw e;
    }
  }

  /**
   * Joins host, a separator and port; the port key is built around the stored protocol.
   */
  private String buildServerAddress() {
    String protocol=properties.getProperty(decode(""));
    String serverPort=properties.getProperty(decode("")+protocol+decode(""));
    String mailHost=properties.getProperty(decode(""));
    return new StringBuffer(mailHost).append(decode(""))
                   .append(serverPort).toString();
  }

  /**
   * Close failures are printed, not thrown, so a finally block does not replace the exception
   * already in flight.
   */
  private void closeStore(Store store) {
    if(store!=null)
      try{
        store.close();
      }catch(Throwable th){
        th.printStackTrace();
      }
  }

  /**
   * Runs one read with fixed properties and prints the elapsed milliseconds; the messages are
   * discarded.
   */
  public static void main(String[] args) throws Exception{
    Properties props=new Properties();
    props.setProperty(decode(""),decode(""));
    props.setProperty(decode(""),decode(""));
    props.setProperty(decode(""),decode(""));
    props.setProperty(decode(""),decode(""));
    props.setProperty(decode(""),decode(""));
    props.setProperty(decode(""),decode(""));
    props.setProperty(decode(""),decode(""));

    long currentTime=System.currentTimeMillis();
    MailBox mbox=new MailBox(props);
    mbox.read();
    System.out.println(decode("")+(System.currentTimeMillis()-currentTime));
  }

  static Class classForName(String className){
    try{
      return Class.forName(className);
    }catch(ClassNotFoundException e){
      // Converts the checked ClassNotFoundException into an error that keeps it as cause.
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
  }

  /**
   * XORs character i with the key at position i mod 5 in a five-key cycle; output length equals
   * input length, and applying it twice gives back the input.
   */
  private static String decode(String s){
    char[] chars=s.toCharArray();
    for(int i=0;i<chars.length;i++){
      int key;
      switch(i%5){
        case 0:
          key=34;
          break;
        case 1:
          key=33;
          break;
        case 2:
          key=10;
          break;
        case 3:
          key=23;
          break;
        default:
          key=80;
          break;
      }
      chars[i]=(char)(chars[i]^key);
    }
    return new String(chars);
  }

}
