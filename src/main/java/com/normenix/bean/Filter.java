/*
 * Holds filter values per field, each with an SQL statement template, and turns them into the
 * where, from and calc fragments of a project's query. put stores a normalized field name mapped
 * to {statement, raw text} in fieldMap, and the statement mapped to its value array in valueMap.
 * getConstraint walks fieldMap, binds values or business-day dates into each statement, and sorts
 * the results into buffers. aliasMode is set by getConstraint and read by addFnameFrom and
 * addFnameWhere, so those helpers reflect the most recent getConstraint call.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.DatabaseMap;
import com.normenix.persistence.SQLExpr;
import com.normenix.persistence.SQLProc;
import com.normenix.persistence.SQLStringParser;
import com.normenix.util.DateParser;
import com.normenix.util.Field;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Collects filter values per field and builds the SQL constraints
 * for the associated project from them.
 */
public class Filter implements Serializable {

	private static final String DEFAULT_EMPTY = "";

	private static final String LIKE_OR_EMPTY = "";
	private static final String NULL_MARK = "";
	private static final String SEPARATOR_A = "";
	private static final String SEPARATOR_B = "";

	/**
	 * Appended after each clause in the where and calc parts, and after the wrapped from part; it
	 * is read once from a system property.
	 */
	private static final String clauseSeparator;

	static {
		clauseSeparator = System.getProperty(decode(""));
	}

	private static final String DEFAULT_NAME = "";
	private static final String DEFAULT_VALUE = "";

	private static final String whereFilter = new StringBuffer().append(decode("")).append(clauseSeparator).toString();

	private static final String groupFilter = new StringBuffer().append(decode("")).append(clauseSeparator).toString();

	/**
	 * Supplied by the database mapping; when it is null, wrapUpper leaves statements unchanged.
	 */
	private static final String upperFunction = DatabaseMap.getMap().upper();

	/**
	 * Keyed by the full statement passed to put, not by the normalized field name.
	 */
	private Map valueMap;
	/**
	 * Keyed by getFieldName's result; each entry holds {statement, raw}, and getKey uses the
	 * statement to reach valueMap.
	 */
	private Map fieldMap;
	private boolean aliasMode = false;

	private Set entryIds;

	/**
	 * Not serialized, so after deserialization it is null until setProject is called, and
	 * getConstraint needs it.
	 */
	private transient Project project;

	public Filter(Project project) {
		this.project = project;
		fieldMap = new HashMap();
		valueMap = new HashMap();
	}

