/*
 * Builds a text dump of every live thread and thread group in the JVM, starting from the root
 * group found by climbing parent links from the current thread's group. lists() first counts all
 * threads and groups to form a header line, then listThreadGroup walks the group tree depth-first,
 * adding one line per group and per thread, indented two spaces per level. main prints the
 * resulting lines.
 */
package com.normenix.util;

import java.util.ArrayList;
import java.util.List;

public class ThreadCounter {

	public static String[] lists() {
		ThreadGroup rootGroup = Thread.currentThread().getThreadGroup();
		ThreadGroup parent;
		// The root group is the one whose getParent() returns null, so the walk always ends there.
		while ((parent = rootGroup.getParent()) != null) {
			rootGroup = parent;
		}

		// enumerate fills at most the array's length, so the buffer starts at twice the active
		// estimate, e.g. 5 active threads gives 10 slots.
		int aThreadCount = rootGroup.activeCount() * 2;
		Thread[] disposableThreads = new Thread[aThreadCount];
		int enumIntThreads = rootGroup.enumerate(disposableThreads);
		// A full array may mean threads were cut off, so the size doubles (10, 20, 40...) and
		// enumeration repeats; the != 0 check stops an endless loop when the estimate is 0 and the
		// array is empty.
		while (enumIntThreads != 0
				&& enumIntThreads == disposableThreads.length) {
			aThreadCount = aThreadCount * 2;
			disposableThreads = new Thread[aThreadCount];
			enumIntThreads = rootGroup.enumerate(disposableThreads);
		}

		int aThreadGCount = rootGroup.activeGroupCount() * 2;
		ThreadGroup[] disposableThreadGroups = new ThreadGroup[aThreadGCount];
		int enumIntThreadGroups = rootGroup.enumerate(disposableThreadGroups);
		while (enumIntThreadGroups != 0
				&& enumIntThreadGroups == disposableThreadGroups.length) {
			aThreadGCount = aThreadGCount * 2;
			disposableThreadGroups = new ThreadGroup[aThreadGCount];
			enumIntThreadGroups = rootGroup.enumerate(disposableThreadGroups);
		}
		// enumerate lists only subgroups, so one is added to count the root group itself.
		enumIntThreadGroups++;

		List<String> collector = new ArrayList<String>();
		// The header is decodeString's result followed by "threads/groups", e.g. "…12/4".
		collector.add(new StringBuffer(decodeString("")).append(enumIntThreads).append('/').append(enumIntThreadGroups).toString());
		
		listThreadGroup(collector, rootGroup, 0);

		return (String[]) collector.toArray(new String[] {});
	}

	/**
	 * Uses non-recursive enumerate so each thread is listed only under its own group, then
	 * recurses into direct subgroups with depth + 1.
	 */
	private static void listThreadGroup(List collector,
			ThreadGroup mainGroup, int depth) {

		int aThreadCount = mainGroup.activeCount() * 2;
		Thread[] disposableThreads = new Thread[aThreadCount];
		int enumIntThreads = mainGroup.enumerate(disposableThreads, false);
		while (enumIntThreads != 0
				&& enumIntThreads == disposableThreads.length) {
			aThreadCount = aThreadCount * 2;
			disposableThreads = new Thread[aThreadCount];
			enumIntThreads = mainGroup.enumerate(disposableThreads, false);
		}

		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < depth; j++) {
			sb.append(' ').append(' ');
		}

		// curLen marks the end of the indent prefix so the same buffer can be cut back and reused
		// for the next line.
		int curLen = sb.length();
		collector.add(sb.append(mainGroup).toString());
		sb.delete(curLen, sb.length());

		// Threads get two more spaces than their group line.
		sb.append(' ').append(' ');
		for (int k = 0; k < enumIntThreads; k++) {
			curLen = sb.length();
			collector.add(sb.append(disposableThreads[k]).toString());
			sb.delete(curLen, sb.length());
		}

		int aThreadGCount = mainGroup.activeGroupCount() * 2;
		ThreadGroup[] disposableThreadGroups = new ThreadGroup[aThreadGCount];
		int enumIntThreadGs = mainGroup.enumerate(disposableThreadGroups,
				false);
		while (enumIntThreadGs != 0
				&& enumIntThreadGs == disposableThreadGroups.length) {
			aThreadGCount = aThreadGCount * 2;
			disposableThreadGroups = new ThreadGroup[aThreadGCount];
			enumIntThreadGs = mainGroup.enumerate(disposableThreadGroups,
					false);
		}

		for (int l = 0; l < enumIntThreadGs; l++) {
			listThreadGroup(collector, disposableThreadGroups[l], depth + 1);
		}
	}

	public static void main(String[] args) {
		String[] arthreads = lists();
		for (int i = 0; i < arthreads.length; i++)
			System.out.println(arthreads[i]);
	}
	
	// Restores an obfuscated string literal by XOR with a five-value key.
	private static String decodeString(String x){
		char[] z = x.toCharArray();
		int i = 0;
		while (i < z.length) {
			int key;
			// The key cycles by index mod 5, e.g. index 7 takes case 2 and key 38.
			switch (i % 5) {
			case 0:
				key = 81;
				break;
			case 1:
				key = 64;
				break;
			case 2:
				key = 38;
				break;
			case 3:
				key = 28;
				break;
			default:
				key = 92;
				break;
			}
			z[i] = (char) (z[i] ^ key);
			i++;
		}
		return new String(z);
	}
}
