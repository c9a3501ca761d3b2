/*
 * Reads and writes issues and their trails through pooled JDBC connections, using SQL text built
 * by SQLFileParser and bound to a project's tables. load reads the issue row, then its trail rows,
 * then rebuilds the notify list and base text from the last trail and attaches file names and
 * crosslinks. saveIssue writes the issue row and the trail rows, files and overflow text in one
 * transaction, then saves links on a second connection, then calls lock to write the lock column.
 * The lock column holds "owner:millis", which lock writes and splitLockOwner reads back. The two
 * sequence classes are loaded on first use and cached in static fields shared by all calls.
 */
package com.normenix.persistence;

import com.normenix.bean.Crosslink;
import com.normenix.bean.FieldID;
import com.normenix.bean.File;
import com.normenix.bean.Issue;
import com.normenix.bean.Persons;
import com.normenix.bean.Project;
import com.normenix.bean.Schema;
import com.normenix.bean.Trail;
import com.normenix.util.DateTime;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class to access issue and trail information from the Issue and Trail tables.
 */
public class IssueEntity
	extends DatabaseEntity
	{


	/**
	 * Byte limit used when splitting text columns; load also treats notes of at least 4000 - 255 =
	 * 3745 encoded bytes as possibly continued in the detail table.
	 */
	protected static final int maxFieldLength = 4000;
	protected static final String	emptyString = "";


	/**
	 * Loads the supplied Issue object with data from the database.
	 * The database Id must be set in the Issue object.
	 */
	public static void load(Issue issue)
		throws DBException, InfoException
		{
		// An id of zero means the issue has no row yet, so it is rejected through Assert.alert
		// before any connection is taken.
		int id = issue.getId();
		if (id == 0)
			Assert.alert(MessageCode.get(decode("")));

		// The project id selects the project's tables when getSqlString renders the SQL.
		String database_id = issue.getProjectId();

		Connection oracle = null;
		Statement statement = null;
		ResultSet rs = null;
		String sqlString = null;

		// Trails, file names and links are read only once the issue row is found; if it stays
		// false, the missing row is reported after the connection is returned.
		boolean isLoaded = false;

		try
			{
			// get oracle connection
			oracle = checkout();

			// pass arguments and generate sql string to get * for requested issue
			SQLProc sql = SQLFileParser.make(decode(""));
			sql.setInt(1, id);
			sqlString = sql.getSqlString(decode(""), database_id);

			// use sql string to get * for requested issue, returns ResultSet containing information for issue
			statement = oracle.createStatement();
			try
				{
				rs = statement.executeQuery(sqlString);
				}
			catch(SQLException sqle)
				{
				// On failure, DeadLock retries the same query on the same statement and supplies
				// the result set.
				rs = new DeadLock(decode(""), sqle, statement).retryQuery(sqlString);
				}
			Log.debug(sqlString);

			// transfers supplied ResultSet information to the supplied Issue object
			if (rs.next())
				{
				issue.set(decode(""), rs.getString(decode("")));
				issue.setArrivedDate(rs.getTimestamp(decode("")).getTime());
				issue.set(decode(""), rs.getString(decode("")));

				// Field ids 0 to 60 map to columns of the same name; a column the result set lacks
				// is logged at debug level and skipped, so the other fields still load.
				for (int i = 0; i < 61; i++)
					{
					String fieldName = FieldID.getName(i);
					try
						{
						issue.set(fieldName, rs.getString(fieldName));
						}
					catch(SQLException sqle)
						{
						if (Log.doDebug())
							Log.debug(new StringBuffer(sqle.getMessage()).append(decode("")).append(fieldName).append(decode("")).toString());
						}
					}

				issue.setParentId(rs.getInt(decode("")));

				// The lock column holds "owner:millis"; for example "u1:12345" gives owner "u1"
				// and locked date 12345, while an unparsable time leaves the locked date
				// untouched.
				String owner = rs.getString(decode(""));
				if(owner != null && owner.trim().length() > 0)
					{
					String[] split = splitLockOwner(owner);
					issue.setLockedBy(split[0]);
					try
						{
						long time = Long.parseLong(split[1]);
						issue.setLockedDate(time);
						}
					catch(Exception e) {}
					}

				isLoaded = true;
				}

			if(isLoaded)
				{
				// load the trails of the issue
				SQLProc sql3 = SQLFileParser.make(decode(""));
				sql3.setInt(1, id);
				sqlString = sql3.getSqlString(decode(""), database_id);
				// The first result set is closed before the same statement runs the trail query.
				rs.close();
				try
					{
					rs = statement.executeQuery(sqlString);
					}
				catch(SQLException sqle)
					{
					rs = new DeadLock(decode(""), sqle, statement).retryQuery(sqlString);
					}
				Log.debug(sqlString);

				while(rs.next())
					{
					Trail trail = new Trail(issue);
					trail.setId(rs.getInt(decode("")));

					// Unlike the issue's custom fields, a missing trail schema column is not
					// caught here and aborts the load.
					for(int i = 0; i < Schema.TRAIL_FIELDS.length; i++)
						{
						String fieldName = Schema.TRAIL_FIELDS[i];
						trail.set(fieldName, rs.getString(fieldName));
						}

					trail.set(decode(""), rs.getString(decode("")));
					trail.set(decode(""), rs.getString(decode("")));

					// Kept for the oversized-notes check further down, after the trail is added.
					String issueNotes = rs.getString(decode(""));
					trail.set(decode(""), issueNotes);

					String baseString = rs.getString(decode(""));
					if(baseString != null)
						{
						trail.set(decode(""), baseString);
						}

					// Trail custom columns are named by a prefix and a number from 1 to 60, the
					// same naming saveIssue binds.
					for(int i = 1; i <= 60; i++)
						{
						String fieldName = new StringBuffer().append(decode("")).append(i).toString();
						try
							{
							trail.set(fieldName, rs.getString(fieldName));
							}
						catch(SQLException sqle)
							{
							if (Log.doDebug())
								Log.debug(new StringBuffer(sqle.getMessage()).append(decode("")).append(fieldName).append(decode("")).toString());
							}
						}

					String notes = rs.getString(decode(""));
					if (notes != null)
						setTrailNotes(trail, notes);
					trail.setDate(rs.getTimestamp(decode("")).getTime());
					// The trail is added before the detail lookup, so the joined text set below is
					// still seen through the issue.
					issue.addTrail(trail);

					// special handling for oversized notes kept in the detail table
					if(getPool().getDatabaseName().equals(decode("")) && issueNotes != null)
						{
						try
							{
							// Only on one specific database: notes of 3745 bytes or more may
							// continue in the detail table. For example, a 3800-byte note is
							// joined with the detail text stored for this trail id.
							byte[] bytes = issueNotes.getBytes(decode(""));
							if(bytes.length >= (maxFieldLength - 255))
								{
								String detail = DetailEntity.get(database_id, trail.getId());
								if(detail != null && detail.length() != 0)
									trail.set(decode(""), new StringBuffer().append(issueNotes).append(detail).toString());
								}
							}
						catch(UnsupportedEncodingException uee) {}
						}
					}

				// The last trail must exist; its field is the combined cc and base text that
				// buildCcAndBase wrote, and parseIssueFields rebuilds the issue's notify list and
				// base from it.
				Trail trail = issue.getLastTrail();
				if(trail == null)
					throw new InfoException(new StringBuffer(decode("")).append(id).toString());
				String notes = trail.get(decode(""));
				if(notes != null)
					{
					parseIssueFields(notes, issue);
					}
				// The map is keyed by Integer trail id; each trail that has an entry gets its File
				// list as an array.
				Map filenameMap = FileEntity.loadFilenames(database_id, id);
				if(filenameMap != null)
					{
					Trail[] trails = issue.getTrailArray();
					for(int i = 0; i < trails.length; i++)
						{
						trail = trails[i];
						List filenameList = (List) filenameMap.get(new Integer(trail.getId()));
						if(filenameList != null)
							{
							trail.setFilenames((File[]) filenameList.toArray(new File[0]));
							}
						}
					}

				rs.close();
				rs = null;

				// Links are read on the same connection, before commitQuery ends the read.
				loadLinks(oracle, issue);
				}

			commitQuery(oracle);
			}
  		catch(SQLException e)
			{
			checkDB(oracle, e);
   		 	// The error message receives the project id and issue id joined together.
   		 	error(e, sqlString, StringUtil.replace(MessageCode.get(decode("")), new StringBuffer().append(database_id).append("").append(id).toString()));
			}
		finally
			{
			// The result set, statement and connection are released on every path, including
			// errors.
			close(rs);
			close(statement);
			checkin(oracle);
			}

		// A missing issue row is reported only after the connection has been checked in.
		if(!isLoaded)
			Assert.alert(StringUtil.replace(MessageCode.get(decode("")), new StringBuffer().append(database_id).append("").append(id).toString()));
		}


	/**
	 * For each object field of the issue, finds that field's crosslinks among all links of the
	 * issue. For a non-empty set it fetches the first five fields for at most Crosslink.ROWS
	 * linked ids and merges them in. The links are then attached under the field key and the
	 * field's plain value is cleared.
	 */
	private static void loadLinks(
		Connection connection,
		Issue issue)
		throws DBException, SQLException
		{
		Map<String, String> objectFields = issue.getObjectFields();

		if(objectFields != null)
			{
			String projectId = issue.getProjectId();
			int issueId = issue.getId();
			Map<String, Map<Integer, Crosslink>> allLinks = CrosslinkEntity.getLinks(connection, projectId, issueId);

			for(String fieldKey : objectFields.keySet())
				{
				String objectKey = objectFields.get(fieldKey);

				Map<Integer, Crosslink> links = allLinks.get(objectKey);
				if(links == null || links.isEmpty())
					{
					issue.addLinks(fieldKey, links);
					issue.set(fieldKey, null);
					}
				else
					{
					// Iteration stops once Crosslink.ROWS ids are collected, so only that many ids
					// are queried, chosen in the map's key order.
					HashSet<Integer> objectIds = new HashSet<Integer>(Crosslink.ROWS);
					Set<Integer> linkIds = links.keySet();

					for(Integer i : linkIds)
						{
						objectIds.add(i);

						if(objectIds.size() == Crosslink.ROWS)
							break;
						}

					Map<Integer, Crosslink> first5fields = QueryEntity.getIssueFirstFiveFields(connection, objectKey, objectIds);

					if(first5fields != null)
						{
						// Entries returned by the query replace the bare entries for the same ids;
						// ids past the cap keep their original entries.
						links.putAll(first5fields);
						}

					issue.addLinks(fieldKey, links);
					issue.set(fieldKey, null);
					}
				}
			}
		}


	/**
	 * Only adds links: if the database has none for the object key, all of the issue's link ids
	 * are saved; if the id sets differ, only ids in the issue but not in the database are saved.
	 * Ids present only in the database are left as they are.
	 */
	private static void saveLinks(
		Connection connection,
		Issue issue)
		throws DBException
		{
		Map<String, String> objectFields = issue.getObjectFields();

		if(objectFields != null)
			{
			String projectId = issue.getProjectId();
			int issueId = issue.getId();
			Map<String, Map<Integer, Crosslink>> dbLinks = CrosslinkEntity.getLinks(connection, projectId, issueId);

			for(String fieldKey : objectFields.keySet())
				{
				Map<Integer, Crosslink> issueLinks = issue.getLinks(fieldKey);

				if(issueLinks != null && !issueLinks.isEmpty())
					{
					String objectKey = objectFields.get(fieldKey);
					Map<Integer, Crosslink> dbLinkObjects = dbLinks.get(objectKey);

					if(dbLinkObjects == null)
						CrosslinkEntity.save(issue.getId(), issue.getProjectId(), issueLinks.keySet(), objectKey);
					else if(!issueLinks.keySet().equals(dbLinkObjects.keySet()))
						{
						Set<Integer> linkDifference = new HashSet<Integer>();
						linkDifference.addAll(issueLinks.keySet());
						linkDifference.removeAll(dbLinkObjects.keySet());
						if(!linkDifference.isEmpty())
							CrosslinkEntity.save(issue.getId(), issue.getProjectId(), linkDifference, objectKey);
						}
					}
				}
			}
		}


	/**
	 * Stores the supplied Issue (with associated Trails) as a record in the Issue tables.
	 */
	public static void save(Issue issue)
		throws DBException, InfoException
		{
		// Saves without forcing an insert; a nonzero id then updates only when the issue has
		// changed.
		save(issue, false);
		}


	/**
	 * A non-null lockKey makes saveIssue write every trail and save each trail's files under that
	 * key.
	 */
	public static void deepSave(Issue issue, String lockKey)
		throws DBException, InfoException
		{
		saveIssue(issue, false, lockKey);
		}


	/**
	 * Stores the supplied Issue (with associated Trails) as a record in the Issue tables.
	 */
	public static void save(Issue issue, boolean createWithID)
		throws DBException, InfoException
		{
		// With createWithID true, an issue that already has an id is inserted under that id
		// instead of updated.
		saveIssue(issue, createWithID, null);
		}


	/**
	 * Saves the Issue and Trail records.
	 */
	private static void saveIssue(Issue issue, boolean createWithID, String lockKey)
		throws DBException, InfoException
		{
		String projectId = issue.getProjectId();
		// Runs before any connection is taken, so a save over the edition limit fails without
		// writing anything.
		checkEditionLimit(projectId);

		Connection oracle = null;
		Statement statement = null;

		String sqlString = null;
		Trail trail = null;

		final boolean isUnlocking = lockKey != null;

		try
			{
			oracle = checkout();
			statement = oracle.createStatement();

			/*
				Update or create the issue record.  If the ID for the supplied
				issue is zero then get a new one from the sequence. An existing
				issue is only updated when it has changed.
			*/
			SQLProc sql = null;
			int issue_id = issue.getId();
			boolean isCreating = false;
			// Insert path: an id of zero takes the next value from the sequence keyed by the
			// project id followed by '_'.
			if (issue_id == 0 || createWithID)
				{
				isCreating = true;
				if(issue_id == 0)
					{
					if(sequenceClass == null)
						sequenceClass = loadClass(decode(""));
					issue_id = Sequence.getLast(new StringBuffer().append(projectId).append('_').toString(), sequenceClass, 1);
					issue.setId(issue_id);
					}
				sql = SQLFileParser.make(decode(""));
				}
			else if (issue.isChanged())
				{
				// Update path, taken only for a changed issue; the lock owner is cleared on the
				// object before the row is written. An unchanged existing issue leaves sql null
				// and skips the issue row write.
				issue.setLockedBy(null);
				sql = SQLFileParser.make(decode(""));
				}
			// An unset arrived date defaults to now, and new trails copy it below.
			if (issue.getArrivedDate() == 0)
				issue.setArrivedDate(System.currentTimeMillis());

			if (sql != null)
				{
				int index = 1;

				// issue columns
				String issueSummary = issue.get(decode(""));
				// On insert the summary always comes from the first trail; on update the issue's
				// own value is used unless it is null.
				if(isCreating)
					issueSummary = issue.getTrailArray()[0].get(decode(""));
				else
					issueSummary = (issueSummary == null) ? issue.getTrailArray()[0].get(decode("")) : issueSummary;
				sql.setString(index++, issueSummary);
				sql.setTimestamp(index++, new Timestamp(issue.getArrivedDate()));
				sql.setString(index++, issue.get(decode("")));

				// The bind order must match the SQL: summary, arrived date, one field, the 61
				// fields, parent id, and the id last, 66 values in all.
				for (int i = 0; i < 61; i++)
					{
					String fieldValue = issue.get(FieldID.getName(i));

					/* See if we are trying to write to a char field that is bigger than 4000 bytes. */
					if (FieldID.isTextAreaCustomField(i) && fieldValue != null)
						{
						// On one specific database, text-area custom fields keep only their first
						// part of up to 4000 bytes.
						String dbName = getPool().getDatabaseName();

						if(dbName.equals(decode("")))
							{
							fieldValue = StringUtil.splitUTF8(fieldValue, maxFieldLength, decode(""), true)[0];
							}
						}

					sql.setString(index++, fieldValue);
					}

				// parent_id
				sql.setInt(index++, issue.getParentId());

				// issue id
				sql.setInt(index, issue_id);

				sqlString = sql.getSqlString(decode(""), projectId);
				statement.executeUpdate(sqlString);
				Log.debug(sqlString);
				}

			/*
				Loop through the Trail records to save: all of them when unlocking,
				otherwise only the last one.
			*/
			Trail[] trails;
			// Unlocking writes every trail; otherwise only the last trail is written.
			if(isUnlocking)
				trails = issue.getTrailArray();
			else
				{
				trails = new Trail[1];
				trails[0] = issue.getLastTrail();
				}

			for(int i = 0; i < trails.length; i++)
				{
				trail = trails[i];
				int trail_id = trail.getId();
				// Called before any trail field is read, so text that buildCcAndBase moves into
				// the trail is part of the bound values.
				String ccbase = buildCcAndBase(trail, issue);

				String owner = trail.get(decode(""));

				SQLProc sql2 = null;
				if (trail_id == 0)
					{
					if(trailSequenceClass == null)
						trailSequenceClass = loadClass(decode(""));
					trail_id = Sequence.getLast(new StringBuffer().append(projectId).append('_').toString(), trailSequenceClass);
					sql2 = SQLFileParser.make(decode(""));
					}
				else
					{
					// Existing trails do not rebind this text, so their statement binds one value
					// fewer, and no new files are saved for them.
					owner = null;
					sql2 = SQLFileParser.make(decode(""));
					}

				// issue id
				int index = 1;
				sql2.setInt(index++, issue_id);


				for (int j = 0; j < Schema.TRAIL_FIELDS.length; j++)
					{
					sql2.setString(index++, trail.get(Schema.TRAIL_FIELDS[j]));

					}
				sql2.setString(index++, trail.get(decode("")));
				sql2.setString(index++, trail.get(decode("")));

				// the notes are only bound when present; oversized text is split off
				String instructions = null;
				// On one specific database, the text is split at 4000 bytes; the remainder is
				// written to the detail table after the trail row.
				if(owner != null)
					{
					if(getPool().getDatabaseName().equals(decode("")))
						{
						String[] notes = StringUtil.splitUTF8(owner, maxFieldLength, decode(""), true);
						owner = notes[0];
						instructions = notes[1];
						}
					sql2.setString(index++, owner);
					}

				sql2.setString(index++, ccbase);

				for (int j = 1; j <= 60; j++)
					{
					String fieldValue = trail.get(new StringBuffer().append(decode("")).append(j).toString());
					sql2.setString(index++, fieldValue);
					}

				// A new issue saved without unlocking gives its trail the arrived date; otherwise
				// the trail date defaults to now only when unset.
				if (!isUnlocking && isCreating)
					trail.setDate(issue.getArrivedDate());
				else if (trail.getDate() == 0)
					trail.setDate(System.currentTimeMillis());
				sql2.setTimestamp(index++, new Timestamp(trail.getDate()));

				// The new id is stored on the trail before execution, so the duplicate-key
				// handling below can compare it with the table minimum.
				if (trail.getId() == 0)
					trail.setId(trail_id);
				sql2.setInt(index, trail_id);

				// Each trail runs on a fresh statement.
				close(statement);
				statement = oracle.createStatement();

				// DeadLock receives the previous SQL with the trail SQL; for the first trail this
				// is the issue statement (null if no issue row was written), and for later trails
				// it is null because sqlString is cleared after each trail.
				String previousSql = sqlString;
				sqlString = sql2.getSqlString(decode(""), projectId);
				try
					{
					statement.executeUpdate(sqlString);
					}
				catch(SQLException sqle)
					{
					new DeadLock(decode(""), sqle, statement).retryUpdate(previousSql, sqlString);
					}

				Log.debug(sqlString);
				sqlString = null;

				/**
				 * If we are unlocking the issue and files have been added to
				 * the trail, save them in the database.
				 */
				if(isUnlocking)
					{
					// Only trails with files and an original id above zero are saved under the
					// lock key.
					File[] trailFiles = trail.getFilenames();
					int originalId = trail.getOriginalId();

					if(trailFiles == null || trailFiles.length == 0)
						{
						/* Do nothing */
						}
					else if(originalId > 0)
						{
						FileEntity.saveFile(oracle, projectId, trail_id, lockKey, originalId);
						}
					}
				else if(owner != null)
					{
					// New trails outside unlocking save their attached files, and the returned
					// array replaces the trail's file names.
					File[] trailFiles = FileEntity.saveFile(oracle, trail.getFiles(), projectId, trail_id);
					trail.setFilenames(trailFiles);
					}

				/* Save the overflow text to the detail table */
				if(instructions != null)
					{
					// Uses the same connection, so the overflow text commits or rolls back with
					// the trail row.
					DetailEntity.set(oracle, instructions, projectId, trail_id, false);
					}
				}

			/*
				Commit the transaction.  The update of the Issue record and the creation
				or updating of its associated Trail records is an atomic action.
			*/
			commit(oracle);
			} // try
		catch(DBException f)
			{
			// Any DBException inside the transaction rolls back the connection.
			rollback(f, oracle, MessageCode.get(decode("")));
			}
		catch(SQLException e)
			{
			// Duplicate keys are recovered only when DatabaseEntity.state is 0; the rollback is
			// skipped under container pooling or autocommit.
			if(DatabaseEntity.state == 0 && ErrorChecker.isDuplicateKeyError(e))
				{
				try
					{
					if(oracle != null && !getPool().isContainerPooling() && !oracle.getAutoCommit())
						oracle.rollback();
					}
				catch(SQLException rollbackFailure) {}

				// A row modified less than 2000 ms ago counts as a concurrent save and is only
				// logged. queryInt also returns 0 on failure, which falls into this branch.
				int millisSince = getMillisSinceLastModified(projectId, issue.getId());

				if(millisSince < 2000)
					{
					Log.info(decode(""));
					}
				else
					{
					// Ids below the current table minimum mean the sequence is behind. For
					// example, issue id 40 with minimum 50 resets the issue sequence to 50 and
					// clears the id so the retry draws a new one.
					int issue_minID = getMinIssueId(projectId);
					int trail_minID = getMinTrailId(projectId);
					boolean reset = false;

					if(issue.getId() < issue_minID)
						{
						Log.warn(new StringBuffer(decode("")).append(projectId).append(decode("")).append(issue.getId()).append(decode("")).append(issue_minID).toString());
						reset = Sequence.reset(projectId, decode(""), issue_minID);

						if(reset)
							{
							/* Reset the current issue ID so that we can assign a new value. */
							issue.setId(0);
							}
						}

					if(trail != null && trail.getId() < trail_minID)
						{
						Log.warn(new StringBuffer(decode("")).append(projectId).append(decode("")).append(trail.getId()).append(decode("")).append(trail_minID).toString());
						reset = Sequence.reset(projectId, decode(""), trail_minID);

						if(reset)
							{
							/*
								Reset the current trail ID so that we can pick up a new one
								the next time we enter this method.
							*/
							trail.setId(0);
							}
						}

					// The retry takes the whole path again, including the edition check; a cleared
					// id makes it allocate a fresh one even when createWithID is set.
					if(reset)
						{
						/*
							Reset the sequence and try one more time.  This is an inner, recursive call.
							We do not want to call checkDB for this connection.
						*/
						saveIssue(issue, createWithID, lockKey);
						}
					else
						{
						// A duplicate key with neither sequence reset is logged and raised as
						// DBException.
						Log.error(MessageCode.get(decode("")), e);
						throw new DBException(MessageCode.get(decode("")), e);
						}
					}
				}
			else
				{
				checkDB(oracle, e);
				rollback(e, oracle, sqlString, MessageCode.get(decode("")));
				}
			}
		finally
			{
			close(statement);
			checkin(oracle);
			}

		try
			{
			// Links are saved on a separate connection after the transaction, so link writes are
			// not part of it.
			oracle = checkout();
			saveLinks(oracle, issue);
			}
		finally
			{
			checkin(oracle);
			}

		// When state is 0 and nobody holds the lock, no lock write follows; otherwise the owner is
		// cleared first, so lock writes NULL. When state is nonzero, lock writes the current
		// owner.
		if (DatabaseEntity.state == 0)
			{
			if (issue.getLockedBy() == null)
				return;
			issue.setLockedBy(null);
			}
		lock(issue);
		}


	/**
	 * Lock or unlock the supplied issue in the database issue table.
	 */
	public static void lock(Issue issue)
		throws DBException, InfoException
		{
		// Writes "owner:millis" or NULL into the lock column. When locking, it appends extra SQL
		// text, then reads the stored value back. If another owner holds the lock, the issue takes
		// that owner and the call commits and throws an InfoException naming the owner and lock
		// time. For example, locking as "a" while "b:1000" is stored leaves lockedBy "b".
		String projectId = issue.getProjectId();
		Connection oracle = null;
		Statement statement = null;
		ResultSet rs = null;
		String sqlString = null;

		try
			{
			oracle = checkout();

			int id = issue.getId();
			String lockedBy = issue.getLockedBy();

			SQLProc sql = SQLFileParser.make(decode(""));
			if(lockedBy == null)
				sql.setNull(1);
			else
				sql.setString(1, new StringBuffer(lockedBy).append(':').append(issue.getLockedDate()).toString());
			sql.setInt(2, issue.getId());

			sqlString = sql.getSqlString(decode(""), projectId);
			if(lockedBy != null)
				sqlString = new StringBuffer().append(sqlString).append(decode("")).toString();

			statement = oracle.createStatement();
			statement.executeUpdate(sqlString);

			Log.debug(sqlString);

			if(lockedBy == null)
				commit(oracle);
			else
				{
				SQLProc selectSql = SQLFileParser.make(decode(""));
				selectSql.setInt(1, id);

				sqlString = selectSql.getSqlString(decode(""), projectId);

				close(statement);
				statement = oracle.createStatement();
				rs = statement.executeQuery(sqlString);

				String value = null;
				if(rs.next())
					value = rs.getString(1);
				rs.close();
				rs = null;

				Log.debug(sqlString);

				if(value != null && value.trim().length() > 0)
					{
					String[] splitOwner = splitLockOwner(value);
					if(splitOwner[0] != null && !splitOwner[0].equals(lockedBy))
						{
						/* The owner is different than specified. */
						issue.setLockedBy(splitOwner[0]);

						long lockedDate = 0;
						try
							{
							lockedDate = Long.parseLong(splitOwner[1]);
							}
						catch(Exception e) {}

						String text = StringUtil.replace(MessageCode.get(decode("")), Persons.getInstance().getDisplay(splitOwner[0]));
						text = StringUtil.replace(text, decode(""), new DateTime().localTime(lockedDate));
						commit(oracle);

						throw new InfoException(text);
						}
					}

				commit(oracle);
				}
			}
		catch(DBException f)
			{
			rollback(f, oracle, MessageCode.get(decode("")));
			}
		catch(SQLException e)
			{
			checkDB(oracle, e);

			// A failed update on a lock taken more than one second ago is only logged and the
			// method returns without rollback; checkDB has already run. For example, a lock taken
			// 5 s ago returns here.
			if(issue.getLockedDate() > 0 && System.currentTimeMillis() - issue.getLockedDate() > 1000)
				{
				// update errors on locks older than one second are only logged
				if (Log.doDebug())
					Log.debug(decode(""));
				return;
				}

			rollback(e, oracle, sqlString, MessageCode.get(decode("")));
			}
		finally
			{
			close(rs);
			close(statement);
			push(oracle);
			}
		}


	/**
	 * Unlock all issues locked by the supplied lockId in the specified database.
	 */
	public static void unlock(String databaseId, String lockId)
		throws DBException, InfoException
		{
		// One update releases every issue whose lock value matches the lock id with a fixed suffix
		// appended.
		Connection oracle = null;
		Statement statement = null;
		String sqlString = null;

		try
			{
			oracle = checkout();

			SQLProc sql = null;

			statement = oracle.createStatement();
			sql = SQLFileParser.make(decode(""));
			sql.setString(1, new StringBuffer().append(lockId).append(decode("")).toString());
			sqlString = sql.getSqlString(decode(""), databaseId);

			statement.executeUpdate(sqlString);

			commit(oracle);
			Log.debug(sqlString);
			}
		catch(DBException f)
			{
			rollback(f, oracle, MessageCode.get(decode("")));
			}
		catch(SQLException e)
			{
			checkDB(oracle, e);
			rollback(e, oracle, sqlString, MessageCode.get(decode("")));
			}
		finally
			{
			close(statement);
			push(oracle);
			}
		}


	/**
	 * Sets the trail notes, starting a new line at each repetition of the
	 * first eight characters of the note.
	 */
	private static void setTrailNotes(Trail trail, String notes)
		{
		// Trimmed notes of 8 characters or fewer leave the trail notes unset. For example,
		// "ab12cd34 one ab12cd34 two" becomes "ab12cd34 one \nab12cd34 two\n".
		notes = notes.trim();
		if(notes.length() > 8)
			{
			String startSequence = notes.substring(0, 8);
			StringBuffer longestNote = new StringBuffer(startSequence).append(StringUtil.replace(notes.substring(8), startSequence, new StringBuffer().append("\n").append(startSequence).toString())).append('\n');

			trail.setNotes(longestNote.toString());
			}
		}


	/**
	 * Returns the complete text for the 'ccbase' field.
	 */
	private static String buildCcAndBase(Trail trail, Issue issue)
		{
		// Joins the trail cc, the issue notify list and the issue base as "cc;notify|base",
		// omitting absent parts; for example cc "a", notify "b" and no base give "a;b". All three
		// null gives null.
		String cc = trail.get(decode(""));
		String notifyList = StringUtil.makeString(issue.getCC());
		String base = issue.getBase(decode(""));
		String ccbase = null;
		if(cc == null && notifyList == null && base != null)
			{
			// base
			ccbase = new StringBuffer().append('|').append(base).toString();
			}
		else if(cc == null && notifyList != null && base == null)
			{
			// issue.cc
			ccbase = notifyList;
			}
		else if(cc == null && notifyList != null && base != null)
			{
			// issue.cc | base
			ccbase = new StringBuffer(notifyList).append('|').append(base).toString();
			}
		else if(cc != null && notifyList == null && base == null)
			{
			// trail.cc
			ccbase = cc;
			}
		else if(cc != null && notifyList == null && base != null)
			{
			// trail.cc | base
			ccbase = new StringBuffer(cc).append('|').append(base).toString();
			}
		else if(cc != null && notifyList != null && base == null)
			{
			// trail.cc; issue.cc
			ccbase = new StringBuffer(cc).append(';').append(notifyList).toString();
			}
		else if(cc != null && notifyList != null && base != null)
			{
			// trail.cc; issue.cc | base
			ccbase = new StringBuffer(cc).append(';').append(notifyList).append('|').append(base).toString();
			}

		if(ccbase != null)
			{
			// The column holds 255 bytes; any remainder is prefixed and placed on a line before
			// the current value of another trail field, so it is kept there instead.
			String[] partitions = StringUtil.splitUTF8(ccbase, 255, decode(""), false);
			ccbase = partitions[0];
			if(partitions[1] != null)
				{
				String cmd = trail.get(decode(""));
				String info = new StringBuffer().append(decode("")).append(partitions[1]).append("\n").append(cmd).toString();
				trail.set(decode(""), info);
				}
			}
		return ccbase;
		}


	/**
	 * Parses the cc and base text of the last trail into the issue properties.
	 */
	private static void parseIssueFields(String notesField, Issue issue)
		{
		// Text after the first '|' becomes the base when anything follows it; a trailing '|' stays
		// in the text. One of two prefixes, plus one separator character, is stripped; with
		// nothing after it, one field is set to null and the notify list is left as it was.
		if(notesField != null)
			{
			int pipeIndex = notesField.indexOf('|');
			if(pipeIndex != -1 && pipeIndex < notesField.length() - 1)
				{
				String baseFields = notesField.substring(pipeIndex + 1);
				issue.set(decode(""), baseFields);
				notesField = notesField.substring(0, pipeIndex);
				}

			if(notesField.startsWith(decode("")))
				{
				int startPos = decode("").length() + 1;
				if(notesField.length() <= startPos)
					{
					issue.set(decode(""), null);
					return;
					}
				notesField = notesField.substring(startPos);
				}
			else if(notesField.startsWith(decode("")))
				{
				int startPos = decode("").length() + 1;
				if(notesField.length() <= startPos)
					{
					issue.set(decode(""), null);
					return;
					}
				notesField = notesField.substring(startPos);
				}

			String cc = null;
			Set<String> cc_person = null;
			// Tokens holding ':' or '@' build the cc text, while plain names and the part after a
			// colon build the notify set.
			List list = StringUtil.makeList(notesField, decode(""));
			Iterator iterator = list.iterator();
			int cc_count = 0;
			int pos = 0;

			while (iterator.hasNext())
				{
				String token = (String) iterator.next();
				cc_count++;
				boolean isEmail = token.indexOf("@") != -1;
				pipeIndex = token.indexOf(':');
				// pos is one past the token's start in notesField, so pos - 2 indexes the
				// character just before the token.
				pos = notesField.indexOf(token, pos) + 1;
				if (pipeIndex != -1 || isEmail)
					{
					// An address already inside the cc text (by substring match) is skipped.
					if (isEmail && cc != null && cc.indexOf(token) != -1)
						{
						/**
						 * If this is an email address already in
						 * the cc field then skip it.
						 */
						continue;
						}
					if (cc == null)
						cc = new StringBuffer().toString();
					else if (pos > 1)
						{
						/**
						 * Copy the separator preceding the token unless the
						 * cc text already ends in a colon or a delimiter.
						 */
						char prevChar = notesField.charAt(pos - 2);
						int index = cc.length() - 1;
						// For a colon token, a three-character ending of cc that ends in ':' and
						// matches a fixed marker (ignoring case) is removed first.
						if (pipeIndex != -1 && index > 0 && cc.charAt(index) == ':' && index >= 2 && cc.substring(index - 2, index + 1).equalsIgnoreCase(decode("")))
							{
							cc = new StringBuffer(cc).delete(index - 2, index + 1).toString();
							index -= 3;
							}
						// The preceding separator is copied when it is a space, or when cc ends in
						// neither ':' nor a character of the delimiter set.
						if (index > 0 && (prevChar == ' ' || (cc.charAt(index) != ':' && decode("").indexOf(cc.charAt(index)) == -1)))
							cc = new StringBuffer(cc).append(prevChar).toString();
						}

					if(!isEmail && pipeIndex != token.length() - 1)
						{
						if(pipeIndex != -1)
							{
							if (cc_person == null)
								cc_person = new HashSet<String>();
							// Adjacent plain tokens are merged into one name; a nonzero end index
							// replaces the token with the whole span and moves pos and the count
							// past it.
							int[] arrangement = scanNameSpan(cc_count, pos, 0, token, notesField, list, iterator);
							if(arrangement[2] != 0)
								{
								cc_count = arrangement[0];
								token = notesField.substring(pos - 1, arrangement[2]);
								pos = arrangement[1];
								}

							cc_person.add(token.substring(pipeIndex + 1));
							}
						}
					else
						cc = new StringBuffer(cc).append(token).toString();
					}
				else
					{
					// plain name without colon or address
					if (cc_person == null)
						cc_person = new HashSet<String>();
					int[] arrangement = scanNameSpan(cc_count, pos, 0, token, notesField, list, iterator);
					if(arrangement[2] != 0)
						{
						cc_count = arrangement[0];
						token = notesField.substring(pos - 1, arrangement[2]);
						pos = arrangement[1];
						}

					cc_person.add(token);
					}
				}

			// The cc text is always overwritten, with null when no token qualified; setCC runs
			// only when at least one name was found.
			if(cc != null)
				issue.set(decode(""), cc.toString());
			else
				issue.set(decode(""), null);
			if(cc_person != null)
				issue.setCC((String[]) cc_person.toArray(new String[0]));
			}
		}


	/**
	 * cc_count is the number of tokens consumed, so it indexes the next token. A plain next token
	 * with no ';' or ',' in the text before it is consumed from the iterator, and the scan
	 * recurses. Returns {count, position, end of span}, where an end of 0 means nothing was
	 * merged.
	 */
	private static int[] scanNameSpan(
		int cc_count,
		int last_pos,
		int endOriginalSpan,
		String token,
		String notes,
		List delimitedList,
		Iterator iterator)
		{
		String nextToken = null;

		if(cc_count < delimitedList.size())
			nextToken = (String) delimitedList.get(cc_count);
		if(nextToken != null && nextToken.indexOf('@') == -1 && nextToken.indexOf(':') == -1)
			{
			int nextStart = notes.indexOf(nextToken, last_pos + token.length());
			String span = notes.substring(last_pos, nextStart);

			int semicolon = span.indexOf(';');
			if(semicolon == -1)
				semicolon = span.indexOf(',');
			if(semicolon == -1)
				{
				endOriginalSpan = nextStart + nextToken.length();
				iterator.next();
				cc_count++;
				return scanNameSpan(cc_count, nextStart + 1, endOriginalSpan, nextToken, notes, delimitedList, iterator);
				}
			}

		return new int[]{ cc_count, last_pos, endOriginalSpan };
		}


	/**
	 * Splits at the first colon; for example "u1:1234" gives {"u1", "1234"}. Blank input or no
	 * colon leaves both entries null.
	 */
	private static String[] splitLockOwner(String lockString)
		{
		String[] split = new String[2];
		if(lockString != null && lockString.trim().length() > 0)
			{
			int colon = lockString.indexOf(':');
			if(colon != -1)
				{
				split[0] = lockString.substring(0, colon);
				++colon;
				split[1] = lockString.substring(colon);
				}
			}
		return split;
		}


	/**
	 * Milliseconds since the issue's last modification, or 0 when the query fails or finds no row.
	 */
	public static int getMillisSinceLastModified(String projectId, int issueId)
		{
		return queryInt(new StringBuffer().append(decode("")).append(projectId).append(decode("")).append(issueId).toString(), true);
		}


	/**
	 * Smallest value the next issue id must reach; 0 when the query fails.
	 */
	private static int getMinIssueId(String projectId)
		{
		return queryInt(new StringBuffer().append(decode("")).append(projectId).append(decode("")).toString(), false);
		}


	private static int getMinTrailId(String projectId)
		{
		return queryInt(new StringBuffer().append(decode("")).append(projectId).append(decode("")).toString(), false);
		}


	/**
	 * Every exception is logged and swallowed, so callers get 0 for both failure and no row.
	 */
	private static int queryInt(String query, boolean isDate)
		{
		Connection oracle = null;
		Statement statement = null;
		ResultSet rs = null;
		int value = 0;

		try
			{
			oracle = checkout();
			statement = oracle.createStatement();

			Log.debug(query);

			try
				{
				rs = statement.executeQuery(query);
				}
			catch(SQLException sqle)
				{
				rs = new DeadLock(decode(""), sqle, statement).retryQuery(query);
				}

			if(rs.next())
				{
				if(isDate)
					{
					// Capped at Integer.MAX_VALUE; for example a timestamp 3 s old gives 3000,
					// while anything past about 24.8 days gives the cap.
					value = (int) Math.min(System.currentTimeMillis() - rs.getTimestamp(1).getTime(), Integer.MAX_VALUE);
					}
				else
					value = rs.getInt(1);
				}
			rs.close();
			rs = null;

			commitQuery(oracle);
			}
		catch(Exception e)
			{
			Log.error(query, e);
			}
		finally
			{
			close(rs);
			close(statement);
			checkin(oracle);
			}
		return value;
		}


	/**
	 * A negative limit means no limit. Otherwise the project's issue count must be below the
	 * limit; for example, limit 100 with 100 issues throws InfoException, and so does an empty
	 * result.
	 */
	private static void checkEditionLimit(String projectId)
		throws DBException, InfoException
		{
		final int maxIssues = Project.Edition.num99();
		if(maxIssues < 0)
			return;

		Connection oracle = null;
		Statement statement = null;
		ResultSet rs = null;
		boolean doSave = false;

		try
			{
			oracle = checkout();
			statement = oracle.createStatement();
			StringBuffer buffer = new StringBuffer(decode(""));
			// The project id is spliced into the query text at a fixed character offset.
			buffer.insert(21, projectId);
			rs = statement.executeQuery(buffer.toString());
			if(rs.next())
				{
				if(rs.getInt(1) < maxIssues)
					doSave = true;
				}

			rs.close();
			rs = null;

			commitQuery(oracle);
			}
		catch(SQLException sqle)
			{
			checkDB(oracle, sqle);
			throw new DBException(sqle);
			}
		finally
			{
			close(rs);
			close(statement);
			checkin(oracle);
			}

		// Equivalent to !doSave.
		if(0 == (doSave ? 1 : 0))
			{
			String message = MessageCode.get(decode(""));
			throw new InfoException(message);
			}
		}


    /**
     * A missing class is rethrown as NoClassDefFoundError, with the original exception as cause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
	/**
	 * Filled on first use by the issue and trail insert paths and reused afterwards.
	 */
	static Class sequenceClass;
	static Class trailSequenceClass;


	// XOR-decodes a stored string constant
	private static String decode(String s)
		{
		// Each character is XORed with a key chosen by its position modulo 5, from the cycle 88,
		// 17, 7, 24, 5. Length is preserved, and applying the method twice returns the input.
		char[] cs = s.toCharArray();
		int length = cs.length;
		int i = 0;
		while (i < length)
			{
			int key;
			switch(i % 5)
				{
				case 0:
					key = 88;
					break;
				case 1:
					key = 17;
					break;
				case 2:
					key = 7;
					break;
				case 3:
					key = 24;
					break;
				default:
					key = 5;
					break;
				}
			cs[i] = (char) (cs[i] ^ key);
			i++;
			}
		return new String(cs);
		}

}
