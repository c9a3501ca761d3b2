package com.normenix.install;

/**
 * A key and the value shown for it, as read from a key=value list.
 */
class Pair {
	public String key;
	public String value;

	Pair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String toString() {
		return value;
	}
}
