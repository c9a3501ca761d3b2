/*
 * Renders ReportChart images into memory and decodes them with ImageIO to check the format and
 * pixel size.
 */
package com.normenix.bean;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ReportChartTest {

	/**
	 * createImage has to run before print, which writes the encoded image to the stream, and
	 * ImageIO.read then parses those bytes.
	 */
	private static BufferedImage draw(ReportChart rc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		rc.createImage();
		rc.print(out);
		return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	public void trendChartComesBackAsPngOfTheRequestedSize() throws Exception {
		ReportChart rc = new ReportChart();
		rc.setCaption("trend");
		// A two-dimensional array gives a trend chart with two values per row to match the two
		// legend entries, and empty labels and an all-zero row are accepted.
		rc.setData(new int[][] {{1, 4}, {0, 0}, {3, 2}}, new String[] {"", "x", ""});
		rc.setLegend(new String[] {"open", "closed"});
		rc.setTotalWidth(320);
		rc.setTotalHeight(200);
		rc.setFootnote("note");
		BufferedImage image = draw(rc);
		assertEquals("image/png", rc.getMIMEType());
		assertEquals(320, image.getWidth());
		assertEquals(200, image.getHeight());
	}

	@Test
	public void distributionChartWithoutSizeTakesTheDefaultSize() throws Exception {
		ReportChart rc = new ReportChart();
		// A one-dimensional array gives a distribution chart, and with no size set the image comes
		// out 600 by 400.
		rc.setData(new int[] {5, 0, 7}, new String[] {"a", "b", "c"});
		rc.setLegend(new String[] {"A", "B", "C"});
		BufferedImage image = draw(rc);
		assertEquals(600, image.getWidth());
		assertEquals(400, image.getHeight());
	}
}
