/*
 * Maps between integer field ids and field names in three ranges: -1 to -29 are fixed fields
 * resolved through a switch and Schema constants, 0 to 60 are custom fields named by a prefix plus
 * the id, and -31 to -90 are numbered fields named by a prefix plus the id negated minus 30.
 * getName and getId are inverse lookups over the same scheme. The two convert methods apply them
 * element by element to arrays and fall back to the input value when a lookup fails. All members
 * are static and share no state.
 */
package com.normenix.bean;

import com.normenix.util.StringUtil;

public class FieldID {
    
    /**
     * Lowest id of the negative numbered range is -90, which getName turns into the suffix 90 - 30
     * = 60.
     */
    public final static int MIN = -21 - 69;
    /**
     * Exclusive upper bound of custom ids: getName names 0 to 60, and callers loop while i < MAX.
     */
    public final static int MAX = 61;
    
    /**
     * True for both numbered ranges (0 and up, and below -30); only the fixed block -30 to -1
     * gives false. No outer bound is checked, so 61 or -91 still count.
     */
    public static boolean isCustomField(int id) {
    if (id >= 0 || id < -30)
        return true;
    return false;
    }
    
    /**
     * Tests the name against two prefixes; a null name gives false instead of throwing.
     */
    public static boolean isCustomField(String name) {
    return name != null && (name.startsWith(decryptString(""))||name.startsWith(decryptString("")));
    }
    
    /**
     * Only ids 19, 20 and 21 give true; FieldOrder uses this to place those custom fields after
     * the others.
     */
    public static boolean isTextAreaCustomField(int id) {
    if (id == 19 || id == 20 || id==21)
        return true;
    return false;
    }
    
    /**
     * Only 11 and 12 give true; the raw number is tested, not an id from the negative range.
     */
    public static boolean isTextAreaAuditField(int id) {
    if (id == 11 || id == 12)
        return true;
    return false;
    }
    
    /**
     * Returns null for any id it cannot name: -30 (inside the fixed block but without a case), 61
     * and above, and anything below MIN.
     */
    public static String getName(int id) {
        String name = null;
        // Fixed block: -3 to -6 come from Schema and the rest from the switch; the cases are not
        // in numeric order, but each value appears once.
        if (id < 0 && id >= -30) {
            switch (id) {
            case -2:
                name = decryptString("");
                break;
            case -3:
                name = Schema.STATE;
                break;
            case -4:
                name = Schema.TRAIL_FIELDS[0];
                break;
            case -5:
                name = Schema.TRAIL_FIELDS[1];
                break;
            case -6:
                name = Schema.TRAIL_FIELDS[2];
                break;
            case -7:
                name = decryptString("");
                break;
            case -8:
                name = decryptString("");
                break;
            case -9:
                name = decryptString("");
                break;
            case -10:
                name = decryptString("");
                break;
            case -11:
                name = decryptString("");
                break;
            case -12:
                name = decryptString("");
                break;
            case -13:
                name = decryptString("");
                break;
            case -14:
                name = decryptString("");
                break;
            case -15:
                name = decryptString("");
                break;
            case -16:
                name = decryptString("");
                break;
            case -17:
                name = decryptString("");
                break;
            case -18:
                name = decryptString("");
                break;
            case -19:
                name = decryptString("");
                break;
            case -20:
                name = decryptString("");
                break;
            case -21:
                name = decryptString("");
                break;
            case -22:
                name = decryptString("");
                break;
            case -23:
                name = decryptString("");
                break;
            case -24:
                name = decryptString("");
                break;
            case -25:
                name = decryptString("");
                break;
            case -26:
                name = decryptString("");
                break;
            case -27:
                name = decryptString("");
                break;
            case -28:
                name = decryptString("");
                break;
            case -29:
                name = decryptString("");
                break;
            case -1:
                name = decryptString("");
                break;
            }
            

        } else if (id >=0 && id < 61) {
            // Custom field: the prefix followed by the id itself, so id 7 gives the prefix
            // followed by 7.
            name = new StringBuffer().append(decryptString("")).append(id).toString();
            
        } else if (id<-30 && id>=MIN) {
            // Negated offset: -35 gives -(-35) - 30 = 5, so the suffix runs from 1 to 60 across
            // -31 to -90; getId reverses this as -(30 + 5) = -35.
            name = new StringBuffer().append(decryptString("")).append(-id - 30).toString();
            
        }
        return name;
    }
    
