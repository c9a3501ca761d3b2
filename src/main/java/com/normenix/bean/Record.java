/*
 * Base for Issue and Trail records. Subclasses supply the owning Project and raw field access, and
 * this class turns raw stored values into edit, display, link and sort forms. For each field it
 * looks up the definition in the project and branches on the field's type. URL fields hold several
 * delimiter-separated tokens, each optionally of the form "label:url". splitToken parses each
 * token, and getDisplay, getLink and get4Sorting reassemble the parts.
 */
package com.normenix.bean;

import com.normenix.util.DateFormater;
import com.normenix.util.Field;
import com.normenix.util.HtmlParser;
import com.normenix.util.NumberFormater;
import com.normenix.util.StringUtil;
import com.normenix.util.URLEncoder;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * This is a base class for Issue and Trail classes.
 * 
 */
public abstract class Record implements Serializable {
	private int id;

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public abstract Project getProject();

	public abstract String get(String fieldName);

	public abstract void set(String fieldName, String fieldValue);

	/**
	 * Returns null for a null name or a field the project does not define; getFieldNoCreate does
	 * not add a definition.
	 */
	public String getDefault(String fieldName) {
		String fieldValue = null;
		Field field;
		if (fieldName != null && (field = getProject().getFieldNoCreate(fieldName)) != null) {
			fieldValue = field.getDefault();
		}
		return fieldValue;
	}

	/**
	 * Only date and number fields are converted; other values and null come back unchanged.
	 */
	public String getEdit(String fieldName) {
		String fieldValue = get(fieldName);

		if (fieldValue != null) {
			Field field = getProject().getField(fieldName);
			if (field.isDateField()) {
				fieldValue = DateFormater.formatEdit(fieldValue);
			} else if (field.isNumberField()) {
				fieldValue = NumberFormater.db2ui(fieldValue);
			}
		}
		return fieldValue;
	}

	public String getDisplay(String fieldName) {
		return getDisplay(getProject(), fieldName, get(fieldName));
	}

	/**
	 * User values become full names via the project's access data. URL tokens join as "label: url,
	 * ..." and tokens without a label show only the url. If the value has no tokens, sb stays null
	 * and the original value is returned.
	 */
	public static String getDisplay(Project config, String fieldName, String value) {
		if (value != null) {
			Field field = config.getField(fieldName);
			if (field.isUserField()) {
				Access access = config.getAccess();
				value = access.getFullname(value);
			} else if (field.isDateField()) {
				value = DateFormater.format(value);
			} else if (field.isNumberField()) {
				value = NumberFormater.db2ui(value);
			} else if (field.isURLField()) {
				StringBuffer sb = null;
				StringTokenizer tokens = new StringTokenizer(value, decodeString(""));
				while (tokens.hasMoreTokens()) {
					String[] items = splitToken(tokens.nextToken(), false);
					if (sb == null) {
						sb = new StringBuffer();
					} else {
						sb.append(',').append(' ');
					}
					if (items[1] != null) {
						sb.append(items[1]).append(':').append(' ');
					}
					sb.append(items[0]);
				}
				if (sb != null) {
					value = sb.toString();
				}
			}
		}
		return value;
	}

	/**
	 * A null or empty value yields "" rather than null. Because splitToken runs with forLink set,
	 * a token with no label uses its url as the label. The assembled markup passes through
	 * HtmlParser.sanitizeOut before it is returned.
	 */
	public String getLink(String fieldName) {
		String fieldValue = get(fieldName);
		if (fieldValue != null && fieldValue.length() > 0) {
			StringBuffer sb = null;
			StringTokenizer tokens = new StringTokenizer(fieldValue, decodeString(""));
			while (tokens.hasMoreTokens()) {
				String[] items = splitToken(tokens.nextToken(), true);
				if (sb == null) {
					sb = new StringBuffer();
				} else {
					sb.append(',').append(' ');
				}
				sb.append(decodeString("")).append(items[0]);
				// Relative targets close the opening tag directly, while other targets get an
				// extra attribute string first.
				if (isRelative(items[0])) {
					sb.append('"').append('>');
				} else {
					sb.append(decodeString(""));
				}
				sb.append(items[1]).append(decodeString(""));
			}
			if (sb != null) {
				fieldValue = sb.toString();
			}
			fieldValue = HtmlParser.sanitizeOut(fieldValue);
		} else {
			fieldValue = "";
		}
		return fieldValue;
	}

