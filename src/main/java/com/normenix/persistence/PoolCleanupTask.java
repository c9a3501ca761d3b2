package com.normenix.persistence;

import java.util.TimerTask;

/**
 * Tarefa de limpeza do pool de conexões
 */
class PoolCleanupTask extends TimerTask {

    private final JDBC1Pool pool;

    PoolCleanupTask(JDBC1Pool pool) {
        this.pool = pool;
    }

    public void run() {
        JDBC1Pool.runMaintenanceOf(pool);
    }
}
