/*
 * Holds a one- or two-level table that maps menu values to an assigned user name, keyed by the
 * names of up to two project menu fields, and loads and saves it through AssignmentEntity. With
 * two fields the outer key is a value of the first field and the inner key is a value of the
 * second. With one field every entry sits under the null outer key. Callers fill the table with
 * put, read it with get or iterator, and call reset to prune entries the project's menu fields no
 * longer contain; reset saves only when something changed or clone flagged the object.
 */
package com.normenix.bean;

import com.normenix.persistence.AssignmentEntity;
import com.normenix.persistence.DBException;
import com.normenix.util.Field;
import com.normenix.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;

public class Assignment
{
    private Project project;
    private String fieldName,  field2Name;
    /**
     * Maps an outer key (a first-field value, or null) to an inner HashMap from inner key to
     * assigned name; inner maps can become empty and are dropped only by syncProject.
     */
    private HashMap values;
    private boolean modified = false;

    public Assignment(Project project)
    {
        this.project = project;
        values = new HashMap();
    }

    /**
     * Copies the field names, then each non-null inner map into a fresh inner map, so later puts
     * here leave the source's inner maps untouched. The modified flag is raised only when a copied
     * field name is non-null, which forces the next reset to save.
     */
    public void clone(Assignment assignment)
    {
        fieldName = assignment.fieldName;
        field2Name = assignment.field2Name;
        if (fieldName != null || field2Name != null)
        {
            modified = true;
        }
        values.clear();
        Iterator iter = assignment.values.keySet().iterator();
        while (iter.hasNext())
        {
            String name = (String) iter.next();
            HashMap map = (HashMap) assignment.values.get(name);
            if (map == null)
            {
                continue;
            }
            HashMap existing = (HashMap) values.get(name);
            if (existing == null)
            {
                existing = new HashMap();
                values.put(name, existing);
            }
            existing.putAll(map);
        }
    }

    public void load() throws DBException
    {
        // Emptied first so nothing held in memory survives alongside what AssignmentEntity.load
        // adds.
        values.clear();
        AssignmentEntity.load(this);
    }

    public void save() throws DBException
    {
        AssignmentEntity.save(this);
    }

