/*
 * Tracks files by name through a pending edit in which each file carries one of four statuses:
 * current, new, deleted or new-and-deleted. add and remove only change statuses, ok commits the
 * edit and cancel rolls it back. Readers pick names by status.
 */
package com.normenix.bean;

import com.normenix.util.FileNameEncoder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *
 * The Attachment is a bean to hold files for multi-file
 * selections, deletions, etc.
 *
 */
public class Attachment implements Serializable
{
    /**
     * remove turns CURRENT into DELETED and NEW into NEW_DELETED; ok drops both deleted states and
     * makes NEW current; cancel drops NEW and NEW_DELETED and restores DELETED to CURRENT.
     */
    private static final int STATUS_CURRENT = 0;
    private static final int STATUS_NEW = 1;
    private static final int STATUS_DELETED = 2;
    private static final int STATUS_NEW_DELETED = 3;
    private Map files = new HashMap();

    /**
     * Returns null when no files are held at all, but an empty array when files exist and none is
     * current.
     */
    public String[] getFilenames()
    {
        if (files.isEmpty())
        {
            return null;
        }
        Iterator iter = files.values().iterator();
        ArrayList list = new ArrayList(files.size());
        File file;
        while (iter.hasNext())
        {
            file = (File) iter.next();
            if (file.getStatus() == STATUS_CURRENT)
            {
                list.add(file.getName());
            }
        }
        return (String[]) list.toArray(new String[0]);
    }

    /**
     * Includes files added in the pending edit, leaving out only those marked for deletion.
     */
    public String[] getAllFilenames()
    {
        if (files.isEmpty())
        {
            return null;
        }
        Iterator iter = files.values().iterator();
        ArrayList list = new ArrayList(files.size());
        File file;
        while (iter.hasNext())
        {
            file = (File) iter.next();
            if (file.getStatus() == STATUS_CURRENT || file.getStatus() == STATUS_NEW)
            {
                list.add(file.getName());
            }
        }
        return (String[]) list.toArray(new String[0]);
    }

    /**
     * Returns the map's live values view, so files of every status appear and removing through it
     * changes this attachment.
     */
    public Collection getFiles()
    {
        return files.values();
    }

    public boolean hasFiles()
    {
        return !files.isEmpty();
    }

    /**
     * The file replaces any file of the same name and takes its status from it: a fresh name
     * becomes NEW, a replaced deleted file CURRENT, a replaced new-and-deleted file NEW, and
     * otherwise the old status carries over.
     */
    public void add(File file)
    {
        File orig = (File) files.remove(file.getName());
        files.put(file.getName(), file);
        if (orig == null)
        {
            file.setStatus(STATUS_NEW);
            return;
        }
        int status = orig.getStatus();
        if (status == STATUS_DELETED)
        {
            // file being replaced and original had been targeted
            // for deletion, so just set the new file to current
            file.setStatus(STATUS_CURRENT);
        } else if (status == STATUS_NEW_DELETED)
        {
            // new file targeted for deletion and replaced?
            // we know there is only a new version this way
            file.setStatus(STATUS_NEW);
        } else
        {
            file.setStatus(status);
        }
    }

    /**
     * Unknown names are ignored, and a file already marked deleted keeps its status.
     */
    public void remove(String name)
    {
        File file = (File) files.get(name);
        if (file == null)
        {
            return;
        }
        int status = file.getStatus();
        if (status == STATUS_CURRENT)
        {
            file.setStatus(STATUS_DELETED);
        } else if (status == STATUS_NEW)
        {
            file.setStatus(STATUS_NEW_DELETED);
        }
    }

    public void ok()
    {
        Iterator iter = files.values().iterator();
        while (iter.hasNext())
        {
            File file = (File) iter.next();
            if (file.getStatus() == STATUS_NEW_DELETED ||
                    file.getStatus() == STATUS_DELETED)
            {
                iter.remove();
            } else if (file.getStatus() == STATUS_NEW)
            {
                file.setStatus(STATUS_CURRENT);
            }
        }
    }

    public void cancel()
    {
        Iterator iter = files.values().iterator();
        while (iter.hasNext())
        {
            File file = (File) iter.next();
            if (file.getStatus() == STATUS_NEW ||
                    file.getStatus() == STATUS_NEW_DELETED)
            {
                iter.remove();
            } else if (file.getStatus() == STATUS_DELETED)
            {
                file.setStatus(STATUS_CURRENT);
            }
        }
    }

    public String getUniqueFileName(String filename)
    {
        return FileNameEncoder.getUniqueFileName(filename, files);
    }

    /**
     * Adds the sizes of every held file, including those marked for deletion.
     */
    public int getSize()
    {
        int size = 0;
        Iterator iter = files.values().iterator();
        while (iter.hasNext())
        {
            size += ((File) iter.next()).getSize();
        }
        return size;
    }
}