    /**
     * Fixed names are checked first, in order from -1 to -29, so a name matching one of them never
     * reaches the prefix parsing. The three trail names are compared ignoring case, and every
     * other fixed name must match exactly.
     */
    public static int getId(String name) {
        if (
    decryptString("").equals(name)) {

            return -1;

        } else if (
    decryptString("").equals(name)) {

            return -2;

        } else if (Schema.STATE.equals(name)) {

            return -3;

        } else if (Schema.TRAIL_FIELDS[0].equalsIgnoreCase(name)) {

            return -4;

        } else if (Schema.TRAIL_FIELDS[1].equalsIgnoreCase(name)) {

            return -5;

        } else if (Schema.TRAIL_FIELDS[2].equalsIgnoreCase(name)) {

            return -6;

        } else if (
    decryptString("").equals(name)) {

            return -7;

        } else if (
    decryptString("").equals(name)) {

            return -8;

        } else if (
    decryptString("").equals(name)) {

            return -9;

        } else if (
    decryptString("").equals(name)) {

            return -10;

        } else if (
    decryptString("").equals(name)) {

            return -11;

        } else if (
    decryptString("").equals(name)) {

            return -12;

        } else if (
    decryptString("").equals(name)) {

            return -13;

        } else if (
    decryptString("").equals(name)) {

            return -14;

        } else if (
    decryptString("").equals(name)) {

            return -15;

        } else if (
    decryptString("").equals(name)) {

            return -16;

        } else if (
    decryptString("").equals(name)) {

            return -17;

        } else if (decryptString("").equals(name)) {

            return -18;

        } else if (decryptString("").equals(name)) {

            return -19;

        } else if (decryptString("").equals(name)) {

            return -20;

        } else if (decryptString("").equals(name)) {

            return -21;

        } else if (decryptString("").equals(name)) {

            return -22;

        } else if (decryptString("").equals(name)) {

            return -23;

        } else if (decryptString("").equals(name)) {

            return -24;

        } else if (decryptString("").equals(name)) {

            return -25;

        } else if (decryptString("").equals(name)) {

            return -26;

        } else if (decryptString("").equals(name)) {

            return -27;

        } else if (decryptString("").equals(name)) {

            return -28;

        } else if (decryptString("").equals(name)) {

            return -29;

        }
        
        //Custom field name at last.
        if (name != null && name.startsWith(decryptString(""))) {
            // Everything after the prefix must parse as an integer, and that value is returned
            // unchanged as the id.
            String number = name.substring(decryptString("").length());
            
            try {
                return StringUtil.toInt(number);
            } catch (NumberFormatException e) {
                // A prefixed name with a non-numeric suffix fails here and does not fall through
                // to the next prefix test.
                throw new RuntimeException(decryptString(""));
            }
        }

        //Custom audit field.
        if (name != null && name.startsWith(decryptString(""))) {
            String number = name.substring(decryptString("").length());

        
            try {
                // A suffix of 5 yields -(30 + 5) = -35, which matches the offset in getName.
                return -(30 + StringUtil.toInt(number));
            } catch (NumberFormatException e) {
                throw new RuntimeException(decryptString(""));
            }
        }

        // Reached when no rule matched, including for a null name; the exception message carries
        // the name.
        throw new RuntimeException(new StringBuffer().append(decryptString("")).append(name).toString());
    }

    /**
     * Turns each name into its id as a decimal string. A name that getId rejects is copied through
     * unchanged, so the result may mix ids and names. A null array gives null.
     */
    public static String[] convertName2Id(String names[]) {
        if (names == null) {
            return null;
        }
        
        String ids[] = new String[names.length];
        for (int i=0; i<names.length; ++i) {
            try{
                ids[i] = Integer.toString(getId(names[i]));
            } catch (RuntimeException e) {                
                ids[i] = names[i];
            }
        }
        
        return ids;
    }
    
    /**
     * Reverse of convertName2Id: each entry that parses as an int and has a name is replaced by
     * that name, and any other entry keeps its original string.
     */
    public static String[] convertId2Name(String ids[]) {
        if (ids == null) {
            return null;
        }
        
        String names[] = new String[ids.length];
        for (int i=0; i<ids.length; ++i) {
            try {
                names[i] = getName(Integer.parseInt(ids[i]));
            } catch (NumberFormatException e) {
                //just leave it.
            }
            // Covers both failures: a non-numeric entry leaves the slot null after the catch, and
            // an id outside the named ranges makes getName return null.
            if (names[i] == null)
                names[i] = ids[i];
        }
        
        return names;
    }


    // XORs every character with a repeating five-value key.
    private static String decryptString(String arg) {
	int KEY_LENGTH = 5;
	char[] buffy = arg.toCharArray();
	int length = buffy.length;
	for (int i = 0; i < length; i++) {
	    int repeatedKey;
	    // The key value depends on the position modulo 5, so index 7 uses case 2; applying the
	    // method twice gives back the input.
	    switch (i % KEY_LENGTH) {
		case 0: repeatedKey = 9; break;
		case 1: repeatedKey = 78; break;
		case 2: repeatedKey = 114; break;
		case 3: repeatedKey = 18; break;
		default: repeatedKey = 57; break;
	    }
	    buffy[i] =(char) (buffy[i] ^ repeatedKey);
	    if (i >= length-1) break;
	}
	return new String(buffy);
    }

}
