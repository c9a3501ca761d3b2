/*
 * Seeds the persistence layer for one named project from bundled setup resources. create() runs
 * createGroup, createPerson and createProject in that order. Each of these reads a resource
 * through the shared class loader, turns its entries into calls on the Group, Persons or Project
 * beans, and then saves them. createProjectXml and createPersonXml load the same kinds of data
 * from XML documents instead of properties files. Resource names, attribute keys and log texts are
 * built through decodeString, and a missing or unreadable resource is logged rather than thrown.
 */
package com.normenix.persistence;

import com.normenix.bean.Access;
import com.normenix.bean.Assignment;
import com.normenix.bean.FieldBase;
import com.normenix.bean.FieldID;
import com.normenix.bean.FieldSet;
import com.normenix.bean.Group;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.bean.Project;
import com.normenix.bean.Schema;
import com.normenix.bean.Workflow;
import com.normenix.util.ClassLoaderUtil;
import com.normenix.util.InfoException;
import com.normenix.util.StringUtil;
import com.normenix.util.XmlDomParser;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProjectFile extends DatabaseEntity {
    private static final String EMPTY = "";
    /**
     * Fixed at construction; used both to look up the Project instance and to build the resource
     * names that createProject reads.
     */
    private String projectName;

    public ProjectFile(String projectName) {
        this.projectName = projectName;
    }

    /**
     * Runs the three steps in sequence. Because DBException and InfoException propagate, a failure
     * in the group or person step stops the later steps. A missing resource only logs and lets the
     * next step run.
     */
    public void create() throws DBException, InfoException {

        //create the Group related records
        createGroup();

        //create the Person related records
        createPerson();

        //create the Project related records
        createProject();
    }

    /**
     * Fills four project tables from four properties resources whose names wrap projectName:
     * vocabulary with labels, access, assignment and workflow. One Properties object and one
     * stream variable are reused across the sections. An IOException in one section is logged, and
     * the remaining sections still run.
     */
    public void createProject() throws DBException, InfoException {
        Project project = Project.getInstance(projectName);

        SanityChecker checker = new SanityChecker();
        // A rejected name stops the whole method before any table is touched; the checker's
        // message is appended to the error text.
        if (!checker.isOK(projectName)) {
            Log.error(decodeString("") + projectName + checker.getMessage());
            return;
        } else {
            Log.info(new StringBuffer(decodeString("")).insert(63, projectName).toString());
        }

        Properties properties = new Properties();
        ClassLoader loader = ClassLoaderUtil.getClassLoader();

        //fill the FieldSet and FieldBase table
        String propFile = decodeString("") + projectName + decodeString("");
        InputStream ip = loader.getResourceAsStream(propFile);
        if (ip == null) {
            Log.warn(decodeString("") + propFile);
        } else {
            try {
                // Clearing is needed because the same Properties instance is reused by later
                // sections; without it, keys from an earlier file would carry over into the next
                // one.
                properties.clear();
                properties.load(ip);

                //do for FieldSet
                FieldSet fieldSet = project.getFieldSet();

                //clear existing records
                fieldSet.clearBase();

                //store the processed vocabulary
                for (int id = -90; id <= 61; id++) {
                    // Ids run from -90 to 61, which is 152 candidates. Ids with no name are
                    // skipped, so only named fields are looked up in the properties.
                    String fieldName = FieldID.getName(id);
                    if (fieldName == null) {
                        continue;
                    }

                    String value = properties.getProperty(fieldName);
                    if (value == null) {
                        continue;
                    }
                    // Blank or whitespace-only values are skipped, so a field with an empty entry
                    // gets no choices at all rather than a single empty choice.
                    if (value.trim().length() <= 0) {
                        continue;
                    }

                    //allow for a "delimited" string
                    String[] choices = StringUtil.makeArray(value);
                    for (int j = 0; j < choices.length; j++) {
                        // The index j becomes the choice's position, so choices keep the order
                        // they had in the delimited value; for example, a value that splits into
                        // three items stores them at 0, 1 and 2.
                        fieldSet.put(fieldName, choices[j], j, null, null, null, null);
                    }
                }

                //do for FieldBase
                FieldBase fieldBase = project.getFieldBase();

                //clear the table for any existing records
                fieldBase.clear();

                //get the labels
                for (int id = -90; id <= 61; id++) {
                    String fieldName = FieldID.getName(id);
                    if (fieldName == null) {
                        continue;
                    }
                    // Labels are read under the field name plus a fixed suffix, so a field's
                    // choices and its label are separate keys in the same file.
                    String key = fieldName + decodeString("");
                    String value = properties.getProperty(key);
                    if (value == null) {
                        continue;
                    }
                    // An empty label leaves the field without one, since fieldBase was cleared
                    // above.
                    if (value.trim().length() > 0) {
                        fieldBase.setLabel(fieldName, value);
                    }
                }

                // One save call here persists both the vocabulary and the label changes made
                // above.
                project.save();
                Log.info(decodeString(""));

            } catch (IOException ce) {
                Log.error(ce);
            } finally {
                // Closing in finally releases the stream whether loading succeeded or not; an
                // error while closing is ignored.
                try {
                    if (ip != null) {
                        ip.close();
                        ip = null;
                    }
                } catch (IOException ignore) {
                }
            }
        }    //end of FieldSet and FieldBase

        //fill the FieldOrder table
        project.getFieldOrder();

        Log.info(decodeString(""));

        //fill the Access table
        propFile = decodeString("") + projectName + decodeString("");
        ip = loader.getResourceAsStream(propFile);
        if (ip == null) {
            Log.warn(decodeString("") + propFile);
        } else {
            try {
                properties.clear();
                properties.load(ip);
                String key, value;
                // Every entry is copied as-is, key to value, into the access table, which is saved
                // once after the loop.
                Access access = project.getAccess();
                for (Enumeration e = properties.propertyNames(); e.hasMoreElements();) {
                    key = (String) e.nextElement();
                    value = properties.getProperty(key);
                    access.put(key, value);
                }
                access.save();
                Log.info(decodeString(""));
            } catch (IOException ce) {
                Log.error(ce);
            } finally {
                try {
                    if (ip != null) {
                        ip.close();
                        ip = null;
                    }
                } catch (IOException ignore) {
                }
            }
        }
        //end of Access

        //fill the Assignment table
        propFile = decodeString("") + projectName + decodeString("");
        ip = loader.getResourceAsStream(propFile);
        if (ip == null) {
            Log.warn(decodeString("") + propFile);
        } else {
            try {
                properties.clear();
                properties.load(ip);
                String key, value;
                Assignment assignment = project.getAssignment();
                // The assignment's field name is set before any entries are added.
                assignment.setFieldName(decodeString(""));
                for (Enumeration e = properties.propertyNames(); e.hasMoreElements();) {
                    key = (String) e.nextElement();
                    value = properties.getProperty(key);
                    // Only the values are trimmed; keys are used as the properties loader produced
                    // them.
                    assignment.put(key, value.trim());
                }
                assignment.save();
                Log.info(decodeString(""));
            } catch (IOException ce) {
                Log.error(ce);
            } finally {
                try {
                    if (ip != null) {
                        ip.close();
                        ip = null;
                    }
                } catch (IOException ignore) {
                }
            }
        }
        //end of Assignment

        //fill the Workflow table
        propFile = decodeString("") + projectName + decodeString("");
        ip = loader.getResourceAsStream(propFile);
        // A missing workflow file returns here; since this is the last section, no other work is
        // skipped.
        if (ip == null) {
            Log.warn(decodeString("") + propFile);
            return;
        }

        try {
            properties.clear();
            properties.load(ip);
            String key, value;
            Workflow workflow = project.getWorkflow();
            boolean okay;
            for (Enumeration e = properties.propertyNames(); e.hasMoreElements();) {
                key = ((String) e.nextElement()).trim();
                value = properties.getProperty(key).trim();
                // The key is split at its first dot: the part before it selects the rule kind, and
                // the rest becomes the workflow key. For example, "a.b.c" gives the prefix "a" and
                // the rest "b.c", because ++pos moves past the dot.
                int pos = key.indexOf('.');
                String fieldName = key.substring(0, pos);

                //state rules
                if (Schema.STATE.equalsIgnoreCase(fieldName)) {
                    // State rules are stored as kind 1, with the value split into a list; the
                    // prefix match ignores case.
                    String processState = key.substring(++pos);
                    workflow.put(processState, 1, StringUtil.makeArray(value));
                    continue;
                }

                okay = decodeString("").equalsIgnoreCase(fieldName);
                if (okay) {
                    // The second prefix stores the trimmed value as a single string under kind 2.
                    String fieldAssignment = key.substring(++pos);
                    workflow.put(fieldAssignment, 2, value);
                    continue;
                }

                okay = decodeString("").equalsIgnoreCase(fieldName);
                String users;
                if (okay) {
                    // The third prefix stores a split list under kind 3. A key whose prefix
                    // matches none of the three is ignored.
                    users = key.substring(++pos);
                    workflow.put(users, 3, StringUtil.makeArray(value));
                }

            }
            // Save is called once, after all entries have been put.
            workflow.save();
            Log.info(decodeString(""));
        } catch (IOException ce) {
            Log.error(ce);
        } finally {
            try {
                if (ip != null) {
                    ip.close();
                    ip = null;
                }
            } catch (IOException ignore) {
            }
        }
        // end of Workflow
    }

    /**
     * Reads one properties resource in which each key is a username and each value packs, in
     * order, the group, password, full name, email and default project.
     */
    public void createPerson() throws DBException, InfoException {
        Log.info(decodeString(""));

        Persons persons = Persons.getInstance();
        Properties properties = new Properties();
        ClassLoader loader = ClassLoaderUtil.getClassLoader();

        String propFile = decodeString("");
        InputStream ip = loader.getResourceAsStream(propFile);
        if (ip == null) {
            Log.warn(decodeString("") + propFile);
        } else {
            try {
                properties.clear();
                properties.load(ip);

                String username, userData;
                StringTokenizer tokens;

                for (Enumeration e = properties.propertyNames(); e.hasMoreElements();) {
                    username = (String) e.nextElement();
                    userData = properties.getProperty(username);
                    tokens = new StringTokenizer(userData, "");
                    Person person = new Person();
                    person.setUsername(username);
                    person.setGroup(tokens.nextToken().trim());
                    // The password token is passed to hashPassword rather than stored as read.
                    person.hashPassword(tokens.nextToken().trim());
                    person.setFullname(tokens.nextToken().trim());
                    person.setEmail(tokens.nextToken().trim());
                    person.setDefaultProject(tokens.nextToken().trim());
                    try {
                        // The person is added to persons only after save succeeds. A DBException
                        // is logged and rethrown, which ends the loop: persons saved before it
                        // stay saved, and the remaining entries are not processed.
                        person.save();
                        persons.add(person);
                    } catch (DBException dbe) {
                        Log.warn(dbe);
                        throw dbe;
                    }
                }
                Log.info(decodeString(""));
            } catch (IOException ce) {
                Log.error(ce);
            } finally {
                try {
                    if (ip != null) {
                        ip.close();
                        ip = null;
                    }
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * XML counterpart of createProject; it reads one document and fills vocabulary, labels, field
     * types, access, assignment and workflow from its elements. A failed name check, a document
     * that cannot be parsed or is missing, or a root name different from projectName returns
     * before any table is changed.
     */
    public void createProjectXml() throws DBException, InfoException {
        Project project = Project.getInstance(projectName);
        SanityChecker checker = new SanityChecker();
        if (!checker.isOK(projectName)) {
            Log.error(decodeString("") + projectName + checker.getMessage());
            return;
        } else {
            Log.info(decodeString(""));
        }

        String propFile = decodeString("");
        Document doc = null;
        try {
            // Any exception from parsing is logged and leaves doc null, which the next check turns
            // into a warning and a return.
            doc = XmlDomParser.getDocument(propFile);
        } catch (Exception ex) {
            Log.error(ex); /*log an error*/
        }

        if (doc == null) {
            Log.warn(decodeString("") + propFile);
            return;
        }

        //check for the correct project name
        Element root = doc.getDocumentElement();

        String prjName = root.getAttribute(decodeString(""));
        // The project-name attribute must match exactly, including case, before anything is
        // written.
        if (!projectName.equals(prjName)) {
            Log.warn(decodeString("") + prjName);
            return;
        }

        //update the main record
        String appTitle = root.getAttribute(decodeString(""));
        project.setName(appTitle);

        //do vocabulary
        FieldSet fieldSet = project.getFieldSet();
        // The vocabulary and label tables are cleared before the field loop, so a rerun replaces
        // earlier data rather than adding to it.
        fieldSet.clearBase();

        //do labels
        FieldBase fieldBase = project.getFieldBase();
        fieldBase.clear();

        NodeList nodes = doc.getElementsByTagName(decodeString(""));
        if (nodes == null) {
            return;
        }

        for (int j = 0; j < nodes.getLength(); j++) {
            Element element = (Element) nodes.item(j);
            String fieldName = element.getAttribute(decodeString(""));
            // Fields that isValidField rejects are skipped entirely: they get no label, type or
            // choices.
            boolean isVocabulary = project.isValidField(fieldName);
            if (!isVocabulary) {
                continue;
            }

            String label = XmlDomParser.getElementData(element, decodeString(""));
            if (label != null && label.trim().length() > 0) {
                fieldBase.setLabel(fieldName, label);
            }

            //the field type; defaults to 1 when missing or not a number
            int fieldType = 1;
            try {
                String typeStr = element.getAttribute(decodeString(""));
                fieldType = Integer.parseInt(typeStr);
            } catch (Exception ignore) {
            }

            //update the field description
            fieldBase.setType(fieldName, fieldType);

            //only type 0 fields carry a list of choices
            if (fieldType != 0) {
                continue;
            }

            // getElementsByTagName searches all descendants, so choice elements nested at any
            // depth under the field are collected, in document order.
            NodeList choiceNodes = element.getElementsByTagName(decodeString(""));
            if (choiceNodes == null || choiceNodes.getLength() == 0) {
                continue;
            }

            for (int k = 0; k < choiceNodes.getLength(); k++) {
                Element choiceElement = (Element) choiceNodes.item(k);
                String choice = XmlDomParser.getElementData(choiceElement);
                if (choice != null) {
                    // The position is k, counted over all choice nodes, so a null choice leaves a
                    // gap; for example, if the second of three choices is null, the others are
                    // stored at 0 and 2.
                    fieldSet.put(fieldName, choice, k, null, null, null, null);
                }
            }

        }

        //update database with FieldSet and FieldBase changes
        project.save();
        Log.info(decodeString(""));

        //do fieldOrder
        project.getFieldOrder();
        Log.info(decodeString(""));

        Access access = project.getAccess();
        // Each access element supplies one mode, and every group listed under it is put with that
        // mode. Elements without group children are skipped.
        nodes = doc.getElementsByTagName(decodeString(""));
        if (nodes != null) {
            for (int j = 0; j < nodes.getLength(); j++) {
                Element element = (Element) nodes.item(j);
                String mode = element.getAttribute(decodeString(""));
                if (mode == null) {
                    continue;
                }

                NodeList grpNodes;
                grpNodes = element.getElementsByTagName(decodeString(""));
                if (grpNodes == null || grpNodes.getLength() == 0) {
                    continue;
                }

                for (int k = 0; k < grpNodes.getLength(); k++) {
                    Element grpElement = (Element) grpNodes.item(k);
                    String group = XmlDomParser.getElementData(grpElement);
                    if (group != null) {
                        access.put(group, mode);
                    }
                }

            }
        }

        //set the access data in place
        access.save();
        Log.info(decodeString(""));
        Log.info(decodeString(""));

        Assignment assignment = project.getAssignment();
        // The assignment field comes from a root attribute, with a default used when that
        // attribute is absent or empty.
        String assignmentField = root.getAttribute(decodeString(""));
        if (assignmentField == null || assignmentField.length() == 0) {
            assignmentField = decodeString("");
        }
        assignment.setFieldName(assignmentField);
        nodes = doc.getElementsByTagName(decodeString(""));
        if (nodes != null) {
            for (int j = 0; j < nodes.getLength(); j++) {
                Element element = (Element) nodes.item(j);
                String state = XmlDomParser.getElementData(element, decodeString(""));
                String user = XmlDomParser.getElementData(element, decodeString(""));
                // An entry needs both a state and a user; if either is missing, the entry is
                // skipped.
                if (state == null || user == null) {
                    continue;
                }
                assignment.put(state, user);
            }
        }

        assignment.save();
        Log.info(decodeString(""));
        Log.info(decodeString(""));

        Workflow workflow = project.getWorkflow();
        nodes = doc.getElementsByTagName(decodeString(""));
        if (nodes != null) {
            for (int j = 0; j < nodes.getLength(); j++) {
                Element element = (Element) nodes.item(j);
                // The type attribute picks one of three entry shapes, which map to the workflow
                // kinds 1 to 3 used in createProject.
                String type = element.getAttribute(decodeString(""));
                if ("".equals(type)) {
                    String state = XmlDomParser.getElementData(element, decodeString(""));
                    NodeList userNodes = element.getElementsByTagName(decodeString(""));
                    if (state == null || userNodes == null || userNodes.getLength() == 0) {
                        continue;
                    }

                    ArrayList choiceList = new ArrayList();
                    for (int k = 0; k < userNodes.getLength(); k++) {
                        Element userElement = (Element) userNodes.item(k);
                        String user = XmlDomParser.getElementData(userElement);
                        if (user != null) {
                            choiceList.add(user);
                        }
                    }

                    // A state whose user children all yield null is not stored, so the workflow
                    // never receives an empty list here.
                    if (!choiceList.isEmpty()) {
                        workflow.put(state, 1, (String[]) ((String[]) choiceList.toArray(new String[0])));
                    }
                    continue;
                }
                if ("".equals(type)) {
                    String field = XmlDomParser.getElementData(element, Schema.STATE);
                    String email = XmlDomParser.getElementData(element, decodeString(""));
                    // Unlike the other two shapes, this one puts the field and the email without
                    // checking either for null.
                    workflow.put(field, 2, email);
                    continue;
                }
                if ("".equals(type)) {
                    String field = XmlDomParser.getElementData(element, decodeString(""));
                    NodeList emailNodes = element.getElementsByTagName(decodeString(""));
                    if (field == null || emailNodes == null || emailNodes.getLength() == 0) {
                        continue;
                    }

                    ArrayList emailList = new ArrayList();
                    for (int k = 0; k < emailNodes.getLength(); k++) {
                        Element emailElement = (Element) emailNodes.item(k);
                        String email = XmlDomParser.getElementData(emailElement);
                        if (email != null) {
                            emailList.add(email);
                        }
                    }
                    if (!emailList.isEmpty()) {
                        // Emails are gathered the same way as users above and stored as kind 3
                        // only when at least one was found.
                        workflow.put(field, 3, (String[]) ((String[]) emailList.toArray(new String[0])));
                    }
                    continue;
                }
            }
        }

        //finish with workflow
        workflow.save();
        Log.info(decodeString(""));
    }

    /**
     * XML counterpart of createPerson. Each matching element supplies the username, password,
     * group, full name, email and default project as child data instead of packed tokens.
     */
    public void createPersonXml() throws DBException, InfoException {
        Log.info(decodeString(""));
        Persons persons = Persons.getInstance();

        String propFile = decodeString("");
        Document doc = null;
        try {
            doc = XmlDomParser.getDocument(propFile);
        } catch (Exception ex) {
            Log.error(ex); /*log an error*/
        }

        if (doc == null) {
            Log.warn(decodeString("") + propFile);
            return;
        }

        NodeList nodes = doc.getElementsByTagName(decodeString(""));
        if (nodes == null) {
            return;
        }

        for (int j = 0; j < nodes.getLength(); j++) {
            Element element = (Element) nodes.item(j);
            String username = XmlDomParser.getElementData(element, decodeString(""));
            String password = XmlDomParser.getElementData(element, decodeString(""));
            String group = XmlDomParser.getElementData(element, decodeString(""));
            String fullname = XmlDomParser.getElementData(element, decodeString(""));
            String email = XmlDomParser.getElementData(element, decodeString(""));
            String project = XmlDomParser.getElementData(element, decodeString(""));

            Person person = new Person();
            person.setUsername(username);
            person.setGroup(group);
            person.hashPassword(password);
            person.setFullname(fullname);
            person.setEmail(email);
            person.setDefaultProject(project);
            try {
                // Same rule as in createPerson: the person is added to persons only after a
                // successful save, and a DBException is logged and rethrown, ending the loop.
                person.save();
                persons.add(person);
            } catch (DBException dbe) {
                Log.warn(dbe);
                throw dbe;
            }
        }
        Log.info(decodeString(""));
    }

    /**
     * Hands four fixed group names to reload on the Group instance, then persists them with save.
     */
    public void createGroup() throws DBException, InfoException {
        Log.info(decodeString(""));

        Group group = Group.getInstance();

        String[] groups = new String[]{
                    decodeString(""),
                    decodeString(""),
                    decodeString(""),
                    decodeString("")
                };

        group.reload(groups);
        group.save();
        Log.info(decodeString(""));
    }

    //xor every character with a mask that repeats every five positions
    private static String decodeString(String value) {
        // The mask is chosen by index modulo 5, so index 7 uses 16 and index 9 uses 4. The output
        // has the same length as the input, and because XOR undoes itself, applying the method
        // twice returns the input.
        char[] c = value.toCharArray();
        int n = c.length;
        int i = 0;
        while (i < n) {
            int mask;
            switch (i % 5) {
                case 0: mask = 61; break;
                case 1: mask = 108; break;
                case 2: mask = 16; break;
                case 3: mask = 16; break;
                default: mask = 4; break;
            }
            c[i] = (char) (c[i] ^ mask);
            i++;
        }
        return new String(c);
    }
}
