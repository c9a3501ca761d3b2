package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.ProjectThemeEntity;

/**
 * This  class represents the theme for a project specified by the projectId. There is a default theme 
 * that has no projectId.
 */
public class ProjectTheme
{
	/**
	 * Return the default theme, which has no projectId.
	 * 
	 * @return the default theme.
	 */
	public static ProjectTheme getDefault() {
		return defaultTheme;
	}
	
	private static ProjectTheme defaultTheme = new ProjectTheme(null);
	
	private String project;
	private String logo;
	private String css;
	
	/**
	 * Instantiate a ProjectTheme object and specify projectId as its projectId.
	 * 
	 * @param projectId the projectId this theme applies to.
	 */
	public ProjectTheme(String projectId) {
		this.project = projectId;
	}
	
	/**
	 * Return the projectId this theme corresponds to.
	 * 
	 * @return the projectId this theme corresponds to.
	 */
	public String getProject() {
		return project;
	}
	
	/**
	 * Return the logo URL in String format for this theme.
	 * 
	 * @return the logo URL in String format for this theme; a built-in value when no logo is set.
	 */
	public String getLogo() {
		return (logo == null) ? xorTransform("") : logo;
	}
	
	/**
	 * Return the style sheet URL in String format for this theme.
	 * 
	 * @return the style sheet URL in String format for this theme; a built-in value when no style sheet is set.
	 */
	public String getCss() {
		return (css == null) ? xorTransform("") : css;
	}
	
	/**
	 * Specify the logo URL in String format for this theme. A blank URL clears the logo.
	 * @param url the URL for the logo used for this theme.
	 */
	public void setLogo(String url) {
		if (url != null && url.trim().length() == 0) {
			url = null;
		}
		logo = url;
	}
	
	/**
	 * Specify the style sheet (.css) URL in String format for this theme. A blank URL clears the style sheet.
	 * @param url the style sheet URL for this theme.
	 */
	public void setCss(String url) {
		if (url != null && url.trim().length() == 0) {
			url = null;
		}
		css = url;
	}
	
	/**
	 * Save the customized theme to database.
	 * <p>
	 * Note: nothing is saved when no projectId is specified for this theme.
	 * 
	 * @throws DBException there is a database error while saving the data.
	 */
	public void save() throws DBException {
		if (project != null) {
			ProjectThemeEntity.save(this);
		}
	}
	
	/**
	 * Decode a string by XOR-ing each character with a repeating five-character key.
	 * @param inString the string to be decoded. A null string is not allowed.
	 * @return the decoded string.
	 */
	private static String xorTransform(String inString)
	{
		char[] inChar = inString.toCharArray();
		int len = inChar.length;
		for (int i=0; i<len; i++)
		{
			switch (i%5)
			{
				case 0: inChar[i] ^= '6'; break;
				case 1: inChar[i] ^= 'V'; break;
				case 2: inChar[i] ^= '\030'; break;
				case 3: inChar[i] ^= '&'; break;
				case 4: inChar[i] ^= '9'; break;
			}
		}
		return new String(inChar);		 
	}
}
