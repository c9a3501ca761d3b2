/*
 * Renders an HTML form fragment for one field by filling placeholders in one of two templates that
 * are read once when the class loads. make picks the response template when showAll is set. It
 * fills in escaped labels looked up in the Label dictionary, the field's name, the title, the
 * email address and the request text. When StringUtil.flag is 0, it then adjusts the markup by
 * field kind and fills option lists that ListMaker builds from the field's values and the optional
 * status and responsible fields. Each step works on the text left by the previous one, so the
 * order of replacements matters.
 */
package com.normenix.util;

import com.normenix.util.log.Log;

public class ItemMover {
    /**
     * Loaded in the static initializer and left null if reading fails, because the exception is
     * only logged.
     */
    private static String template;
    private static String responseTemplate;
    static {
        // Both files are read in one try block, so a failure on the first read also leaves
        // responseTemplate unread.
        try {
            template = FileUtil.read(decodeString(""), null);
            responseTemplate = FileUtil.read(decodeString(""), null);
        } catch (Exception exception) {
           Log.error(exception);
        } 
    }

    /**
     * Short form for callers without status or responsible fields. It passes count 0 and null
     * extras, so with flag 0 the status and responsible placeholders are blanked.
     */
    public static String make(Label dictionary, Field field, boolean isSelected, String title, String emailAddress, boolean showAll, String requestText) {
        return ItemMover.make(dictionary, field, isSelected, title, emailAddress, showAll, requestText, 0,
                (Field)null, (Field)null, (String)null, (String)null, (String)null);
    }
    
