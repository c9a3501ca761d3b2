/*
 * Moves a project's field definitions between a FieldBase and the database: label, type, default,
 * maximum length, mandatory flag, denied and read-only group lists, and a packed params column.
 * load reads one row per field and fills the FieldBase. save first loads a fresh copy from the
 * database as a snapshot. It then inserts fields missing from the snapshot, updates those that
 * differ and skips identical ones, and finally deletes snapshot fields no longer present through
 * deleteFields. Group lists are stored as separator-joined strings.
 */
package com.normenix.persistence;

import com.normenix.bean.FieldBase;
import com.normenix.bean.FieldID;
import com.normenix.bean.Project;
import com.normenix.util.BooleanUtil;
import com.normenix.util.CollectionUtil;
import com.normenix.util.Field;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class FieldBaseEntity extends DatabaseEntity {

    /**
     * Joins and splits the denied and read-only group columns. It also separates the trailing
     * no-email flag from the rest of the params column.
     */
    private static final char listSeparator = ';';

    /**
     * Returns without touching the database when the FieldBase has no project. Each row's numeric
     * field id is turned into a name with FieldID.getName, and every setter is keyed by that name.
     */
    public static void load(FieldBase fieldBase) throws DBException {
        Project project = fieldBase.getProject();
        if (project==null)
            return;
        String projectId = project.getId();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String sql = null;
        try {
            conn = checkout();
            stmt = conn.createStatement();
            // The query text comes from a statement file parsed by SQLFileParser, and its only
            // parameter is the project id.
            SQLProc proc = SQLFileParser.make(decodeString(""));
            proc.setString(1,projectId);
            sql = proc.getSqlString();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                // The read order must match the column order of that query, counting from 1.
                int index = 1;
                int fieldId = rs.getInt(index++);
                String label = rs.getString(index++);
                int type = rs.getInt(index++);
                String rawDefault = rs.getString(index++);
                int maxLength = rs.getInt(index++);
                String mandatoryF = rs.getString(index++);
                String deniedGroups = rs.getString(index++);
                String readOnlyGroups = rs.getString(index++);
                String params = rs.getString(index++);
                String _fieldId = FieldID.getName(fieldId);
                fieldBase.setLabel(_fieldId,label);
                fieldBase.setMaxLength(_fieldId,maxLength);
                fieldBase.setType(_fieldId,type);
                fieldBase.setDefault(_fieldId,rawDefault);
                fieldBase.setMandatory(_fieldId,mandatoryF);
                // Blank or whitespace-only lists are skipped, so they never replace group sets the
                // FieldBase already holds.
                if (deniedGroups != null && deniedGroups.trim().length() > 0) {
                    fieldBase.setDeniedGroups(_fieldId, StringUtil.makeSet(deniedGroups, listSeparator));
                }
                if (readOnlyGroups != null && readOnlyGroups.trim().length() > 0) {
                    fieldBase.setReadOnlyGroups(_fieldId, StringUtil.makeSet(readOnlyGroups, listSeparator));
                }

                Field field = fieldBase.getField(_fieldId);
                // User fields and the one named field read params as a list plus a trailing flag.
                // Every other field reads params as either a confirmation marker or an object id.
                if (field.isUserField() ||
                        decodeString("").equals(_fieldId) ) {
                    // a trailing "1" (alone or after the separator) marks the no-email-to-responsible flag
                    boolean enableNoEmail = false;
                    if (params != null) {
                        int length = params.length();
                        // Worked cases: "1" sets the flag and clears params, "a;b;1" sets the flag
                        // and leaves "a;b", ";1" sets the flag and clears params, "" clears
                        // params, and "a1" stays unchanged with the flag off.
                        if ((length == 1) && (params.charAt(0) == '1')) {
                            enableNoEmail = true;
                            params = null;
                        }
                        else if ((length >= 2) && (params.charAt(length-1) == '1') && (params.charAt(length-2) == listSeparator)) {
                            enableNoEmail = true;
                            if (length > 2) {
                                params = params.substring(0, length-2);
                            }
                            else {
                                params = null;
                            }
                        }
                        else if (length == 0) {
                            params = null;
                        }
                    }
                    field.setParams(StringUtil.makeArray(params));
                    field.setEnableNoEmailToResponsible(enableNoEmail);
                }
                else {
                    // Only an exact match with the decoded marker enables change confirmation. Any
                    // other value, null included, is stored as the object id.
                    if (decodeString("").equals(params)) {
                        field.setEnableChangeConfirmation(true);
                    }
                    else {
                        field.setObjectId(params);
                    }
                }
            }
            // The result set is released before commitQuery. On the error path the finally block
            // still closes it, along with the statement and the connection.
            rs.close();rs = null;
            commitQuery(conn);
            Log.debug(sql);
        }
        catch (SQLException e) {
            // checkDB sees the connection and exception first, then error reports the failing SQL
            // with a message looked up by code.
            checkDB(conn,e);
            error(e,sql,StringUtil.replace(MessageCode.get(decodeString("")),decodeString("")));
        }
        finally {
            close(rs);
            close(stmt);
            checkin(conn);
        }
    }

    /**
     * Returns early when there is no project. The snapshot comes from load on its own connection,
     * so it reflects committed rows before any write below.
     */
    public static void save(FieldBase fieldBase) throws DBException {
        String sql;
        Project project = fieldBase.getProject();
        if (project==null)
            return;
        String projectId = project.getId();
        FieldBase dbFieldBase = new FieldBase(project);
        load(dbFieldBase);

        Connection conn = null;
        Statement stmt = null;
        sql =null;
        try {
            conn = checkout();
            stmt = conn.createStatement();

            // Takes the union of plain names and controlled field names, so a field named in
            // either set is written once.
            Set allNames = new HashSet();
            allNames.addAll(fieldBase.getNames());
            allNames.addAll(fieldBase.getControlledFieldNames());
            for (Iterator iter = allNames.iterator();iter.hasNext();) {
                String fieldId = (String)iter.next();

                Field field = fieldBase.getField(fieldId);
                Set deniedGroups = fieldBase.getDeniedGroups(fieldId);
                Set readOnlyGroups = fieldBase.getReadOnlyGroups(fieldId);

                SQLProc proc;
                // Fields missing from the snapshot use the insert statement file; those already
                // present are compared first and use the update statement file.
                if (!dbFieldBase.contains(fieldId)) {
                    proc = SQLFileParser.make(decodeString(""));
                }
                else {
                    Field dbField = dbFieldBase.getField(fieldId);
                    Set dbDeniedGroups = dbFieldBase.getDeniedGroups(fieldId);
                    Set dbReadOnlyGroups = dbFieldBase.getReadOnlyGroups(fieldId);
                    // The flag stays true only when the base fields match, or the denied groups
                    // when no Field object exists, and then the denied and read-only groups also
                    // match. In that case continue skips the field, so unchanged fields run no
                    // statement.
                    boolean changed = field != null?field.sameBase(dbField):CollectionUtil.equals(deniedGroups,dbDeniedGroups);
                    changed = changed?CollectionUtil.equals(deniedGroups,dbDeniedGroups):changed;
                    changed = changed?CollectionUtil.equals(readOnlyGroups,dbReadOnlyGroups):changed;
                    if (changed) {
                        continue;
                    }
                    proc = SQLFileParser.make(decodeString(""));
                }

                int index = 1;
                // Names known only through group sets get a fresh Field, so its own label, type
                // and other values are written.
                if (field == null) field = new Field(fieldId);
                // Parameter order is label, type, default, max length, mandatory flag, denied
                // groups, read-only groups and params, with field id and project id last. Both
                // statement files must follow this order.
                proc.setString(index++,field.getLabel());
                proc.setInt(index++,field.getType());
                proc.setString(index++,field.getRawDefault());
                proc.setInt(index++,field.getMaxLength());
                // Mandatory is written as the true flag string; otherwise the column is written as
                // null.
                proc.setString(index++,(field.isMandatory())?BooleanUtil.getFlagAsString(true):null);
                proc.setString(index++,StringUtil.makeString(deniedGroups,listSeparator));
                proc.setString(index++,StringUtil.makeString(readOnlyGroups,listSeparator));
                String fieldParams;
                boolean allowedDynamicResponsibleFields =
                        decodeString("").equals(fieldId);
                // This is the write side of the params parsing in load. With the flag set and no
                // params the column becomes "1"; otherwise the decoded suffix is appended.
                if (field.isUserField() || allowedDynamicResponsibleFields) {
                    fieldParams = StringUtil.makeString(field.getParams());
                    if (field.getEnableNoEmailToResponsible()) {
                        if (fieldParams == null) {
                            fieldParams = "1";
                        }
                        else {
                            fieldParams += decodeString("");
                        }
                    }
                }
                else if (field.getEnableChangeConfirmation()) {
                    fieldParams = decodeString("");
                }
                else {
                    fieldParams = field.getObjectId();
                }
                proc.setString(index++,fieldParams);
                proc.setInt(index++,FieldID.getId(fieldId));
                proc.setString(index++,projectId);
                sql = proc.getSqlString();
                stmt.executeUpdate(sql);
                Log.debug(sql);
            }
            // The inserts and updates are committed before any deletion. deleteFields checks out
            // its own connection and commits separately, so a failure there leaves these writes in
            // place.
            commit(conn);
            // The fields to remove are the snapshot names minus allNames, and deleteFields is
            // called only when at least one remains.
            Set removedNames = new HashSet();
            removedNames.addAll(dbFieldBase.getNames());
            removedNames.addAll(dbFieldBase.getControlledFieldNames());
            removedNames.removeAll(allNames);
            if (!removedNames.isEmpty()) {
                int[] fieldIDs = new int[removedNames.size()];
                int i=0;
                for (Iterator iter = removedNames.iterator();iter.hasNext();) {
                    fieldIDs[i] = FieldID.getId((String)iter.next());
                    i++;
                }
                deleteFields(projectId,fieldIDs);
            }
        }
        catch (SQLException e) {
            checkDB(conn,e);
            rollback(e,conn,sql,StringUtil.replace(MessageCode.get(decodeString("")),decodeString("")));
        }
        finally {
            close(stmt);
            checkin(conn);
        }
    }

    /**
     * Removes the given field ids for one project in a single statement, and does nothing when the
     * project id is null.
     */
    private static void deleteFields(String projectId,int[] fieldIDs) throws DBException {
        if (projectId == null) return;
        Connection conn = null;
        Statement stmt = null;
        String sql = null;
        try {
            conn = checkout();
            stmt = conn.createStatement();
            StringBuffer buffer = new StringBuffer(decodeString(""));
            buffer.append(decodeString("")).append(decodeString(""));
            // With three ids the loop appends "?,?," and the next line closes the list as
            // "?,?,?)". The project id is bound first and the ids follow in array order.
            for (int i=0;i<fieldIDs.length-1;i++) {
                buffer.append('?').append(',');
            }
            buffer.append('?').append(')');
            SQLProc proc = SQLStringParser.make(buffer.toString());
            int index = 1;
            proc.setString(index++,projectId);
            for (int i=0;i<fieldIDs.length;i++) {
                proc.setInt(index++,fieldIDs[i]);
            }
            sql = proc.getSqlString();
            stmt.executeUpdate(sql);
            commit(conn);
            Log.debug(sql);
        }
        catch (SQLException e) {
            checkDB (conn,e);
            rollback(e,conn,sql,StringUtil.replace(MessageCode.get(decodeString("")),decodeString("")));
        }
        finally {
            close(stmt);
            checkin(conn);
        }
    }

    /**
     * Delegates to CommonEntity.deleteProject with a decoded name, running on the caller's
     * connection instead of checking one out. SQLException propagates to the caller.
     */
    protected static void deleteProject(Connection conn,String projectId)
            throws DBException,SQLException {
        CommonEntity.deleteProject(conn,decodeString(""),projectId);
    }

    // XOR-decodes an obfuscated string literal with a repeating five-value key
    private static String decodeString(String encrypted) {
        // The character array is changed in place, with position i%5 choosing the key character.
        // The return inside the loop and the one after it produce the same string.
        char[] chars = encrypted.toCharArray();
        int len = chars.length;
        for (int i=0; i < len;) {
            char ch;
            switch (i%5){
            case 0:ch = (char)(chars[i] ^ '{'); break;
            case 1:ch = (char)(chars[i] ^ 'M'); break;
            case 2:ch = (char)(chars[i] ^ 'h'); break;
            case 3:ch = (char)(chars[i] ^ 'B'); break;
            default:ch = (char)(chars[i] ^ 7);
            }
            chars[i] = ch;
            if (++i >= len) return new String(chars);
        }
        return new String(chars);
    }

}
