/*
 * Builds parameterized filter conditions, with '?' markers and separate bound values, from
 * user-entered search text. parse turns input into an ArrayList whose elements are the bound
 * values in order, with the condition template as the last element. addFilter pops that template,
 * wraps it in parentheses and passes it with the values to a Filter. doQuickFilter parses once and
 * reapplies the template to each eligible Project field. The doFilter variants build one-value or
 * multi-value marker lists directly, and parseOp maps condition text back to an operator name.
 */
package com.normenix.bean;

import com.normenix.util.Field;
import com.normenix.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class QueryUtil {
    private static final String EMPTY = "";

    /**
     * Read once at class load from a system property; parse places it between consecutive token
     * conditions.
     */
    private static final String separator = System.getProperty(decodeString(""));
    /**
     * Parallel to operatorNames by index. parseOp returns the name for the first token it finds in
     * array order, so this order decides the result when a condition contains several tokens.
     */
    private static final String[] operatorTokens = new String[]{
            EMPTY,
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),
            EMPTY,
            EMPTY,
            EMPTY,
    };

    /**
     * operatorNames[i] is the name returned when operatorTokens[i] occurs in the condition.
     */
    private static final String[] operatorNames = new String[]{
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),
            EMPTY,
            EMPTY,
            EMPTY,
    };

    /**
     * Does nothing when values is null or empty. Otherwise the key is an opening text, prefix and
     * op, then either "=?" for one value or an opener followed by one '?' per value and a closing
     * ')'. Three values give "?,?,?)" after the opener. The whole values array is stored under
     * that key, and Map.put replaces any earlier entry with the same key.
     */
    static public void doFilter(String prefix, String op, Map filterMap, String[] values) {
        int size = size(values);
        if (size > 0) {
            StringBuffer sb = new StringBuffer(decodeString(""));
            sb.append(prefix);
            sb.append(op);
            if (size == 1) {
                sb.append('=').append('?');
                filterMap.put(sb.toString(), values);
            } else {
                sb.append(decodeString(""));
                // Appends size-1 "?," pairs and then a final '?', so the marker count always
                // equals values.length.
                for (int i = 0; i < size - 1; i++) {
                    sb.append('?').append(',');
                }
                sb.append('?').append(')');
                filterMap.put(sb.toString(), values);
            }
        }
    }

    /**
     * Only the nullness of prefix is used: non-null negates the condition, with '!' before "=?"
     * for one value or an extra text before the opener for several. With type "t", field "x", op
     * "", a non-null prefix and one value, the result is "t x!=?". A null type falls back to a
     * fixed default.
     */
    static public void doFilter(String type, String prefix, String field, String op, Filter filter, String[] values) {
        int size = size(values);
        if (size > 0) {
            if (type == null)
                type = decodeString("");
            StringBuffer sb = new StringBuffer(type);
            sb.append(' ');
            sb.append(field);
            sb.append(op);
            if (size == 1) {
                if (prefix != null)
                    sb.append('!');
                sb.append('=').append('?');
                filter.put(sb.toString(), values);
            } else {
                if (prefix != null)
                    sb.append(decodeString(""));
                sb.append(decodeString(""));
                for (int i = 0; i < size - 1; i++) {
                    sb.append('?').append(',');
                }
                sb.append('?').append(')');
                filter.put(sb.toString(), values);
            }
        }
    }

    /**
     * Leading wildcard characters are stripped, and the input is parsed in quick mode with a
     * placeholder standing in for the field name. An input that yields nothing adds no filters.
     */
    static public void doQuickFilter(Project project, Set visibleRoleSet, Filter filter, String input) {
        String placeholder = decodeString("");
        ArrayList v = parse(true, placeholder, stripWildcardPrefix(input));
        if (v == null || v.size() < 1)
            return;
        // After the template is removed, v holds only bound values. Each loop pass appends one
        // substituted template, and addFilter removes it again, so every field reuses the same
        // values.
        String fmt = (String) v.remove(v.size() - 1);
        String fields[] = project.getFields();
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            Field f = project.getField(field);
            // Skips fields not enabled for the given roles, one specifically named field, and
            // object fields.
            if (!project.isFieldEnabled(field, visibleRoleSet) ||
                    field.equals(decodeString("")) ||
                    f.isObjectField())
                continue;

            // The text substituted for the placeholder depends on the field kind: issue field,
            // non-text-area field, or anything else.
            if (project.isIssueField(field)) {
                v.add(StringUtil.replace(fmt, placeholder, new StringBuffer().append(decodeString("")).append(field).toString()));
            } else if (!field.equals(decodeString("")) &&
                    !f.isTextAreaField()) {
                v.add(StringUtil.replace(fmt, placeholder, new StringBuffer().append(decodeString("")).append(field).toString()));
            }
            else {
                v.add(StringUtil.replace(fmt, placeholder, new StringBuffer().append(decodeString("")).append(field).toString()));
            }
            // Each eligible field becomes its own filter entry with a null join.
            addFilter(v, null, filter, decodeString(""));
        }
    }

    /**
     * Treats null as zero length, so the doFilter methods skip absent input.
     */
    static public int size(String[] values) {
        return values == null ? 0 : values.length;
    }

    /**
     * Returns null for a null list. Otherwise v must hold at least one element, or remove(-1)
     * throws IndexOutOfBoundsException. The last element is consumed as the template and the rest
     * become the values array in list order.
     */
    static public String addFilter(ArrayList v, String join, Filter filter, String type) {
        if (v == null)
            return null;

        StringBuffer sb = new StringBuffer(type);
        sb.append('(');
        sb.append(v.remove(v.size() - 1));
        sb.append(')');
        String values[] = (String[]) v.toArray(new String[0]);
        String condition = sb.toString();
        filter.put(condition, values, join);
        return condition;
    }

    /**
     * Returns null for empty input and for input starting with a non-digit or '0'. "42" gives
     * {42}, "042" and "7x" give null, and digits beyond the int range fail parsing and give null.
     */
    public static Set parseNumbers(String input) {
        if (input == null || input.length() == 0) {
            return null;
        }

        char c = input.charAt(0);
        if (!Character.isDigit(c) || c == '0') {
            return null;
        }

        // With no ',', ';' or space present, the input is treated as a single number.
        if (input.indexOf(',') == -1 && input.indexOf(';') == -1 && input.indexOf(' ') == -1) {
            Set set = null;
            try {
                Integer inputInteger = new Integer(input);
                if (inputInteger.intValue() <= 0) {
                    return null;
                }
                set = new HashSet(1);
                set.add(inputInteger);
            }
            catch (NumberFormatException e) {
                return null;
            }
            return set;

        } else {
            // Every split piece must parse as an Integer, or the whole result is null. Duplicates
            // collapse in the Set, and the set is created only on the first parsed piece, so an
            // empty split returns null.
            Set numberSet = StringUtil.makeSet(input, decodeString(""));
            Iterator it = numberSet.iterator();
            Set set = null;
            while (it.hasNext()) {
                String num = (String) it.next();
                try {
                    Integer inputInteger = new Integer(num);
                    if (set == null) {
                        set = new HashSet(numberSet.size());
                    }
                    set.add(inputInteger);
                }
                catch (NumberFormatException e) {
                    return null;
                }
            }
            return set;
        }
    }

    /**
     * Removes one leading '%', '*' or '#' only when more input follows. "*abc" becomes "abc", but
     * a lone "*" is kept so parse can treat it as a not-null test.
     */
    private static String stripWildcardPrefix(String input) {
        if (input != null && input.length() > 1) {
            char c = input.charAt(0);
            if (c == '%' || c == '*' || c == '#')
            {input = input.substring(1);}
        }
        return input;
    }

    /**
     * Returns null for null or blank input. The result lists the bound values in token order, with
     * the template last.
     */
    public static ArrayList parse(boolean quickSearchMode, String field, String input) {
        if (input == null)
            return null;

        input = input.trim();
        int len = input.length();
        if (len == 0)
            return null;

        // Keyword forms are tried only on trimmed input under 15 characters. "IS   NOT   NULL" is
        // exactly 15 characters, so it falls through to token parsing.
        if (len < 15) {
            ArrayList v = parseKeywordClause(field, input);
            if (v != null)
                return v;
        }

        String cond = decodeString("");
        String suffix = EMPTY;
        // Quick mode swaps in a different comparison text and value affix, and it also disables
        // the '<' and '>' handling below.
        if (quickSearchMode) {
            cond = decodeString("");
            suffix = EMPTY;
        }

        ArrayList v = new ArrayList();
        StringBuffer sb = new StringBuffer();

        Map stringValueMap = new HashMap();
        // Quoted text is replaced by placeholder keys before tokenizing, so delimiters inside
        // quotes do not split a value. lookupPlaceholder restores the text for each token.
        input = extractQuotedStrings(input, stringValueMap);
        StringTokenizer st = new StringTokenizer(input, decodeString(""));
        int index = 0;
        while (st.hasMoreTokens()) {
            // The post-increment adds the separator and connector only before the second and later
            // tokens.
            if (index++ > 0) {
                sb.append(separator);
                sb.append(decodeString(""));
            }
            String token = st.nextToken();
            if (token.indexOf('&') == -1) {
                token = lookupPlaceholder(token, stringValueMap);
                // Null or empty tokens are handled as plain values, and stripWildcards returns
                // them unchanged.
                if (quickSearchMode || token == null || token.length() == 0 || (token.charAt(0) != '>' && token.charAt(0) != '<')) {
                    sb.append(field).append(cond);
                    v.add(new StringBuffer().append(suffix).append(stripWildcards(token)).append(suffix).toString());
                } else {
                    // With field "f", the token ">=10" yields "f>=? " and the value "10", while
                    // ">5" yields "f>? " and the value "5".
                    if (token.length() > 1 && token.charAt(1) == '=') {
                        sb.append(field).append(token.charAt(0)).append('=').append('?').append(' ');
                        v.add(stripWildcards(token.substring(2)));
                    } else {
                        sb.append(field).append(token.charAt(0)).append('?').append(' ');
                        v.add(stripWildcards(token.substring(1)));
                    }
                }
            } else {
                StringTokenizer subKeywordTokenizer = new StringTokenizer(token, "");
                // The group is wrapped in parentheses so its sub-conditions stay together inside
                // the outer join.
                sb.append('(');
                int i = 0;
                while (subKeywordTokenizer.hasMoreTokens()) {
                    token = subKeywordTokenizer.nextToken();
                    if (i++ > 0) {
                        sb.append(separator);
                        sb.append(decodeString(""));
                    }
                    token = lookupPlaceholder(token, stringValueMap);
                    if (quickSearchMode || token == null || token.length() == 0 || (token.charAt(0) != '>' && token.charAt(0) != '<')) {
                        sb.append(field).append(cond);
                        v.add(new StringBuffer().append(suffix).append(stripWildcards(token)).append(suffix).toString());
                    } else {
                        if (token.length() > 1 && token.charAt(1) == '=') {
                            sb.append(field).append(token.charAt(0)).append('=').append('?').append(' ');
                            v.add(stripWildcards(token.substring(2)));
                        } else {
                            sb.append(field).append(token.charAt(0)).append('?').append(' ');
                            v.add(stripWildcards(token.substring(1)));
                        }
                    }
                }
                sb.append(')');
            }
        }
        // The template must be added last, because addFilter and doQuickFilter pop it from the
        // end.
        v.add(sb.toString());
        return v;
    }

    // Recognizes inputs that test for a missing or present value: a lone wildcard,
    // blank or wildcard-only quoted text, NULL, IS NULL, NOT NULL and IS NOT NULL.
    // Returns null for any other input.
    private static ArrayList parseKeywordClause(String field, String input) {
        boolean isNull = false;
        boolean isNotNull = false;

        char c[] = input.toCharArray();
        int llen = c.length;
        // A lone '*' or '%' means any value is present.
        if (llen == 1 && (c[0] == '*' || c[0] == '%')) {
            isNotNull = true;
        } else if (llen > 1 && ((c[0] == '\'' && c[llen - 1] == '\'') ||
                (c[0] == '"' && c[llen - 1] == '"'))) {
            // Quoted text containing only spaces tests for a missing value. "''" has length 2, so
            // the loop never runs and isNull stays true.
            isNull = true;
            for (int i = 1; i < llen - 1; i++) {
                if (c[i] != ' ') {
                    isNull = false;
                    break;
                }
            }
            // A quoted single wildcard such as '*' fails the all-spaces check and becomes a
            // not-null test instead.
            if (llen == 3 && (c[1] == '*' || c[1] == '%')) {
                isNotNull = true;
            }
        } else if (llen >= 4
                && (c[llen - 4] == 'N' || c[llen - 4] == 'n')
                && (c[llen - 3] == 'U' || c[llen - 3] == 'u')
                && (c[llen - 2] == 'L' || c[llen - 2] == 'l')
                && (c[llen - 1] == 'L' || c[llen - 1] == 'l')) {
            // Only "NULL" on its own, in any letter case, is a bare null test.
            if (llen == 4) {
                isNull = true;
            } else if (llen > 7 && c[llen - 5] == ' '
                    && (c[0] == 'N' || c[0] == 'n')
                    && (c[1] == 'O' || c[1] == 'o')
                    && (c[2] == 'T' || c[2] == 't')
                    && c[3] == ' ') {
                // Accepts "NOT", any run of spaces, then "NULL". For "not  null" (length 9) the
                // scan range 4..3 is empty, so isNotNull stays true.
                isNotNull = true;
                for (int i = 4; i < llen - 5; i++) {
                    if (c[i] != ' ') {
                        isNotNull = false;
                        break;
                    }
                }
            } else if (llen > 6 && c[llen - 5] == ' '
                    && (c[0] == 'I' || c[0] == 'i')
                    && (c[1] == 'S' || c[1] == 's')
                    && c[2] == ' ') {
                // isNull holds only when spaces alone separate "IS " from " NULL". The first
                // non-space character ends the scan, and if it is 'N' its position is kept as a
                // possible start of NOT.
                isNull = true;
                int notKeywordLocation = 0;
                for (int i = 3; i < llen - 5; i++) {
                    if (c[i] != ' ') {
                        isNull = false;
                        if (c[i] == 'N' || c[i] == 'n') {
                            notKeywordLocation = i;
                        }
                        break;
                    }
                }
                // "is not null" has length 11. The 'n' at index 3 is followed by "ot ", and the
                // range 7..5 is empty, so it becomes a not-null test.
                if (llen > 10 && notKeywordLocation > 0) {
                    int i = notKeywordLocation + 1;
                    if ((c[i] == 'O' || c[i] == 'o')
                            && (c[i + 1] == 'T' || c[i + 1] == 't')
                            && c[i + 2] == ' ') {
                        isNotNull = true;
                        for (int j = i + 3; j < llen - 5; j++) {
                            if (c[j] != ' ') {
                                isNotNull = false;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // The first element sits in the value slot and the second is the template containing the
        // field, matching parse's layout, so addFilter consumes it unchanged.
        ArrayList v = null;
        if (isNull || isNotNull) {
            v = new ArrayList(2);
            v.add(decodeString(""));
            if (isNull) {
                v.add(new StringBuffer().append(field).append(decodeString("")).toString());
            } else {
                v.add(new StringBuffer().append(field).append(decodeString("")).toString());
            }
        }
        return v;
    }

    /**
     * Returns EMPTY when no token occurs in the condition.
     */
    public static String parseOp(String condition) {
        for (int i = 0; i < operatorTokens.length; i++) {
            if (condition.indexOf(operatorTokens[i]) != -1) {
                return operatorNames[i];
            }
        }
        return EMPTY;
    }

    /**
     * Pairs each opening quote with the next quote of the same kind, ignoring the other kind while
     * one is open. An unmatched quote stays in the text. For `a "b c" d`, "a " is copied, a key
     * ending in 6 (the closing index) maps to "b c", and the result is "a ", the key, and " d".
     */
    private static String extractQuotedStrings(String input, Map stringValueMap) {
        boolean doubleQuote = false;
        boolean singleQuote = false;
        int skipChars = 0;
        int previousIndex = -1;
        stringValueMap.clear();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < input.length(); i++) {
            boolean skipSearch = false;
            if (input.charAt(i) == '"' && !singleQuote) {
                doubleQuote = true;
                skipSearch = true;
            } else if (input.charAt(i) == '\'' && !doubleQuote) {
                singleQuote = true;
                skipSearch = true;
            }
            if (skipSearch) {
                if (previousIndex == -1) {
                    previousIndex = i;
                } else {
                    // previousIndex <= skipChars means no plain text lies between the previous
                    // closing quote and this opening one, as with back-to-back quoted strings.
                    if (previousIndex <= skipChars) {
                    } else {
                        sb.append(input.substring(skipChars, previousIndex));
                    }
                    skipChars = i;
                    // The closing-quote index in the key keeps keys unique within one input.
                    String ph = new StringBuffer().append(decodeString("")).append(skipChars).toString();
                    stringValueMap.put(ph, input.substring(++previousIndex, skipChars++));
                    // After the pre-increment, subtracting two points at the character just before
                    // the opening quote, which is checked for an existing separator.
                    previousIndex -= 2;
                    if (previousIndex > 0) {
                        appendSeparatorIfNeeded(sb, input.charAt(previousIndex));
                    }
                    sb.append(ph);
                    if (skipChars < input.length()) {
                        appendSeparatorIfNeeded(sb, input.charAt(skipChars));
                    }
                    previousIndex = -1;
                    doubleQuote = singleQuote = false;
                }
            }
        }
        // The rebuilt buffer is used only if some quoted text was found; otherwise the original
        // input passes through.
        if (!stringValueMap.isEmpty()) {
            sb.append(input.substring(skipChars));
            input = sb.toString();
        }
        // These removals run after extraction, so text inside quotes, already held in the map, is
        // not affected.
        input = StringUtil.replace(input, decodeString(""), EMPTY);
        input = StringUtil.replace(input, decodeString(""), EMPTY);
        input = StringUtil.replace(input, EMPTY, EMPTY);
        input = StringUtil.replace(input, decodeString(""), EMPTY);
        input = StringUtil.replace(input, decodeString(""), EMPTY);
        input = StringUtil.replace(input, decodeString(""), EMPTY);
        input = StringUtil.replace(input, decodeString(""), EMPTY);
        input = StringUtil.replace(input, decodeString(""), EMPTY);
        return input;
    }

    private static void appendSeparatorIfNeeded(StringBuffer sb, char c) {
        // These characters already separate tokens, so no space is needed around a placeholder
        // next to them.
        if (c == ' ' || c == '|' || c == ',' || c == '&') {
            ;
        } else {
            sb.append(' ');
        }
    }

    /**
     * Tokens that are not placeholder keys are returned unchanged.
     */
    private static String lookupPlaceholder(String condition, Map stringValueMap) {
        String s = (String) stringValueMap.get(condition);
        return s != null ? s : condition;
    }

    /**
     * Removes at most one leading and one trailing '%' or '*', each only while more than one
     * character remains. "*ab*" becomes "ab" and "%%" becomes "%". c1 is read before the leading
     * cut.
     */
    private static String stripWildcards(String condition) {
        int len = condition == null ? 0 : condition.length();
        if (len == 0)
            return condition;

        char c0 = condition.charAt(0);
        char c1 = condition.charAt(len - 1);
        if ((c0 == '%' || c0 == '*') && len > 1) {
            condition = condition.substring(1);
            len--;
        }
        if ((c1 == '%' || c1 == '*') && len > 1) {
            condition = condition.substring(0, len - 1);
        }
        return condition;
    }

    /**
     * XORs each character with one of five fixed keys chosen by its index modulo 5. Length is
     * preserved, and applying the method twice restores the input.
     */
    private static String decodeString(String s) {
        final char[] buf = s.toCharArray();
        for (int i = 0, j = buf.length; i < j; i++) {
            switch (i % 5) {
                case 0:
                    buf[i] ^= '.';
                    break;
                case 1:
                    buf[i] ^= 27;
                    break;
                case 2:
                    buf[i] ^= 'T';
                    break;
                case 3:
                    buf[i] ^= '(';
                    break;
                default:
                    buf[i] ^= '|';
                    break;
            }
        }
        return new String(buf);
    }

}
