package com.calrirex.airportlife.activities.home.expensetracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/*
 * The ExpenseDBHelper for interfacing with the database.
 */ 
public class ExpenseDBHelper 
{
	/*
	 * The constants for the SQLite database.
	 */
	// Define the primary key for this table.
	public static final String EXPENSE_ROW_ID = "_id";		// Key for ListView Adapter

	// Define the name of this table.
	public static final String EXPENSE_TABLE = "Expense";
	
	// Define the columns for this table.
	public static final String EXPENSE_DATE_KEY = "Date";
	public static final String EXPENSE_CATEGORY_KEY = "Category";
	public static final String EXPENSE_AMOUNT_KEY = "Amount";
	public static final String EXPENSE_DESCRIPTION_KEY = "Description";
	
	/*
	 * Values for when retrieving data from the database.
	 */
	// Column indexes of the data columns in the query results.
	protected static final int EXPENSE_DATE_COLUMN = 1;
	/**
	 * A query with a different projection order makes these indexes point at the wrong columns.
	 */
	protected static final int EXPENSE_CATEGORY_COLUMN = 2;
	protected static final int EXPENSE_AMOUNT_COLUMN = 3;
	protected static final int EXPENSE_DESCRIPTION_COLUMN = 4;
	
	/*
	 * Constants describing the database name, the version and the table.
	 */ 
	private static final int DATABASE_VERSION = 1;
	/**
	 * Changing DATABASE_VERSION triggers onUpgrade, which drops the table.
	 */
	private static final String DATABASE_NAME = "ExpenseDBDb.db";
	private static final String DATABASE_EXPENSE_CREATE =
			"create table " + EXPENSE_TABLE + " (" + EXPENSE_ROW_ID + " " + "integer primary key autoincrement" + ", "  
					+ EXPENSE_DATE_KEY + " text  " + ", " + EXPENSE_CATEGORY_KEY + " integer  " + ", " 
					+ EXPENSE_AMOUNT_KEY + " float  " + ", " + EXPENSE_DESCRIPTION_KEY + " text  " + ");";
	
	// Debug tag used in the program.
	private static final String TAG = "ExpenseDBHelper";

	/*
	 * Open helper that creates and upgrades the expense table.
	 */ 
	private static class MyDbHelper extends SQLiteOpenHelper 
	{
		public MyDbHelper(Context context, 
				String name,
				SQLiteDatabase.CursorFactory factory, 
				int version) 
		{
			super(context, name, factory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			db.execSQL(DATABASE_EXPENSE_CREATE);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			// Any version change discards every stored expense and recreates an empty table.
			Log.w(TAG, "Upgrading from version " + oldVersion + " to " 
					+ newVersion + ", which will destroy all old data");
			// The table is dropped before onCreate so the create statement does not fail on an
			// existing table.
			db.execSQL("DROP TABLE IF EXISTS " + EXPENSE_TABLE + ";");
			onCreate(db);
		}
	}
	
	// Member variables.
	private final Context mContext; 
	
	private MyDbHelper mDbHelper;
	protected SQLiteDatabase mDb;
	
	// Construct the helper.
	public ExpenseDBHelper(Context ctx) 
	{
		this.mContext = ctx;
		mDbHelper = new MyDbHelper(mContext, DATABASE_NAME, 
				null, DATABASE_VERSION);
	}
	
   	/*********************************************************
    * Open and Close Operations
    *********************************************************/
	// Open the helper.
	public ExpenseDBHelper open() throws SQLException 
	{
		// Must be called before any other method, since they all use mDb; close before open throws
		// NullPointerException.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}
	
	// Close the helper.
	public void close() 
	{
		mDb.close();
	}

   	/*********************************************************
    * Insert and update operations
    *********************************************************/
	/*
	 * Add a new expense item to this trip.
	 */
	public long addExpense(String Date, Integer Category, Float Amount, String Description) 
	{
		// Create a new row of values to insert.
		ContentValues newItemValues = new ContentValues();
		
		// Assign these values for a new expense.
		newItemValues.put(EXPENSE_DATE_KEY, Date);
		// Null boxed values are stored as SQL NULL rather than throwing.
		newItemValues.put(EXPENSE_CATEGORY_KEY, Category);
		newItemValues.put(EXPENSE_AMOUNT_KEY, Amount);
		newItemValues.put(EXPENSE_DESCRIPTION_KEY, Description);
		
		// Insert the elements and return the unique id.
		return mDb.insert(EXPENSE_TABLE, null, newItemValues);
	}

	/*
	 * Update an expense item in the ExpenseTracker with the given index.
	 */
	public long updateExpense(long rowIndex, String Date, Integer Category, 
			Float Amount, String Description) 
	{
		// Initialize a string that will identify the row that is to be updated.
		String where = EXPENSE_ROW_ID + " = " + rowIndex;
		
		// Create a new set of ContentValues for the row to go in.
		ContentValues newItemValues = new ContentValues();
		
		// Assign the new values of the expense.
		newItemValues.put(EXPENSE_DATE_KEY, Date);
		newItemValues.put(EXPENSE_CATEGORY_KEY, Category);
		newItemValues.put(EXPENSE_AMOUNT_KEY, Amount);
		newItemValues.put(EXPENSE_DESCRIPTION_KEY, Description);
		
		// Update the row and return the number of rows affected.
		return mDb.update(EXPENSE_TABLE, newItemValues, where, null);
	}

   	/*********************************************************
    * Deletion Operations
    *********************************************************/
	/*
	 * Remove an expense item with the given row index.
	 */
	public boolean removeExpense(Long rowIndex) {
		// Assign the string identifier for the row.
		String where = EXPENSE_ROW_ID + " = " + rowIndex;

		// Attempt to delete the row.
		return mDb.delete(EXPENSE_TABLE, where, null) > 0;
	}

	/**
	 * Deletes every row; returns false when the table was already empty.
	 */
	public boolean removeAllExpense() {
		return mDb.delete(EXPENSE_TABLE, null, null) > 0;
	}

   	/*********************************************************
    * Retrieval operations
    *********************************************************/
	/*
	 * Retrieve all of the expense datas, returning a cursor to the result set.
	 */
	public Cursor getAllExpense() {
		
		// Query the database, returning the set of all expenses.
		return mDb.query(EXPENSE_TABLE, 
				new String[] { EXPENSE_ROW_ID, EXPENSE_DATE_KEY, EXPENSE_CATEGORY_KEY, 
				EXPENSE_AMOUNT_KEY, EXPENSE_DESCRIPTION_KEY}, 
				null, null, null, null, null);
	}

	/*
	 * Get the values for a single expense item with the given id.
	 */
	public Cursor getExpense(long rowIndex) {
		// Specify the row to return, using the row index.
		String where = EXPENSE_ROW_ID + " = " + rowIndex;

		// Create a cursor that will point to the found expense item.
		Cursor res = mDb.query(EXPENSE_TABLE, 
				new String[] { EXPENSE_ROW_ID, EXPENSE_DATE_KEY, EXPENSE_CATEGORY_KEY, 
				EXPENSE_AMOUNT_KEY, EXPENSE_DESCRIPTION_KEY}, 
				where, null, null, null, null);
		// Positions the cursor on the single matching row; with no match the cursor is after the
		// last row and callers must check.
		if (res != null) {
			res.moveToFirst();
		}
		return res;
	}
}
