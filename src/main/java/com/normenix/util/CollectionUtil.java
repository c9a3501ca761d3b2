package com.normenix.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CollectionUtil {

    /**
     * Copies a <code>Map</code>.  Since the
     * elements can't all be cloned, this method only clones the elements which
     * are <code>String[]</code>, <code>Map</code>, <code>Set</code>,
     * <code>List</code> or <code>Field</code>. If a <code>String</code> or
     * any other value is found, the whole map is shallow copied instead.
     *  
     * @param srcMap the <code>Map</code> to be cloned.
     * @param destMap the <code>Map</code> to be 
     * populated with cloned elements.  Note that this map is cleared out
     * first.
     */
    public static void clone(Map srcMap, Map destMap) {
        destMap.clear();
        Iterator iter = srcMap.keySet().iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            Object value = srcMap.get(key);
            if (value != null) {
                if (value instanceof String) {
                    // String objects are immutable so no need to copy.
                    destMap.putAll(srcMap);
                    break;
                }
                if (value instanceof String[]) {
                    destMap.put(key, ArrayUtil.clone((String[]) value));
                    continue;
                }
                if (value instanceof Field) {
                    destMap.put(key, ((Field) value).clone());
                    continue;
                }
                if (value instanceof Set) {
                    Set newS = new HashSet(((Set) value).size());
                    clone((Set) value, newS);
                    destMap.put(key, newS);
                    continue;
                }
                if (value instanceof List) {
                    List newL = new ArrayList(((List) value).size());
                    clone((List) value, newL);
                    destMap.put(key, newL);
                    continue;
                }
                if (value instanceof Map) {
                    Map newM = new HashMap(((Map) value).size());
                    clone((Map) value, newM);
                    destMap.put(key, newM);
                    continue;
                }
                // Fall-back to shallow copy of map.
                destMap.putAll(srcMap);
                break;
            } else {
                destMap.put(key, null);
            }
        }
    }
    
    /**
     * Copies a <code>Collection</code>.  Since the
     * elements can't all be cloned, this method only clones the elements which
     * are <code>String[]</code>, <code>Map</code>, <code>Set</code>,
     * <code>List</code> or <code>Field</code>. If a <code>String</code> or
     * any other value is found, the whole collection is shallow copied instead.
     *  
     * @param srcColn the <code>Collection</code> to be cloned.
     * @param destColn the <code>Collection</code> to be 
     * populated with cloned elements.  Note that this collection is cleared 
     * out first.
     */
    public static void clone(Collection srcColn, Collection destColn) {
        destColn.clear();
        Iterator iter = srcColn.iterator();
        while (iter.hasNext()) {
            Object value = iter.next();
            if (value != null) {
                if (value instanceof String) {
                    // String objects are immutable so no need to copy.
                    destColn.clear();
                    destColn.addAll(srcColn);
                    break;
                }
                if (value instanceof String[]) {
                    destColn.add(ArrayUtil.clone((String[]) value));
                    continue;
                }
                if (value instanceof Field) {
                    destColn.add(((Field) value).clone());
                    continue;
                }
                if (value instanceof Set) {
                    Set newS = new HashSet(((Set) value).size());
                    clone((Set) value, newS);
                    destColn.add(newS);
                    continue;
                }
                if (value instanceof List) {
                    List newL = new ArrayList(((List) value).size());
                    clone((List) value, newL);
                    destColn.add(newL);
                    continue;
                }
                if (value instanceof Map) {
                    Map newM = new HashMap(((Map) value).size());
                    clone((Map) value, newM);
                    destColn.add(newM);
                    continue;
                }
                // Fall-back to shallow copy of collection.
                destColn.clear();
                destColn.addAll(srcColn);
                break;
            } else {
                destColn.add(null);
            }
        }
    }
    
    /**
     * Compares two collections with equals().  If both are
     * <code>null</code>, this method considers them to be equal.
     * 
     * @param col1 the first <code>Collection</code> to be compared.
     * @param col2 the second <code>Collection</code> to be compared.
     * @return whether the two collections are "equal".
     */
    public static boolean equals(Collection col1, Collection col2) {
    	return col1 == null ? col2 == null : col1.equals(col2);
    }

    /**
     * Compares two maps with equals().  If both are
     * <code>null</code>, this method considers them to be equal.
     * 
     * @param map1 the first <code>Map</code> to be compared.
     * @param map2 the second <code>Map</code> to be compared.
     * @return whether the two maps are "equal".
     */
    public static boolean equals(Map map1, Map map2) {
    	return map1 == null ? map2 == null : map1.equals(map2);
    }

    /**
     * Checks if <code>col1</code> contains at least one of the elements in
     * <code>col2</code>.
     * 
     * @param col1 the <code>Collection</code> to be checked.
     * @param col2 the <code>Collection</code> checked <code>col1</code> for.
     * @return <code>true</code> if <code>col1</code> contains at least one of 
     *      the elements in <code>col2</code>; <code>false</code> otherwise.
     */
    public static boolean containsOne(Collection col1, Collection col2) {
        if (col1 != null && col2 != null) {
            Iterator iter = col2.iterator();
            while (iter.hasNext()) {
                if (col1.contains(iter.next())) {
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * Checks if <code>map</code> contains at least one of the keys in
     * <code>keys</code>.
     * 
     * @param map the <code>Map</code> to be checked.
     * @param keys the <code>Collection</code> of keys checked 
     *      <code>map</code> for.
     * @return <code>true</code> if <code>map</code> contains at least one of 
     *      the keys in <code>keys</code>; <code>false</code> otherwise.
     */
    public static boolean containsOne(Map map, Collection keys) {
        if (map != null && keys != null) {
            Iterator iter = keys.iterator();
            while (iter.hasNext()) {
                if (map.containsKey(iter.next())) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    
}
