/*
 * Checks that isHtml rejects text whose angle brackets or slash form no tag.
 */
package com.normenix.util;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class HtmlParserTest {

	@Test
	public void textWithoutTagsOrSlashesIsNoHtml() {
		assertFalse(HtmlParser.isHtml("1 < 2 and 3 > 2"));
		assertFalse(HtmlParser.isHtml("either/or"));
	}
}
