/*
 * Shares constants through an interface: a string constant and a fixed palette of twenty RGB
 * colours that implementing or importing code can index.
 */
package com.normenix.util;

import java.awt.Color;

public interface ColorSchemer {
	public static final String RED = "";

	/**
	 * Indices run from 0 to 19; final fixes the array reference, not its slots.
	 */
	public static final Color[] color = {
		new Color(0x3300cc), new Color(0x9900cc), new Color(0x00cc99), new Color(0xcc0099),
		new Color(0xcc9900), new Color(0x0099cc), new Color(0xcc0033), new Color(0x339999),
		new Color(0xff9999), new Color(0x66339b), new Color(0xff33ff), new Color(0x99ff99),
		new Color(0x9999ff), new Color(0x330033), new Color(0xff6633), new Color(0x999933), 
		new Color(0x99ffff), new Color(0x663300), new Color(0x33cc33), new Color(0x990000)
	};
}
