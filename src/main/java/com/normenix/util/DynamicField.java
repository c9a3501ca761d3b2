/*
 * Keeps a map from each value to its display text and rebuilds the arrays held by the Field
 * superclass only when they are read. Each map change through add, remove, clear or the Map and
 * Set setters sets stale. The next getValue or getText then turns the map into key and text
 * arrays, passes them through SortedField and stores the result with super.set. The array setter
 * writes the superclass directly and then refills the map, so the arrays are rebuilt from the map
 * on the next read.
 */
package com.normenix.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DynamicField
  extends Field
{
  /**
   * Null until the first add or set. Keys from add are trimmed, and a null text stands for the key
   * itself when the arrays are built.
   */
  private Map values2;
  private boolean stale = false;

  public DynamicField()
  {
  }

  public DynamicField( String fieldName)
  {
    super( fieldName);
  }

  public Set getValueList()
  {
    if ( values2 == null)
      return null;

    // Returns the map's live key view rather than a copy, and null before any value exists.
    return values2.keySet();
  }

  public String[] getValue() {

    if ( stale)
    {
      if ( values2 != null && !values2.isEmpty())
      {
        Set entrySet = values2.entrySet();
        String [] keyList = new String[ entrySet.size()];
        String [] valueList = new String[ entrySet.size()];
        Iterator iter = entrySet.iterator();
        Map.Entry entry;
        int index = 0;
        String key, value;
        SortedField field;

        while ( iter.hasNext())
        {
          entry = (Map.Entry) iter.next();
          key = (String) entry.getKey();
          value = (String) entry.getValue();

          keyList[ index] = key;
          // A null text falls back to the key, so add(value, null) shows the value as its text.
          valueList[ index++] = ( (value == null) ? key : value);
        }

        field = new SortedField( keyList, valueList);
        super.set( field.getValue(), field.getText());
      }
      else
      {
        // An empty or missing map clears the superclass arrays.
        super.set( (String[]) null);
      }

      stale = false;
    }

    return super.getValue();
  }

  public String[] getText()
  {
    if ( stale)
      getValue();

    return super.getText();
  }

  public void add( String value)
  {
    add( value, value);
  }

  public void add( String value, String text)
  {
    if ( value == null)
      return;

    if ( values2 == null)
      values2 = new HashMap();

    // Trimming makes ' a ' and 'a' share one key, while remove, contains and getText use their
    // argument untrimmed.
    value = value.trim();

// using put will avoid duplicate values
    values2.put( value, text);

    stale = true;
  }

  public String getText( String value)
  {
    // Returns null for a value not in the map, and the value itself when no map exists yet.
    if ( value != null && values2 != null)
      return (String) values2.get( value);

    return value;
  }

  public void remove( String value)
  {
    if ( values2 == null || value == null)
      return;

    values2.remove( value);
    stale = true;
  }

  public void clear()
  {
    if ( values2 == null)
      return;

    values2.clear();
    stale = true;
  }

  public void set( Map values2)
  {
    // The caller's map itself is kept, so later changes to it, or a call to clear here, affect
    // both.
    this.values2 = values2;
    stale = true;
  }

  public void set( Set values)
  {
    if ( values == null)
      return;

    values2 = new HashMap( values.size());
    Iterator iterator = values.iterator();

    String value;

    while ( iterator.hasNext())
    {
      value = (String) iterator.next();
      // Elements are cast to String, so any other type throws ClassCastException. Unlike add, they
      // are not trimmed.
      values2.put( value, value);
    }

    stale = true;
  }

  public void set( String[] values)
  {
    set( values, null);
  }

  public void set( String[] values, String[] text)
  {
    super.set( values, text);

    if ( values2 != null)
      values2.clear();

    // Any non-null value added below sets stale again, so the arrays are rebuilt from the map on
    // the next read.
    stale = false;

    if ( values == null)
      return;

    boolean useText = false;

    int i = 0;

    // Texts are used only when their count matches. Three values with two texts make each value
    // its own text.
    if ( text != null && text.length == values.length)
      useText = true;

    for ( ; i < values.length; i++) {
      if (useText) {
        add( values[ i], text[ i]);
      } else {
        add( values[ i]);
      }
    }
  }

  public boolean contains( String value)
  {
    return values2 != null && values2.containsKey( value);
  }

  public boolean isEmpty()
  {
    return values2 == null || values2.isEmpty();
  }
  public static void main(String args[]) {
    // Adding null returns at once, so this only constructs the field.
    new DynamicField( decodeString8("")).add( null);
  }

  /**
   * XORs each character of a copy of the input against a key that repeats every five positions.
   */
  private static String decodeString8(String s) {
    int i = 0;
    char[] c = s.toCharArray();
    int len = c.length;
    boolean b = (len != 1);

    while (true) {

      if (b) {
        if (i < len) {
          b = false;
        } else {
          return new String(c);
        }

        continue;
      }

      c[i] = (char) (c[i] ^
                     (i % 5 == 0 ? 12 :
                      i % 5 == 1 ? 115 :
                      i % 5 == 2 ? 111 :
                      i % 5 == 3 ? 121 : 16));

      i++;

      if (len != 0) {
        b = true;
      } else {
        c = s.toCharArray();
        i = len;
      }

    }

  }


}
