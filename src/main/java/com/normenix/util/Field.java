/*
 * Describes one form field: a name, a label, an int type code, a default and, for choice fields,
 * parallel value and text arrays. The type that callers see is worked out from the stored code and
 * how many values are present. Almost every is*Field test and the default, format and comparison
 * logic go through that result, so loading values can change how a field behaves. format maps user
 * input onto stored values or into database date and number forms, trying exact matches before
 * case-insensitive ones.
 */
package com.normenix.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 *  UI field: a name, a label, a type and, for menu fields, the selectable values and their texts.
 */
public class Field implements Serializable {
    /**
     * Type codes as stored by setType; getType may replace the stored code with a menu code when
     * the field holds other than exactly one value.
     */
    public final static int MENU_SELECT = 0;
    public final static int TEXT_INPUT = 1;
    public final static int TEXT_AREA = 2;
    public final static int DATE_TIME = 3;
    public final static int NUMBER = 4;
    public final static int URL_LINK = 5;
    public final static int USER = 6;
    public final static int OBJECT = 7;
    public final static int EMAIL = 8;
    public final static int RESPONSIBLE = 9;
    public final static int MULTI_SELECT = 10;
    public final static int COMBO_SELECT = 11;
    private static final String blankValue = "";
    private static final String blankMarker = "";
    private static final String separator = "";

    private String name;
    private String label;
    private int type;
    private String defaultValue;
    private int maxLength;
    private boolean mandatory;
    /**
     * Parallel to texts: texts[i] is the display text of values[i]; set(String[], String[]) drops
     * texts whose length differs so the pairing holds.
     */
    private String[] values;
    private String[] texts;
    private String objectId;
    private String[] params;
    private boolean enableNoEmailToResponsible;
    private boolean enableChangeConfirmation;
    private boolean everMandatory; //when set, getDefault() does not fall back to the first menu value

    public Field() {}

    /**
     * Only the constructors trim the name; setName stores it unchanged.
     */
    public Field(String name) {
        if (name != null) {
            this.name = name.trim();
        }
    }

    public Field(String name, String[] values) {
        this(name);
        set(values);
    }

    public Field(String name, String[] values, String[] texts) {
        this(name);
        set(values, texts);
    }

