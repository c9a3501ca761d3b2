package com.normenix.util.timer;

import java.util.Date;

public interface Schedule {

    /**
     * Returns when should the task execute when next time. Should return NULL
     * when the task should not be executed any more.
     */
    public Date next();
}
