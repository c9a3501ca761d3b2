package com.normenix.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ReminderTest {

	@Test
	public void actionParamsAreReadFromTheEntryOfTheActionClass() {
		Reminder reminder = new Reminder("p", "r");
		reminder.setActions(new ArrayList(Arrays.asList(new String[] {
				"boss@example.com", "com.normenix.service.SetResponsibleX|nobody",
				"com.normenix.service.SetResponsible|jdoe|x", "com.normenix.service.Other"})));
		assertArrayEquals(new String[] {"jdoe", "x"}, reminder.getActionParams("com.normenix.service.SetResponsible"));
		assertArrayEquals(new String[0], reminder.getActionParams("com.normenix.service.Other"));
		assertNull(reminder.getActionParams("com.normenix.service.Missing"));
	}
}
