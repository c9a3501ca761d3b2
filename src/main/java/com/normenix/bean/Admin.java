package com.normenix.bean;

import com.normenix.util.DynamicField;
import com.normenix.util.Field;
import com.normenix.util.SortedField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The base class for admin tools.
 */
public abstract class Admin implements Serializable {
    /**
     * Retrieves the field that holds available projects.
     * 
     * @return the field that holds available projects.
     */
    public abstract Field getProjects();

    /**
     * Retrieves the display name of the given project.
     * 
     * @param name
     *            the project name.
     * @return the display name of the given project or {@code null}.
     */
    public abstract String getProjectDisplay(String name);

    /**
     * Retrieves the field that holds available persons.
     * 
     * @return the field that holds available persons.
     */
    public abstract Field getUsers();

    /**
     * Retrieves the field that holds persons that are not members of the given
     * project.
     * 
     * @param project
     *            the project which specifies the members (or {@code null}).
     * 
     * @return the field that holds persons that are not members of the given
     *         project or an empty field.
     */
    public Field getAvailableUsers(Project project) {
        Persons persons = Persons.getInstance();
        Set usernames = persons.getUsernames();
        if (usernames == null || usernames.isEmpty()) {
            return new Field();
        }

        Set projectUsernames = null;
        if (project != null) {
            Access access = project.getAccess();
            if (access != null) {
                projectUsernames = access.getAllUsernames();
            }
        }

        Map users = null;
        String username;
        for (Iterator iterator = usernames.iterator(); iterator.hasNext();) {
            username = (String) iterator.next();
            if ((projectUsernames != null) && projectUsernames.contains(username))
                continue;
            if (users == null)
                users = new HashMap();
            users.put(username, persons.getDisplay(username));
        }
        if (users == null) {
            return new Field();
        }
        DynamicField field = new DynamicField();
        field.set(users);
        return new SortedField(field);
    }

    /**
     * Retrieves the field that holds groups that are not members of the given
     * project.
     * 
     * @param project
     *            the project which specifies the groups (or {@code null}).
     * 
     * @return the field that holds groups that are not members of the given
     *         project or {@code null}.
     */
    public Field getAvailableGroups(Project project) {
        Group group = Group.getInstance();
        Map groups = group.getAllGroups();
        Set projectGroups = null;
        if (project != null) {
            Access access = project.getAccess();
            if (access != null) {
                projectGroups = access.getStandaloneGroups();
            }
        }
        Map availableGroups = null;
        String groupName;
        for (Iterator iterator = groups.keySet().iterator(); iterator.hasNext();) {
            groupName = (String) iterator.next();
            if (Group.isAdmin(groupName) || ((projectGroups != null) && projectGroups.contains(groupName)))
                continue;
            if (availableGroups == null)
                availableGroups = new HashMap();
            availableGroups.put(groupName, groupName);
        }
        if (availableGroups == null) {
            return null;
        }
        DynamicField field = new DynamicField();
        field.set(availableGroups);
        return new SortedField(field);
    }

    /**
     * Retrieves the field that holds members of the given project having the
     * supplied role.
     * 
     * @param project
     *            the project which specifies the members (or {@code null}).
     * @param role
     *            the role of the members.
     * 
     * @return the field that holds members of the given project having the
     *         supplied role or {@code null}.
     */
    public Field getUsersOfRole(Project project, String role) {
        if (project == null) {
            return null;
        }
        Access access = project.getAccess();
        if (access == null) {
            return null;
        }
        Set usernames = access.getAllUsernames();
        if (usernames == null) {
            return null;
        }
        Set userRoles;
        Map users = null;
        Persons persons = Persons.getInstance();
        String user;
        for (Iterator iterator = usernames.iterator(); iterator.hasNext();) {
            user = (String) iterator.next();
            userRoles = Group.getGroup(project, user);
            if ((userRoles != null) && userRoles.contains(role)) {
                if (users == null)
                    users = new HashMap();
                users.put(user, persons.getDisplay(user));
            }
        }
        if (users == null) {
            return null;
        }
        DynamicField field = new DynamicField();
        field.set(users);
        return new SortedField(field);
    }

