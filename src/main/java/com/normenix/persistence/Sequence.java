/*
 * Hands out integer sequence numbers per key, which is an optional index prefix joined to a
 * sequence name, through static synchronized methods that delegate to one private instance. On the
 * first request for a key, or when its cached block is expired, allocateBlock runs an init
 * statement and then a select on a pooled connection, and derives the block's first value from the
 * returned number and blockSize. Later requests for that key read from the cached block. reset
 * writes a higher value to the database and drops the cached block, while remove only drops it.
 */
package com.normenix.persistence;

import com.normenix.util.PropertyLoader;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

/**
 *  Hands out sequence numbers, reserving them from the database
 *  in blocks of blockSize values that are cached per sequence name.
 **/

public class Sequence
{
    /**
     * Created during class initialization, so loadConfig has run before any static method can use
     * the instance.
     */
    private static final Sequence instance = new Sequence(); // Singleton

    public static synchronized int getLast (Class cls)
    {
        // Passes an empty index, so the key equals the mapped sequence name, just as the null
        // index of getLast(String) gives.
        return instance.nextForClass("", cls);
	}
	public static synchronized int getLast(String index, Class cls)
	{
        return instance.nextForClass(index, cls);
	}
	public static synchronized int getLast(String index, Class cls, int count)
	{
        // Draws count numbers in a row and returns only the last; with count 0 or less the loop
        // never runs and 0 is returned.
        int result = 0;
        for (int i = 0; i < count; i++) result = instance.nextForClass(index, cls);
        return result;
	}

	public static synchronized int getLast (String name)
	{
        return instance.nextValue(null, name);
	}
	public static synchronized int getLast (String index, String name)
	{
        return instance.nextValue(index, name);
	}

	/**
	 * Synchronized on the class like getLast, so a reset cannot interleave with an allocation made
	 * through these static methods.
	 */
	public static synchronized boolean reset (String index, String name, int value)
	{
        return instance.updateSequence(index, name, value);
	}

	public static synchronized void remove (String index, String name)
	{
        instance.removeCached(index, name);
	}

    private Properties properties;
    private ConnectionPool pool;

	private boolean containerPooling;
	private String projectId;
	private int blockSize;

	/**
	 * Maps each key to its CachedBlock; HashMap is not synchronized, so access is guarded only by
	 * the static synchronized entry points.
	 */
	private HashMap cache = new HashMap();

    // called once for the singleton instance
	private Sequence()
	{
        loadConfig();
	}

    private int nextForClass(String index, Class cls)
	{
        // Finds the sequence name under a property keyed by a fixed prefix plus the class's fully
        // qualified name; a missing property yields null.
        String name = properties.getProperty(decodeString("")+""+cls.getName());
        return nextValue(index, name);
	}

	private int nextValue(String index, String name)
	{
        String key = name;
        // Index and name are concatenated with no separator.
        if (index != null) key = index+name;
        int result = 0;
		CachedBlock block = (CachedBlock)cache.get(key);

		if (block == null || CachedBlock.isExpired(block))
		{
            // A new block runs from the allocated value to blockSize-1 above it, e.g. 101 to 150
            // for blockSize 50, and its first value is returned directly.
            result = allocateBlock(key);
			block = new CachedBlock(result, result+blockSize-1);
			cache.put (key, block);
		}
		else result = CachedBlock.value(block);

		return result;
	} // nextValue

	private void removeCached(String index, String name)
	{
        // Builds the key exactly as nextValue does, so the next request for that key allocates a
        // fresh block.
        String key = name;
        if (index != null) key = index+name;
		cache.remove (key);
	}

	private boolean updateSequence(String index, String name, int value)
	{ // adjust last sequence value in the database
        // When DatabaseEntity.enabled is set, the key is the raw index and the value is never
        // compared or written, so the method returns false unless it throws.
        boolean b = DatabaseEntity.enabled;
		// Non-positive values are refused before any connection is taken.
		if (value <= 0) return false; // unacceptable
        boolean raised = false;

        String key = index;
		if (!b) key = (index != null) ? index+name : name;

		Connection connection = null;
		String sql = null;
		try
		{
			// -1 marks no row, so a row that holds -1 also counts as not found.
			int seqValue = -1;
			connection = pool.checkout();
			Statement stmt = connection.createStatement();

			sql = createSelectSql (key);
			ResultSet rs = stmt.executeQuery (sql);
			boolean found = rs.next();
            if (!b)
            {
                if (found) seqValue = rs.getInt(1);
                rs.close();
                found = (seqValue != -1);
            }

            // Only raises the stored value: stored 150 with value 120 leaves the row untouched and
            // returns false, while value 200 writes 200 and returns true.
            if (!b && found && value > seqValue)
			{
				sql = createUpdateSql (key, value);
				stmt.executeUpdate (sql);

				// remove from the cache
				cache.remove (key);
				raised = true;
			}

			if (!b) stmt.close();

            // Under container pooling the commit is left to the container; otherwise a commit is
            // issued only when auto-commit is off, or, in the enabled case, when no row was found.
            if (!b && containerPooling) {}
            else
            {
                if (b ? !found : !connection.getAutoCommit()) connection.commit();
			}
		}
		catch (Exception e)
		{
			Log.error(sql, e);
            // Any failure, including a failed checkout, is logged with the last SQL text and
            // rethrown unchecked with the key and the cause's message.
            throw new RuntimeException(decodeString("")+""+key+""+decodeString("")+""+e.getMessage());
		}
		finally
		{
			// The connection goes back to the pool whether the method returns or throws.
			if (connection != null) pool.checkin (connection);
		}
        return raised;
	} // updateSequence