    /**
     * Returns false for null or a content-equal assignment without saving. Otherwise it persists
     * the given assignment, not this one, and adopts its names and its values map by reference, so
     * both objects then share one table.
     */
    public boolean update(Assignment assignment) throws DBException
    {
        if (assignment == null || equals(assignment))
        {
            return false;
        }
        AssignmentEntity.save(assignment);
        fieldName = assignment.fieldName;
        field2Name = assignment.field2Name;
        values = assignment.values;
        return true;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public String getField2Name()
    {
        return field2Name;
    }

    public void setFieldName(String name)
    {
        fieldName = name;
    }

    public void setField2Name(String name)
    {
        field2Name = name;
    }

    /**
     * Delegates with a null first argument, which stores value2 under key value1 in the null outer
     * entry: put("High", "ann") gives {null: {High: ann}}.
     */
    public void put(String value1, String value2)
    {
        put(null, value1, value2);
    }

    public void put(String value1, String value2, String value3)
    {
        // Nothing is stored without an assigned name or when both keys are null.
        if (value3 == null || (value1 == null && value2 == null))
        {
            return;
        }
        HashMap map;
        // With no second key the entry goes under the null outer key, keyed by value1, so both put
        // forms share that one inner map.
        if (value2 == null)
        {
            map = (HashMap) values.get(value2);
            if (map == null)
            {
                map = new HashMap();
                values.put(value2, map);
            }
            map.put(value1, value3);
        } else
        {
            map = (HashMap) values.get(value1);
            if (map == null)
            {
                map = new HashMap();
                values.put(value1, map);
            }
            map.put(value2, value3);
        }
    }

    /**
     * Removes each inner entry whose assigned name equals username; a null username throws
     * NullPointerException, and emptied inner maps stay until syncProject drops them.
     */
    public void remove(String username)
    {
        Iterator iter = values.values().iterator();
        while (iter.hasNext())
        {
            HashMap map = (HashMap) iter.next();
            if (map != null)
            {
                Iterator iter2 = map.values().iterator();
                while (iter2.hasNext())
                {
                    if (username.equals(iter2.next()))
                    {
                        iter2.remove();
                    }
                }
            }
        }
    }

    public void clear()
    {
        values.clear();
    }

    public String get(String value)
    {
        return get(null, value);
    }

    /**
     * Mirrors put: with a null value2 it looks up value1 in the null outer entry, otherwise value2
     * inside the value1 entry; a missing outer entry yields null.
     */
    public String get(String value1, String value2)
    {
        if (value2 == null)
        {
            HashMap map = (HashMap) values.get(value2);
            return (map == null ? null : (String) map.get(value1));
        } else
        {
            HashMap map = (HashMap) values.get(value1);
            return (map == null ? null : (String) map.get(value2));
        }
    }

    /**
     * Overloads rather than overrides Object.equals, so collections ignore it; the values
     * comparison is deep because HashMap.equals compares nested maps by content.
     */
    public boolean equals(Assignment assignment)
    {
        return (this == assignment) || (assignment != null &&
                StringUtil.equals(assignment.fieldName, fieldName) &&
                StringUtil.equals(assignment.field2Name, field2Name) &&
                assignment.values.equals(values));
    }

    public Project getProject()
    {
        return project;
    }

    /**
     * Builds triples {first-field value, second-field value, assigned name} with null for a field
     * that is not set; with only fieldName set, {null: {High: ann}} yields {High, null, ann}.
     * Arrays as HashMap keys compare by identity, so no triples collapse and the order is
     * unspecified.
     */
    public Iterator iterator()
    {
        HashMap map = new HashMap();
        if (fieldName == null && field2Name == null)
        {
            values.clear();
        }
        Iterator iter = values.keySet().iterator();
        while (iter.hasNext())
        {
            String key1 = (String) iter.next();
            HashMap value = (HashMap) values.get(key1);
            if (value == null || value.isEmpty())
            {
                continue;
            }
            Iterator iter2 = value.keySet().iterator();
            while (iter2.hasNext())
            {
                String key2 = (String) iter2.next();
                String assignedTo = (String) value.get(key2);
                if (assignedTo == null || (key1 == null && key2 == null))
                {
                    continue;
                }
                String[] entry = null;
                if (fieldName != null && field2Name != null)
                {
                    entry = new String[]
                                 {
                                     key1, key2, assignedTo};
                } else if (fieldName != null && field2Name == null)
                {
                    entry = new String[]
                                 {
                                     key2, null, assignedTo};
                } else if (fieldName == null && field2Name != null)
                {
                    entry = new String[]
                                 {
                                     null, key2, assignedTo};
                }
                map.put(entry, null);
            }
        }
        return map.keySet().iterator();
    }

    /**
     * Saves when pruning changed the table or clone flagged it; the flag is cleared only after
     * save returns, so a DBException leaves it set.
     */
    protected void reset() throws DBException
    {
        boolean needSave = syncProject(project, fieldName, field2Name, values);
        if (modified || needSave)
        {
            save();
            modified = false;
        }
    }

    protected static boolean syncProject(Project project, String fieldName,
            String field2Name, HashMap values) throws DBException
    {
        boolean modified = false;
        // With no field configured every entry is dropped; the result is true only if there was
        // something to drop.
        if (fieldName == null && field2Name == null)
        {
            if (values != null && !values.isEmpty())
            {
                values.clear();
                modified = true;
            }
            return modified;
        }
        Field menu1 = null, menu2 = null;
        if (fieldName != null)
        {
            menu1 = project.getMenuField(fieldName);
        }
        if (field2Name != null)
        {
            menu2 = project.getMenuField(field2Name);
        }
        // a configured field that is no longer a menu field drops all values
        if ((fieldName != null && menu1 == null) || (field2Name != null && menu2 == null))
        {
            values.clear();
            return true;
        }
        // Drops outer keys the first menu field does not contain, then inner keys the second does
        // not contain, then any outer entry left with an empty inner map.
        if (menu1 != null && menu2 != null)
        {
            Iterator iter = values.keySet().iterator();
            while (iter.hasNext())
            {
                String key = (String) iter.next();
                if (!menu1.contains(key))
                {
                    iter.remove();
                    modified = true;
                    continue;
                }
                HashMap values2 = (HashMap) values.get(key);
                if (values2 == null || values2.isEmpty())
                {
                    iter.remove();
                    modified = true;
                    continue;
                }
                Iterator iter2 = values2.keySet().iterator();
                while (iter2.hasNext())
                {
                    String key2 = (String) iter2.next();
                    if (!menu2.contains(key2))
                    {
                        iter2.remove();
                        modified = true;
                    }
                }
                if (values2.isEmpty())
                {
                    iter.remove();
                }
            }
            return modified;
        }
        if (menu1 == null && menu2 == null)
        {
            values.clear();
            return true;
        }
        // with a single field all values are kept under the null key
        Iterator iter = values.keySet().iterator();
        while (iter.hasNext())
        {
            String key = (String) iter.next();
            // In the single-field layout any non-null outer key is stale.
            if (key != null)
            {
                iter.remove();
                modified = true;
                continue;
            }
            HashMap values2 = (HashMap) values.get(key);
            if (values2 == null || values2.isEmpty())
            {
                iter.remove();
                modified = true;
                continue;
            }
            Iterator iter2 = values2.keySet().iterator();
            while (iter2.hasNext())
            {
                String key2 = (String) iter2.next();
                if (menu1 != null && !menu1.contains(key2))
                {
                    iter2.remove();
                    modified = true;
                } else if (menu2 != null && !menu2.contains(key2))
                {
                    iter2.remove();
                    modified = true;
                }
            }
            if (values2.isEmpty())
            {
                iter.remove();
            }
        }
        return modified;
    }
}
