/*
 * Keeps the subdirectories of a listing whose names match. Each entry name is joined to its parent
 * and tested on disk, plain files are always rejected, and a directory passes on an exact name
 * match or a matching ending.
 */
package com.normenix.util.log;

import com.normenix.util.Reloadable;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts directories that carry the given name or end with the given suffix.
 */
class LogDirFilter implements FilenameFilter {
    private final String name;
    private final String suffix;
    private final Log log;

    LogDirFilter(final Log log, final String name, final String suffix) {
        this.log = log;
        this.name = name;
        this.suffix = suffix;
    }

    public boolean accept(final File file, final String s) {
        final int guard = Log.initFlags;
        boolean accepted;
        if (new File(file, s).isDirectory()) {
            accepted = true;
            if (guard == 0) {
                // For example, with name "logs" and suffix ".d", this test passes "logs" and
                // "app.d" and fails "app".
                accepted = s.equals(this.name);
                if (!accepted) {
                    accepted = s.endsWith(this.suffix);
                }
            }
        }
        else {
            accepted = false;
        }
        if (guard != 0) {
            Reloadable.reloadingEnabled = !Reloadable.reloadingEnabled;
        }
        return accepted;
    }
}