    /**
     * Retrieves the field that holds Roles.
     * 
     * @return the field that holds Roles.
     */
    public Field getGroups() {
        Group group = Group.getInstance();
        Map groups = group.getAllGroups();
        Map map = new HashMap();
        String groupName;
        for (Iterator iterator = groups.keySet().iterator(); iterator.hasNext();) {
            groupName = (String) iterator.next();
            if (Group.isAdmin(groupName))
                continue;
            map.put(groupName, groupName);
            if (group.isTypeGroup(groupName)) {
                groupName = new StringBuffer(groupName).insert(0, '[').append(']').toString();
                map.put(groupName, groupName);
            }
        }
        DynamicField field = new DynamicField();
        field.set(map);
        return new SortedField(field);
    }

    /**
     * Retrieves the field that holds Roles of the given project belonging to
     * the supplied 'access code'.
     * 
     * @param project
     *            the project which specifies the roles (or {@code null}).
     * @param accessCode
     *            the 'access code'.
     * 
     * @return the field that holds Roles of the given project belonging to the
     *         supplied 'access code' or {@code null}.
     */
    public Field getGroups(Project project, String accessCode) {
        if (project == null) {
            return null;
        }
        Access access = project.getAccess();
        if (access == null) {
            return null;
        }
        String groupName;
        Map groups = null;
        for (Iterator iterator = access.getStandaloneGroups().iterator(); iterator.hasNext();) {
            groupName = (String) iterator.next();
            if (accessCode.equals(access.getAccessCodeOfGroup(groupName))) {
                if (groups == null)
                    groups = new HashMap();
                groups.put(groupName, groupName);
            }
        }
        if (groups == null) {
            return null;
        }
        DynamicField field = new DynamicField();
        field.set(groups);
        return new SortedField(field);
    }

    /**
     * Retrieves the field that holds members of the given project with the
     * supplied 'access code'.
     * 
     * @param project
     *            the project which specifies the members (or {@code null}).
     * @param accessCode
     *            the 'access code'.
     * 
     * @return the field that holds members of the given project with the
     *         supplied 'access code' or {@code null}.
     */
    public Field getUsers(Project project, String accessCode) {
        if (project == null) {
            return null;
        }
        Access access = project.getAccess();
        return ((access == null) ? null : access.getUsers(accessCode));
    }

    /**
     * Retrieves the field that holds members of the given project belonging to
     * the supplied roles.
     * 
     * @param project
     *            the project which specifies the members (or {@code null}).
     * @param roles
     *            the roles.
     * 
     * @return the field that holds members of the given project belonging to
     *         the supplied roles or {@code null}.
     */
    public Field getUsers(Project project, String[] roles) {
        if (project == null) {
            return null;
        }
        Access access = project.getAccess();
        return ((access == null) ? null : access.getUsers(roles, true));
    }

    /**
     * Retrieves the field that holds members of the given project with the
     * default role.
     * 
     * @param project
     *            the project which specifies the members (or {@code null}).
     * 
     * @return the field that holds members of the given project with the
     *         default role or {@code null}.
     */
    public Field getUsersWithDefaultRole(Project project) {
        if (project == null) {
            return null;
        }
        Access access = project.getAccess();
        return ((access == null) ? null : access.getUsersWithDefaultRole());
    }

    /**
     * Retrieves the field that holds members of the given project 'as map'.
     * 
     * @param project
     *            the project which specifies the members (or {@code null}).
     * 
     * @return the field that holds members of the given project as map or
     *         {@code null}.
     */
    public Field getUserRoleMap(Project project) {
        if (project == null) {
            return null;
        }
        Access access = project.getAccess();
        return ((access == null) ? null : access.getUserRoleMap());
    }

