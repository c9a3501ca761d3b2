/*
 * Checks how Reminder looks up parameters in its stored action entries. It also checks that the
 * start and close settings survive a round trip through their stored string form.
 */
package com.normenix.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ReminderTest {

	@Test
	public void actionParamsAreReadFromTheEntryOfTheActionClass() {
		Reminder reminder = new Reminder("p", "r");
		// Each entry is a class name followed by pipe-separated parameters. One entry has no pipe,
		// and one has a class name that merely begins with the name looked up.
		reminder.setActions(new ArrayList(Arrays.asList(new String[] {
				"boss@example.com", "com.normenix.service.SetResponsibleX|nobody",
				"com.normenix.service.SetResponsible|jdoe|x", "com.normenix.service.Other"})));
		// Only an exact class-name match counts, so the entry whose name only starts with it is
		// skipped.
		assertArrayEquals(new String[] {"jdoe", "x"}, reminder.getActionParams("com.normenix.service.SetResponsible"));
		// A matching entry without parameters gives an empty array, while no matching entry gives
		// null.
		assertArrayEquals(new String[0], reminder.getActionParams("com.normenix.service.Other"));
		assertNull(reminder.getActionParams("com.normenix.service.Missing"));
	}

	@Test
	public void startAndCloseSettingsAreRestoredFromTheirStoredForm() {
		Reminder saved = new Reminder("p", "r");
		saved.setSdtName("due");
		// The three arguments give one day, which reads back as 1440 minutes in the check below.
		saved.setSdtValue(1, 0, 0);
		saved.setSdtHolidayFlag(1);
		saved.setCdtName("closed");
		saved.setCdtValue(0, 2, 0);
		Reminder loaded = new Reminder("p", "r");
		loaded.setSdt(saved.getSdt());
		loaded.setCdt(saved.getCdt());
		// The start form restores name, value in minutes and holiday flag. The close form is name
		// and minutes, so two hours becomes 120.
		assertEquals("due:1440:1", loaded.getSdtName() + ":" + loaded.getSdtValue() + ":" + loaded.getSdtHolidayFlag());
		assertEquals("closed:120", loaded.getCdt());
	}
}
