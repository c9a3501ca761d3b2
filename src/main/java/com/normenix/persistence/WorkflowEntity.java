package com.normenix.persistence;

import com.normenix.bean.Project;
import com.normenix.bean.Workflow;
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

/**
 * Entidade de persistência para as configurações de workflow de um projeto
 */
public class WorkflowEntity extends DatabaseEntity {


    /**
     * Lê as configurações de workflow de um projeto
     *
     * @param workflow detalhamento do workflow
     * @throws com.normenix.persistence.DBException problemas na verificação
     */
    public static void load(Workflow workflow) throws DBException {
        Project project = workflow.getProject();
        if (project == null)
            return;
        String projectId = project.getId();
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        String sql = null;
        try {
            connection = checkout();
            statement = connection.createStatement();
            SQLProc proc = SQLFileParser.make(decodeString(""));
            proc.setString(1, projectId);
            sql = proc.getSqlString();
            resultSet = statement.executeQuery(sql);
            workflow.setCloseAllowedOnlyByResponsible(false);
            workflow.setCloseAllowedOnlyByOriginalAuthor(false);
            while (resultSet.next()) {
                String key = resultSet.getString(1).trim();
                int category = resultSet.getInt(2);
                String value = resultSet.getString(3).trim();
                if (category == 2)
                    workflow.put(key, category, value);
                else if (category == 5) { // Atributos genéricos de workflow
                    if (decodeString("").equals(key))
                        workflow.setCloseAllowedOnlyByResponsible(true);
                    else if (decodeString("").equals(key))
                        workflow.setCloseAllowedOnlyByOriginalAuthor(true);
                } else
                    workflow.put(key, category, StringUtil.makeArray(value));
            }
            resultSet.close(); resultSet = null;
            commitQuery(connection);
            Log.debug(sql);
        } catch (SQLException sqle) {
            checkDB(connection, sqle);
            error(sqle, sql, StringUtil.replace(MessageCode.get(decodeString("")), decodeString("")));
        } finally {
            close(resultSet);
            close(statement);
            checkin(connection);
        }
    }

    /**
     * Altera as configurações de workflow de um projeto
     *
     * @param workflow detalhamento do workflow
     * @throws com.normenix.persistence.DBException problemas na verificação
     */
    public static void save(Workflow workflow) throws DBException {
        Workflow workflowOld = new Workflow(workflow.getProject());
        load(workflowOld);
        save(workflowOld, workflow);
    }

    /**
     * Altera as configurações de workflow de um projeto a partir do workflow antigo e o novo
     *
     * @param workflowOld dados do workflow anterior
     * @param workflow dados do workflow novo
     * @throws DBException problemas na verificação
     */
    public static void save(Workflow workflowOld, Workflow workflow) throws DBException {
        Project project = workflow.getProject();
        if (project == null)
            return;
        String projectId = project.getId();
        Connection connection = null;
        Statement statement = null;
        String sql = null;
        try {
            connection = checkout();
            statement = connection.createStatement();
            Set[] aset = new Set[] {
                workflow.keySet(1), workflow.keySet(2), workflow.keySet(3), workflow.keySet(4)
            };
            for(int n = 0; n < aset.length; n++) {
                int category = n + 1;

                Iterator iterator = aset[n].iterator();
                while(iterator.hasNext()) {
                    String key = (String)iterator.next();
                    String value = fetchValue(workflow, key, category);
                    if(value == null) {
                        // chaves sem valor não são mantidas
                        iterator.remove();
                        continue;
                    }
                    String oldValue = fetchValue(workflowOld, key, category);
                    String oldKey = null;
                    SQLProc proc;
                    if(oldValue != null) {
                        if(value.equals(oldValue)) {
                            continue;
                        }

                        proc = SQLFileParser.make(decodeString(""));
                    } else {
                        // procura a mesma chave, com outra grafia, no workflow anterior
                        if(workflowOld != null) {
                            Iterator oldIterator = workflowOld.keySet(category).iterator();
                            while(oldIterator.hasNext()) {
                                String candidate = (String)oldIterator.next();
                                if(candidate.equalsIgnoreCase(key)) {
                                    oldKey = candidate;
                                    oldIterator.remove();
                                    break;
                                }
                            }
                        }
                        if(oldKey == null)
                            proc = SQLFileParser.make(decodeString(""));
                        else
                            proc = SQLFileParser.make(decodeString(""));
                    }
                    int index = 1;
                    proc.setString(index++, value);
                    proc.setString(index++, key);
                    if(oldKey != null)
                        proc.setString(index++, oldKey);
                    proc.setString(index++, projectId);
                    proc.setInt(index, category);
                    sql = proc.getSqlString();
                    statement.executeUpdate(sql);
                    Log.debug(sql);
                }
            }

            Set keys = null;

            if(workflow.isCloseAllowedOnlyByResponsible()) {
                if(!workflowOld.isCloseAllowedOnlyByResponsible()) {
                    SQLProc proc = SQLFileParser.make(decodeString(""));
                    proc.setString(1, decodeString(""));
                    proc.setString(2, decodeString(""));
                    proc.setString(3, projectId);
                    proc.setInt(4, 5);
                    sql = proc.getSqlString();
                    statement.executeUpdate(sql);
                    Log.debug(sql);
                }
            } else if(workflowOld.isCloseAllowedOnlyByResponsible()) {
                if(keys == null)
                    keys = new HashSet(2);
                keys.add(decodeString(""));
            }

            if(workflow.isCloseAllowedOnlyByOriginalAuthor()) {
                if(!workflowOld.isCloseAllowedOnlyByOriginalAuthor()) {
                    SQLProc proc = SQLFileParser.make(decodeString(""));
                    proc.setString(1, decodeString(""));
                    proc.setString(2, decodeString(""));
                    proc.setString(3, projectId);
                    proc.setInt(4, 5);
                    sql = proc.getSqlString();
                    statement.executeUpdate(sql);
                    Log.debug(sql);
                }
            } else if(workflowOld.isCloseAllowedOnlyByOriginalAuthor()) {
                if(keys == null)
                    keys = new HashSet(2);
                keys.add(decodeString(""));
            }
            commit(connection);

            if(keys != null && !keys.isEmpty())
                saveKeys(projectId, 5, keys);

            // chaves que existiam no workflow anterior e não existem mais no novo
            for(int n = 0; n < aset.length; n++) {
                int category = n + 1;
                Set oldKeys = workflowOld.keySet(category);
                oldKeys.removeAll(aset[n]);
                if(!oldKeys.isEmpty())
                    saveKeys(projectId, category, oldKeys);
            }

        } catch (SQLException sqle) {
            checkDB(connection, sqle);
            rollback(sqle, connection, sql, StringUtil.replace(MessageCode.get(decodeString("")), decodeString("")));
        } finally {
            close(statement);
            checkin(connection);
        }
    }