    public static String make(Label dictionary, Field field, boolean isSelected, String title, String emailAddress, boolean showAll, String requestText, int count, Field statusField, Field responsibleField, String entryCode, String recipientCode, String onChangeHandler) {
        int flag = StringUtil.flag;
        String titleString = title;
        // With flag 0, a null title becomes empty, and titleString takes the field's own name
        // rather than title; that name is used in the generated tags.
        if (flag == 0) {
            if (title == null) title = "";
            titleString = field.getName();
        }

        String[] items = field.getValue();
        // The labels are looked up and escaped up front because both template branches below use
        // some of them.
        String boxNameString = HtmlParser.escapeQuotation(dictionary.get(decodeString("")));
        String emailAddressString = HtmlParser.escapeQuotation(dictionary.get(decodeString("")));
        String rawTextString = HtmlParser.escapeQuotation(dictionary.get(decodeString("")));
        String availableItemsString = HtmlParser.escapeQuotation(dictionary.get(decodeString("")));
        String selectedItemsString = HtmlParser.escapeQuotation(dictionary.get(decodeString("")));
        String text;
        // showAll selects responseTemplate, which gets three extra labels filled here; otherwise
        // template receives only the raw-text, available-items and selected-items labels.
        if (showAll) {
            String replyString = HtmlParser.escapeQuotation(dictionary.get(decodeString("")));
            String emailAddressResponseString = HtmlParser.escapeQuotation(dictionary.get(decodeString("")));
            String rawTextResponseString = HtmlParser.escapeQuotation(dictionary.get(decodeString("")));
            text = StringUtil.replace(responseTemplate, decodeString(""), rawTextString);
            text = StringUtil.replace(text, decodeString(""), replyString);
            text = StringUtil.replace(text, decodeString(""), emailAddressResponseString);
            text = StringUtil.replace(text, decodeString(""), availableItemsString);
            text = StringUtil.replace(text, decodeString(""), selectedItemsString);
            text = StringUtil.replace(text, decodeString(""), rawTextResponseString);
        } else {
            text = StringUtil.replace(template, decodeString(""), rawTextString);
            text = StringUtil.replace(text, decodeString(""), availableItemsString);
            text = StringUtil.replace(text, decodeString(""), selectedItemsString);
        }

        // These four substitutions apply to whichever template was chosen, and requestText,
        // titleString, emailAddress and title are inserted without escaping.
        text = StringUtil.replace(text, decodeString(""), requestText);
        text = StringUtil.replace(text, decodeString(""), titleString);
        text = StringUtil.replace(text, decodeString(""), emailAddress);
        text = StringUtil.replace(text, decodeString(""), title);

        String boxTag = "";
        if (flag == 0) {
            // the box tag is only generated when no title was given
            if (title.length() == 0) {
                // The tag is built from the box label, decoded text, the field name and an extra
                // decoded attribute only when isSelected. An empty title with isSelected false
                // yields the label, the field name and a bare '>'.
                String currentValueString = (isSelected ? decodeString("") : "");
                boxTag = (new StringBuffer(boxNameString)).append(decodeString(""))
                        .append(titleString).append(decodeString("")).append(currentValueString)
                        .append('>').toString();
            }
            // With a non-empty title boxTag stays empty, so the placeholder is removed rather than
            // left in the output.
            text = StringUtil.replace(text, decodeString(""), boxTag);
        } else {
            text = title;
        }

        // Builds a second opening tag from the email-address label and the field name. With flag 0
        // it gets one fixed decoded attribute, plus a second one only when
        // field.getEnableNoEmailToResponsible() is true.
        StringBuffer preselectedItemsBuffer = (new StringBuffer(emailAddressString)).append(decodeString("")).append(titleString);
        String attribute = decodeString("");
        if (flag == 0) {
            preselectedItemsBuffer = preselectedItemsBuffer.append(attribute);
            attribute = field.getEnableNoEmailToResponsible() ? decodeString("") : "";
        }
        String preselectedItems = preselectedItemsBuffer
                .append(attribute).append('>').toString();
        String replaced = StringUtil.replace(text, decodeString(""), preselectedItems);

        String rawDefault;
        if (flag == 0) {
            text = replaced;
            if (showAll) {
                // parentName is the field name plus a decoded suffix; it fills its placeholder
                // only after the kind-specific replacements.
                String parentName = (new StringBuffer()).append(titleString)
                        .append(decodeString("")).toString();
                // The field type number is wrapped in quotes, so type 3 gives "3". That quoted
                // text is replaced by itself followed by a decoded suffix, which marks the
                // matching entry in the template.
                String quotedType = (new StringBuffer()).append('"').append(Integer.toString(field.getType())).append('"').toString();
                text = StringUtil.replace(text, quotedType, (new StringBuffer()).append(quotedType).append(decodeString("")).toString());

                // Exactly one branch runs: object, user, text, multi-select, or the default. Each
                // sets its own values for the kind-specific placeholders.
                if (field.isObjectField()) {
                    text = StringUtil.replace(text, decodeString(""), decodeString(""));
                    text = StringUtil.replace(text, decodeString(""), "");
                    text = StringUtil.replace(text, decodeString(""), decodeString(""));
                    text = StringUtil.replace(text, decodeString(""), "");
                    text = StringUtil.replace(text, decodeString(""), decodeString(""));
                    text = StringUtil.replace(text, decodeString(""), decodeString(""));
                    text = StringUtil.replace(text, decodeString(""), decodeString(""));
                    // Object fields get no option list, so the items placeholder is blanked
                    // further down.
                    items = null;
                } else if (field.isUserField()) {
                    text = StringUtil.replace(text, decodeString(""), decodeString(""));
                    text = StringUtil.replace(text, decodeString(""), "");
                    text = StringUtil.replace(text, decodeString(""), decodeString(""));
                    text = StringUtil.replace(text, decodeString(""), "");
                    text = StringUtil.replace(text, decodeString(""), decodeString(""));
                    // User fields take one of two decoded values, depending on whether the field
                    // is the responsible field.
                    if (field.isResponsibleField()) {
                        text = StringUtil.replace(text, decodeString(""), decodeString(""));
                    } else {
                        text = StringUtil.replace(text, decodeString(""), decodeString(""));
                    }
                    text = StringUtil.replace(text, decodeString(""), decodeString(""));
                } else if (field.isTextField()) {
                    // a length is only filled in when it lies between 1 and 255
                    String lengthString = (count != 0) ? ((count > 255) ? "" : Integer.toString(count)) : "";
                    text = StringUtil.replace(text, decodeString(""), decodeString(""));
                    // For example, count 80 fills in "80", while 0 or 300 leave the slot empty.
                    text = StringUtil.replace(text, decodeString(""), lengthString);
                    text = StringUtil.replace(text, decodeString(""), decodeString(""));
                    text = StringUtil.replace(text, decodeString(""), "");
                    text = StringUtil.replace(text, decodeString(""), decodeString(""));
                    text = StringUtil.replace(text, decodeString(""), decodeString(""));
                    text = StringUtil.replace(text, decodeString(""), decodeString(""));
                    // Text fields, like object fields, show no option list.
                    items = null;
                } else if (field.isMultiSelectField()) {
                    // A multi-select size is filled only for positive counts: 5 gives "5", and 0
                    // or -1 leave the slot empty.
                    String sizeString = (count > 0) ? Integer.toString(count) : "";
                    text = StringUtil.replace(text, decodeString(""), decodeString(""));
                    text = StringUtil.replace(text, decodeString(""), "");
                    text = StringUtil.replace(text, decodeString(""), decodeString(""));
                    text = StringUtil.replace(text, decodeString(""), sizeString);
                    text = StringUtil.replace(text, decodeString(""), decodeString(""));
                    text = StringUtil.replace(text, decodeString(""), decodeString(""));
                    text = StringUtil.replace(text, decodeString(""), decodeString(""));
                } else {
                    text = StringUtil.replace(text, decodeString(""), decodeString(""));
                    text = StringUtil.replace(text, decodeString(""), "");
                    text = StringUtil.replace(text, decodeString(""), decodeString(""));
                    text = StringUtil.replace(text, decodeString(""), "");
                    text = StringUtil.replace(text, decodeString(""), decodeString(""));
                    text = StringUtil.replace(text, decodeString(""), decodeString(""));
                    text = StringUtil.replace(text, decodeString(""), decodeString(""));
                }
                text = StringUtil.replace(text, decodeString(""), parentName);
            }
            // With flag 0 the default value comes from the field itself and is escaped when it is
            // inserted just below.
            rawDefault = field.getRawDefault();
        } else {
            rawDefault = replaced;
        }
        text = StringUtil.replace(text, decodeString(""), HtmlParser.escapeQuotation(rawDefault));

        if (flag == 0) {
            // Items come from field.getValue() unless the object or text branch cleared them. A
            // null or empty array blanks the placeholder; otherwise ListMaker.makeOptionList
            // renders the values.
            if (items != null) {
                if (items.length <= 0) {
                    text = StringUtil.replace(text, decodeString(""), "");
                } else {
                    String itemListString = ListMaker.makeOptionList(items);
                    text = StringUtil.replace(text, decodeString(""), itemListString);
                }
            } else {
                text = StringUtil.replace(text, decodeString(""), "");
            }
        }

        // A null or empty status field blanks its placeholder; otherwise its options are built by
        // ListMaker.makeOptionList with the field's object id.
        if (flag == 0 && statusField == null) {
            text = StringUtil.replace(text, decodeString(""), "");
        } else if (flag == 0 && statusField.isEmpty()) {
            text = StringUtil.replace(text, decodeString(""), "");
        } else {
            String itemListString = ListMaker.makeOptionList(statusField, field.getObjectId());
            text = StringUtil.replace(text, decodeString(""), itemListString);
        }

        // The responsible field feeds two placeholders, one list keyed by entryCode and one by
        // recipientCode. When the field is null or empty, both placeholders are removed.
        if (flag == 0 && responsibleField == null) {
            text = StringUtil.replace(StringUtil.replace(text, decodeString(""), ""), decodeString(""), "");
        } else if (flag == 0 && responsibleField.isEmpty()) {
            text = StringUtil.replace(StringUtil.replace(text, decodeString(""), ""), decodeString(""), "");
        } else {
            String itemListString = ListMaker.makeOptionList(responsibleField, entryCode);
            text = StringUtil.replace(text, decodeString(""), itemListString);
            itemListString = ListMaker.makeOptionList(responsibleField, recipientCode);
            text = StringUtil.replace(text, decodeString(""), itemListString);
        }
        // The change handler is inserted last, unescaped and exactly as given.
        return StringUtil.replace(text, decodeString(""), onChangeHandler);
    }

    // XOR-decodes an obfuscated string constant
    private static String decodeString(String input) {
        // Works like decodeString in ImageMaker but with its own five key values, so the two
        // methods cannot be swapped for each other.
        char[] array = input.toCharArray();
        int length = array.length;
        for (int n = 0, i = ( (length != 1) ? 1 : 0); ; ) {
            if (i != 0) {
                if (n < length) {
                    i = 0;
                    continue;
                }
                return new String(array);
            } 
            char[] array2 = array;
            int n2 = n;
            while (true) {
                int n3 = 0;
                switch (n % 5) {
                    case 0:
                        n3 = 67;
                        break;
                    case 1:
                        n3 = 45;
                        break;
                    case 2:
                        n3 = 25;
                        break;
                    case 3:
                        n3 = 118;
                        break;
                    default:
                        n3 = 66;
                        break;
                }
                array2[n2] = (char)(array2[n2] ^ n3);
                n++;
                if (length != 0) {
                    i = 1;
                    break;
                }
                array2 = array;
                n2 = length;
            }
        }
    }
}
