/*
 * Checks that toSqlDate matches Timestamp.toString in the local zone without the fraction, so the
 * 123 milliseconds are dropped.
 */
package com.normenix.util;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.Date;

import org.junit.Test;

public class DateParserTest {

	@Test
	public void sqlDateHasNoFractionOfSeconds() throws Exception {
		Date date = new Date(1700000000123L);
		String full = new Timestamp(date.getTime()).toString();
		assertEquals(full.substring(0, full.indexOf('.')), DateParser.toSqlDate(date));
	}
}