	private int allocateBlock (String name)
	{
		Connection connection = null;
		String sql = null;
		try
		{
			connection = pool.checkout();
			Statement stmt = connection.createStatement();

			// Runs the init statement, built from projectId, blockSize and the key, before the
			// select that reads the resulting number.
			sql = createInitSql (name);
			stmt.executeUpdate (sql);

			sql = createSelectSql (name);
			ResultSet rs = stmt.executeQuery (sql);
			// An empty result closes the result set and statement and throws, and the catch below
			// wraps that exception once more.
			if (!rs.next())
			{
				rs.close();
				stmt.close();
                throw new RuntimeException(decodeString("")+""+name+""+decodeString("")+"");
            }
			// The selected number is taken as the block's last value, so the first lies
			// blockSize-1 lower: 150 with blockSize 50 gives 101.
			int value = rs.getInt(1)-blockSize+1;
            rs.close();

            stmt.close();

			// Outside container pooling, commits only when auto-commit is off, before the
			// connection is returned.
			if (!containerPooling)
			{
				if (!connection.getAutoCommit()) connection.commit();
			}

            return value;
		}
		catch (Exception e)
		{
			Log.error(sql, e);
            throw new RuntimeException(decodeString("")+""+name+""+decodeString("")+""+e.getMessage());
        }
		finally
		{
			if (connection != null) pool.checkin (connection);
		}
	}

	/**
	 * Builds the SQL by plain concatenation of projectId, blockSize and the key between fixed
	 * fragments.
	 */
	private String createInitSql(String name) {
		return new StringBuffer(decodeString(""))
			.append(projectId)
			.append(decodeString(""))
			.append(blockSize)
			.append(decodeString(""))
			.append(name)
			.append("").toString();
	}

	/**
	 * Same shape as the init statement, with the new value in place of blockSize.
	 */
	private String createUpdateSql(String name, int value) {
		return new StringBuffer(decodeString(""))
			.append(projectId)
			.append(decodeString(""))
			.append(value)
			.append(decodeString(""))
			.append(name)
			.append("").toString();
	}

	private String createSelectSql(String name) {
		return new StringBuffer(decodeString(""))
			.append(decodeString(""))
			.append(projectId)
			.append(decodeString(""))
			.append(name)
			.append("").toString();
	}

	private void loadConfig()
	{
        properties = PropertyLoader.getProperties(decodeString(""));
        pool = ConnectionPool.getPool (properties.getProperty(decodeString("")));
		containerPooling = pool.isContainerPooling();
		projectId = properties.getProperty(decodeString(""));
		String blockSizeStr = properties.getProperty(decodeString(""));
		try
		{
			// A missing or non-numeric block size falls back to 50, since parseInt throws
			// NumberFormatException for null as well as for bad text.
			blockSize = Integer.parseInt(blockSizeStr);
        }
		catch (NumberFormatException e)
		{
			Log.debug(decodeString(""));
			blockSize = 50;
		}
	} // loadConfig

	public static void main(String argv[])
	{
		// Starts ten SequenceWatcher threads that share one set; main returns without joining
		// them.
		HashSet threads = new HashSet();
        int num = 10;
		for (int i = 0; i < num; i++)
		{
			SequenceWatcher watcher = new SequenceWatcher (threads);
			Thread thread = new Thread (watcher);
            thread.start();
		}
	}

    private static final String emptyString = "";

    // XOR-decodes a string constant
    private static String decodeString(String s) {
        // The key character cycles every five positions, and because XOR is its own inverse the
        // same routine both encodes and decodes.
        char xorCode[] = s.toCharArray();
        int n = xorCode.length;
        int i = 0;
        while (i < n) {
            char c;
            switch(i % 5) {
            case 0:
                c = 'p';
                break;

            case 1:
                c = '!';
                break;

            case 2:
                c = 'S';
                break;

            case 3:
                c = 'V';
                break;

            default:
                c = '(';
                break;
            }
            xorCode[i] = (char)(xorCode[i] ^ c);
            i++;
        }

        return new String(xorCode);
    }
}
