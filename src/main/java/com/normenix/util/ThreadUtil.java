/*
 * Runs tasks either on a fixed thread pool or on plain threads sharing one generated name, and
 * shuts down whichever was used. The static block decides: a pool size property of 0 becomes 6, a
 * positive size creates a pool, and otherwise no pool exists and a random name like "T40719" is
 * made instead. startNewThread and cleanupChildThreads branch on that same executor field.
 * cleanupThreadLocals uses reflection on each thread's internal fields to clear entries whose key
 * is in a given array, using getAllThreads to find threads.
 */
package com.normenix.util;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ThreadUtil {

    /**
     * Set only when executor is null; findThreadsByName is reached only on that branch.
     */
    private static String poolThreadName = null;

    private static ExecutorService executor = null;

    static {
		try{
			int nPoolSize=SystemProperties.getPropertyAsInteger(decodeString(""),-1);
            // The default of -1 leaves executor null, so plain threads are used.
            if (nPoolSize==0)nPoolSize = 6;
			if (nPoolSize>0)executor = Executors.newFixedThreadPool(nPoolSize);
		}catch(Error e){}
		if (executor==null){
            final Random r = new Random();
            StringBuffer sb = new StringBuffer(6);
            sb.append('T');
            // 'T' plus five random digits gives a six-character name.
            while(sb.length()<6){
                sb.append((char)('0'+r.nextInt(10)));
            }
            poolThreadName = sb.toString();
		}
    }

    public static void cleanupThreadLocals(ThreadLocal[] locals) throws NoSuchFieldException, ClassNotFoundException, IllegalArgumentException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        Thread[] _threads = getAllThreads();
        for (int n = 0; n < _threads.length; n++)
        {
            Thread thread = _threads[n];
            // getAllThreads leaves null slots after the enumerated threads, so the first null ends
            // the loop.
            if(thread==null){
                break;
            }
            cleanupThreadLocals(thread, locals);
        }
    }

    public static void cleanupThreadLocals(Thread thread, ThreadLocal[] locals)
    throws NoSuchFieldException, ClassNotFoundException, IllegalArgumentException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        // The reflected class is looked up once and cached in threadClass.
        if (threadClass == null) threadClass = loadClass(decodeString(""));

        java.lang.reflect.Field threadLocalsField = threadClass.getDeclaredField(decodeString(""));
        threadLocalsField.setAccessible(true);
        Object threadLocalTable = threadLocalsField.get(thread);

        // A thread with no table of locals has nothing to clear.
        if(threadLocalTable==null) return;

        java.lang.reflect.Field tableField = Class.forName(decodeString("")).getDeclaredField(decodeString(""));
        tableField.setAccessible(true);
        Object table = tableField.get(threadLocalTable);

        // java.lang.reflect.Array reads the table without knowing its element type at compile
        // time.
        int threadLocalCount = Array.getLength(table);
        for (int i = 0; i < threadLocalCount; i++)
        {
            Object entry = Array.get(table, i);
            if (entry != null)
            {
                Class entryClass=entry.getClass();
                // The method named by decodeString is called with no arguments to get each entry's
                // key, which containsLocal compares against locals.
                Object threadLocal = entryClass.getMethod(decodeString(""), (Class[]) null).invoke(entry, (Object[])null);
                if (containsLocal(locals, threadLocal))
                {
                    java.lang.reflect.Field valueField = entryClass.getDeclaredField(decodeString(""));
                    valueField.setAccessible(true);
                    // Both the entry's value and the table slot are nulled, so the entry no longer
                    // holds its value.
                    valueField.set(entry, null);
                    Array.set(table, i, null);
                }
            }
        }
    }

    public static void startNewThread(Runnable runnable){
        if (executor==null){
            new Thread(runnable,poolThreadName).start();
        }else{
            executor.execute(runnable);
        }
    }

    public static void cleanupChildThreads(){
        if(executor==null){
            final Thread[] threads = findThreadsByName();

            if (threads!=null && threads.length!=0){
                int count=0;
                // At most 100 rounds; each interrupts every live thread not already interrupted,
                // then sleeps 1 ms if any were still alive, giving roughly 100 ms at most.
                for(boolean threadAlive=true;(100>count++) && threadAlive;){
                    threadAlive=false;
                    for(int i=0; i<threads.length; i++){
                        final Thread t = threads[i];
                        if (t==null)continue;
                        if (t.isAlive()){
                            threadAlive=true;
                            if(!t.isInterrupted())
                                t.interrupt();
                        }
                    }
                    if(threadAlive){
                        try{
                            Thread.sleep(1);
                        }catch(InterruptedException ie){}
                    }
                }
            }
        }else{
            executor.shutdown();
            try {
                // Waits up to 60 s for queued tasks, then forces shutdownNow and waits another 60
                // s.
                if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                    executor.awaitTermination(60, TimeUnit.SECONDS);
                }
              } catch (InterruptedException ie) {
                executor.shutdownNow();
                // Restores the interrupt flag cleared by the caught InterruptedException.
                Thread.currentThread().interrupt();
              }
        }
    }

    /**
     * Matching threads are packed into the front of the same array, which is fine because count
     * never passes i; returns null when none match.
     */
    private static Thread[] findThreadsByName() {
        final Thread[] threads =getAllThreads();
        int count=0;
        for(int i=0; i<threads.length; i++){
            final Thread t = threads[i];
            if (t==null)break;
            if(poolThreadName.equals(t.getName())){
                threads[count++]=t;
            }
        }
        if (count==0){
            return null;
        }else{
            Thread[] tempThreads = new Thread[count];
            System.arraycopy(threads,0,tempThreads,0,count);
            return tempThreads;
        }
    }



    private static boolean containsLocal(ThreadLocal[] locals, Object threadLocal)
    {
        // A null array matches nothing.
        if (locals == null) return false;
        for (int n = 0; n < locals.length; n++)
        {
            ThreadLocal local = locals[n];
            if (local.equals(threadLocal)) return true;
        }
        return false;
    }

    private static Thread[] getAllThreads()
    {
        ThreadGroup parentGroup, rootGroup = null;

        // Traverse the ThreadGroup tree to the root group
        rootGroup = Thread.currentThread().getThreadGroup();
        while ((parentGroup = rootGroup.getParent()) != null)
        {
            rootGroup = parentGroup;
        }

        int aThreadCount;
        Thread[] disposableThreads;
        int enumIntThreads;

        aThreadCount = rootGroup.activeCount() * 2;
        disposableThreads = new Thread[aThreadCount];

        enumIntThreads = rootGroup.enumerate(disposableThreads);
        while (enumIntThreads != 0 && enumIntThreads == disposableThreads.length)
        {
            aThreadCount *= 2;
            disposableThreads = new Thread[aThreadCount];
            enumIntThreads = rootGroup.enumerate(disposableThreads);
        }
        // The whole buffer is returned, including null slots beyond the enumerated count.
        return disposableThreads;
    }

    static Class threadClass=null;
    
	static Class loadClass(String name) {
		Class clazz = null;
		try{
			try{
				clazz = Class.forName(name);
			}catch(ClassNotFoundException e){
				// A missing class becomes a NoClassDefFoundError with the original exception as
				// its cause.
				throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
			}
		}catch(Throwable x){
			throw rethrow(x);
		}
		return clazz;
	}
	
	
	// Restores an obfuscated string literal by XOR with a five-value key.
	private static String decodeString(String x){
		char[] z = x.toCharArray();
		int i = 0;
		while (i < z.length) {
			int key;
			// Same position-based key cycle as the other helpers, with this class's own five keys.
			switch (i % 5) {
			case 0:
				key = 33;
				break;
			case 1:
				key = 81;
				break;
			case 2:
				key = 76;
				break;
			case 3:
				key = 78;
				break;
			default:
				key = 46;
				break;
			}
			z[i] = (char) (z[i] ^ key);
			i++;
		}
		return new String(z);
	}
	
	/**
	 * The unchecked cast to T lets any Throwable, checked or not, leave without a throws clause;
	 * the RuntimeException return type only allows callers to write throw rethrow(x), since it
	 * never returns.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable x)throws T{
		throw (T)x;
	}    
}
