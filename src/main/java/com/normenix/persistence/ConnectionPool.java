package com.normenix.persistence;

import java.sql.Connection;
import java.util.HashMap;

/**
 * Object pooling of JDBC connection objects.
 * The ConnectionPool manages pooled of JDBC connections.
 * The pool accepts requests for Connections via the method <B>checkout</B>.
 * Connections that are no longer in use are <B>checkedin</B>.
 */
public class ConnectionPool {

  /* This uses a HashMap object to store database connection pools.
   * Each pool is identified by the pool name. The pool name maps to
   * one pool of JDBC connections.
   */
  private static HashMap pools = new HashMap();

  public static final synchronized ConnectionPool getPool(String poolName) {
    ConnectionPool connectionPool = (ConnectionPool)pools.get(poolName);
    if (connectionPool==null) {
      connectionPool = new ConnectionPool(poolName);
      pools.put(poolName, connectionPool);
    }
    return connectionPool;
  }

  /** Shuts down the JDBC pool of the named pool, if it exists. */
  public static void shutdown(String poolName) {
    ConnectionPool connectionPool = (ConnectionPool)pools.get(poolName);
    if (connectionPool!=null) connectionPool.jdbcPool.shutdown();
  }

  /*
   * Pool name.
   */
  private String poolName;

  /*
   * JDBC connection pool
   */
  private JDBCPool jdbcPool;

  /*
   * Is this pool identified as a container managed pool, specified in the
   * properties file.
   */
  private boolean containerPooling;

  /**
   * Constructs a ConnectionPool object.
   */
  private ConnectionPool(String poolName) {

    this.poolName = poolName;
    containerPooling = DBProperties.isContainerPooling(poolName);
    if (containerPooling) {
      jdbcPool = new com.normenix.persistence.JDBC2Pool(poolName);
    } else {
      jdbcPool = new com.normenix.persistence.JDBC1Pool(poolName);
    }
  }

  /**
   * Returns a free connection for this pool in checked out state.
   *
   * @return A free JDBC Connection object.
   * @throws DBException if no connection can be obtained.
   */
  public Connection checkout() throws DBException {
    return jdbcPool.checkout();
  }

  /**
   * Returns the given connection back to pool.
   *
   * @param myConn a JDBC connection of this pool.
   */
  public void checkin(Connection myConn) {
    jdbcPool.checkin(myConn);
  }

  /**
   * Pushes the local transaction connection back to pool.
   */
  public void push(Connection myConn) {
    jdbcPool.push(myConn);
  }

  /**
   * The connection that has lost connectivity should be marked
   * as staled. Once its closed, the staled connection should
   * never be used again.
   *
   * @param   connection the staled connection object.
   */
  public void setStaled(Connection connection) {
    jdbcPool.setStaled(connection);
  }

  /**
   * Clears the connections of this pool.
   */
  public void clearPool() {
    jdbcPool.clearPool();
  }

  /**
   * Gets the name of this pool.
   *
   * @return the pool name.
   */
  public String getPoolName() {
    return poolName;
  }

  /**
   * Gets the database name associated with this pool.
   *
   * @return the database name.
   */
  public String getDatabaseName() {
    return jdbcPool.getDatabaseName();
  }

  /**
   * Gets whether the properties file specifies this pool for
   * container managed pooling.
   */
  public boolean isContainerPooling() {
    return containerPooling;
  }

  /**
   * Gets the number of pooled connections that are available for checkout
   *
   * @return number of available pooled connections.
   */
  public int getPooledConnectionsAvailable() {
    return jdbcPool.getPooledConnectionsAvailable();
  }

  /**
   * Gets the number of pooled connections that are unavailable.
   *
   * @return number of unavailable connections.
   */
  public int getPooledConnectionsUnavailable() {
    return jdbcPool.getPooledConnectionsUnavailable();
  }

  /**
   * Gets the number of pooled connections marked as staled.
   *
   * @return number of staled pooled connections.
   */
  public int getPooledConnectionsStaled() {
    return jdbcPool.getPooledConnectionsStaled();
  }

  /**
   * Refreshes this pool.
   */
  public void refresh() {
    jdbcPool.refresh();
  }
}
