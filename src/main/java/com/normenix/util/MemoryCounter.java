package com.normenix.util;

/**
 * Provides runtime memory information.
 */

public class MemoryCounter {

	private static long heapMaxSize;

static {
	int ratio = SystemProperties.getPropertyAsInteger(
			decryptString(""), 10);

	try {
		heapMaxSize = Runtime.getRuntime().maxMemory() / ratio;
	} catch (Throwable t) {
		// fall back to a fixed heap size
		heapMaxSize = 256000000L / ratio;
	}
}

	/**
	 * Returns the maximum heap size divided by the configured ratio.
	 */

	public static long getHeapMaxSize() {
		return heapMaxSize;
	}

	/**
	 * Returns the current runtime memory information.
	 */

	public static long[] getMemory() {
		Runtime r = Runtime.getRuntime();

		r.gc();

		long[] ret = new long[3];

		ret[0] = r.maxMemory();
		ret[1] = r.totalMemory();
		ret[2] = r.totalMemory() - r.freeMemory();

		return ret;
	}

	private static String decryptString(String value) {
		char[] chars = value.toCharArray();

		int max = chars.length;

		for (int i = 0; i < max; i++) {
			char c = chars[i];

			switch (i % 5) {
				case 0:
					chars[i] = (char)(c ^ 0x22); break;
				case 1:
					chars[i] = (char)(c ^ 0x1c); break;
				case 2:
					chars[i] = (char)(c ^ 0x58); break;
				case 3:
					chars[i] = (char)(c ^ 0x9); break;
				default:
					chars[i] = (char)(c ^ 0x38); break;
			}
		}

		return new String(chars);
	}

}