    /**
     * Retrieves the field that holds fields that can be shown on the project
     * pages.
     * 
     * @param project
     *            the project which specifies the fields (or {@code null}).
     * 
     * @return the field that holds fields that can be shown on the project
     *         pages or {@code null}.
     */
    public Field getMenuFields(Project project) {
        if (project == null) {
            return null;
        }
        String[] fields = project.getFields();
        ArrayList list = null;
        String field;
        for (int i = 0; i < fields.length; i++) {
            field = fields[i];
            if (project.getMenuField(field) != null) {
                if (list == null)
                    list = new ArrayList(fields.length);
                list.add(field);
            }
        }
        if (list == null) {
            return null;
        }
        fields = (String[]) list.toArray(new String[0]);
        String[] displayValues = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            displayValues[i] = project.getField(fields[i]).getLabel();
        }
        return new Field(null, fields, displayValues);
    }

    /**
     * Retrieves the field that holds fields that can be used in a driving
     * report.
     * 
     * @param project
     *            the project which specifies the fields (or {@code null}).
     * 
     * @return the field that holds fields that can be used in a driving report
     *         or {@code null}.
     */
    public Field getDrivingFields(Project project) {
        String[] fields;
        ArrayList list = null;
        String field;
        if (project == null) {
            return null;
        }
        fields = project.getFields();
        for (int i = 0; i < fields.length; i++) {
            field = fields[i];
            if ((field == null) || (field.equals(decodeString(""))) || (field.equals(decodeString(""))) || (field.equals(decodeString(""))) || (field.equals(decodeString(""))) || (field.equals(decodeString("")))
                    || (field.equals(decodeString("")))) {
                continue;
            }
            Field currentField = project.getField(field);
            if ((currentField.isUserField()) || currentField.isURLField() || currentField.isObjectField() || !(currentField.isTextField() || (project.getMenuField(field) != null))) {
                continue;
            }
            if (list == null)
                list = new ArrayList(fields.length);
            list.add(field);
        }
        if (list == null) {
            return null;
        }
        fields = (String[]) list.toArray(new String[0]);
        String[] displayValues = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            displayValues[i] = project.getField(fields[i]).getLabel();
        }
        return new Field(null, fields, displayValues);
    }

    /**
     * Retrieves the field that holds fields that can be grouped.
     * 
     * @param project
     *            the project which specifies the fields (or {@code null}).
     * 
     * @return the field that holds fields that can be grouped or {@code null}.
     */
    public Field getCustomMenuFields(Project project) {
        if (project == null) {
            return null;
        }
        String[] fields = project.getFields();
        ArrayList list = null;
        String field;
        for (int i = 0; i < fields.length; i++) {
            field = fields[i];
            if (!FieldID.isCustomField(field))
                continue;
            if (project.getField(field).isMenuField()) {
                if (list == null)
                    list = new ArrayList(fields.length);
                list.add(field);
            }
        }
        if (list == null) {
            return null;
        }
        fields = (String[]) list.toArray(new String[0]);
        String[] displayValues = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            displayValues[i] = project.getField(fields[i]).getLabel();
        }
        return new Field(null, fields, displayValues);
    }

    /**
     * Retrieves the field that holds date fields.
     * 
     * @param project
     *            the project which specifies the fields (or {@code null}).
     * 
     * @return the field that holds date fields or {@code null}.
     */
    public Field getDateFields(Project project) {
        if (project == null) {
            return null;
        }
        String[] fields = project.getFields();
        ArrayList list = null;
        String field;
        for (int i = 0; i < fields.length; i++) {
            field = fields[i];
            if (!project.getField(field).isDateField())
                continue;
            if (list == null)
                list = new ArrayList(fields.length);
            list.add(field);
        }
        if (list == null) {
            return null;
        }
        fields = (String[]) list.toArray(new String[0]);
        String[] displayValues = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            displayValues[i] = project.getField(fields[i]).getLabel();
        }
        return new Field(null, fields, displayValues);
    }

    /*
     * XOR-decodes the given string with a repeating five-value key. The first
     * character is decoded before the length is checked.
     */
    private static String decodeString(String s) {
        char[] carray = s.toCharArray();
        int count = carray.length;
        int index = 0;
        boolean checkEnd = count != 1;
        while (true) {
            if (checkEnd && index >= count) {
                return new String(carray);
            }
            char c = carray[index];
            int mod;
            switch (index % 5) {
                case 0:
                    mod = 0x51;
                    break;
                case 1:
                    mod = 0x29;
                    break;
                case 2:
                    mod = 0x68;
                    break;
                case 3:
                    mod = 0x48;
                    break;
                default:
                    mod = 0x51;
                    break;
            }
            carray[index] = (char) (c ^ mod);
            ++index;
            checkEnd = true;
        }
    }
}
