/*
 * Wraps an ExpenseDBHelper that the constructor opens, turning Expense objects into row inserts,
 * updates and deletes, and turning cursor rows back into Expense objects. The day and category
 * queries return cursors moved to their first row when non-empty, and the caller must close them.
 * The total queries return a summed amount as a float. The database stays open until onDestroy
 * closes it, so the other calls belong between construction and onDestroy.
 */
package com.calrirex.airportlife.activities.home.expensetracker;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class ExpenseHelper
{
	Context mContext;
	
	ExpenseDBHelper mExpenseDB;
	
	/**
	 * Holds the expenses read at construction, keyed by date string, so a later row with the same
	 * date replaces an earlier one in this map.
	 */
	HashMap<String, Expense> mExpenses;
	
	public ExpenseHelper(Context pContext)
	{
		mContext = pContext;
		
		mExpenses = new HashMap<String, Expense>();
		
		mExpenseDB = new ExpenseDBHelper(mContext);
		// The database must be open before readAllExpenseFromDB runs, because the read goes
		// through this connection.
		mExpenseDB.open();
		
		readAllExpenseFromDB();
	}
	
	private void readAllExpenseFromDB() 
	{
		Cursor cursor = mExpenseDB.getAllExpense();
		cursor.moveToFirst();
		while(!cursor.isAfterLast())
		{
			Expense mExpense = getExpenseFromCursor(cursor);
			mExpenses.put(mExpense.getDate(), mExpense);
			cursor.moveToNext();
		}
		cursor.close();
	}

	public void onDestroy()
	{
		mExpenseDB.close();
	}
	
	public ArrayList<Expense> getAllExpenseByCategory()
	{
		return null;
	}

	public long addNewExpense(Expense pExpense) 
	{
		// The category enum is stored as its integer code (0, 1 or 2). The returned value is the
		// new row id, and the Expense's own id is not changed here.
		return mExpenseDB.addExpense(pExpense.getDate(), pExpense.getCategoryInt(), pExpense.getAmount(), pExpense.getDescription());
	}

	public void getExpenseId(Expense pExpense)
	{
		
	}

	public void deleteExpense(Expense mExpense) 
	{
		// Only saved expenses reach the database; an Expense built without an id carries -1 and is
		// skipped.
		if(mExpense.getId() > 0)
		{
			deleteExpense(mExpense.getId());
		}
	}
	
	public void deleteExpense(long pExpenseId)
	{
		mExpenseDB.removeExpense(pExpenseId);
	}

	public Expense getExpenseFromCursor(Cursor cursor) 
	{
		// Returns null for an empty cursor or one not positioned on a row, so only a positioned
		// cursor is read.
		if(cursor.getCount() == 0 || cursor.isAfterLast() || cursor.isBeforeFirst())
		{
			return null;
		}
		else
		{
			// Column 0 is read as the id because each query here either lists _id first or selects
			// all columns, and the table is created with _id as its first column.
			return new Expense(
					cursor.getString(cursor.getColumnIndex(ExpenseDBHelper.EXPENSE_DATE_KEY)),
					cursor.getInt(cursor.getColumnIndex(ExpenseDBHelper.EXPENSE_CATEGORY_KEY)),
					cursor.getFloat(cursor.getColumnIndex(ExpenseDBHelper.EXPENSE_AMOUNT_KEY)),
					cursor.getString(cursor.getColumnIndex(ExpenseDBHelper.EXPENSE_DESCRIPTION_KEY)),
					cursor.getLong(0));
		}
	}

	public Expense getExpense(long itemId) 
	{
		Cursor cursor = mExpenseDB.getExpense(itemId);
		Expense e = getExpenseFromCursor(cursor);
		cursor.close();
		return e;
	}
	
	public Cursor getExpenseDates()
	{
		// Returns distinct dates, newest first by text ordering; the adapter uses this row order
		// as its list positions.
		Cursor c = mExpenseDB.mDb.query(true, ExpenseDBHelper.EXPENSE_TABLE,
				new String[] { ExpenseDBHelper.EXPENSE_DATE_KEY },
				null, null, null, null,
				ExpenseDBHelper.EXPENSE_DATE_KEY + " DESC", null);
		
		if(c.getCount() > 0)
		{
			c.moveToFirst();
		}
		
		return c;
	}
	
	public Cursor getAllExpenseByDate(String date)
	{
		// The date is passed as a bound argument, and rows come back ordered by category code, so
		// meals (0) come before transportation (1) and misc (2).
		Cursor c = mExpenseDB.mDb.query(ExpenseDBHelper.EXPENSE_TABLE,
				null,
				ExpenseDBHelper.EXPENSE_DATE_KEY + "=?",
				new String[] { String.valueOf(date) }, null, null,
				ExpenseDBHelper.EXPENSE_CATEGORY_KEY);
		
		if(c.getCount() > 0)
		{
			c.moveToFirst();
		}
		
		return c;
	}
	
	public float getTotalExpensesByDate(String date)
	{
		// Sums the amounts for one date. The last argument orders the rows rather than grouping
		// them, so the aggregate yields a single summed row.
		Cursor c = mExpenseDB.mDb.query(ExpenseDBHelper.EXPENSE_TABLE,
				new String[] { "SUM (" + ExpenseDBHelper.EXPENSE_AMOUNT_KEY + ")" },
				ExpenseDBHelper.EXPENSE_DATE_KEY + "=?",
				new String[] { String.valueOf(date) },
				null,
				null,
				ExpenseDBHelper.EXPENSE_CATEGORY_KEY);

		float result = 0.0f;
		if(c.getCount() > 0)
		{
			c.moveToFirst();
			result = c.getFloat(0);
			c.close();
		}
		
		return result;
	}

	public void editExpense(Expense pExpense) 
	{
		long id = pExpense.getId();
		mExpenseDB.updateExpense(id, 
				pExpense.getDate(),
				pExpense.getCategoryInt(),
				pExpense.getAmount(),
				pExpense.getDescription());
	}
	
	public float getTotalExpenseAmount()
	{
		Cursor c =  mExpenseDB.mDb.query(ExpenseDBHelper.EXPENSE_TABLE, 
				new String[]{"SUM (" + ExpenseDBHelper.EXPENSE_AMOUNT_KEY + ")"}, 
				null, null, null, null, ExpenseDBHelper.EXPENSE_CATEGORY_KEY);
		
		float result = 0.0f;
		if(c.getCount() > 0)
		{
			c.moveToFirst();
			result = c.getFloat(0);
			c.close();
		}
		return result;
	}

	public Cursor getAllExpenseByDateAndCategoryId(String date,	
			int category) 
	{
		Cursor c = mExpenseDB.mDb.query(ExpenseDBHelper.EXPENSE_TABLE, 
				null, ExpenseDBHelper.EXPENSE_DATE_KEY + " = ? AND " + ExpenseDBHelper.EXPENSE_CATEGORY_KEY + " = " + category,
				new String[] { String.valueOf(date) }, null, null, null);
		
		if(c.getCount() > 0)
		{
			c.moveToFirst();
		}
		return c;
	}

	public float getTotalExpensesByDateAndCategory(String date,
			int categoryInt) 
	{
		Cursor c = mExpenseDB.mDb.query(ExpenseDBHelper.EXPENSE_TABLE,
				new String[] { "SUM (" + ExpenseDBHelper.EXPENSE_AMOUNT_KEY + ")" },
				ExpenseDBHelper.EXPENSE_DATE_KEY + "=? AND " + ExpenseDBHelper.EXPENSE_CATEGORY_KEY + "=" + categoryInt,
				new String[] { String.valueOf(date) },
				null,
				null,
				ExpenseDBHelper.EXPENSE_CATEGORY_KEY);

		float result = 0.0f;
		if(c.getCount() > 0)
		{
			c.moveToFirst();
			result = c.getFloat(0);
			c.close();
		}
		
		return result;
	}
}
