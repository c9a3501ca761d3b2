/*
 * Keeps drawing values from Sequence.getLast and ends the whole JVM with status -1 the first time
 * a value repeats. The set given to the constructor holds every value seen, so several monitors
 * sharing one set also catch repeats across their threads. Each pass prints the thread and value,
 * then pauses.
 */
package com.normenix.persistence;

import java.util.HashSet;

class SequenceMonitor implements Runnable {

    private final HashSet seenValues;

    SequenceMonitor(HashSet hashset) {
        seenValues = hashset;
    }

    public void run() {
        try {
            System.out.println(new StringBuffer().append(decodeString("")).append(Thread.currentThread()).toString());
            do {
                int seq = Sequence.getLast(decodeString(""));
                Integer value = new Integer(seq);
                if(seenValues.contains(value))
                {
                    System.out.println((new StringBuffer()).append(decodeString(""))
                        .append(seq).toString());
                    System.out.println((new StringBuffer()).append(decodeString(""))
                        .append(seenValues.size()).toString());
                    // System.exit stops every thread in the process, not just this monitor.
                    System.exit(-1);
                }
                seenValues.add(value);
                System.out.println(new StringBuffer().append(Thread.currentThread()).append("").append(seq).toString());
                // Math.random() lies in [0, 1), so the pause is 0 to 999 ms.
                Thread.sleep((long)(1000D * Math.random()));
            } while(true);
        }
        catch(Exception ex)
        {
            // Any exception, such as an interrupt during sleep, ends the loop here without exiting
            // the JVM.
            ex.printStackTrace();
        }
    }

    /**
     * Decodifica as constantes de texto cifradas; o primeiro caractere é sempre processado
     */
    private static String decodeString(String code) {
        char[] chars = code.toCharArray();
        int n = chars.length;
        int i = 0;
        while (i < n) {
            int key;
            // The XOR key repeats every five characters; for example, positions 0 and 5 share a
            // key.
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 14;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }

}
