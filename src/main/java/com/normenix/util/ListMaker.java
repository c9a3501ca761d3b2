package com.normenix.util;

import com.normenix.util.log.Log;

import java.util.Collection;
import java.util.Iterator;

/**
 * Various methods to handle single or multiple selection.
 */

public final class ListMaker {
	public final static String SELECTED = "";

	/**
	 * Returns the HTML selection tags for labels with no selection. This method
	 * is intended for objects without label sets.
	 * <br/><br/>
	 *
	 * <b>valueList</b> specifies the values of an object. The values are used to
	 * create list of options. The list order is dependent on this array.
	 */

	public final static String makeOptionList(String[] valueList) {
	  return makeOptionList(valueList, null, null);
	}

	/**
	 * Returns the HTML selection tags for labels with no selection.
	 * <br/><br/>
	 *
	 * <b>label</b> specifies an instance of the label to retrieve the labels for
	 * selection labels.
	 * <b>valueList</b> specifies the values of an object. The values are used to
	 * create list of options. The list order is dependent on this array.
	 */

	public final static String makeOptionList(Label label, String[] valueList) {
	  return makeOptionList(label, valueList, null);
	}

	/**
	 * Returns the HTML selection tags for the specified value list and selected
	 * value. For multiple selection, <b>select</b> must be a String array.
	 * <br/><br/>
	 *
	 * <b>valueList</b> specifies the values of an object. The values are used to
	 * create list of options. The list order is dependent on this array.<br/>
	 * <b>select</b> specifies the selected value for single selection or the
	 * array of selected values for multiple selection.
	 */

	public final static String makeOptionList(String[] valueList, Object select) {
	  return makeOptionList(valueList, null, select);
	}

	/**
	 * Returns the HTML selection tags for the specified values and selected
	 * value. The specified values object must specify a value list and a label
	 * list. For multiple selection, the selection value must be a String array.
	 * <br/><br/>
	 *
	 * <b>set</b> specifies the label set instance. Value list from the label set
	 * is used to create list of options and the labels are used to create labels
	 * for options. The list order is dependent on the value list.<br/>
	 * <b>select</b> specifies the selected value for single selection or the
	 * array of selected values for multiple selection.
	 */

	public final static String makeOptionList(Field set, Object select) {
	  return (set == null ? "" : makeOptionList(
			  set.getValue(), set.getText(), select));
	}

	/**
	 * Returns the HTML selection tags for the specified values, value labels, and
	 * selected value(s).
	 * <br/><br/>
	 *
	 * <b>valueList</b> specifies the values of an object. The values are used to
	 * create list of options. The list order is dependent on this array.<br/>
	 * <b>labelList</b> specifies the labels for the values. The labels are used
	 * to create labels for the options. If <b>null</b> is specified or the array
	 * is shorter than the value list, the values are used instead.<br/>
	 * <b>select</b> specifies the selected value for single selection or the
	 * array of selected value(s) for multiple selection.
	 */

	public final static String makeOptionList(String[] valueList, String[] labelList, Object select) {
	  if ((valueList != null && valueList.length != 0) || select != null) {
		  if (valueList == null && select != null) {
			  valueList = new String[0];
		  }

		  if (select == null) {
			  return buildSingleSelection(valueList, labelList, (String)null);
		  } else if (select instanceof String) {
			  return buildSingleSelection(valueList, labelList, (String)select);
		  } else if (select instanceof String[]) {
			  return buildMultiSelection(valueList, labelList, (String[])select);
		  } else {
			  Log.warn(decryptString(""));
			  return "";
		  }
	  } else {
			return "";
	  }
	}

	/**
	 * Returns the HTML selection tags for labels.
	 * <br/><br/>
	 *
	 * <b>label</b> specifies an instance of the label to retrieve the labels for
	 * selection labels.
	 * <b>valueList</b> specifies the values of an object. The values are used to
	 * create list of options. The list order is dependent on this array.<br/>
	 * <b>select</b> specifies the selected value for single selection or the
	 * array of selected values for multiple selection.
	 */

