package com.normenix.persistence;

import java.util.TimerTask;

/**
 * Tarefa de manutenção do pool de conexões
 */
class PoolMaintenanceTask extends TimerTask {

    private final JDBC1Pool pool;

    PoolMaintenanceTask(JDBC1Pool pool) {
        this.pool = pool;
    }

    public void run() {
        JDBC1Pool.runMaintenanceOf(pool);
    }
}
