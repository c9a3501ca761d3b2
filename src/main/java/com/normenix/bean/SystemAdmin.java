/*
 * Holds the system administrator's set of project names and a one-entry Person cache, and acts on
 * users across those projects. Project and user lists come back as Fields of names sorted with
 * StringComparator. Removing a user strips them from each held project's access and assignment and
 * clears the cache, so the next getPerson loads afresh.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.PersonEntity;
import com.normenix.persistence.SystemAdminEntity;
import com.normenix.util.Field;
import com.normenix.util.StringComparator;
import com.normenix.util.log.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SystemAdmin extends Admin {
    private Set projects = new HashSet();
    private Person person;

    public void load() throws DBException {
        SystemAdminEntity.load(this);
    }

    public Field getProjects() {
        return new Field(null, toSortedArray(projects));
    }

    public Field getUsers() {
        return new Field(null, toSortedArray(Persons.getInstance().getUsernames()));
    }

    /**
     * Returns null rather than an empty array for a null or empty set, so the Field then carries
     * no values.
     */
    private String[] toSortedArray(Set set) {
        if (set == null || set.isEmpty())
            return null;

        String[] array = (String[]) set.toArray(new String[0]);
        Arrays.sort(array, new StringComparator());
        return array;
    }

    public String getProjectDisplay(String id) {
        Project project = Project.getFromMemory(id);
        String text = (project == null) ? null : project.getName();
        // An unknown id or a project with no name shows the bare id; otherwise a project named
        // Alpha with id p1 shows as "Alpha (p1)".
        return (text == null) ? id : text+" ("+id+')';
    }

    public static String getUsername() {
        return Group.ADMIN;
    }

    /**
     * A database error is logged, not thrown, and a missing record gives a new Person with the
     * admin username, so the result is never null.
     */
    public static Person getAdmin() {
        Person admin = null;
        try {
            admin = PersonEntity.getPerson(getUsername());
        }
        catch (DBException e) {
            Log.error(e);
        }
        return (admin == null) ? new Person(getUsername()) : admin;
    }

    public static String getEmail() {
        return getAdmin().getEmail();
    }

    public void addProject(String name) {
        this.projects.add(name);
    }

    public void removeProject(String name) {
        this.projects.remove(name);
    }

    public Person getPerson(String username) {
        // Only the last person asked for is cached; a different username replaces it. An id of 0
        // means no stored record and gives a new unsaved Person, while a load failure is rethrown
        // as a RuntimeException carrying only the message.
        if (person == null || !username.equals(person.getUsername())) {
            int id = Persons.getInstance().getPersonId(username);
            if (id != 0) {
                try {
                    person = Person.load(id);
                }
                catch (Exception e) {
                    Log.error(e);
                    throw new RuntimeException(e.getMessage());
                }
            }
            else {
                person = new Person(username);
            }
        }

        return person;
    }

    public void addPerson(Person person) {
        Persons.getInstance().add(person);
    }

    public void removeAccess(String username) {
        for (Iterator i = projects.iterator(); i.hasNext();) {
            String projectName = (String) i.next();
            Project p = Project.getInstance(projectName);
            p.getAccess().remove(username);
            p.getAssignment().remove(username);
        }
        // Cleared so a later getPerson loads again instead of returning the cached entry.
        person = null;
    }

    public void removeAccessOfGroups(Set groups) {
        for (Iterator i = projects.iterator(); i.hasNext();) {
            Access access = Project.getInstance((String) i.next()).getAccess();
            // Each group name is removed from the access of every held project; assignments are
            // left as they are.
            for (Iterator g = groups.iterator(); g.hasNext();) {
                access.remove((String) g.next());
            }
        }
    }

    public void unlockUser(String username) {
        Person.unlock(username);
    }

    public int removePerson(String username) {
        // Cleared before the removal for the same reason as in removeAccess.
        person = null;
        return Persons.getInstance().remove(username);
    }

}