	public final static String makeOptionList(Label label, String[] valueList, Object select) {
	  return makeOptionList(label, null, valueList, select);
	}

	/**
	 * Returns the HTML selection tags for labels.
	 * <br/><br/>
	 *
	 * <b>label</b> specifies an instance of the label to retrieve the labels for
	 * selection labels.
	 * <b>slName</b> specifies the name of a sub-label.<br/>
	 * <b>valueList</b> specifies the values of an object. The values are used to
	 * create list of options. The list order is dependent on this array.<br/>
	 * <b>select</b> specifies the selected value for single selection or the
	 * array of selected values for multiple selection.
	 */

	public final static String makeOptionList(Label label, String slName, String[] valueList, Object select) {
	  if ((valueList != null && valueList.length != 0) || select != null) {
		  if (valueList == null && select != null) {
			  valueList = new String[0];
		  }

		  if (select == null) {
			  return buildLabeledSingleSelection(label, slName, valueList, (String)null);
		  } else if (select instanceof String) {
			  return buildLabeledSingleSelection(label, slName, valueList, (String)select);
		  } else if (select instanceof String[]) {
			  return buildLabeledMultiSelection(label, slName, valueList, (String[])select);
		  } else {
			  Log.warn(decryptString(""));
			  return "";
		  }
	  } else {
			return "";
	  }
	}

