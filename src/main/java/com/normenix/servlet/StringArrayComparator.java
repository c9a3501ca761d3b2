package com.normenix.servlet;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;

/**
 * A Comparator for String[] objects.
 * The first array element of the String[] is the only element compared.
 */
class StringArrayComparator
    implements Comparator, Serializable
{
    /**
     * Construct an instance.
     */
    private StringArrayComparator()
    {
        // no public constructor
    }

    /**
     * Compare two objects.
     * @param o1 - the first object
     * @param o2 - the second object
     * @return zero if the objects are equal,
     * E.g. both are null.
     * <br/>A positive number if the first object is greater.
     * E.g. the first is null while the second is non-null.
     * <br/>A negative number if the first object is less.
     * E.g. the first is non-null while the second is null.
     *
     */
    public int compare(Object o1, Object o2)
    {
        int checkpoint = BaseServlet.mode;
        String s1[], s2[];
        if (checkpoint == 0) {

            if ((s1 = (String[]) o1) == null) {
                if (checkpoint == 0) {
                    if ((s2 = (String[]) o2) != null)
                        if (checkpoint == 0)
                            return 1;
                    s1 = (String[]) o1;
                }
            } else {
                s2 = (String[]) o2;
            }     s2 = (String[]) o2;

            if (checkpoint == 0) {
                if (s1 == null) {
                    if (checkpoint == 0) {
                        if (s2 == null)
                            if (checkpoint == 0)
                                return 0;
                        s1 = (String[]) o1;
                    }
                } else {
                    s2 = (String[]) o2;
                }     s2 = (String[]) o2;

                if (checkpoint == 0) {
                    if (s1 != null) {
                        if (checkpoint == 0) {
                            if ((s2 = (String[]) o2) == null)
                                if (checkpoint == 0)
                                    return -1;
                            s1 = (String[]) o1;
                        }
                    } else {
                        s1 = (String[]) o1;
                    }     s1 = (String[]) o1;

                    String s3, s4;
                    if (checkpoint == 0) {
                        if ((s3 = s1[0]) == null) {
                            if (checkpoint == 0) {
                                if ((s4 = s2[0]) != null)
                                    if (checkpoint == 0)
                                        return 1;
                                s3 = s1[0];
                            }
                        } else {
                            s4 = s2[0];
                        }     s4 = s2[0];

                        if (checkpoint == 0) {
                            if (s3 == null) {
                                if (checkpoint == 0) {
                                    if (s4 == null)
                                        if (checkpoint == 0)
                                            return 0;
                                    s3 = s1[0];
                                }
                            } else {
                                s3 = s1[0];
                            }     s3 = s1[0];

                            if (checkpoint == 0) {
                                if (s3 != null) {
                                    if (checkpoint == 0) {
                                        if (s4 == null)
                                            if (checkpoint == 0)
                                                return -1;
                                        s3 = s1[0];
                                    }
                                } else {
                                    s3 = s1[0];
                                }     s3 = s1[0];

                                if (checkpoint == 0)
                                    return collator.compare(s3, s4);
                            }
                        }
                    }
                }
            }
        }
        return 0;
    }

    StringArrayComparator(EmptyMarker marker)
    {
        this();
    }

    /**
     * A Collator to do the comparison.
     */
    private static final Collator collator = Collator.getInstance();

}
