/*
 * Keeps a project's field definitions keyed by field name, together with two per-field maps of
 * group codes: groups[0] holds groups denied a field and groups[1] groups that may only read it.
 * Static sets built once at class load classify names as default, always-mandatory, label or
 * button fields. Property getters fall back to defaults for unknown names, while setters create
 * the Field on first use; isFieldReadOnly combines both group maps for a caller's groups. load and
 * save pass the object to FieldBaseEntity, and reset prunes group data against the project's
 * enabled fields and current group codes, saving only when something was removed.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.FieldBaseEntity;
import com.normenix.util.BooleanUtil;
import com.normenix.util.CollectionUtil;
import com.normenix.util.Field;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FieldBase {

  private Project project;

  /*
   * Key => Field
   */
  private Map fields;

  /*
   * Two groups arranged in the following order:
   * 0. Denied Field Map (0) comes first
   * 1. Read-only Field Map (1)
   */
  private Map[] groups;

  /**
   * These four sets are filled only in the static block below and never changed afterwards by this
   * class, so the static checks share them across every instance.
   */
  private static Set defaultFields = new HashSet(8);
  private static Set mandatoryFields;
  private static Set labelFields;
  private static Set buttonFields;

  static {
    defaultFields.add(decodeString(""));
    defaultFields.add(decodeString(""));
    defaultFields.add(decodeString(""));
    defaultFields.add(decodeString(""));
    defaultFields.add(decodeString(""));
    defaultFields.add(decodeString(""));
    defaultFields.add(Schema.STATE);

    mandatoryFields = new HashSet(3);
    mandatoryFields.add(decodeString(""));
    mandatoryFields.add(Schema.STATE);
    mandatoryFields.add(decodeString(""));

    labelFields = new HashSet(6);
    labelFields.add(decodeString(""));
    labelFields.add(decodeString(""));
    labelFields.add(decodeString(""));
    labelFields.add(decodeString(""));
    labelFields.add(decodeString(""));
    labelFields.add(decodeString(""));

    buttonFields = new HashSet(5);
    buttonFields.add(decodeString(""));
    buttonFields.add(decodeString(""));
    buttonFields.add(decodeString(""));
    buttonFields.add(decodeString(""));
    buttonFields.add(decodeString(""));
    buttonFields.add(decodeString(""));
  }

  public static boolean isDefaultField( String name ) {
    return defaultFields.contains(name);
  }

  public static boolean defaultMandatory( String name ) {
    return mandatoryFields.contains(name);
  }

  public static boolean isLabelField( String name ) {
    return labelFields.contains(name);
  }

  public static boolean isButtonField( String name ) {
    return buttonFields.contains(name);
  }

  /**
   * True for label and button fields and for a further fixed list of names compared one by one.
   */
  public static boolean isSubField( String name ) {
    return isLabelField(name)
        || isButtonField(name)
        || decodeString("").equals(name)
        || decodeString("").equals(name)
        || decodeString("").equals(name)
        || decodeString("").equals(name)
        || decodeString("").equals(name)
        || decodeString("").equals(name)
        || decodeString("").equals(name)
        || decodeString("").equals(name);
  }

  /**
   * groups starts as two empty maps, index 0 for denied and 1 for read-only, which every group
   * method below relies on.
   */
  public FieldBase( Project project ) {
    this.project = project;
    fields = new HashMap();

    // The order is denied group array followed by read-only group array
    groups = new HashMap[]{new HashMap(), new HashMap()};
  }

  /**
   * Copies other's field map and both group maps into this object's existing maps via
   * CollectionUtil.clone; project is kept.
   */
  public void clone( FieldBase other ) {
    CollectionUtil.clone(other.fields, fields);

    for (int i = 0; i < 2; i++) {
      CollectionUtil.clone(other.groups[i], groups[i]);
    }
  }

  public void load() throws DBException {
    FieldBaseEntity.load(this);
  }

  public void save() throws DBException {
    FieldBaseEntity.save(this);
  }

  public Project getProject() {
    return project;
  }

  /**
   * Collects only keys that FieldSet.isSimpleKey accepts, while getDependentNames below takes the
   * keys FieldSet.isCombinedKey accepts, so a key matching neither appears in neither set.
   */
  public Set getNames() {
    Set names = null;
    Set keys = fields.keySet();

    if (keys == null) {
      names = new HashSet();
    } else {
      names = new HashSet(keys.size());
      for (Iterator i = keys.iterator(); i.hasNext();) {
        String key = (String)i.next();
        if (FieldSet.isSimpleKey(key)) {
          names.add(key);
        }
      }
    }

    return names;
  }

  public Set getDependentNames() {
    Set names = null;
    Set keys = fields.keySet();

    if (keys == null) {
      names = new HashSet();
    } else {
      names = new HashSet();
      for (Iterator i = keys.iterator(); i.hasNext();) {
        String key = (String)i.next();
        if (FieldSet.isCombinedKey(key)) {
          names.add(key);
        }
      }
    }

    return names;
  }

  /**
   * Union of names with a denied or read-only entry, whether or not they also have a Field in
   * fields.
   */
  public Set getControlledFieldNames() {
    Set names = new HashSet();
    names.addAll(groups[0].keySet());
    names.addAll(groups[1].keySet());
    return names;
  }

  public Field getField( String name ) {
    return (Field)fields.get(name);
  }

  /**
   * Lets every setter below work on names not yet defined: the first set call adds a Field with
   * its initial values, and later calls change that same object.
   */
  private Field getOrCreateField( String name ) {
    Field item = (Field)fields.get(name);
    if (item == null) {
      item = new Field(name);
      fields.put(name, item);
    }
    return item;
  }

  public void addField( Field field ) {
    if (field != null) {
      fields.put(field.getName(), field);
    }
  }

  /**
   * Replaces any existing Field of that name with a fresh one, dropping its label, type and other
   * settings.
   */
  public void addField( String fieldName ) {
    if (fieldName != null) {
      fields.put(fieldName, new Field(fieldName));
    }
  }

  public void removeField( String fieldName ) {
    fields.remove(fieldName);
  }

  /**
   * An unknown name falls back to the name itself as label; the getters below give type 0, a null
   * default and max length 0.
   */
  public String getLabel( String name ) {
    Field field = getField(name);
    return field != null ? field.getLabel() : name;
  }

  public void setLabel( String name, String label ) {
    getOrCreateField(name).setLabel(label);
  }

  public int getType( String name ) {
    Field field = getField(name);
    return field != null ? field.getType() : 0;
  }

  public void setType( String name, int type ) {
    getOrCreateField(name).setType(type);
  }

  public String getDefault( String name ) {
    Field field = getField(name);
    return field != null ? field.getDefault() : null;
  }

  public void setDefault( String name, String value ) {
    getOrCreateField(name).setDefault(value);
  }

  public int getMaxLength( String name ) {
    Field field = getField(name);
    return field != null ? field.getMaxLength() : 0;
  }

  public void setMaxLength( String name, int maxlen ) {
    getOrCreateField(name).setMaxLength(maxlen);
  }

  /**
   * Names in the static mandatory set count as mandatory whatever their Field says.
   */
  public boolean isMandatory( String name ) {
    if (FieldBase.defaultMandatory(name)) {
      return true;
    }

    Field field = getField(name);
    return field != null ? field.isMandatory() : false;
  }

  /**
   * The flag string is converted by BooleanUtil.getFlagAsBoolean with false passed as its
   * fallback.
   */
  public void setMandatory( String name, String mandatory ) {
    getOrCreateField(name).setMandatory(BooleanUtil.getFlagAsBoolean(mandatory, false));
  }

  public boolean contains( String name ) {
    return fields.containsKey(name);
  }

  /**
   * Returns the stored set itself, or null when the field has no entry, so changes to the returned
   * set change this object.
   */
  public Set getDeniedGroups( String name ) {
    return (Set)groups[0].get(name);
  }

  public Set getReadOnlyGroups( String name ) {
    return (Set)groups[1].get(name);
  }

  public void setDeniedGroups( String fieldName, Set groupSet ) {
    if (fieldName != null) {
      groups[0].put(fieldName, groupSet);
    }
  }

  public void setReadOnlyGroups( String fieldName, Set groupSet ) {
    if (fieldName != null) {
      groups[1].put(fieldName, groupSet);
    }
  }

  public void setDeniedGroups( String name, String[] array ) {
    setGroups(name, array, 0);
  }

  public void setReadOnlyGroups( String name, String[] array ) {
    setGroups(name, array, 1);
  }

  /**
   * which is 0 for denied and 1 for read-only. A null or empty array removes the field's entry
   * instead of storing an empty set, and duplicate codes collapse, so {"A","A","B"} stores {A, B}.
   */
  private void setGroups( String name, String[] array, int which ) {
    if (name != null) {
      if (array == null || array.length == 0) {
        groups[which].remove(name);
      } else {
        Set groupSet = new HashSet(array.length);
        for (int i = 0; i < array.length; i++) {
          groupSet.add(array[i]);
        }
        groups[which].put(name, groupSet);
      }
    }
  }

  /**
   * otherGroups must be non-null. The field is read-only when every one of the caller's groups is
   * read-only for it; otherwise the denied groups are removed first, and what remains must be
   * non-empty and all read-only. Example: with read-only {A} and denied {C}, {A} gives true, {A,
   * C} leaves {A} and gives true, {C} leaves nothing and gives false, and {A, B} gives false. An
   * empty otherGroups gives true whenever a read-only entry exists.
   */
  public boolean isFieldReadOnly( String name, Set otherGroups ) {
    Set readOnlyGroups = getReadOnlyGroups(name);
    if (readOnlyGroups == null) {
      return false;
    }

    if (readOnlyGroups.containsAll(otherGroups)) {
      return true;
    }

    Set deniedGroups = getDeniedGroups(name);
    if (deniedGroups != null && !deniedGroups.isEmpty()) {
      Set mine = new HashSet();
      mine.addAll(otherGroups);
      mine.removeAll(getDeniedGroups(name));
      return !mine.isEmpty() && readOnlyGroups.containsAll(mine);
    }

    return false;
  }

  /**
   * Removes entries for fields the project no longer enables and group codes missing from the
   * current code set. It uses the iterators' remove so the loops can edit the maps they walk, and
   * saves only if something was removed.
   */
  protected void reset() throws DBException {
    boolean updated = false;
    Set codes = Group.getInstance().codeSet(project);

    // Drop disabled fields and group codes that no longer exist
    for (int index = 0; index < 2; index++) {
      for (Iterator k = groups[index].keySet().iterator(); k.hasNext();) {
        String name = (String)k.next();

        if (project.isFieldEnabled(name)) {
          for (Iterator l = ((Set)groups[index].get(name)).iterator(); l.hasNext();) {
            String code = (String)l.next();
            if (!codes.contains(code)) {
              l.remove();
              updated = true;
            }
          }
        } else {
          k.remove();
          updated = true;
        }
      }
    }

    if (updated) {
      save();
    }
  }

  /**
   * Clears field definitions only; denied and read-only group entries stay.
   */
  public void clear() {
    fields.clear();
  }

  /**
   * XORs each char with a repeating five-value key, as in Escalation but with different values;
   * applying it twice returns the input.
   */
  private static String decodeString( String string ) {
    char[] array = string.toCharArray();
    int length = array.length;

    int i = 0;
    while (i < length) {
      array[i] = (char)(array[i] ^ new int[]{ 0x28, 0x3b, 0x25, 0x76, 0x77}[i % 5]);
      i++;
    }

    return new String(array);
  }
}
