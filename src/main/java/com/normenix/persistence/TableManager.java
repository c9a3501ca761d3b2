/*
 * Builds, tears down and inspects the application's database schema over JDBC connections taken
 * from the pool inherited from DatabaseEntity. Table and sequence statements are looked up by
 * query name through SQLFileParser, optionally rewritten for a project name, and run by
 * executeByQueryName; drop and foreign key statements are assembled as text here. Methods that
 * take a Connection leave commit, rollback and checkin to the caller. Methods that check out their
 * own connection return it in a finally block, and those that change the schema commit or roll
 * back themselves, turning failures into returned messages or log entries. main maps command-line
 * actions to these methods, running the connection test before several of them.
 */
package com.normenix.persistence;

import com.normenix.VersionUID;
import com.normenix.bean.Group;
import com.normenix.bean.Person;
import com.normenix.util.InfoException;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * TableManager provides the utilities to manage (create / drop) the database tables, foreign keys and sequences from within Java.
 * It also provides methods to work with project files to create and drop the tables of a project.<br/>
 * It can be run from the command line; see {@link #usage()}.
 */
public class TableManager extends DatabaseEntity {
	/**
	 * Creates the database tables and sequences.
	 * 
	 * @return If table creations fail, an error message is returned.
	 * @see #createTables(boolean)
	 */
	public String createTables() {
		// Delegates with the sequence step turned on, so a full install also creates the global
		// sequence.
		return createTables(true);
	}

	/**
	 * Creates database tables.
	 * 
	 * @param create Set it to true to also create the sequence.
	 * @return If table creations fail, an error message is returned.
	 */
	public String createTables(boolean create) {
		// Stays null on success; a null return is how callers such as main tell that creation
		// worked.
		StringBuffer errorMsg = null;

		Connection con = null;
		String sql = null;
		try {

			// Every statement shares this one connection and the single commit below, and the
			// first exception skips all remaining steps and goes straight to the handlers.
			con = checkout();

			sql = decodeString("");
			Log.info(sql);
			executeByQueryName(con, decodeString(""));
			executeByQueryName(con, decodeString(""));
			executeByQueryName(con, decodeString(""));
			executeByQueryName(con, decodeString(""));
			executeByQueryName(con, decodeString(""));
			executeByQueryName(con, decodeString("")); 
			executeByQueryName(con, decodeString(""));
			executeByQueryName(con, decodeString(""));
			executeByQueryName(con, decodeString(""));
			executeByQueryName(con, decodeString(""));
			executeByQueryName(con, decodeString(""));
			executeByQueryName(con, decodeString(""));
			executeByQueryName(con, decodeString(""));

			executeByQueryName(con, decodeString(""));

			sql = decodeString("");
			Log.info(sql);
			executeByQueryName(con, decodeString(""));
			executeByQueryName(con, decodeString(""));
			executeByQueryName(con, decodeString(""));
			executeByQueryName(con, decodeString(""));

			// When create is false the sequence step is skipped, as main does for its one-argument
			// table action.
			if (create) {
				sql = decodeString("");
				Log.info(sql);
				createSequence(con);
			}

			commit(con);

		} catch (DBException x) {
			// The message is built before rollback so that, if rollback itself fails, that
			// failure's text is appended to it; errorMsg is therefore non-null on each caught
			// failure.
			try {
				errorMsg = new StringBuffer(decodeString(""));
				rollback(x, con, errorMsg.toString());
			} catch (DBException e) {
				errorMsg.append(e.getMessage());
			}
			Log.error(x);
		} catch (SQLException x) {
			try {
				errorMsg = new StringBuffer(decodeString(""));
				// checkDB inspects the connection and the SQL error before rollback; a DBException
				// from either call is appended to the message instead of propagating.
				checkDB(con, x);
				rollback(x, con, "");
			} catch (DBException e) {
				errorMsg.append(e.getMessage());
			}
			Log.error(x);
		} finally {
			// Runs on success and failure alike, so the pooled connection goes back even when
			// rollback fails.
			checkin(con);
		}

		return (errorMsg != null) ? errorMsg.toString() : null;
	}

	/**
	 * Project variant for use inside the caller's transaction; it defaults to creating the project
	 * sequences.
	 */
	public void createTables(Connection con, String projectName)
		throws DBException, SQLException {
		createTables(con, projectName, true);
	}


	/**
	 * Each query is run with the project name so SQLFileParser can rewrite it for that project;
	 * exceptions propagate unchanged, so commit, rollback and checkin stay with the caller.
	 */
	public void createTables(Connection con, String projectName, boolean create)
		throws DBException, SQLException {
		String sql = null;

		// The project name is inserted at character offset 35 of the decoded log text.
		sql = new StringBuffer(decodeString("")).insert(35, projectName).toString();
		Log.info(sql);
		executeByQueryName(con, decodeString(""), projectName);
		executeByQueryName(con, decodeString(""), projectName);
		executeByQueryName(con, decodeString(""), projectName);
		executeByQueryName(con, decodeString(""), projectName);
		executeByQueryName(con, decodeString(""), projectName);
		executeByQueryName(con, decodeString(""), projectName);
		executeByQueryName(con, decodeString(""), projectName);

		// One extra project statement runs only when the pool reports one particular database
		// name; dropTables(String) makes a similar name check before its first drop.
		if (getPool().getDatabaseName().equals(decodeString("")))
			executeByQueryName(con, decodeString(""), projectName);

		sql = decodeString("");
		Log.info(sql);
		executeByQueryName(con, decodeString(""), projectName);
		executeByQueryName(con, decodeString(""), projectName);
		executeByQueryName(con, decodeString(""), projectName);
		executeByQueryName(con, decodeString(""), projectName);

		if (create) {
			sql = decodeString("");
			Log.info(sql);
			// The project sequence step runs three statements from one parsed query, each with a
			// different suffix on the project name.
			createSequence(con, projectName);
		}
	}

	/**
	 * Passes false, so project sequences are not created here, and the one commit covers every
	 * project statement.
	 */
	public String createTables(String projectName) {
			StringBuffer errorMsg = null;

			Connection con = null;
			try {
				con = checkout();

				createTables(con, projectName, false);

				commit(con);

			} catch (DBException x) {
				try {
					// The project name goes in at offset 18 of the decoded message so the returned
					// text names the project that failed.
					errorMsg = new StringBuffer(decodeString("")).insert(18, projectName);
					rollback(x, con, errorMsg.toString());
				} catch (DBException e) {
					errorMsg.append(e.getMessage());
				}
				Log.error(x);
			} catch (SQLException x) {
				try {
					errorMsg = new StringBuffer(decodeString("")).insert(18, projectName);
					checkDB(con, x);
					rollback(x, con, "");
				} catch (DBException e) {
					errorMsg.append(e.getMessage());
				}
				Log.error(x);
			} finally {
				checkin(con);
			}

			return (errorMsg != null) ? errorMsg.toString() : null;
		}


	/**
	 * For queries that need neither a project rewrite nor a bound parameter.
	 */
	public void executeByQueryName(Connection con, String queryName) throws DBException, SQLException {
		executeByQueryName(con, queryName, null);
	}

	/**
	 * Forwards with no first-parameter value, so no parameter is bound.
	 */
	public void executeByQueryName(Connection con, String queryName, String prokjectName) throws DBException, SQLException {
		executeByQueryName(con, queryName, prokjectName, null);
	}

	/**
	 * Looks the query up by name, binds arg2 as parameter 1 when given and rewrites the text with
	 * projectName when given; only the statement is closed here, and the connection stays open and
	 * uncommitted.
	 */
	public void executeByQueryName(Connection con, String queryName, String projectName, String arg2) throws DBException, SQLException {

		String sql = new StringBuffer(decodeString("")).insert(10, queryName).toString();
		Log.info(sql);
		SQLProc parser = SQLFileParser.make(queryName);

		if (arg2 != null)
			parser.setString(1, arg2);
		
		String query = null;
		// A null project leaves the stored query text as it is; otherwise getSqlString gets a
		// decoded first argument together with the project name.
		if (projectName == null)
			query = parser.getSqlString();
		else
			query = parser.getSqlString(decodeString(""), projectName);
		Log.debug(query);

		Statement statement = con.createStatement();
		
		try {
			statement.executeUpdate(query);
			StringBuffer msg = new StringBuffer(decodeString("")).append(queryName);
			if (projectName != null)
				msg.append(':').append(' ').append(projectName);
			Log.info(msg.append('\n').toString());
		} catch (SQLException x) {
			Log.error(query);
			throw x;
		} finally {
			close(statement);
		}
	}

	/**
	 * Static variant that owns its whole transaction: it checks out a connection, runs one named
	 * query, commits, and on failure rolls back and only logs, so callers get neither an exception
	 * nor a result. mailFolder takes the project name's place in the rewrite.
	 */
	public static void executeByQueryName(String queryName, String mailFolder, String value2) {

		String sql = new StringBuffer(decodeString("")).insert(10, queryName).toString();
		Log.info(sql);
		
		Connection con = null;

		Statement statement = null;
		
		String query = null;
		
		try {
			// Checkout happens inside the try so its failure reaches the DBException handler;
			// query may still be null there, and that null is what gets logged.
			con = checkout();
			statement = con.createStatement();

			SQLProc parser = SQLFileParser.make(queryName);
			if (value2 != null)
				parser.setString(1, value2);

			if (mailFolder == null)
				query = parser.getSqlString();
			else
				query = parser.getSqlString(decodeString(""), mailFolder);

			statement.executeUpdate(query);

			// The query is logged at debug level only after the commit succeeds; on failure it is
			// logged as an error instead.
			commit(con);
			Log.debug(query);
			StringBuffer msg = new StringBuffer(decodeString("")).append(queryName);
			if (mailFolder != null)
				msg.append(':').append(' ').append(mailFolder);
			Log.info(msg.append('\n').toString());
		} catch (DBException x) {
			StringBuffer msg = new StringBuffer(decodeString("")).append(queryName);
			if (mailFolder != null)
				msg.append(':').append(' ').append(mailFolder);
			try {
				// The query name, and the folder when present, go into the rollback message; if
				// rollback fails, its message is appended after a colon.
				rollback(x, con, msg.toString());
			} catch (DBException e) {
				msg.append(':').append(e.getMessage());
			}
			Log.error(query);
			Log.error(msg.toString(), x);
		} catch (SQLException x) {
			StringBuffer msg = new StringBuffer(decodeString("")).append(queryName);
			if (mailFolder != null)
				msg.append(':').append(' ').append(mailFolder);
			try {
				checkDB(con, x);
				rollback(x, con, "");
			} catch (DBException e) {
				msg.append(':').append(e.getMessage());
			}
			Log.error(query);
			Log.error(msg.toString(), x);
		} finally {
			// The statement is closed before the connection is returned to the pool.
			close(statement);
			checkin(con);
		}
	}

	/**
	 * Drops each project table, named as the project name plus a decoded suffix, through
	 * dropTableByName, so each drop has its own transaction and one failure does not stop the
	 * rest. The last step runs a named query for the project through the static
	 * executeByQueryName.
	 */
	public void dropTables(String prokjectName) {
		String sql = new StringBuffer(decodeString("")).insert(34, prokjectName).toString();
		Log.info(sql);
		
		// The conditional table is dropped first, before the tables dropped on every database.
		if (getPool().getDatabaseName().equals(decodeString("")))
			dropTableByName(new StringBuffer().append(prokjectName).append(decodeString("")).toString());

		dropTableByName(new StringBuffer().append(prokjectName).append(decodeString("")).toString());
		dropTableByName(new StringBuffer().append(prokjectName).append(decodeString("")).toString());
		dropTableByName(new StringBuffer().append(prokjectName).append(decodeString("")).toString());
		dropTableByName(new StringBuffer().append(prokjectName).append(decodeString("")).toString());
		dropTableByName(new StringBuffer().append(prokjectName).append(decodeString("")).toString());
		dropTableByName(new StringBuffer().append(prokjectName).append(decodeString("")).toString());
		dropTableByName(new StringBuffer().append(prokjectName).append(decodeString("")).toString());

		// Passing null as the third argument means no parameter is bound.
		executeByQueryName(decodeString(""), prokjectName, null);
	}

	/**
	 * Drops each global table in turn; dropTableByName logs failures as warnings, and the
	 * remaining drops still run.
	 */
	public void dropTables() {
		String sql = decodeString("");
		Log.info(sql);
		dropTableByName(decodeString(""));
		dropTableByName(decodeString(""));
		dropTableByName(decodeString(""));
		dropTableByName(decodeString(""));
		dropTableByName(decodeString(""));
		dropTableByName(decodeString(""));

		dropTableByName(decodeString(""));
		dropTableByName(decodeString(""));
		dropTableByName(decodeString(""));
		dropTableByName(decodeString(""));
		dropTableByName(decodeString(""));
		dropTableByName(decodeString(""));
		dropTableByName(decodeString(""));
		dropTableByName(decodeString(""));
	}
	
	/**
	 * Drops one table on its own connection and commits; database errors are reported only as
	 * warnings, so a caller can run a whole drop list against a partly built schema without
	 * stopping.
	 */
	public void dropTableByName(String tablename) {
		Connection con = null;
		Statement statement = null;
		String sql = null;
		
		try {
			con = checkout();
			statement = con.createStatement();
			// The statement is the decoded prefix followed directly by the table name.
			sql = new StringBuffer().append(decodeString("")).append(tablename).toString();
			statement.executeUpdate(sql);

			commit(con);
			Log.info(new StringBuffer(decodeString("")).insert(29, tablename).toString());
		} catch (DBException x) {
			StringBuffer msg = new StringBuffer(decodeString("")).append(tablename).append(decodeString(""));
			try {
				rollback(x, con, msg.toString());
			} catch (DBException e) {
				msg.append(' ').append(e.getMessage());
			}
			Log.warn(msg.toString(), x);
		} catch (SQLException x) {
			StringBuffer msg = new StringBuffer(decodeString("")).append(tablename).append(decodeString(""));
			try {
				checkDB(con, x);
				rollback(x, con, "");
			} catch (DBException e) {
				msg.append(' ').append(e.getMessage());
			}
			Log.warn(msg.toString(), x);
		} finally {
			close(statement);
			checkin(con);
		}
	}

	/**
	 * Drops one foreign key per index, pairing owners[i] with refs[i] after prefixing both with
	 * the project name; refs must be at least as long as owners. Each drop has its own connection
	 * and commit, so a failure is logged and the loop continues.
	 */
	public void dropFK(String projectName, String[] owners, String[] refs) {

		String dbName = getPool().getDatabaseName();
		
		// Returns at once when the database name contains a particular decoded marker, so nothing
		// runs on that database.
		if (dbName.indexOf(decodeString("")) != -1)
			return;

		Connection con = null;
		if (projectName == null)
			projectName = "";
		String owner = null;
		String ref = null;
		String sql = null;
		for (int i = 0; i < owners.length; i++) {
			owner = new StringBuffer().append(projectName).append(owners[i]).toString();
			ref = new StringBuffer().append(projectName).append(refs[i]).toString();

			// Unless the database name contains another marker, refs ending in a given decoded
			// suffix are skipped.
			if (dbName.indexOf(decodeString("")) == -1 && ref.endsWith(decodeString("")))
				continue;

			// The database name chooses between two statement shapes, both built from ref and then
			// owner.
			if (dbName.indexOf(decodeString("")) != -1)
				sql = new StringBuffer(decodeString("")).append(ref).append(decodeString("")).append(owner).toString();
			else
				sql = new StringBuffer(decodeString("")).append(ref).append(decodeString("")).append(owner).toString();
			Log.info(sql);
			Statement st = null;
			try {
				// A fresh connection is checked out for each key and returned in finally; con only
				// holds the current one.
				con = checkout();
				st = con.createStatement();
				st.executeUpdate(sql);
				commit(con);
			} catch (DBException x) {
				StringBuffer msg = new StringBuffer(decodeString(""));
				try {
					rollback(x, con, msg.toString());
				} catch (DBException e) {
					msg.append(e.getMessage());
				}
				Log.error(msg.toString(), x);
			} catch (SQLException x) {
				StringBuffer msg = new StringBuffer(decodeString(""));
				try {
					checkDB(con, x);
					rollback(x, con, "");
				} catch (DBException e) {
					msg.append(':').append(' ').append(e.getMessage());
				}
				Log.error(sql);
				Log.error(msg.toString(), x);
			} finally {
				close(st);
				checkin(con);
			}
		}
	}

	/**
	 * Adds one foreign key per index, linking column colOwners[i] of owner to column colRefs[i] of
	 * ref; refs, colOwners and colRefs must be at least as long as owners. Each key is committed
	 * on its own connection, so a failure is logged and the loop moves on.
	 */
	public void createFK(String projectName, String[] owners, String[] refs, String[] colOwners, String[] colRefs) {

		if (getPool().getDatabaseName().indexOf(decodeString("")) != -1)
			return;

		String cascade = "";
		// When the DatabaseMap asks for cascading, a decoded clause is appended to every
		// statement; otherwise nothing is appended.
		if (DatabaseMap.getMap().cascade())
			cascade = decodeString("");
	
		Connection con = null;
		if (projectName == null)
			projectName = "";
		String owner = null;
		String ref = null;
		String sql = null;
		for (int i = 0; i < owners.length; i++) {
			owner = new StringBuffer().append(projectName).append(owners[i]).toString();
			ref = new StringBuffer().append(projectName).append(refs[i]).toString();

			if (getPool().getDatabaseName().indexOf(decodeString("")) == -1 && ref.endsWith(decodeString("")))
				continue;

			// a referenced column starting with '_' gets the project prefix
			String colOwner = colOwners[i];
			String colRef = colRefs[i];
			// For example, with project p1 and colRef _id the referenced column becomes p1_id; the
			// length check comes first because charAt(0) would throw on an empty string. colOwner
			// is always used as given.
			if ((colRef.length() != 0) &&
			    (colRef.charAt(0) == '_')) {
				StringBuffer fk = new StringBuffer().append(projectName).append(colRef);
				colRef = fk.toString();
			}
			// Order of parts: decoded prefix, ref, owner, owner column, referenced column, then
			// the cascade clause.
			sql = new StringBuffer(decodeString("")).append(ref).append(decodeString(""))
					.append(owner).append(decodeString("")).append(colOwner).append(decodeString(""))
					.append(colRef).append(cascade).toString();
			Log.info(sql);
			Statement st = null;
			try {
				con = checkout();
				st = con.createStatement();
				st.executeUpdate(sql);
				commit(con);
			} catch (DBException x) {
				StringBuffer msg = new StringBuffer(decodeString(""));
				try {
					rollback(x, con, msg.toString());
				} catch (DBException e) {
					msg.append(e.getMessage());
				}
				Log.error(msg.toString(), x);
			} catch (SQLException x) {
				StringBuffer msg = new StringBuffer(decodeString(""));
				try {
					checkDB(con, x);
					rollback(x, con, "");
				} catch (DBException e) {
					msg.append(':').append(' ').append(e.getMessage());
				}
				Log.error(sql);
				Log.error(msg.toString(), x);
			} finally {
				close(st);
				checkin(con);
			}
		}
	}

	/**
	 * Drops the global sequence on its own connection; failures are logged and not passed on, so
	 * the caller never learns of them.
	 */
	public void dropSequence() {
		Connection con = null;
		String sql = null;
		Statement st = null;
		try {
			con = checkout();
			st = con.createStatement();

			sql = decodeString("");
			st.executeUpdate(sql);

			commit(con);
			Log.info(decodeString(""));
		} catch (DBException x) {
			StringBuffer msg = new StringBuffer(decodeString(""));
			try {
				rollback(x, con, msg.toString());
			} catch (DBException e) {
				msg.append(e.getMessage());
			}
			Log.error(msg.toString(), x);
		} catch (SQLException x) {
			StringBuffer msg = new StringBuffer(decodeString(""));
			try {
				checkDB(con, x);
				rollback(x, con, "");
			} catch (DBException e) {
				msg.append(':').append(' ').append(e.getMessage());
			}
			Log.error(msg.toString(), x);
		} finally {
			close(st);
			checkin(con);
		}
	}


	/**
	 * Builds and saves the administrator account in the ADMIN group with a hashed password;
	 * returns null on success or a message on failure.
	 */
	public String createAdmin(String adminPass, String adminEmail) {
		String errorMsg = null;
		try {
			Person person = new Person();
			person.setUsername(decodeString(""));
			person.setGroup(Group.ADMIN);
			person.hashPassword(adminPass);
			person.setFullname(decodeString(""));
			// trim makes an email of only spaces count as missing, so it gets the decoded default
			// as well.
			if (adminEmail == null || adminEmail.trim().length() == 0)
				adminEmail = decodeString("");
			person.setEmail(adminEmail);
			person.save();

			String msg = decodeString("");
			Log.info(msg);

			
		} catch (InfoException e) {
			// InfoException gives a fixed message without logging, DBException a fixed message
			// logged with its cause, and any other runtime exception a message ending in the
			// exception's own text.
			errorMsg = decodeString("");
		} catch (DBException e) {
			errorMsg = decodeString("");
			Log.warn(errorMsg, e);
		} catch (RuntimeException e) {
			errorMsg = new StringBuffer().append(decodeString("")).append(e.getMessage()).toString();
		} 

		return errorMsg;
	}

	/**
	 * A null file name is logged and ignored instead of thrown; otherwise a ProjectFile is built
	 * from the name and its create method does the work, with its exceptions passed to the caller.
	 */
	public void createProject(String projectFile) throws DBException, InfoException {
		if (projectFile == null) {
			String msg = decodeString("");
			Log.error(msg);
			return;
		}
		ProjectFile project = new ProjectFile(projectFile);
		project.create();
	}

	/**
	 * Same null guard as createProject, but only createProjectXml is called on the project file.
	 */
	public void createProjectOnly(String projectFile) throws DBException, InfoException {
		if (projectFile == null) {
			String msg = decodeString("");
			Log.error(msg);
			return;
		}
		ProjectFile project = new ProjectFile(projectFile);
		project.createProjectXml();
	}

	/**
	 * Returns the names of tables whose names end with pattern, read from JDBC metadata; the
	 * leading % makes the metadata search a suffix match, so p matches any name ending in p.
	 */
	private List listTables(String pattern) throws DBException {
		List list = new ArrayList();
		
		Connection con = null;
		ResultSet rs = null;
		try {
			con = checkout();

			if (pattern != null)
				pattern = new StringBuffer().append('%').append(pattern).toString();
			DatabaseMetaData meta = con.getMetaData();
			String schema = null;
			// For one database name the search is limited to the schema named after the connected
			// user; otherwise schema stays null and JDBC does not narrow by schema.
			if (getPool().getDatabaseName().equals(decodeString("")))
				schema = meta.getUserName();
			rs = meta.getTables(null, schema, pattern, null);
			while (rs.next()) {
				list.add(rs.getString(decodeString("")));
			}

			// When nothing matched, the search is retried with the pattern upper-cased, for
			// databases that report unquoted names in upper case.
			if (list.isEmpty()) {
				rs = meta.getTables(null, schema, pattern.toUpperCase(), null);
				while (rs.next()) {
					list.add(rs.getString(decodeString("")));
				}
			}
		} catch (SQLException x) {
			// checkDB runs before the wrapping DBException is thrown; the message carries the
			// pattern when one was given.
			checkDB(con, x);
			StringBuffer msg = new StringBuffer(decodeString(""));
			if (pattern != null)
				msg.append(decodeString("")).append(pattern);
			throw new DBException(msg.toString(), x);
		} finally {
			close(rs);
			checkin(con);
		}

		return list;
	}

	/**
	 * Appends a query with no project rewrite.
	 */
	private void appendQuery(StringBuffer all, String queryName) {
		appendQuery(all, queryName, null);
	}

	/**
	 * Appends the named query, rewritten for the project when one is given, followed by a decoded
	 * separator; a lookup failure is only logged, so that query is simply missing from the script.
	 */
	private void appendQuery(StringBuffer all, String queryName, String projectName) {
		SQLProc parser;
		try {
			parser = SQLFileParser.make(queryName);

			String query = null;
			if (projectName == null)
				query = parser.getSqlString();
			else
				query = parser.getSqlString(decodeString(""), projectName);

			all.append(query);
			all.append(decodeString(""));
		} catch (DBException e) {
			Log.warn(e);
		}
	}

	/**
	 * Builds the creation script as text instead of running it, in a fixed order of global
	 * queries, project queries, more of each, then the sequence statements. A null projectName
	 * makes StringBuffer append the text null in the sequence names.
	 */
	public String createSql(String projectName) {
		String sql = decodeString("");
		Log.info(sql);
		
		StringBuffer all = new StringBuffer();

		appendQuery(all, decodeString(""));
		appendQuery(all, decodeString(""));
		appendQuery(all, decodeString(""));
		appendQuery(all, decodeString(""));
		appendQuery(all, decodeString(""));
		appendQuery(all, decodeString(""));
		appendQuery(all, decodeString(""));
		appendQuery(all, decodeString(""));
		appendQuery(all, decodeString(""));
		appendQuery(all, decodeString(""));
		appendQuery(all, decodeString(""));
		appendQuery(all, decodeString(""));
		appendQuery(all, decodeString("")); 

		appendQuery(all, decodeString(""), projectName);
		appendQuery(all, decodeString(""), projectName);
		appendQuery(all, decodeString(""), projectName);
		appendQuery(all, decodeString(""), projectName);
		appendQuery(all, decodeString(""), projectName);
		appendQuery(all, decodeString(""), projectName);
			
		appendQuery(all, decodeString(""));
		appendQuery(all, decodeString(""));
		appendQuery(all, decodeString(""));
		appendQuery(all, decodeString(""));
		appendQuery(all, decodeString(""), projectName);
		appendQuery(all, decodeString(""), projectName);
		appendQuery(all, decodeString(""), projectName);


		try {
			// The global sequence statement binds a decoded name as parameter 1.
			SQLProc parser = SQLFileParser.make(decodeString(""));
			parser.setString(1, decodeString(""));
			all.append(parser.getSqlString());
			all.append(decodeString(""));
		} catch (DBException e) {
			Log.warn(e);
		}

		try {
			// One parsed query is reused three times, each time rebinding parameter 1 to the
			// project name plus a different decoded suffix.
			SQLProc parser = SQLFileParser.make(decodeString(""));
			parser.setString(1, new StringBuffer().append(projectName).append(decodeString("")).toString());
			all.append(parser.getSqlString());
			all.append(decodeString(""));
			parser.setString(1, new StringBuffer().append(projectName).append(decodeString("")).toString());
			all.append(parser.getSqlString());
			all.append(decodeString(""));
			parser.setString(1, new StringBuffer().append(projectName).append(decodeString("")).toString());
			all.append(parser.getSqlString());
			all.append(decodeString(""));
		} catch (DBException e) {
			Log.warn(e);
		}
			 
		return all.toString();
	}

	/**
	 * Creates the global sequence on the caller's connection without committing; a failure is
	 * logged with the query and rethrown.
	 */
	public void createSequence(Connection con) throws DBException, SQLException {
		SQLProc parser = SQLFileParser.make(decodeString(""));
		parser.setString(1, decodeString(""));	
		String query = parser.getSqlString();
	
		Statement statement = con.createStatement();

		try {
			statement.executeUpdate(query);
			String msg = decodeString("");
			Log.info(msg);
		} catch (SQLException x) {
			Log.error(query, x);
			throw x;
		} finally {
			close(statement);
		}
	}

	/**
	 * Creates three project sequences on the caller's connection with one parser and one
	 * statement. Unlike the other connection-taking methods, on an SQL failure it runs checkDB and
	 * rolls back itself, with a message naming mailFolder.
	 */
	public static void createSequence(Connection con, String mailFolder)
	throws DBException, SQLException {

		SQLProc parser = SQLFileParser.make(decodeString(""));
		parser.setString(1, new StringBuffer().append(mailFolder).append(decodeString("")).toString());

		String query = parser.getSqlString();

		Statement st = con.createStatement();

		StringBuffer msg = null;

		try {
			st.executeUpdate(query);

			// Rebinding replaces parameter 1, so query always holds the last statement tried, and
			// that is what the rollback receives.
			parser.setString(1, new StringBuffer().append(mailFolder).append(decodeString("")).toString());
			query = parser.getSqlString();
			st.executeUpdate(query);

			parser.setString(1, new StringBuffer().append(mailFolder).append(decodeString("")).toString());
			query = parser.getSqlString();
			st.executeUpdate(query);

			msg = new StringBuffer(decodeString("")).append(mailFolder).append('\'');
			Log.info(msg.toString());
		} catch (SQLException xxx) {
			msg = new StringBuffer(decodeString("")).append(mailFolder).append('\'');
			checkDB(con, xxx);
			rollback(xxx, con, query, msg.toString());
		} finally {
			close(st);
		}
	}

	/**
	 * Tries a connection with the given settings through DBManager.doConnect and logs the returned
	 * description; returns null if it works, otherwise the DBException message.
	 */
	public String test(String driver, String url, String user, String password) {
		String errorMsg = null;
		try {
			String connection = DBManager.doConnect(driver, url, user, password);
			Log.info(connection);
		} catch (DBException e) {
			errorMsg = e.getMessage();
			Log.error(e);
		}

		return errorMsg;
	}

	/**
	 * Prints the connection metadata from DBManager and then clears the pool; main calls it before
	 * several database actions.
	 */
	public void test() throws Exception {
		System.out.println(decodeString(""));
	
		String connection = DBManager.getMetaData();
		System.out.println(connection);

		getPool().clearPool();
	}

	/**
	 * Returns one entry per column, joining two metadata strings and an int with spaces, so values
	 * ab, cd and 10 give ab cd 10. If nothing matches, it retries with the upper-cased table name.
	 */
	public String[] getTableColumns(String tableName) throws DBException {
		List fields = new ArrayList();
		
		Connection con = null;
		ResultSet rs = null;
		try {
			con = checkout();

			DatabaseMetaData meta = con.getMetaData();
			String schema = null;
			if (getPool().getDatabaseName().equals(decodeString("")))
				schema = meta.getUserName();

			rs = meta.getColumns(null, schema, tableName, null);
			String columnName;
			String typeName;
			int csize;
			while (rs.next()) {
				columnName = rs.getString(decodeString(""));
				typeName = rs.getString(decodeString(""));
				csize = rs.getInt(decodeString(""));
				fields.add(new StringBuffer().append(columnName).append(' ').append(typeName).append(' ').append(csize).toString());
			}
			
			if (fields.isEmpty()) {
				// The first result set is closed before the retry replaces it.
				rs.close();
				rs = meta.getColumns(null, schema, tableName.toUpperCase(), null);
				while (rs.next()) {
					columnName = rs.getString(decodeString(""));
					typeName = rs.getString(decodeString(""));
					csize = rs.getInt(decodeString(""));
					fields.add(new StringBuffer().append(columnName).append(' ').append(typeName).append(' ').append(csize).toString());
				}
			}
		} catch (SQLException x) {
			checkDB(con, x);
			throw new DBException(x);
		} finally {
			close(rs);
			checkin(con);
		}

		// fields is never null here, so the result is null only when both lookups found nothing.
		if ((fields == null) || (fields.isEmpty()))
			return null;

		return (String[])fields.toArray(new String[0]);
	}

	/**
	 * Prints the command-line help text.
	 */
	public static void usage() {
		System.out.println(decodeString(""));
		System.out.println();
		System.out.println(decodeString(""));
		System.out.println(decodeString(""));
		System.out.println(decodeString(""));
		System.out.println(decodeString(""));
		System.out.println(decodeString(""));
		System.out.println(decodeString(""));
		System.out.println(decodeString(""));
		System.out.println(decodeString(""));
		System.out.println(decodeString(""));
		System.out.println(decodeString(""));
		System.out.println(decodeString(""));
		System.out.println(decodeString(""));
		System.out.println();
		System.out.println(decodeString(""));
	}
	
	/**
	 * Picks an action from args[0], lower-cased and matched with endsWith, so any argument whose
	 * tail equals a decoded action name selects it, and the earlier branch wins if several match.
	 * No arguments prints usage, one runs actions without a value, two or three pass args[1] as
	 * the value, and four or more print usage.
	 */
	public static void main(String[] args) throws Exception {
		Log.getLog().setOut(System.out, decodeString(""));

		// Global foreign key lists; owners and refs pair by index, and createFK reads colOwners
		// and colRefs at the same indexes.
		String[] owners = new String[] {decodeString(""), decodeString(""), decodeString(""), 
				       decodeString(""), decodeString(""), decodeString(""), 
				       };
		String[] refs = new String[] {decodeString(""), decodeString(""), decodeString(""), 
				   decodeString(""), decodeString(""), decodeString(""), 
				   };
		String[] colOwners = new String[] {decodeString(""), decodeString(""), decodeString(""), 
					  decodeString(""), decodeString(""), decodeString(""), 
					  decodeString(""), 
				  };
		String[] colRefs = new String[] {decodeString(""), decodeString(""), decodeString(""), 
				decodeString(""), decodeString(""), decodeString(""), 
				decodeString(""),
					 };

		// oOwners holds empty names, so with project p1 each owner becomes just p1 and each ref
		// becomes p1 followed by its decoded name.
		String[] oOwners = new String[] {"", "", "", 
						"", "", "", 
						};
		String[] oRefs = new String[] {decodeString(""), decodeString(""), decodeString(""), 
					  decodeString(""), decodeString(""), decodeString(""), 
					 };
		String[] oColOwners = new String[] {decodeString(""), decodeString(""), decodeString(""), 
					   decodeString(""), decodeString(""), decodeString(""),
					   };
		String[] oColRefs = new String[] {decodeString(""), decodeString(""), decodeString(""), 
					  decodeString(""), decodeString(""), decodeString(""), 
					 };

		TableManager self = new TableManager();

		System.out.println();		
		if (args.length == 0) { 
			usage();
			System.out.println();
			return;
		}
		if (args.length == 1) {
			// trim and toLowerCase let the action match whatever its case and any surrounding
			// spaces.
			String action = args[0].trim().toLowerCase();
			if (action.endsWith(decodeString(""))) {
				System.out.println(VersionUID.version);
			} else if (action.endsWith(decodeString(""))) {
				long t1 = System.currentTimeMillis();
				self.test();
				// Prints the elapsed time of the connection test in milliseconds.
				System.out.println(new StringBuffer().append(decodeString("")).append(System.currentTimeMillis() - t1).append(decodeString("")).toString());
			} else if (action.endsWith(decodeString(""))) {	
				self.test();
				// Builds the global tables without the sequence, unlike the two-argument install
				// branch, which calls createTables() with the sequence.
				self.createTables(false);
			} else if (action.endsWith(decodeString("")) || action.endsWith(decodeString(""))) {	
				self.usage();
			} else if (action.endsWith(decodeString(""))) {	
				System.out.println(decodeString(""));
			} else if (action.endsWith(decodeString(""))) {	
				System.out.println(decodeString(""));
			} else if (action.endsWith(decodeString(""))) {	
				System.out.println(decodeString(""));
			} else if (action.endsWith(decodeString(""))) {	
				System.out.println(decodeString(""));
			} else if (action.endsWith(decodeString(""))) {	
				System.out.println(decodeString(""));
			} else {
				self.usage();
			}
			System.out.println();
			return;
		}
		if (args.length == 2 || args.length == 3) {
			String action = args[0].trim().toLowerCase();
			// args[1] is the action's value, such as the admin password, a project file or name,
			// or a table name; args[2] is read only by the install branch, as the admin email.
			String cv = args[1].trim();

			if (action.endsWith(decodeString(""))) {
				self.test();
				// The admin account is created only when table creation reported no error.
				String error = self.createTables();
				if (error == null) {
					String email = (args.length != 3) ? null : args[2];
					String adminError = self.createAdmin(cv, email);
					if (adminError != null)
						System.out.println(new StringBuffer().append(decodeString("")).append(adminError).toString());
				} else {
					System.out.println(new StringBuffer().append(decodeString("")).append(error).toString());
				}
			} else if (action.endsWith(decodeString(""))) {
				self.test();
				self.createProject(cv);
			} else if (action.endsWith(decodeString(""))) {
				self.test();
				self.createTables(cv);
			} else if (action.endsWith(decodeString(""))) {
				self.test();
				self.createProjectOnly(cv);
			} else if (action.endsWith(decodeString(""))) {
				self.test();
				// The keyword drops the global tables, but only when no project tables remain;
				// otherwise the remaining projects are listed and the program exits with status 1.
				if (cv.equalsIgnoreCase(decodeString(""))) {
					List tables = self.listTables(decodeString(""));
					if (!tables.isEmpty()) {
						System.out.println(decodeString(""));
						System.out.println(decodeString(""));
						for (int i=0; i<tables.size(); i++) {
							// For example, a ten-character table name prints as its first four
							// characters.
							String directory = (String)tables.get(i);
							// strip the six-character table suffix
							System.out.println(new StringBuffer().append(decodeString("")).append(directory.substring(0, directory.length()-6)).toString());
						}
						System.exit(1);
					}
					self.dropTables();
					
				} else
					ProjectEntity.delete(cv);
			} else if (action.endsWith(decodeString(""))) {
				self.test();
				Person.delete(cv);
			} else if (action.endsWith(decodeString(""))) {
				self.dropSequence();
			} else if (action.endsWith(decodeString(""))) {
				// The keyword picks the global key lists with no prefix; any other value is taken
				// as a project name and uses the project lists.
				if (cv.equalsIgnoreCase(decodeString("")))
					self.dropFK(null, owners, refs);
				else
					self.dropFK(cv, oOwners, oRefs);
			} else if (action.endsWith(decodeString(""))) {
				
				if (cv.equalsIgnoreCase(decodeString("")))
					self.createFK(null, owners, refs, colOwners, colRefs);
				else
					self.createFK(cv, oOwners, oRefs, oColOwners, oColRefs);
			} else if (action.endsWith(decodeString(""))) {
				// Prints the script only; nothing is run against the database.
				System.out.println(self.createSql(cv));
			} else if (action.endsWith(decodeString(""))) {
				// A null or empty result prints a not-found line with the name.
				String[] columns = self.getTableColumns(cv);
				if (columns == null || columns.length == 0)
					System.out.println(new StringBuffer().append(decodeString("")).append(cv).toString());
				else
					for (int i = 0; i < columns.length; i++) {
						System.out.println(columns[i]);
					}
			} else {
				self.usage();
			}
			System.out.println();
			return;
		}

		// Reached only with four or more arguments.
		self.usage();
		System.out.println();
	}	

	// XORs each character with a key chosen by its position
	private static String decodeString(String str) {
		// Each character is changed on its own, so the output has the input's length, and because
		// XOR undoes itself, passing the output through again restores the input.
		int idx,i,len;
		char [] arr;
		arr=str.toCharArray();
		len=arr.length;
		for(idx=0;idx<len;idx++)
		{
			// idx % 5 chooses the key, so characters 0, 5 and 10 share one key, while 4, 9 and 14
			// fall to the default branch.
			i=idx%5;
		
			switch (i)
			{
			case 0:
				arr[idx]=(char)(arr[idx]^22);
				break;
			case 1:
				arr[idx]=(char)(arr[idx]^43);
				break;
			case 2:
				arr[idx]=(char)(arr[idx]^31);
				break;
			case 3:
				arr[idx]=(char)(arr[idx]^18);
				break;
			default:
				arr[idx]=(char)(arr[idx]^13);
				break;
			}
		
		}
		return new String(arr);
	} // End of decodeString
	
}