	/**
	 * entryIds is left as it is.
	 */
	public void clear() {
		fieldMap.clear();
		valueMap.clear();
		aliasMode = false;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public void setEntryIds(Set entryIds) {
		this.entryIds = entryIds;
	}

	public Set getEntryIds() {
		return entryIds;
	}

	/**
	 * Return the filter as constraint array
	 * @return String array with constraint[0] - where statement
	 * constraint[1] - from statement
	 * constraint[2] - calc statement (may be null)
	 */
	public String[] getConstraint() throws DBException {

		// HashMap iteration order is unspecified, so clauses within each buffer may appear in any
		// order.
		Iterator iter = fieldMap.keySet().iterator();
		String fieldName;
		StringBuffer whereBuffer = new StringBuffer();
		StringBuffer fromBuffer = new StringBuffer();
		StringBuffer orBuffer = new StringBuffer();
		StringBuffer calcBuffer = null;
		String[] constraint = null;
		// Reset so that only the fields handled in this call can switch alias mode on.
		aliasMode = false;

		while (iter.hasNext()) {
			fieldName = (String) iter.next();
			Field field = project.getField(fieldName);

			if (fieldName.equals(decode(""))) {
				continue;
			}
			if (field.isObjectField()) {
				continue;
			}
			if (fieldName.equals(decode(""))) {
				continue;
			}

			if (fieldName.equals(decode(""))) {
				aliasMode = true;
			}
			String key = getKey(fieldName);

			String[] values = (String[]) valueMap.get(key);
			String date = null, date2 = null;
			int index = key.indexOf(decode(""));

			if (index == -1 && !field.isDateField()) {
				// expand multi select values when the statement has more placeholders than values
				if (values.length > 0 && field.isMultiSelectField()) {
					// Expansion happens only when the statement has more '?' placeholders than
					// there are values, for example one value against four placeholders.
					int k = countPlaceholders(key);
					if (k > values.length) {
						// Each value v becomes v, "v;%", "%;v" and "%;v;%", matching v alone or at
						// the start, end or middle of a semicolon-separated list. For "red" that
						// gives red, red;%, %;red, %;red;%.
						String[] temps = new String[4 * values.length];
						int m = 0;
						for (int l = 0; l < values.length; l++) {
							StringBuffer f = new StringBuffer(values[l]);
							temps[m++] = f.toString();
							int n = f.length();
							f.append(';').append('%');
							temps[m++] = f.toString();
							temps[m++] = f.delete(n, n + 2).insert(0, ';').insert(0, '%').toString();
							f.append(';').append('%');
							temps[m++] = f.toString();
						}

						values = temps;
					}
				}
			} else if (values.length == 1 && values[0] != null && values[0].indexOf(' ') == -1) {
				// single date value
				try {
					// A parse failure is swallowed, so date stays null and the raw values are
					// bound instead.
					date = toBizDateSql(values[0]);
				} catch (Exception ex) {
				}
			} else if (values.length == 2 && values[0] != null && values[0].indexOf(' ') == -1
					&& "".equals(values[1])) {
				// date range
				try {
					date = toBizDateSql(values[0]);
					date2 = toBizDateSql("");
				} catch (Exception ex) {
				}
			}

			// Placeholders are numbered from 1, in the same order as the values.
			SQLProc parser = SQLStringParser.make(wrapUpper(key));
			if (key.indexOf(decode("")) == -1) {

				if (date == null) {
					for (int i = 0; i < values.length; i++) {
						parser.setString(i + 1, values[i]);
					}
				} else if (date2 == null) {
					parser.setString(1, date);
				} else {
					parser.setString(1, date);
					parser.setString(2, date2);
				}
			}
			String constr = parser.getSqlString();

			if (key.indexOf(decode("")) != -1) {
				int start = key.indexOf(' ') + 1;
				int end = key.indexOf(' ', start);
				// The word between the first and second spaces of the statement selects the
				// SQLExpr operation.
				constr = new SQLExpr(key.substring(start, end)).make(constr, decode(""), values);
			}

			if ((fieldName.equals(decode("")) && key.indexOf(decode("")) == -1)
					|| (fieldName.equals(decode("")) && key.indexOf(decode("")) == -1)
					|| (fieldName.startsWith(decode("")) && field.isUserField()
							&& key.indexOf(decode("")) == -1)) {

				// Qualifying fields are collected separately and later joined into one
				// parenthesized group rather than added to the where part.
				if (constr.startsWith(decode(""))) {
					fromBuffer.append(constr).append(' ');
				} else {
					orBuffer.append(constr).append(' ');
				}
			} else if (key.indexOf(decode("")) != -1) {
				if (calcBuffer == null) {
					calcBuffer = new StringBuffer();
				}
				calcBuffer.append(constr).append(clauseSeparator);
			} else {
				whereBuffer.append(constr).append(clauseSeparator);
			}
		}

		// Drops everything up to the first space, which removes the leading connective word of the
		// first clause, then wraps the rest in parentheses. For example "OR a=1 OR b=2 " leaves
		// "a=1 OR b=2 " inside the parentheses. An empty result stays "".
		String from = (new StringBuffer()).append(fromBuffer.toString()).append(orBuffer.toString()).toString();
		int index = from.indexOf(' ');
		if (index > 0) {
			from = from.substring(index + 1);
			from = new StringBuffer(decode("")).append(' ').append('(').append(from).append(')').append(clauseSeparator).toString();
		}

		if (entryIds != null && !entryIds.isEmpty()) {
			whereBuffer.append(decode("")).append(' ').append(
					(new SQLExpr(decode(""))).IN(entryIds)).append(clauseSeparator);
		}


		constraint = new String[3];
		constraint[0] = whereBuffer.toString();
		constraint[1] = from;
		if (calcBuffer != null) {
			// constraint[2] stays null unless calc text is longer than four characters. A leading
			// word of one to three characters is removed together with its space, so "OR x>1"
			// becomes "x>1".
			if (calcBuffer.length() > 4) {
				int wordLength = calcBuffer.indexOf(" ");
				if (wordLength > 0 && wordLength < 4) {
					wordLength++;
					calcBuffer.delete(0, wordLength);
				}
				constraint[2] = calcBuffer.toString();
			}
		}

		return constraint;
	}

	public void addFnameFrom(StringBuffer buffer, String sql) {
		if (aliasMode) {
			buffer.append(StringUtil.replace(sql, decode(""), decode("")));
		} else {
			buffer.append(sql);
		}
	}

	public void addFnameWhere(StringBuffer buffer) {
		if (aliasMode) {
			buffer.append(whereFilter);
		}
	}

	public void addGroupWhere(StringBuffer buffer, Set groupIDs) throws DBException {
		if (groupIDs != null && !groupIDs.isEmpty()) {
			String sql = SQLStringParser.make(groupFilter).getSqlString();
			String part = SQLExpr.stringIN(groupIDs);
			buffer.append(StringUtil.replace(sql, decode(""), part));
		}
	}

	/**
	 * Accepts "n" or "n:m". For "5:2", bizDays is 5 and days is 2, so getBizDate(-5, 2) is called.
	 * A non-numeric part throws NumberFormatException.
	 */
	private String toBizDateSql(String date) throws Exception {
		long bizDays = 0;
		int days = 0;
		int index = date.indexOf(':');
		if(index == -1){
			bizDays = Long.parseLong(date);
		} else{
			bizDays = Long.parseLong(date.substring(0,index));
			days = Integer.parseInt(date.substring(index+1));
		}
		return DateParser.toSqlDate(Holiday.getInstance().getBizDate(-bizDays,days));
	}

	public void put(String fieldName, String[] values) {
		put(fieldName, values, null);
	}

	/**
	 * Calls with null or empty values are ignored. A second put with the same normalized name
	 * replaces the fieldMap entry and logs the earlier entry in debug mode.
	 */
	public void put(String fieldName, String[] values, String raw) {
		if (fieldName != null && values != null && values.length > 0) {
			String key = getFieldName(fieldName);
			if (Log.doDebug() && fieldMap.containsKey(key)) {
				Log.debug(new StringBuffer(decode("")).append(key).append(decode("")).append(getKey(key)).append(decode("")).append(valueMap.get(getKey(key))).append(decode("")).append(fieldName).append(decode("")).append(values).toString());
			}
			String[] temp = {fieldName, raw};
			fieldMap.put(key, temp);
			valueMap.put(fieldName, values);
		}

	}

	/**
	 * fieldName is the full statement: its values are removed directly, and its fieldMap entry is
	 * removed through the normalized name.
	 */
	public void remove(String fieldName) {
		if (fieldName != null) {
			if (containsKey(fieldName)) {
				valueMap.remove(fieldName);
			}
			fieldMap.remove(getFieldName(fieldName));
		}
	}

	public boolean containsKey(String fieldName) {
		return valueMap.containsKey(fieldName);
	}

	/**
	 * Outside the special cases, the name is the text after the first '.' up to the earliest
	 * space, '<', '>' or '='. For "t.price >= ?", index is 2 and the space at 7 comes first,
	 * giving "price". Without a '.', the name starts at index 0.
	 */
	public String getFieldName(String fieldName) {
		if (fieldName.equalsIgnoreCase(decode("")) || fieldName.equals(decode("")) || fieldName.indexOf(decode("")) != -1) {
			return fieldName;
		}

		if (fieldName.indexOf(decode("")) != -1) {
			if(fieldName.indexOf(decode("")) != -1){
				return decode("");
			}else if(fieldName.indexOf(decode("")) != -1){
				return decode("");
			}else if(fieldName.indexOf(decode("")) != -1){
				return  decode("");
			}else{
				return fieldName;
			}
		}

		int index = fieldName.indexOf('.') + 1;
		// the name ends at the first space, '<', '>' or '='
		int endIndex = fieldName.indexOf(' ', index);
		int endIndex1 = fieldName.indexOf('<', index);
		if (endIndex1 > 0) {
			if (endIndex < 0 || endIndex1 < endIndex) {
				endIndex = endIndex1;
			}
		}
		endIndex1 = fieldName.indexOf('>', index);
		if (endIndex1 > 0) {
			if (endIndex < 0 || endIndex1 < endIndex) {
				endIndex = endIndex1;
			}
		}

		endIndex1 = fieldName.indexOf('=', index);
		if (endIndex1 > 0) {
			if (endIndex < 0 || endIndex1 < endIndex) {
				endIndex = endIndex1;
			}
		}

		if (endIndex > 0) {
			return fieldName.substring(index, endIndex);
		} else {
			return fieldName.substring(index);
		}
	}

	/**
	 * At each match, the operand before it (after the later of the last '(' and the last space) is
	 * opened with upperFunction, and the rest of the statement is handled recursively, resuming
	 * seven characters after the match.
	 */
	private String wrapUpper(String sql) {
		if (upperFunction == null || sql.indexOf(decode("")) == -1) {
			return sql;
		}
		int i = sql.indexOf(decode(""));
		String part = stripTrailingSpace(sql.substring(0, i));
		StringBuffer buffer = new StringBuffer();

		int start = part.lastIndexOf('(');
		int end = part.lastIndexOf(' ');

		if (start > 0 && start > end) {
			start++;
			buffer.append(part.substring(0, start)).append(upperFunction).append('(').append(part.substring(start));
		} else if (end > 0 && end > start) {
			end++;
			buffer.append(part.substring(0, end)).append(upperFunction).append('(').append(part.substring(end));
		}
		buffer.append(decode("")).append(upperFunction).append(decode(""));
		buffer.append(wrapUpper(sql.substring(i + 7)));
		return buffer.toString();
	}

	private String stripTrailingSpace(String string) {
		// only trailing space characters are removed, not tabs or line breaks
		int index = string.length() - 1;
		// Recurses once per trailing space, shortening the string by one character each time.
		return (string.lastIndexOf(' ') == index) ? stripTrailingSpace(string.substring(0, index)) : string;
	}

	/**
	 * Returns the statements, not the normalized names, as a view backed by valueMap.
	 */
	public Set keySet() {
		return valueMap.keySet();
	}

	public String[] get(String key) {
		return (String[]) valueMap.get(key);
	}

	public String getRaw(String fieldName) {
		String key = getFieldName(fieldName);
		return (key == null) ? null : getFieldRaw(key);
	}

	/**
	 * Takes a normalized name, looks up its statement and returns that statement's values.
	 */
	public String[] getField(String fieldName) {
		String key = getKey(fieldName);
		return (key != null) ? (String[]) valueMap.get(key) : null;
	}

	public String getFieldRaw(String fieldName) {
		String[] keyAndValues = (String[]) fieldMap.get(fieldName);
		return (keyAndValues != null) ? keyAndValues[1] : null;
	}

	public boolean isOR(String fieldName) {
		String key = getKey(fieldName);
		// Also returns true when no statement is stored for the name.
		return (key != null) ? !key.startsWith(decode("")) : true;

	}

	public String getKey(String fieldName) {
		String[] keyAndValues = (String[]) fieldMap.get(fieldName);
		return (keyAndValues != null) ? keyAndValues[0] : null;
	}

	/**
	 * Counts every '?' character, including any inside quoted literals.
	 */
	private int countPlaceholders(String sql) {
		int count = 0;
		int index = sql.indexOf('?');
		while (index != -1) {
			index++;
			index = sql.indexOf('?', index);
			count++;
		}
		return count;
	}

	/**
	 * Decodes an obfuscated string constant.
	 * @param code the encoded string
	 * @return the decoded string
	 */
	private static String decode(String code) {

		char[] chars = code.toCharArray();
		int cLength = chars.length;
		int i = 0;

		while (i < cLength) {
			char c = chars[i];
			// Each character is XORed with one of five constants chosen by its position modulo 5.
			// Length is preserved, and applying the method twice returns the input.
			switch (i % 5) {
				case 0:
					c ^= 0x43;
					break;
				case 1:
					c ^= 0x66;
					break;
				case 2:
					c ^= 0x2a;
					break;
				case 3:
					c ^= 0x1e;
					break;
				default:
					c ^= 0x5c;
					break;
			}
			chars[i] = c;
			i++;
		}
		return new String(chars);
	}
}
