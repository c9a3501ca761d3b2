/*
 * Keeps a project's display order of field names: an explicit saved order when one exists,
 * otherwise a default list built from the project's enabled fields and cached. reset reconciles
 * the saved order with the project's current field base, drops fields that have gone and sub
 * fields, and appends new fields. It persists through FieldOrderEntity when the order changed or
 * was copied in by clone, so the modified flag links clone to the next reset, where the save
 * happens.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.FieldOrderEntity;
import com.normenix.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class FieldOrder {
    
    private Project project;
    private String[] order;
    /**
     * Default list from buildFieldList; getFields returns it only while order is null.
     */
    private String[] fieldCache;
    /**
     * Set by clone and cleared once reset has saved.
     */
    private boolean modified=false;
    
    public FieldOrder(Project project) {
        this.project=project;
    }

    /**
     * Copies the other order array instead of sharing it; a null or empty source leaves this order
     * and the flag untouched.
     */
    public void clone(FieldOrder fo) {
        if (fo.order!=null && fo.order.length>0) {
            this.order = new String[fo.order.length];
            System.arraycopy(fo.order, 0, this.order, 0, fo.order.length);
            modified = true;
        }
    }
    
    public void save() throws DBException {
        FieldOrderEntity.save(this);
    }
    
    /**
     * Persists the other instance, not this one, and then shares its order array by reference. It
     * uses the FieldOrder overload of equals, so identical or equal orders skip the save.
     */
    public boolean update(FieldOrder that) throws DBException {
        if (that!=null && !this.equals(that)) {
            FieldOrderEntity.save(that);
            this.order = that.order;
            return true;
        }
        return false;
    }
    
    public Project getProject() {
        return project;
    }

    public String[] getOrder() {
        return order;
    }

    public void setOrder(String[] order) {
        this.order = order;
    }
    
    /**
     * When the field base is null while order is set, neither branch runs, and only a pending
     * modified flag can trigger a save.
     */
    protected void reset() throws DBException {
        ArrayList newFields = null;
        boolean changed=false;
        FieldBase fieldBase = project.getFieldBase();
        if (fieldBase!=null && order!=null) {
            newFields = new ArrayList(order.length);
            for (int i=0; i<order.length; ++i) {
                newFields.add(order[i]);
            }
            
            //Remove fields that no longer exist, and sub fields
            Set allFields = fieldBase.getNames();

            for (Iterator it=newFields.iterator(); it.hasNext();) {
                String fname = (String)it.next();
                if (!allFields.contains(fname) && !FieldBase.isDefaultField(fname)) {
                    it.remove();
                    changed=true;
                    // The continue stops the iterator from removing a name twice when it is both
                    // missing and a sub field, which would throw IllegalStateException.
                    continue;
                }
                
                if (FieldBase.isSubField(fname)) {
                    it.remove();
                    changed=true;
                }
            }
            
            //Add new fields
            for (Iterator it=allFields.iterator(); it.hasNext();) {
                // New names are appended at the end, in the set's iteration order.
                String fname = (String)it.next();
                boolean isSysCategory = project.isReferenceType();
                boolean exists;
                // For reference-type projects two names are never added, even when the field base
                // holds them.
                if (isSysCategory) {
                    if (fname.equals(decryptString("")) || fname.equals(decryptString(""))) {
                        continue;
                    }
                    exists=newFields.contains(fname);
                } else {
                    exists=newFields.contains(fname);
                }
                if (!exists && !FieldBase.isSubField(fname)) {
                    newFields.add(fname);
                    changed=true;
                }
            }
        } else if (order==null) {
            // With no saved order, the default list is built and cached; order stays null and
            // changed stays false, so this path saves only when modified is set.
            buildFieldList();
        }
        if (changed) {
            // newFields is non-null here, because changed can only become true inside the branch
            // that creates it.
            order = (String[])newFields.toArray(new String[0]);
        }
        if (modified || changed) {
            save();
            modified=false;
        }
    }

    /**
     * This method never refreshes the cached default list; reset rebuilds it when order is null.
     */
    public String[] getFields() {
        if (order!=null)
            return order;
        
        if (fieldCache!=null)
            return fieldCache;
        else
            return buildFieldList();
    }

    /**
     * The order is fixed: one leading name, enabled custom ids 0 to 60 except text areas, the
     * state field, enabled trail fields, two names for non-reference projects, one name, enabled
     * prefixed names 1 to 60, the text-area custom fields, and then two trailing names.
     */
    private String[] buildFieldList() {
        ArrayList fields = new ArrayList();
        
        fields.add(decryptString(""));
        
        //Custom fields, except text areas
        for (int i=0; i<FieldID.MAX; ++i) {
            String name = FieldID.getName(i);
            if (project.isFieldEnabled(name) && !FieldID.isTextAreaCustomField(i)) {
                fields.add(name);
            }
        }
            
        //Trail fields
        fields.add(Schema.STATE);
        for (int i=0; i<3; ++i) {
            String name = Schema.TRAIL_FIELDS[i];
            if (project.isFieldEnabled(name))
                fields.add(name);
        }
        
        if (!project.isReferenceType()) {
            fields.add(decryptString(""));
            fields.add(decryptString(""));
        }
        
        fields.add(decryptString(""));
        for (int i=1; i<=60; ++i) {
            String name = new StringBuffer().append(decryptString("")).append(i).toString();
            if (project.isFieldEnabled(name)) {
                fields.add(name);
            }
        }
        
        //TextArea fields
        for (int i=0; i<FieldID.MAX; ++i) {
            String name = FieldID.getName(i);
            if (project.isFieldEnabled(name) && FieldID.isTextAreaCustomField(i)) {
                fields.add(name);
            }
        }
            
        fields.add(decryptString(""));
        fields.add(decryptString(""));
        
        fieldCache = (String[])fields.toArray(new String[0]);
        return fieldCache;
    }
    
    /**
     * Overloads Object.equals rather than overriding it, so it applies only when the argument's
     * static type is FieldOrder; the comparison of the two order arrays is left to
     * ArrayUtil.equals.
     */
    public boolean equals(FieldOrder that) {
        if (this==that)
            return true;
        if (that == null)
            return false;
        
        return ArrayUtil.equals(this.order, that.order);
    }
    
    // XORs every character with a repeating five-value key.
    private static String decryptString(String arg) {
	int KEY_LENGTH = 5;
	char[] buffy = arg.toCharArray();
	int length = buffy.length;
	for (int i = 0; i < length; i++) {
	    int repeatedKey;
	    // The key is picked by index modulo 5, so index 6 uses case 1.
	    switch (i % KEY_LENGTH) {
		case 0: repeatedKey = 46; break;
		case 1: repeatedKey = 88; break;
		case 2: repeatedKey = 40; break;
		case 3: repeatedKey = 69; break;
		default: repeatedKey = 19; break;
	    }
	    buffy[i] =(char) (buffy[i] ^ repeatedKey);
	    if (i >= length-1) break;
	}
	return new String(buffy);
    }
}
