/*
 * Renders grouped bar counts into an in-memory RGB image and writes it as PNG. The setters store
 * the caption, footnote, data, labels, legend and size. createImage lays out the caption,
 * footnote, legend and axes from font metrics, then scales each bar against the largest count.
 * print draws the image only on first use, so settings changed after that show only after an
 * explicit createImage call.
 */
package com.normenix.bean;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Bar chart of report counts, drawn into an image (no display needed).
 * The data is a list of groups, each with one bar per series; the legend names
 * the series (or, for a single row of counts, the bars).
 */
public class ReportChart {
	private static final int DEFAULT_WIDTH = 600;
	private static final int DEFAULT_HEIGHT = 400;
	/**
	 * Bar and legend colors, reused cyclically when there are more series or groups than entries.
	 */
	private static final Color[] COLORS = {
		new Color(0x33, 0x66, 0xcc), new Color(0xdc, 0x39, 0x12), new Color(0xff, 0x99, 0x00),
		new Color(0x10, 0x96, 0x18), new Color(0x99, 0x00, 0x99), new Color(0x00, 0x99, 0xc6),
		new Color(0xdd, 0x44, 0x77), new Color(0x66, 0xaa, 0x00), new Color(0xb8, 0x2e, 0x2e),
		new Color(0x31, 0x63, 0x95)
	};

	private String caption;
	private String footnote;
	private int[][] data;
	private String[] footnotes;
	private String[] legend;
	private boolean colorByGroup;
	private int totalWidth;
	private int totalHeight;
	private BufferedImage image;

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setFootnote(String footnote) {
		this.footnote = footnote;
	}

	// data[group][series], one footnote under each group
	public void setData(int[][] data, String[] footnotes) {
		this.data = data;
		this.footnotes = footnotes;
		// Multi-series data colors each bar by its series index, matching the legend entries.
		this.colorByGroup = false;
	}

	// one bar for each footnote
	public void setData(int[] data, String[] footnotes) {
		// Each count becomes a one-bar group, and colorByGroup gives every bar its own color so
		// the legend can name the bars.
		this.data = new int[data.length][];
		for (int i = 0; i < data.length; i++) {
			this.data[i] = new int[] {data[i]};
		}
		this.footnotes = footnotes;
		this.colorByGroup = true;
	}

	public void setLegend(String[] legend) {
		this.legend = legend;
	}

	public void setTotalWidth(int width) {
		this.totalWidth = width;
	}

	public void setTotalHeight(int height) {
		this.totalHeight = height;
	}

	public String getMIMEType() {
		return "image/png";
	}

	public void createImage() {
		int width = totalWidth > 0 ? totalWidth : DEFAULT_WIDTH;
		int height = totalHeight > 0 ? totalHeight : DEFAULT_HEIGHT;
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(Color.white);
			g.fillRect(0, 0, width, height);
			g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
			FontMetrics fm = g.getFontMetrics();
			int line = fm.getHeight();

			int groups = data == null ? 0 : data.length;
			int series = 1;
			int max = 0;
			for (int i = 0; i < groups; i++) {
				// series is the longest row and at least 1, so barWidth never divides by zero; max
				// stays 0 for empty or all-zero data.
				series = Math.max(series, data[i].length);
				for (int j = 0; j < data[i].length; j++) {
					max = Math.max(max, data[i][j]);
				}
			}

			// caption on top, footnote at the bottom, legend on the right
			int top = 10;
			g.setColor(Color.black);
			if (caption != null) {
				g.drawString(caption, Math.max(5, (width - fm.stringWidth(caption)) / 2), top + fm.getAscent());
				top += line + 5;
			}
			int bottom = height - 10;
			if (footnote != null) {
				g.drawString(footnote, 5, bottom - fm.getDescent());
				bottom -= line + 5;
			}
			int right = width - 10;
			int legendCount = legend == null ? 0 : legend.length;
			if (legendCount > 0) {
				int legendWidth = 0;
				for (int k = 0; k < legendCount; k++) {
					legendWidth = Math.max(legendWidth, fm.stringWidth(String.valueOf(legend[k])));
				}
				// The legend column takes the widest label plus a swatch and a gap, but never more
				// than a third of the width; the plot's right edge moves left by that much.
				legendWidth = Math.min(legendWidth + line + 5, width / 3);
				right -= legendWidth;
				for (int k = 0; k < legendCount; k++) {
					int y = top + k * line;
					g.setColor(COLORS[k % COLORS.length]);
					g.fillRect(right + 10, y + 2, line - 4, line - 4);
					g.setColor(Color.black);
					g.drawString(String.valueOf(legend[k]), right + 10 + line, y + fm.getAscent());
				}
			}

			// axes with the largest count on the y axis
			String maxLabel = String.valueOf(max);
			// The left margin is the max label's width plus 15 pixels, so the label fits left of
			// the y axis.
			int left = 10 + fm.stringWidth(maxLabel) + 5;
			// One text line under the axis is kept free for the group footnotes.
			int axisBottom = bottom - line;
			g.setColor(Color.black);
			g.drawLine(left, top, left, axisBottom);
			g.drawLine(left, axisBottom, right, axisBottom);
			g.drawString(maxLabel, left - 5 - fm.stringWidth(maxLabel), top + fm.getAscent());
			g.drawString("0", left - 5 - fm.stringWidth("0"), axisBottom);

			if (groups > 0) {
				int plotHeight = Math.max(1, axisBottom - top);
				double groupWidth = (double) (right - left) / groups;
				// Each group keeps 10% empty on both sides and shares 80% among the series; e.g.
				// 500 pixels over 5 groups of 2 series give groupWidth 100 and barWidth 40, and
				// bar j of group i starts at left + i*100 + 10 + j*40.
				double barWidth = groupWidth * 0.8 / series;
				for (int i = 0; i < groups; i++) {
					int x0 = left + (int) (i * groupWidth + groupWidth * 0.1);
					for (int j = 0; j < data[i].length; j++) {
						// Heights scale linearly, with max as the full plot height, and the long
						// product avoids int overflow; e.g. a count of 20 with max 50 on a
						// 300-pixel plot gives 20*300/50 = 120.
						int barHeight = max == 0 ? 0 : (int) ((long) data[i][j] * plotHeight / max);
						g.setColor(COLORS[(colorByGroup ? i : j) % COLORS.length]);
						// Bars are at least one pixel wide and give up one pixel to separate
						// neighbours.
						g.fillRect(x0 + (int) (j * barWidth), axisBottom - barHeight, Math.max(1, (int) barWidth - 1), barHeight);
					}
					// A missing or empty footnote leaves the group unlabeled; a label is centered
					// under its group.
					String label = (footnotes != null && i < footnotes.length) ? footnotes[i] : null;
					if (label != null && label.length() != 0) {
						g.setColor(Color.black);
						int x = left + (int) (i * groupWidth + (groupWidth - fm.stringWidth(label)) / 2);
						g.drawString(label, x, axisBottom + fm.getAscent() + 2);
					}
				}
			}
		} finally {
			g.dispose();
		}
	}

	public void print(OutputStream out) throws IOException {
		if (image == null) {
			createImage();
		}
		ImageIO.write(image, "png", out);
		out.flush();
	}
}
