/*
 * Produces identifiers made of the current time in milliseconds followed by a shared counter
 * value. getId delegates to getIdAsStringBuffer, which, when StringUtil.flag is 0, resolves a
 * class by name through loadClass on first use, caches it in lockClass and synchronizes on it so
 * that reading and advancing the static counter happen as one step.
 */
package com.normenix.util;

public class IdGenerator {
    /**
     * Shared by every caller in the process; it is read and written only inside the synchronized
     * block.
     */
    private static int counter = 0;
    
    static Class lockClass;
    
    public static final String getId() {
        return IdGenerator.getIdAsStringBuffer(0).toString();
    }
    
    public static final StringBuffer getIdAsStringBuffer(int spare) {
        int flag = StringUtil.flag;
        Class lock = lockClass;
        if (flag == 0) {
            if (lock == null) {
                // Class.forName runs only on the first call; later calls reuse the class cached in
                // lockClass.
                lock = IdGenerator.loadClass(IdGenerator.decodeString(""));
                lockClass = lock;
            } else {
                lock = lockClass;
            }
        }
        long counterCopy;
        synchronized (lock) {
            int current = counter;
            int next = 999999;
            // The limit is checked before incrementing, so 999999 is still handed out and leaves
            // counter at 1000000; the next call resets it to 0, returns 0 and stores 1.
            if (flag == 0) {
                // the sequence wraps around after 999999
                if (current > next) counter = 0;
                current = counter;
                next = current + 1;
            }
            counter = next;
            counterCopy = current;
        } 
        long now = System.currentTimeMillis();
        // A capacity of 19 fits a 13-digit millisecond time plus up to six counter digits, and
        // spare reserves room for text the caller appends. The counter is not zero-padded, so
        // counter 7 adds one digit and counter 123456 adds six.
        return (new StringBuffer(19 + spare))
                .append(now)
                .append(counterCopy);
    }
    
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException exception) {
            // A missing class surfaces as an Error with the original exception kept as its cause,
            // so callers need not handle a checked exception.
            throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(exception);
        } 
    }

    // XOR-decodes an obfuscated string constant
    private static String decodeString(String input) { char[] array = input.toCharArray(); int length = array.length; for (int n = 0, i = ( (length != 1) ? 1 : 0); ; ) { if (i != 0) { if (n < length) { i = 0; continue; } return new String(array); }  char[] array2 = array; int n2 = n; while (true) { int n3 = 0; switch (n % 5) { case 0: n3 = 67; break; case 1: n3 = 116; break; case 2: n3 = 88; break; case 3: n3 = 68; break; default: n3 = 39; break; }  array2[n2] = (char)(array2[n2] ^ n3); n++; if (length != 0) { i = 1; break; }  array2 = array; n2 = length; }  } } 
}
