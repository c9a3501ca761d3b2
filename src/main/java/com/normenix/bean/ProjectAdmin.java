package com.normenix.bean;

import com.normenix.util.Field;

/**
 * The ProjectAdmin is an Admin restricted to the projects in a Person's project list.
 * <p>
 * The method getUsers is overridden to return <tt>null</tt> and getProjectDisplay is overridden to show 
 * the project text together with its id.
 * <p>
 * 
 * @see com.normenix.bean.Admin
 */
public class ProjectAdmin extends Admin
{
	private Person person;
	
	/**
	 * Use a Person's project list for this admin's project list.
	 * @param person the Person object that has administrator privilege for a set of projects.
	 */
	public ProjectAdmin(Person person) {
		this.person = person;
	}
	
	/**
	 * Get the field dictionary that contains all projects of the Person. 
	 * @return the field dictionary that contains the projects this admin can administer.
	 */
	public Field getProjects() {
		return person.getProjectList();
	}
	
	/**
	 * Override this method to disable this feature.
	 * @return null - ProjectAdmin does not administer users.
	 */
	public Field getUsers() {
		return null;
	}
	
	/**
	 * Display the project text followed by its id in parentheses.
	 * @param id the project id.
	 * @return text (id) when the project list has a text for the id; otherwise the id alone.
	 */
	public String getProjectDisplay(String id) {
		Field projectList = person.getProjectList();
		String text = (projectList == null) ? null : projectList.getText(id);
		return (text == null) ? id : text+" ("+id+')';
	}
	
}
