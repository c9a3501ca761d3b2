package com.normenix.persistence;

/**
 * Reads in a user-provided SQL string and converts them into a 
 * {@link SQLProc SQLProc} instance. 
 * If this same string is to be used more than once, it is better to 
 * store it in a resource file and make the call to the {@link SQLFileParser SQLFileParser}. 
 * The file parser reads the file once and then caches the SQL text.
 *
 */
 
public class SQLStringParser {
	private SQLStringParser(){};
	
	/**
	 * Builds and returns a {@link SQLProc SQLProc} instance that will return the given SQL
	 * statement.
	 */
	public static SQLProc make(String sql) throws DBException {
		return new SQLProcImpl(sql);
	}
}