    public Object clone() {
        // Goes through set(values, texts), so the copy shares the same value and text arrays as
        // this field.
        Field field = new Field(name, values, texts);
        field.setLabel(label);
        field.setType(type);
        field.setDefault(defaultValue);
        field.setMaxLength(maxLength);
        field.setMandatory(mandatory);
        field.setObjectId(objectId);
        field.setParams(params);
        field.enableNoEmailToResponsible = enableNoEmailToResponsible;
        field.enableChangeConfirmation = enableChangeConfirmation;
        return field;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        // A null or blank label falls back to the name.
        return (label != null && label.trim().length() != 0) ?
            label : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public void setEverMandatory(boolean everMandatory) {
        this.everMandatory = everMandatory;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getTextAreaRows() {
        // A negative maxLength marks a TEXT_INPUT field as a text area (see isTextAreaField), and
        // its absolute value is the row count, e.g. -5 gives 5 rows.
        return (maxLength < 0) ? -maxLength : maxLength;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public boolean getEnableNoEmailToResponsible() {
        return enableNoEmailToResponsible;
    }

    public void setEnableNoEmailToResponsible(boolean b) {
        enableNoEmailToResponsible = b;
    }

    public boolean getEnableChangeConfirmation() {
        return enableChangeConfirmation;
    }

    public void setEnableChangeConfirmation(boolean b) {
        enableChangeConfirmation = b;
    }

    public boolean isPastDatesDisabled() {
        // True only for a date field whose first parameter is non-null; later parameters are not
        // looked at.
        String value = isDateField() && params != null && params.length != 0 ?
            params[0] : null;
        return value != null;
    }

    public String[] getParams() {
        return params;
    }

    public void setParams(String[] params) {
        this.params = params;
    }

    public String[] getValue() {
        return values;
    }

    public String[] getText() {
        // With no separate texts the values double as their own texts.
        return texts == null ? values : texts;
    }

    public String getText(String value) {
        // With no texts every value is its own text; otherwise value must be non-null, and an
        // unknown value gives null.
        if (values == null || texts == null) {
            return value;
        }
        
        for (int i = 0; i < values.length; i++) {
            if (value.equals(values[i])) {
                return texts[i];
            }
        }

        return null;
    }

    private String[] splitPair(String value) {
        if (value == null) {
            return null;
        }

        // The match position is where the value part ends; the text part starts two characters
        // further on.
        int sep = value.indexOf(decodeString(""));
        if (sep == -1) {
            return null;
        }

        String[] result = new String[2];
        result[0] = value.substring(0, sep);
        result[1] = value.substring(sep+2);
        return result;
    }

   /**
    * Sets values and texts; an entry holding a value and its text joined by the
    * separator is split, any other entry is used as both value and text.
    */
    public void set(String[] list) {
        if (list != null) {
            values = new String[list.length];
            texts = new String[list.length];
            for (int i = 0; i < list.length; i++) {
                String[] pair = splitPair(list[i]);
                if (pair != null) {
                    values[i] = pair[0];
                    texts[i] = pair[1];
                } else {
                    values[i] = list[i];
                    texts[i] = list[i];
                }
            }
        } else {
            values = null;
            texts = null;
        }
    }

    /**
     * Values and texts are kept by reference, not copied.
     */
    public void set(String[] values, String[] texts) {
        this.values = values;
        
        if (values == null || texts == null || texts.length != values.length) {
            this.texts = null;
        } else {
            this.texts = texts;
        }
    }

    public boolean isEmpty() {
        // Text fields always count as empty, as does a choice field with a null or zero-length
        // value list.
        return isTextField() || getValue() == null || getValue().length == 0;
    }

    public boolean contains(String value) {
        if (values != null && value != null) {
            for (int i = 0; i < values.length; i++) {
                if (value.equals(values[i])) {
                    return true;
                }                
            }
        }
        
        return false;
    }
    
    public void removeAll(Field field) {
        if (field == null || field.isEmpty() || isEmpty()) {
            return;
        }

        // The map keeps each value's text so the texts can be rebuilt after removal; a value
        // listed twice keeps its last text.
        ArrayList list = new ArrayList(values.length);
        HashMap textMap = new HashMap(values.length);

        for (int i = 0; i < values.length; i++) {
            list.add(values[i]);
            textMap.put(values[i], getText()[i]);
        }

        for (int i = 0; i < field.values.length; i++) {
            // ArrayList.remove takes out only the first match, so a value present twice in this
            // field survives one removal.
            list.remove(field.values[i]);
        }

        values = (String[]) list.toArray(new String[0]);
        texts = new String[values.length];
        
        for (int i = 0; i < values.length; i++) {
            texts[i] = (String) textMap.get(values[i]);
        }
    }

    public int getType() {
        // Any value count other than one, zero included, forces a choice type: e.g. TEXT_INPUT
        // with three values reports MENU_SELECT, while MULTI_SELECT and COMBO_SELECT keep their
        // own code.
        if (getValue() != null && getValue().length != 1) {
            return type == MULTI_SELECT ? MULTI_SELECT :
                   (type == COMBO_SELECT ? COMBO_SELECT : MENU_SELECT);
        } else {
            return type;
        }
    }

    public void setType(int type) {
      this.type = type;
    }

    public boolean isMenuField() {
        return getType() == MENU_SELECT;
    }

    public boolean isTextField() {
        int type = getType();
        return type != MENU_SELECT && type != MULTI_SELECT && type != COMBO_SELECT;
    }

    public boolean isTextAreaField() {
        int type = getType();
        // A text input counts as a text area when maxLength is negative.
        return type == TEXT_AREA ||
               (type == TEXT_INPUT && maxLength < 0);
    }

    public boolean isUserField() {
        int type = getType();
        return type == USER || type == RESPONSIBLE;
    }

    public boolean isResponsibleField() {
        return getType() == RESPONSIBLE;
    }

    public boolean isDateField() {
        return getType() == DATE_TIME;
    }

    public boolean isNumberField() {
        return getType() == NUMBER;
    }

    public boolean isURLField() {
        return getType() == URL_LINK;
    }

    public boolean isObjectField() {
        // An OBJECT field with no objectId is not treated as an object field.
        return getType() == OBJECT && objectId != null;
    }

    public boolean isEmailField() {
        return getType() == EMAIL;
    }

    public boolean isMultiSelectField() {
        return getType() == MULTI_SELECT;
    }

    public boolean isComboField() {
        return getType() == COMBO_SELECT;
    }

    public String getDefault() {
        String defValue = defaultValue;
        
        // For date fields the stored default may be one of two markers that stand for the current
        // moment; the second keeps only the part before the first space.
        if (isDateField() && defaultValue != null) {
            if (defaultValue.equals(decodeString(""))) {
                defValue = DateFormater.formatEdit(new Date());
            } else if (defaultValue.equals(decodeString(""))) {
                //same as above, keeping only the part before the first space
                defValue = DateFormater.formatEdit(new Date());
                int index = defValue.indexOf(' ');
                if (index != -1) {
                    defValue = defValue.substring(0, index);
                }
            }
        } else if (defaultValue == null && (!everMandatory) && isMenuField() && !isEmpty()) {
            defValue = values[0];
        }
        
        return defValue;
    }

    public String getRawDefault() {
        return defaultValue;
    }

    public void setDefault(String value) {
        // Null or blank input is ignored, so once a default is set it cannot be cleared through
        // this method.
        if (value != null && value.trim().length() != 0) {
            defaultValue = value;
        }
    }

   /**
    *  Format the UI representation of the value to what the DB expects.
    */
    public String format(String value) throws DateFormatException {
        if (value == null) {
            return value;
        }

        if (isDateField()) {
            // Date parsing is the only step here that can throw DateFormatException.
            value = DateParser.toSqlDate(value);
        } else if (isNumberField()) {
            value = NumberFormater.ui2db(value);
        } else if (isMenuField() && !isEmpty()) {
            // Input that matches no menu value, even ignoring case, becomes null.
            value = findValue(value);
        }
    
        return value;
    }

   /**
    *  Format the UI representation of the values to what the DB expects.
    *  Values that are not among the field's values are dropped.
    */
    public String[] format(String[] values) {
        // Null and zero-length input are handed back as is, before the emptiness check.
        if (values == null || values.length == 0) {
            return values;
        }

        // Text fields also end here, since isEmpty is true for them.
        if (isEmpty()) {
            return null;
        }

        int count = 0;
        // Matches are packed to the front; e.g. values {"A","b"} and input {"a","x","B"} give "A"
        // and "b", "x" is dropped and the result is trimmed to two entries.
        String[] savedValues = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            String value = findValue(values[i]);
            if (value != null) {
                savedValues[count++] = value;
            }
        }

        // Nothing was dropped, so the buffer is already the right length.
        if (count == values.length) {
            return savedValues;
        }

        String[] temp = new String[count];
        for (int i = 0; i < count; i++) {
            temp[i] = savedValues[i];
        }
        return temp;
    }

   /**
    *  Returns the field value matching the given one, or null if there is none.
    */
    private String findValue(String value) {
        String result = null; //return first value found in 'case sensitive' mode
        
        // The exact pass runs first so that, with values {"abc","ABC"}, input "ABC" picks "ABC"
        // rather than the first case-insensitive hit.
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].equals(value)) {
                result = values[i];
                break;
            }
        }

