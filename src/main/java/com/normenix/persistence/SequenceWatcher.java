/*
 * Repeatedly draws ids from Sequence.getLast, records each in a set handed in at construction, and
 * stops the whole JVM once an id repeats. A random pause separates draws. Any exception ends the
 * loop and is only logged.
 */
package com.normenix.persistence;

import com.normenix.util.log.Log;

import java.util.HashSet;

/**
 * Thread used to test the uniqueness of the sequence generator.
 */
class SequenceWatcher implements Runnable {

	/**
	 * The creator supplies this set, so several watchers may share it and catch repeats across
	 * threads.
	 */
	private final HashSet seenIds;

	SequenceWatcher(HashSet p_seenIds) {
		seenIds = p_seenIds;
	}

	public void run() {
		try {
			String l_string = decode("");
			System.out.println(l_string + Thread.currentThread());
			while (true) {
				int l_nextId = Sequence.getLast(decode(""));
				Integer l_integer = new Integer(l_nextId);
				if (seenIds.contains(l_integer)) {
					System.out.println(decode("") + l_nextId);
					System.out.println(decode("") + seenIds.size());
					// A repeat halts the whole JVM with a non-zero status, not just this thread.
					System.exit(0xffffffff);
				}
				else {
					seenIds.add(l_integer);
				}
				// Waits from 0 to just under 1000 ms.
				Thread.sleep((long) (Math.random() * 1000D));
			}
		}
		catch (Exception l_exception) {
			// This includes an interrupt during sleep; the thread then returns.
			Log.info(l_exception);

		}
	}

	/**
	 * Removes the XOR masking from a stored string.
	 */
	private static String decode(String p_string) {
		char[] l_chars = p_string.toCharArray();
		for (int i = 0, j = l_chars.length; i < j; i++) {
			int l_mask;
			// Each char is XORed with one of five masks picked by i % 5. Decoding again with the
			// same masks restores the input.
			switch (i % 5) {
				case 0:
					l_mask = 0x24;
					break;
				case 1:
					l_mask = 0x60;
					break;
				case 2:
					l_mask = 0x48;
					break;
				case 3:
					l_mask = 0x32;
					break;
				default:
					l_mask = 0x3e;
					break;
			}
			l_chars[i] = (char) (l_chars[i] ^ l_mask);
		}
		return new String(l_chars);
	}

}