    /**
     * Retorna o valor de uma configuração dado o seu nome e a categoria
     *
     * @param workflow valores atuais/antigos do workflow
     * @param key nome da configuração
     * @param category tipo de configuração
     * @return o valor da configuração
     */
    private static String fetchValue(Workflow workflow, String key, int category) {
        String value = null;
        if(category == 2) {
            value = (String)workflow.get(key, category);
        } else if(category == 1
                || category == 3
                || category == 4)
            value = StringUtil.makeString((String[])workflow.get(key, category));
        return value;
    }

    /**
     * Executa o comando sobre um conjunto de chaves de uma categoria de configuração de um projeto
     *
     * @param projectId identificação do projeto
     * @param category categoria
     * @param keys conjunto de chaves
     * @throws DBException problemas na verificação
     */
    private static void saveKeys(String projectId, int category, Set keys) throws DBException {
        Connection connection = null;
        Statement statement = null;
        String sql = null;
        try {
            connection = checkout();
            statement = connection.createStatement();

            StringBuffer buffer = new StringBuffer(decodeString(""))
                    .append(decodeString(""))
                    .append(decodeString(""))
                    .append(category)
                    .append(decodeString(""));
            for(int idx = 0; idx < keys.size() - 1; idx++)
                buffer.append('?').append(',');
            buffer.append('?').append(')');
            SQLProc proc = SQLStringParser.make(buffer.toString());
            int idx = 0;
            proc.setString(++idx, projectId);
            for(Iterator iterator = keys.iterator(); iterator.hasNext();) {
                proc.setString(++idx, (String)iterator.next());
            }
            sql = proc.getSqlString();
            statement.executeUpdate(sql);
            commit(connection);
            Log.debug(sql);
        } catch (SQLException sqle) {
            checkDB(connection, sqle);
            rollback(sqle, connection, sql, StringUtil.replace(MessageCode.get(decodeString("")), decodeString("")));
        } finally {
            close(statement);
            checkin(connection);
        }
    }

    /**
     * Exclui a configuração de um projeto
     *
     * @param connection conexão com o banco
     * @param projectId identificação do projeto
     * @throws DBException problemas na verificação
     * @throws java.sql.SQLException problemas na verificação
     */
    protected static void deleteProject(Connection connection, String projectId) throws DBException, SQLException {
        CommonEntity.deleteProject(connection, decodeString(""), projectId);
    }

	/**
	 * Decodifica as constantes de texto cifradas; o primeiro caractere é sempre processado
	 */
	private static String decodeString(String code) {
		char[] chars = code.toCharArray();
		int n = chars.length;
		int i = 0;
		while (i < n) {
			int key;
			switch (i % 5) {
				case 0:
					key = 46;
					break;
				case 1:
					key = 43;
					break;
				case 2:
					key = 99;
					break;
				case 3:
					key = 26;
					break;
				default:
					key = 65;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		return new String(chars);
	}

}
