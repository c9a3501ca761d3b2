package com.normenix.persistence;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Encaminhador de conexões com o banco de dados (pool de conexões)
 */
class PooledConnection {

    /**
     * Pool de conexões
     */
    private final JDBC1Pool pool;

    /**
     * Referência para a conexão
     */
    private Connection connection;

    /**
     * Momento da última utilização
     */
    private long lastUsed;

    /**
     * Construtor. Associa a conexão a um pool
     *
     * @param pool pool de conexões
     * @param connection conexão
     */
    private PooledConnection(JDBC1Pool pool, Connection connection) {
        this.pool = pool;
        this.connection = connection;
        lastUsed = System.currentTimeMillis();
    }

    /**
     * Atribui o momento da última utilização
     *
     * @param l valor atribuído
     */
    private void setLastUsed(long l) {
        lastUsed = l;
    }

    /**
     * Verifica se a conexão está fechada
     *
     * @return <code>true</code> se a conexão estiver fechada
     */
    private boolean isClosed() {
        if(connection == null) return true;
        boolean isClosed = true;
        try {
            isClosed = connection.isClosed();
        } catch(SQLException _ex) {
        }
        return isClosed;
    }

    /**
     * Verifica se a conexão está inativa há um longo período
     *
     * @return <code>true</code> se a conexão estiver inativa por um longo período
     */
    private boolean isIdleTimedOut() {
        return System.currentTimeMillis() - lastUsed > JDBC1Pool.getIdleTimeoutOf(pool);
    }

    /**
     * Verifica se a conexão encontra-se inativa há um período demasiadamente superior ao tempo de inatividade
     * para reutilização
     *
     * @return <code>true</code> se a conexão estiver inativa há um período muito superior ao tempo de
     *         inatividade para reutilização
     */
    private boolean isStale() {
        long limit = JDBC1Pool.getIdleTimeoutOf(pool) + JDBC1Pool.getMaintenanceIntervalOf(pool) + JDBC1Pool.getMaintenanceIntervalOf(pool);
        return System.currentTimeMillis() - lastUsed > limit;
    }

    /**
     * Verifica se a conexão foi utilizada há menos tempo que o intervalo do pool
     *
     * @return <code>true</code> se a última utilização for mais recente que o intervalo do pool
     */
    private boolean isExpired() {
        return System.currentTimeMillis() - lastUsed < JDBC1Pool.getMaintenanceIntervalOf(pool);
    }

    /**
     * Verifica se a conexão está inativa há muito tempo
     *
     * @param pooledconnection referência para a conexão
     * @return <code>true</code> se a conexão estiver inativa há muito tempo
     */
    static boolean checkStale(PooledConnection pooledconnection) {
        return pooledconnection.isStale();
    }

    /**
     * Retorna se uma conexão está fechada
     *
     * @param pooledconnection referência para a conexão
     * @return <code>true</code> se a conexão estiver fechada
     */
    static boolean isConnectionClosed(PooledConnection pooledconnection) {
        return pooledconnection.isClosed();
    }

    static Connection getConnection(PooledConnection pooledconnection) {
        return pooledconnection.connection;
    }

    PooledConnection(JDBC1Pool pool, Connection connection, PoolCleanupTask cleanupTask) {
        this(pool, connection);
    }

    static long getLastUsed(PooledConnection pooledconnection) {
        return pooledconnection.lastUsed;
    }

    static void setLastUsedOf(PooledConnection pooledconnection, long l) {
        pooledconnection.setLastUsed(l);
    }

    static boolean checkIdleTimedOut(PooledConnection pooledconnection) {
        return pooledconnection.isIdleTimedOut();
    }

    static boolean checkExpired(PooledConnection pooledconnection) {
        return pooledconnection.isExpired();
    }
}
