package com.normenix.persistence;

import java.sql.Connection;

/**
 * The interface for the connection pool.
 */
public interface JDBCPool {

	/**
	 * Returns a connection from the pool.
	 * @return	Connection object
	 * @exception	DBException
	 */
	public Connection checkout() throws DBException;

	/**
	 * Returns the connection to the pool.
	 * @param con	Connection object
	 */
	public void checkin(Connection con);

	/**
	 * Closes the connection of the pool.
	 * @param con	Connection object
	 */
	public void push(Connection con);

	/**
	 * Marks the connection of the pool as a stale.
	 * @param con	Connection object
	 */
	public void setStaled(Connection con);

	/**
	 * Removes all connections (available or unavailable) from the pool.
	 */
	public void clearPool();

	/**
	 * Shuts down the pool.
	 */
	public void shutdown();

	/**
	 * Returns the name of the connection pool.
	 * @return	Name of the connection pool
	 */
	public String getPoolName();

	/**
	 * Returns the name of the database.
	 * @return	Name of the database
	 */
	public String getDatabaseName();

	/**
	 * Returns the number of available connections.
	 * @return	Number of available connections
	 */
	public int getPooledConnectionsAvailable();

	/**
	 * Returns the number of unavailable connections.
	 * @return	Number of unavailable connections
	 */
	public int getPooledConnectionsUnavailable();

	/**
	 * Returns the number of stale connections.
	 * @return	Number of stale connections
	 */
	public int getPooledConnectionsStaled();

	/**
	 * Refreshes the connections of the pool.
	 */
	public void refresh();
}