	/**
	 * Returns the HTML selection tags for the specified collection object.
	 * Null elements are skipped.
	 * <br/><br/>
	 *
	 * <b>collection</b> specifies the collection of option values.
	 */
	public static String makeOptionList(Collection collection) {
		if (collection == null || collection.isEmpty()) {
			return "";
		}
		Iterator it = collection.iterator();
		StringBuffer ret = new StringBuffer();
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj == null) {
				continue;
			}
			String str = obj.toString();
			ret.append(decryptString(""));
			ret.append(HtmlParser.escapeQuotation(str));
			ret.append('"');
			ret.append(">");
			ret.append(HtmlParser.escapeTag(str));
			ret.append(decryptString(""));			
		}
		return ret.toString();
	}


	/*
	 * Builds HTML selection tags for single selection.
	 */

	private final static String buildSingleSelection(String[] valueList, String[] labelList, String select) {
	  String selected;

	  if (labelList == null || labelList.length < valueList.length) {
		  labelList = valueList;
	  }

	  StringBuffer buf = new StringBuffer();

	  for (int i = 0; i < valueList.length; i++) {
		  if (valueList[i] == null) {
			  continue;
		  }

		  selected = (valueList[i].equalsIgnoreCase(select) ? decryptString("") : "");

		  buf.append(decryptString(""));
		  buf.append(HtmlParser.escapeQuotation(valueList[i]));
		  buf.append('"');
		  buf.append(selected);
		  buf.append('>');
		  buf.append(HtmlParser.escapeTag(labelList[i]));
		  buf.append(decryptString(""));
	  }

	  if (select != null) {
		  int ind = indexOfIgnoreCase(valueList, select);
		  if (ind == -1) {
			  // the value is not found in the list, select it anyway
			  buf.append(decryptString(""));
			  buf.append(HtmlParser.escapeQuotation(select));
			  buf.append('"');
			  buf.append(decryptString(""));
			  buf.append('>');
			  buf.append(HtmlParser.escapeTag(MaskingUtil.maskEmail(select)));
			  buf.append(decryptString(""));
		  }
	  }

	  return buf.toString();
	}

	/*
	 * Buils labeled HTML selection tags for single selection.
	 */

	private final static String buildLabeledSingleSelection(Label lbl, String slName, String[] valueList, String select) {
	  String selected;

	  StringBuffer buf = new StringBuffer();

	  for (int i = 0; i < valueList.length; i++) {
		  if (valueList[i] == null) {
			  continue;
		  }

		  selected = (valueList[i].equalsIgnoreCase(select) ? decryptString("") : "");

		  buf.append(decryptString(""));
		  buf.append(HtmlParser.escapeQuotation(valueList[i]));
		  buf.append('"');
		  buf.append(selected);
		  buf.append('>');
		  buf.append(HtmlParser.escapeTag(lbl.get(valueList[i], slName)));
		  buf.append(decryptString(""));
	  }

	  if (select != null) {
		  int ind = indexOfIgnoreCase(valueList, select);
		  if (ind == -1) {
			  // the value is not found in the list, select it anyway
			  buf.append(decryptString(""));
			  buf.append(HtmlParser.escapeQuotation(select));
			  buf.append('"');
			  buf.append(decryptString(""));
			  buf.append('>');
			  buf.append(HtmlParser.escapeTag(lbl.get(select, slName)));
			  buf.append(decryptString(""));
		  }
	  }

	  return buf.toString();
	}

	/*
	 * Builds HTML selection tags for multiple selection.
	 */

	private final static String buildMultiSelection(String[] valueList, String[] labelList, String[] select) {
	  int ind;

	  if (labelList == null || labelList.length < valueList.length) {
		  labelList = valueList;
	  }

	  StringBuffer buf = new StringBuffer();

	  for (int i = 0; i < select.length; i++) {
		  if (select[i] == null || (ind = indexOfIgnoreCase(valueList, select[i])) == -1) {
			  continue;
		  }

		  buf.append(decryptString(""));
		  buf.append(HtmlParser.escapeQuotation(valueList[ind]));
		  buf.append('"');
		  buf.append(decryptString(""));
		  buf.append('>');
		  buf.append(HtmlParser.escapeTag(labelList[ind]));
		  buf.append(decryptString(""));
	  }

	  for (int i = 0; i < valueList.length; i++) {
		  if (valueList[i] == null || indexOfIgnoreCase(select, valueList[i]) != -1) {
			  continue;
		  }

		  buf.append(decryptString(""));
		  buf.append(HtmlParser.escapeQuotation(valueList[i]));
		  buf.append('"');
		  buf.append('>');
		  buf.append(HtmlParser.escapeTag(labelList[i]));
		  buf.append(decryptString(""));
	  }

	  return buf.toString();
	}

	/*
	 * Builds labeled HTML selection tags for multiple selection.
	 */

	private final static String buildLabeledMultiSelection(Label lbl, String slName, String[] valueList, String[] select) {
	  int ind;

	  StringBuffer buf = new StringBuffer();

	  for (int i = 0; i < select.length; i++) {
		  if (select[i] == null || (ind = indexOfIgnoreCase(valueList, select[i])) == -1) {
			  continue;
		  }

		  buf.append(decryptString(""));
		  buf.append(HtmlParser.escapeQuotation(valueList[ind]));
		  buf.append('"');
		  buf.append(decryptString(""));
		  buf.append('>');
		  buf.append(HtmlParser.escapeTag(lbl.get(valueList[ind], slName)));
		  buf.append(decryptString(""));
	  }

	  for (int i = 0; i < valueList.length; i++) {
		  if (valueList[i] == null || indexOfIgnoreCase(select, valueList[i]) != -1) {
			  continue;
		  }

		  buf.append(decryptString(""));
		  buf.append(HtmlParser.escapeQuotation(valueList[i]));
		  buf.append('"');
		  buf.append('>');
		  buf.append(HtmlParser.escapeTag(lbl.get(valueList[i], slName)));
		  buf.append(decryptString(""));
	  }

	  return buf.toString();
	}

	private static String decryptString(String value) {
		char[] chars = value.toCharArray();

		int max = chars.length;

		for (int i = 0; i < max; i++) {
			char c = chars[i];

			switch (i % 5) {
				case 0:
					chars[i] = (char)(c ^ 0x31); break;
				case 1:
					chars[i] = (char)(c ^ 0x78); break;
				case 2:
					chars[i] = (char)(c ^ 0x37); break;
				case 3:
					chars[i] = (char)(c ^ 0x1d); break;
				default:
					chars[i] = (char)(c ^ 0x61); break;
			}
		}

		return new String(chars);
	}

	private final static int indexOfIgnoreCase(String[] strList, String str) {
		for (int i = 0; i < strList.length; i++) {
			if (str.equalsIgnoreCase(strList[i])) {
				return i;
			}
		}

		return -1;
	}

}