	/**
	 * Matches getDisplay for user and URL fields, but leaves date and number values in stored form
	 * so they compare in that form.
	 */
	public String get4Sorting(String fieldName) {
		String fieldValue = get(fieldName);
		if (fieldValue != null) {
			Project config = getProject();
			Field field = config.getField(fieldName);

			if (field.isUserField()) {
				Access access = config.getAccess();
				fieldValue = access.getFullname(fieldValue);
			} else if (field.isURLField()) {
				StringBuffer sb = null;
				StringTokenizer tokens = new StringTokenizer(fieldValue, decodeString(""));
				while (tokens.hasMoreTokens()) {
					String[] items = splitToken(tokens.nextToken(), false);
					if (sb == null) {
						sb = new StringBuffer();
					} else {
						sb.append(',').append(' ');
					}

					if (items[1] != null) {
						sb.append(items[1]).append(':').append(' ');
					}
					sb.append(items[0]);
				}
				if (sb != null) {
					fieldValue = sb.toString();
				}
			}
		}
		return fieldValue;
	}

	/**
	 * @return fieldName[0] -> URL, fieldName[1] -> text
	 */
	private static String[] splitToken(String fieldValue, boolean forLink) {
		String[] fieldName = new String[2];
		int idx = fieldValue.indexOf(':');
		// Splits at the first colon unless the first match of the decoded marker starts at that
		// colon. For example, "Spec: 42" gives url "42" and label "Spec".
		if (idx != -1 && fieldValue.indexOf(decodeString("")) != idx) {
			fieldName[0] = fieldValue.substring(idx+1);
			fieldName[1] = fieldValue.substring(0, idx);
		} else {
			fieldName[0] = fieldValue;
			if (forLink) {
				fieldName[1] = fieldValue;
			} else {
				fieldName[1] = null;
			}
		}
		fieldName[0] = fieldName[0].trim();
		// Numeric targets get a prefix only when building a link. Other targets are URL-encoded if
		// they contain a space, and get a prefix if isRelative says so.
		if (StringUtil.isNumber(fieldName[0])) {
			if (forLink) {
				fieldName[0] = decodeString("") + fieldName[0];
			}
		} else {
			if (fieldName[0].indexOf(' ') != -1) {
				fieldName[0] = URLEncoder.encode(fieldName[0]);
			}
			if (isRelative(fieldName[0])) {
				fieldName[0] = decodeString("") + fieldName[0];
			}
		}
		return fieldName;
	}

	/**
	 * Relative means the marker is absent or first found after index 8; for example, a match at
	 * index 9 counts as relative.
	 */
	private static boolean isRelative(String url) {
		int idx = url.indexOf(decodeString(""));
		if (idx == -1 || idx > 8) {
			return true;
		}
		return false;
	}

	/**
	 * Same position-keyed XOR as in QuickAction but with different keys, so strings from one class
	 * cannot be decoded by the other.
	 */
	private static String decodeString(String input) {
		char[] data = input.toCharArray();
		int dataLen = data.length;
		int i = 0;
		while (i < dataLen) {
			switch(i % 5) {
				case 0:
					data[i] ^= 51;
					break;
				case 1:
					data[i] ^= 55;
					break;
				case 2:
					data[i] ^= 90;
					break;
				case 3:
					data[i] ^= 121;
					break;
				default:
					data[i] ^= 30;
			}
			i++;
		}
		return new String(data);
	}
}