        if (result == null) { //try 'case insensitive' this time
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null && values[i].equalsIgnoreCase(value)) {
                    result = values[i];
                    break;
                }
            }
        }

        return result;
    }

    public boolean sameBase(Field f) {
        // Compares the effective type from getType and every setting except values, texts and
        // everMandatory, which sameValues and nothing else cover.
        return f != null &&
               StringUtil.equals(name, f.name) &&
               StringUtil.equals(label, f.label) &&
               getType() == f.getType() &&
               StringUtil.equals(defaultValue, f.defaultValue) &&
               maxLength == f.maxLength &&
               StringUtil.equals(objectId, f.objectId) &&
               ArrayUtil.equals(params, f.params) &&
               mandatory == f.mandatory &&
               enableNoEmailToResponsible == f.enableNoEmailToResponsible &&
               enableChangeConfirmation == f.enableChangeConfirmation;
    }

    public boolean sameValues(Field f) {
        return f != null && ArrayUtil.equals(getValue(), f.getValue());
    }

    //XORs every character with a key cycling over five values
    private static String decodeString(String str) {
        // toCharArray returns a fresh array, and encryptedArray is that same array, so the XOR
        // results are what the returned String holds.
        char[] cryptArray = str.toCharArray();
        char[] encryptedArray = cryptArray;
        int encryptedArrayLength = encryptedArray.length;
        int cryptCounter = 0;
        for (; cryptCounter < encryptedArrayLength; cryptCounter++) {
            encryptedArray[cryptCounter] ^= (char) (
                    ((cryptCounter % 5) == 0) ? 23:
                    ((cryptCounter % 5) == 1) ? 71:
                    ((cryptCounter % 5) == 2) ? 125:
                    ((cryptCounter % 5) == 3) ? 65: 96);
        }

        return new String(cryptArray);
    }
}
