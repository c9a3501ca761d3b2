package com.normenix.util;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Provides access to labels for current user's locale or a specific locale.
 * For labels supporting more than one locale, there is a resource file for
 * each target locale.
 *
 * @see com.normenix.util.Language
 */

public class Label {
	/**
	 * Character used as separator for label names and their sublabels.
	 */

	private final static char SEPARATOR = '/';

	private ResourceProperties properties;

	private Locale locale;

	private static HashMap instances;

	private static String defaultKey = null;

static {
	instances = new HashMap(Language.getSize());

	// create the default label

	ResourceProperties rp = new ResourceProperties(
			decryptString(""), decryptString(""));

	Locale locale = Locale.getDefault();

	try {
		ClassLoader loader = ClassLoaderUtil.getClassLoader();

		URL url = loader.getResource(
				decryptString("") + locale.getLanguage() + decryptString(""));

		if (url == null) {
			url = loader.getResource(
					decryptString("") + locale.getLanguage() + "" +
										locale.getCountry() + decryptString(""));
		}

		if (url == null) {
			locale = Locale.US;
		}
	} catch (Exception ex) {}

	defaultKey = locale.getLanguage();

	if (!locale.equals(Locale.US)) {
		defaultKey += "" + locale.getCountry();
	}

	instances.put(defaultKey, new Label(rp, locale));

	// create other valid labels

	Field f = Language.getList();

	if (f != null && !f.isEmpty()) {
		String[] locales = f.getValue();

		for (int i = 0; i < locales.length; i++) {
			String key = locales[i];

			if (!instances.containsKey(key)) {
				if (key.equals(Locale.US.toString()) &&
						defaultKey.equals(Locale.US.getLanguage())) {
					instances.put(key, instances.remove(defaultKey));
					defaultKey = key;
				} else {
					int ui = key.indexOf('_');

					if (ui == -1) {
						locale = new Locale(key);
					} else {
						int u2 = key.indexOf('_', ui+1);

						if (u2 == -1) {
							locale = new Locale(key.substring(0, ui), key.substring(ui+1));
						} else {
							locale = new Locale(key.substring(0, ui),
									key.substring(ui+1, u2), key.substring(u2+1));
						}
					}

					if (Locale.US.getLanguage().equals(locale.toString())) {
						// the plain US language uses the root locale
						rp = new ResourceProperties(
								decryptString(""), 
								decryptString(""),
								new Locale(""));
					} else {
						rp = new ResourceProperties(
								decryptString(""),
								decryptString(""), locale);
					}

					instances.put(key, new Label(rp, locale));
				}
			}
		}
	}
}

	/**
	 * Returns an instance of this class for the current user's locale.
	 */

	public static Label getInstance() {
		return (Label)instances.get(defaultKey);
	}

	/**
	 * Returns an instance of this class for the specified locale. If the specified
	 * locale is not supported or is <b>null</b>, an instance of this class for the
	 * current user's locale is returned.
	 */

	public static Label getInstance(String locale) {
		if (locale == null) {
			return getInstance();
		}

		Label ret = (Label)instances.get(locale);

		return ret != null ? ret : getInstance();
	}

	/**
	 * Creates the label instance.
	 */

	private Label(ResourceProperties properties, Locale locale) {
		this.properties = properties;
		this.locale = locale;
	}

	/**
	 * Returns the label's locale.
	 */

	public Locale getLocale() {
		return locale;
	}

	/**
	 * Returns the label for the specified label name (<b>lName</b>).
	 * <br/><br/>
	 *
	 * <b>lName</b> specifies the name of a label.
	 */

	public String get(String lName) {
		return properties.getPropertyOrSelf(lName);
	}

	/**
	 * Returns the value of the sub-label specified by <b>slName</b> within the
	 * label namespace of <b>lName</b>. If the sub-label is not found or is empty,
	 * the label for <b>lName</b> is returned.
	 * <br/><br/>
	 *
	 * <b>lName</b> specifies the name of a label.<br/>
	 * <b>slName</b> specifies the name of a sub-label.
	 */

	public String get(String lName, String slName) {
		if (slName == null) {
			return get(lName);
		}

		StringBuffer sb = new StringBuffer();

		sb.append(lName);
		sb.append(SEPARATOR);
		sb.append(slName);

		String ret = properties.getProperty(sb.toString());

		if (ret == null || ret.length() == 0) {
			ret = get(lName);
		}

		return ret;
	}

	/**
	 * Sets the label for the specified label name (<b>lName</b>). If <b>lName</b>
	 * or <b>lValue</b> is <b>null</b> this method has no effect on the labels.
	 * <br/><br/>
	 *
	 * <b>lName</b> specifies the name of a label.<br/>
	 * <b>lValue</b> specifies the value of a label.
	 */

