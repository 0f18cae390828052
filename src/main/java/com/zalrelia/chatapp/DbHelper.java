/*
 * Stores chat messages and file shares in a two-table SQLite database and reads them back for the
 * screens. One instance per process comes from getInstance; onCreate builds the CHAT and SHARE
 * tables from the two query builders, and a version change drops both and rebuilds them empty.
 * Each read opens the database, turns cursor rows into HashMaps keyed by the HASH_MAP_ constants
 * or into ShareItem and ChatHistoryItem objects, and closes cursor and database in finally,
 * returning null if the query throws. Saves insert one row tagged IN or OUT from the Msg sender
 * flag; deletes report whether any row went.
 */
package com.zalrelia.chatapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper
{
	private static final String	DB_NAME			           = "hitchernet";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which discards every stored
	 * message and share.
	 */
	private static final int	DB_VERSION		           = 1;
	private static final String	TAG				           = "DbHelper";
	
	//CHAT table
	private static final String TBL_CHAT =  "CHAT";
	private static final String MESSAGE_ID =  "MESSAGE_ID";
	private static final String MESSAGE =  "MESSAGE";
	private static final String PEER_NAME		    = "PEER_NAME";
	private static final String PEER_ADDRESS		= "PEER_ADDRESS";
	private static final String MESSAGE_DATE		= "MESSAGE_DATE";
	private static final String IN_OUT_MESSAGE  	= "IN_OUT_MESSAGE";
	
	/**
	 * Keys of each map getMessages returns; every map carries all six, filled from the matching
	 * CHAT column, so the index numbers need not follow the column order.
	 */
	public static final int HASH_MAP_MESSAGE_ID  = 0;
	public static final int HASH_MAP_MESSAGE     = 1;
	public static final int HASH_MAP_PEER_ADDRESS = 2;
    public static final int HASH_MAP_MESSAGE_DATE = 3;
    public static final int HASH_MAP_IN_OUT_MESSAGE = 4;	
    public static final int HASH_MAP_PEER_DEVICE_NAME = 5;
	
	//IMAGE SHARE table
	private static final String TBL_SHARE =  "SHARE";
	private static final String _ID            = "_ID";
	private static final String SHARE_ID =  "SHARE_ID";
	private static final String SHARE_NAME =  "SHARE_NAME";
	private static final String SHARE_PEER_ADDRESS = "SHARE_PEER_ADDRESS";
	private static final String SHARE_PEER_NAME  = "SHARE_PEER_NAME";
	private static final String SHARE_DATE           = "SHARE_DATE";
	private static final String IN_OUT_SHARE  		= "IN_OUT_SHARE";
	
	/**
	 * These reuse the numbers 0 to 5 of the message keys, so the two sets cannot be mixed in one
	 * map.
	 */
	public static final int HASH_MAP_SHARE_ID   = 0;
	public static final int HASH_MAP_SHARE_NAME     = 1;
	public static final int HASH_MAP_SHARE_PEER_ADDRESS = 2;
	public static final int HASH_MAP_SHARE_PEER_NAME = 3;
    public static final int HASH_MAP_SHARE_DATE = 4;
	public static final int HASH_MAP_IN_OUT_SHARE = 5;
	
	/**
	 * Values stored in the IN_OUT columns.
	 */
	public static final String IN = "input";
	public static final String OUT = "output";
	
	
	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static DbHelper          dbHelper;
	private Context context;
	private MyUtils myUtils;
	
	
	private DbHelper(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
		myUtils = new MyUtils(context);
		
	}
	
	/**
	 * Only the first call builds the helper, so the context passed then is the one kept; later
	 * calls return the same object and ignore their argument.
	 */
	public static DbHelper getInstance(Context context)
	{
		if (dbHelper == null)
		{
			dbHelper = new DbHelper(context);
		}
		return dbHelper;
	}

	/**
	 * Runs once, when no database file exists yet; both tables are created here, and no other
	 * method in this class creates them.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(getChatSqlQuery());
		db.execSQL(getShareSqlQuery());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Both tables are dropped before onCreate runs so its CREATE TABLE statements, which have
		// no IF NOT EXISTS, do not fail on existing tables; all stored rows are lost.
		db.execSQL("drop table if exists " + TBL_CHAT);
		db.execSQL("drop table if exists " + TBL_SHARE);
		onCreate(db);
	}
	
	private String getChatSqlQuery()
	{
		// CREATE TABLE CHAT ( MESSAGE_ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
		// MESSAGE TEXT, PEER_ADDRESS TEXT, PEER_NAME TEXT, MESSAGE_DATE TEXT, IN_OUT_MESSAGE TEXT)
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("CREATE TABLE ").append(TBL_CHAT).append("( ")
				.append(MESSAGE_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL, ")
				.append(MESSAGE).append(" TEXT, ")
				.append(PEER_ADDRESS).append(" TEXT , ")
				.append(PEER_NAME).append(" TEXT , ")
				.append(MESSAGE_DATE).append(" TEXT , ")
				.append(IN_OUT_MESSAGE).append(" TEXT ) ");
				

		return queryBuilder.toString();
	}
	
	
	private String getShareSqlQuery()
	{
		// CREATE TABLE SHARE ( SHARE_ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
		// SHARE_NAME TEXT, SHARE_PEER_ADDRESS TEXT, SHARE_PEER_NAME TEXT,
		// SHARE_DATE TEXT, IN_OUT_SHARE TEXT)
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("CREATE TABLE ").append(TBL_SHARE).append("( ")
				.append(SHARE_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL, ")
				.append(SHARE_NAME).append(" TEXT, ")
				.append(SHARE_PEER_ADDRESS).append(" TEXT, ")
				.append(SHARE_PEER_NAME).append(" TEXT, ")
				.append(SHARE_DATE).append(" TEXT, ")
				.append(IN_OUT_SHARE).append(" TEXT ) ");

		return queryBuilder.toString();
	}


	//HASH MAP
	public List<HashMap<Integer, String>> getMessages(String sender)
    {
		// Collects every CHAT row whose PEER_ADDRESS equals sender, in the order SQLite returns
		// them since no ordering is given; an unknown sender yields an empty list, not null.
		List<HashMap<Integer, String>> message = new ArrayList<HashMap<Integer, String>>();
		String[] columns = { MESSAGE_ID, MESSAGE, PEER_NAME, PEER_ADDRESS,MESSAGE_DATE,IN_OUT_MESSAGE};
		String where = PEER_ADDRESS + " = ?";
		// A null sender becomes the text "null" through String.valueOf and matches only rows
		// storing that text.
		String[] whereArgs = { String.valueOf(sender) };
		
		Cursor c = null;
		SQLiteDatabase db = getReadableDatabase();
		try
		{
			c = db.query(TBL_CHAT, columns, where, whereArgs, null, null, null);
			while ( c.moveToNext())
			{
				HashMap<Integer, String> hashMap = new HashMap<Integer, String>();
				// Every column is read as text, so the numeric MESSAGE_ID arrives as its decimal
				// string, e.g. 12 becomes "12".
				hashMap.put(HASH_MAP_MESSAGE_ID, c.getString(c.getColumnIndex(MESSAGE_ID)));
				hashMap.put(HASH_MAP_MESSAGE, c.getString(c.getColumnIndex(MESSAGE)));
				hashMap.put(HASH_MAP_PEER_ADDRESS, c.getString(c.getColumnIndex(PEER_ADDRESS)));
				hashMap.put(HASH_MAP_PEER_DEVICE_NAME, c.getString(c.getColumnIndex(PEER_NAME)));
                hashMap.put(HASH_MAP_MESSAGE_DATE, c.getString(c.getColumnIndex(MESSAGE_DATE)));
				hashMap.put(HASH_MAP_IN_OUT_MESSAGE, c.getString(c.getColumnIndex(IN_OUT_MESSAGE)));
				
				message.add(hashMap);
			}
		}
		catch (SQLException e)
		{
			Log.e(TAG, e.toString());
			// Null, not an empty list, tells callers the query failed; the finally block still
			// closes cursor and database.
			return null;
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
			if (db != null)
			{
				db.close();
			}
		}
		return message;
	}

	/**
	 * Lists the shares whose direction is the given one (IN or OUT), newest first. Returns null when
	 * the query throws.
	 */
	public List<ShareItem> getShares(String direction)
    {
		List<ShareItem> shareList = new ArrayList<ShareItem>();
		String[] columns = { SHARE_ID, SHARE_NAME, SHARE_PEER_NAME, SHARE_DATE,SHARE_PEER_ADDRESS,IN_OUT_SHARE};
		String where = IN_OUT_SHARE + " = ?";
		String[] whereArgs = { String.valueOf(direction) };
		// SHARE_DATE is text, so this sorts lexically; the yyyy-MM-dd HH:mm:ss form written by
		// saveShare sorts the same way as time, newest first.
		String orderBy = SHARE_DATE + " DESC";
		
		Cursor c = null;
		SQLiteDatabase db = getReadableDatabase();
		try
		{
			c = db.query(TBL_SHARE, columns, where, whereArgs, null, null, orderBy, null);
			while ( c.moveToNext())
			{
				ShareItem shareItem = new ShareItem();
				shareItem.setShareId(c.getInt(c.getColumnIndex(SHARE_ID)));
				shareItem.setShareName(c.getString(c.getColumnIndex(SHARE_NAME)));
				shareItem.setSharePeerAddress(c.getString(c.getColumnIndex(SHARE_PEER_ADDRESS)));
				shareItem.setSharePeerName(c.getString(c.getColumnIndex(SHARE_PEER_NAME)));
				shareItem.setShareInputoutput(c.getString(c.getColumnIndex(IN_OUT_SHARE)));
				// Sorting already happened on the raw stored text; getFinalDate only changes the
				// value the item carries.
				shareItem.setShareDate(myUtils.getFinalDate(c.getString(c.getColumnIndex(SHARE_DATE))));
				

				shareList.add(shareItem);
			}
		}
		catch (SQLException e)
		{
			Log.e(TAG, e.toString());
			return null;
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
			if (db != null)
			{
				db.close();
			}
		}
		return shareList;
	}
	
	/**
	 * Same mapping as getShares without the direction filter: every share, newest first by stored
	 * date text; null if the query throws, an empty list if the table is empty.
	 */
	public List<ShareItem> getAllShares()
    {
		List<ShareItem> shareList = new ArrayList<ShareItem>();
		String[] columns = { SHARE_ID, SHARE_NAME, SHARE_PEER_NAME, SHARE_DATE,SHARE_PEER_ADDRESS,IN_OUT_SHARE};
		String orderBy = SHARE_DATE + " DESC";
		
		Cursor c = null;
		SQLiteDatabase db = getReadableDatabase();
		try
		{
			c = db.query(TBL_SHARE, columns, null, null, null, null, orderBy, null);
			while ( c.moveToNext())
			{
				ShareItem shareItem = new ShareItem();
				shareItem.setShareId(c.getInt(c.getColumnIndex(SHARE_ID)));
				shareItem.setShareName(c.getString(c.getColumnIndex(SHARE_NAME)));
				shareItem.setSharePeerAddress(c.getString(c.getColumnIndex(SHARE_PEER_ADDRESS)));
				shareItem.setSharePeerName(c.getString(c.getColumnIndex(SHARE_PEER_NAME)));
				shareItem.setShareInputoutput(c.getString(c.getColumnIndex(IN_OUT_SHARE)));
				shareItem.setShareDate(myUtils.getFinalDate(c.getString(c.getColumnIndex(SHARE_DATE))));
				
				shareList.add(shareItem);
			}
		}
		catch (SQLException e)
		{
			Log.e(TAG, e.toString());
			return null;
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
			if (db != null)
			{
				db.close();
			}
		}
		return shareList;
	}

	
	/**
	 * Delegates to deleteMessage with the "all" marker, so it returns false when the table was
	 * already empty.
	 */
	public boolean deleteAllMessages()
	{
		return deleteMessage("all");
	}

	// MESSAGE ID, or "all" to delete every message
	public boolean deleteMessage(String msgId)
    {
		String where;
		String[] whereArgs;
		// The match ignores case, so "ALL" or "All" also clears the table; a null msgId throws
		// before the database opens. A null where clause makes delete remove every row.
		if ( msgId.equalsIgnoreCase("all"))
		{
			where = null;
			whereArgs = null;
		}
		else
		{
			where = MESSAGE_ID + " = ?";
			whereArgs = new String[] { msgId };
		}
		SQLiteDatabase db = getWritableDatabase();
		int count = db.delete(TBL_CHAT, where, whereArgs);
		// delete returns the removed row count; true means at least one row went, e.g. 0 rows for
		// an unknown id gives false.
		return count >= 1;
	}
	
	//IMAGE SHARE TABLE
	
	public boolean deleteAllShares()
	{
		// -1 is the marker deleteShare reads as every share; the result is false on an empty
		// table.
		return deleteShare(-1);
	}

	// SHARE ID, or -1 to delete every share
	public boolean deleteShare(Integer shareId)
    {
		String where;
		// The Integer unboxes for the compare, so a null shareId throws here.
		if ( shareId == -1)
		{
			where = null;
		}
		else
		{
			where = SHARE_ID + " = " + shareId;
		}
		SQLiteDatabase db = getWritableDatabase();
		int count = db.delete(TBL_SHARE, where, null);
		return count >= 1;
	}
	
	

	public boolean saveMessage(Msg message)
	{
		// Starts at 0 so a null message or a failed insert both end as false.
		long result = 0;
		if(message==null)
		{
			return result > 0;
		}

		SQLiteDatabase db = null;
		try
		{

			db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(MESSAGE, message.msg);
			values.put(PEER_ADDRESS, message.peerAddress);
			values.put(PEER_NAME, message.peerDeviceName);
			// The message's own dateAndTime is stored as given, unlike saveShare, which stamps the
			// current time.
			values.put(MESSAGE_DATE, message.dateAndTime);
			
			// A true amISender stores OUT, false stores IN.
			if(message.amISender){
				values.put(IN_OUT_MESSAGE, OUT);
			}else{
				values.put(IN_OUT_MESSAGE, IN);
			}
			
			try
			{
				// insertOrThrow returns the new row id, which starts at 1 under AUTOINCREMENT, so
				// any success makes result positive; on a thrown error result stays 0.
				result = db.insertOrThrow(TBL_CHAT, null, values);
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			} 
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (db != null)
			{
				db.close();
			}
		}
		return result > 0;
	}

	public boolean saveShare(Msg message)
	{
		long result = 0;
		if(message==null)
		{
			return result > 0;
		}

		SQLiteDatabase db = null;
		try
		{	
			// The yyyy-MM-dd HH:mm:ss pattern puts larger units first and pads fields to fixed
			// width, so text order equals time order for the SHARE_DATE DESC sorts.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date date = new Date();
			String currentDateandTime = dateFormat.format(date);
			
			db = getWritableDatabase();
			ContentValues values = new ContentValues();
			// For shares the Msg text field holds the share name.
			values.put(SHARE_NAME, message.msg);
			values.put(SHARE_PEER_ADDRESS, message.peerAddress);
			values.put(SHARE_PEER_NAME, message.peerDeviceName);
			values.put(SHARE_DATE, currentDateandTime);
			
			if(message.amISender){
				values.put(IN_OUT_SHARE, OUT);
			}else{
				values.put(IN_OUT_SHARE, IN);
			}
			
			try
			{
				result = db.insertOrThrow(TBL_SHARE, null, values);
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			} 
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (db != null)
			{
				db.close();
			}
		}
		return result > 0;
	}	
	

	/**
	 * Builds one entry per peer address from the CHAT table; each entry carries that peer's latest
	 * message, with its date passed through getFinalDate.
	 */
	public List<ChatHistoryItem> getChatHistory()
	{
		List<ChatHistoryItem> chItemList = new ArrayList<ChatHistoryItem>();
		String[] columns = { MESSAGE_ID, MESSAGE, PEER_ADDRESS, MESSAGE_DATE,IN_OUT_MESSAGE };
		
		Cursor c = null;
		SQLiteDatabase db = getReadableDatabase();
		try
		{
			// latest message per peer
			String query = "SELECT MESSAGE_ID, MESSAGE, IN_OUT_MESSAGE, PEER_NAME, PEER_ADDRESS, MAX(MESSAGE_DATE) AS MESSAGE_DATE FROM CHAT group by PEER_ADDRESS;";

			c = db.rawQuery(query, null);
			
			while ( c.moveToNext())
			{
				ChatHistoryItem chItem = new ChatHistoryItem();

				chItem.setMessageId(c.getInt(c.getColumnIndex(MESSAGE_ID)));
				chItem.setMessage(c.getString(c.getColumnIndex(MESSAGE)));
				chItem.setDeviceAddress(c.getString(c.getColumnIndex(PEER_ADDRESS)));
				chItem.setDeviceName(c.getString(c.getColumnIndex(PEER_NAME)));
				chItem.setInputOutput(c.getString(c.getColumnIndex(IN_OUT_MESSAGE)));
                chItem.setDateAndTime(myUtils.getFinalDate((c.getString(c.getColumnIndex(MESSAGE_DATE)))));
				
				chItemList.add(chItem);
			}
		}
		catch (SQLException e)
		{
			Log.e(TAG, e.toString());
			return null;
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
			if (db != null)
			{
				db.close();
			}
		}
		return chItemList;
	}
	
	
	/**
	 * Removes every CHAT row for each listed peer address, one delete per entry; an empty list
	 * deletes nothing, and per-address counts are not reported.
	 */
	public void deleteHistoryMessages(List<String> items){
		
		SQLiteDatabase db = getWritableDatabase();
		
		if(items.size()>0){
			for (String item: items) {
		        String where = PEER_ADDRESS + " = ?";
		        db.delete(TBL_CHAT, where, new String[] { String.valueOf(item) });
		    }
		}
		
		
	}

}