	public void set(String lName, String lValue) {
		if (lName != null && lValue != null) {
			properties.put(lName, lValue);
		}
	}

	/**
	 * Sets the label for the specified label (<b>lName</b>) and sub-label
	 * (<b>slName</b>) names. If <b>slName</b> is <b>null</b>, the label value
	 * is set for the label name (<b>lName</b>). However, If the <b>lName</b> or
	 * <b>lValue</b> is <b>null</b> this method has no effect on the labels.
	 * <br/><br/>
	 *
	 * <b>lName</b> specifies the name of a label.<br/>
	 * <b>lValue</b> specifies the value of a label.<br/>
	 * <b>slName</b> specifies the name of a sub-label.
	 */

	public void set(String lName, String lValue, String slName) {
		if (lName != null && lValue != null) {
			if (slName != null) {
				StringBuffer sb = new StringBuffer();

				sb.append(lName);
				sb.append(SEPARATOR);
				sb.append(slName);

				properties.put(sb.toString(), lValue);
			} else {
				properties.put(lName, lValue);
			}
		}
	}

	/**
	 * Removes the label for the specified label name (<b>lName</b>).
	 * <br/><br/>
	 *
	 * <b>lName</b> specifies the name of a label.
	 */

	public void remove(String lName) {
		remove(lName, null);
	}

	/**
	 * Removes the label for the specified label (<b>lName</b>) and sub-label
	 * (<b>slName</b>) names. If <b>slName</b> is <b>null</b>, the label value
	 * is removed for the label name (<b>lName</b>).
	 * <br/><br/>
	 *
	 * <b>lName</b> specifies the name of a label.<br/>
	 * <b>slName</b> specifies the name of a sub-label.
	 */

	public void remove(String lName, String slName) {
		if (lName != null) {
			if (slName != null) {
				StringBuffer sb = new StringBuffer();

				sb.append(lName);
				sb.append(SEPARATOR);
				sb.append(slName);

				properties.remove(sb.toString());
			} else {
				properties.remove(lName);
			}
		}
	}

	/**
	 * Returns the escaped label for the specified label (<b>lName</b>) and
	 * sub-label (<b>slName</b>) names.
	 * <br/><br/>
	 *
	 * <b>lName</b> specifies the name of a label.<br/>
	 * <b>slName</b> specifies the name of a sub-label.
	 */

	public String getEscaped(String lName, String slName) {
		return StringUtil.escape(get(lName, slName));
	}

	/**
	 * Returns the escaped label for the specified label name (<b>lName</b>).
	 * <br/><br/>
	 *
	 * <b>lName</b> specifies the name of a label.
	 */

	public String getEscaped(String lName) {
		return StringUtil.escape(get(lName));
	}

	/**
	 * Returns the raw label for the specified label name (<b>lName</b>). If
	 * the specified label name is not found or <b>lName</b> is <b>null</b>,
	 * <b>null</b> is returned.
	 * <br/><br/>
	 *
	 * <b>lName</b> specifies the name of a label.
	 */

	public String getRaw(String lName) {
		return lName == null ? null : properties.getProperty(lName);
	}

	/**
	 * Returns the raw label for the specified label (<b>lName</b>) and
	 * sub-label (<b>slName</b>) names. If the sub-label is not found, the raw
	 * label for <b>lName</b> is returned.
	 * <br/><br/>
	 *
	 * <b>lName</b> specifies the name of a label.<br/>
	 * <b>slName</b> specifies the name of a sub-label.
	 */

	public String getRaw(String lName, String slName) {
		if (slName == null) {
			return getRaw(lName);
		}

		StringBuffer sb = new StringBuffer();

		sb.append(lName);
		sb.append(SEPARATOR);
		sb.append(slName);

		String ret = properties.getProperty(sb.toString());

		return ret != null ? ret : getRaw(lName);
	}

	/**
	 * Returns an iterator of locales supported by labels.
	 */

	public static Iterator iterator() {
		return instances.keySet().iterator();
	}

	private static String decryptString(String value) {
		char[] chars = value.toCharArray();

		int max = chars.length;

		for (int i = 0; i < max; i++) {
			char c = chars[i];

			switch (i % 5) {
				case 0:
					chars[i] = (char)(c ^ 0x56); break;
				case 1:
					chars[i] = (char)(c ^ 0x1a); break;
				case 2:
					chars[i] = (char)(c ^ 0x48); break;
				case 3:
					chars[i] = (char)(c ^ 0x65); break;
				default:
					chars[i] = (char)(c ^ 0x77); break;
			}
		}

		return new String(chars);
	}

}
