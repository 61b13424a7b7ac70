/*
 * Shows saved expenses as one list row per distinct date plus a final trip-total row, reading
 * everything through ExpenseHelper on each call rather than from the ArrayAdapter's own item list.
 * getCount queries the number of dates and stores it in count. getView compares the position
 * against that stored count to pick the total row; otherwise it re-queries that day's expenses and
 * fills the meals, transportation and misc sections, summing them into a day total. Adding,
 * removing or toggling edit mode writes to the database or the flag, then calls
 * notifyDataSetChanged so the list asks for counts and views again.
 */
package com.calrirex.airportlife.activities.home.expensetracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrirex.airportlife.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

// An array adapter that is used to represent the expenses that have been incurred during the trip.
public class ExpenseListAdapter extends ArrayAdapter<Expense> 
{
	/*
	 * Static constants related to the ExpenseListAdapter.
	 */
	
	// Number format for currency data.
	private static NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
	
	// Used to determine the last cell.
	private static String totalTag = "TOTAL";
	
	// The ExpenseHelper object interacting with map and database.
	ExpenseHelper helper;

	// Whether or not the list is currently in edit mode.
	boolean isEditing;
	
	// Number of distinct expense days; the trip total cell sits at this position.
	int count;

	/*
	 * Standardized constructor.
	 */
	public ExpenseListAdapter(Context ctx) 
	{
		// Resource id 0 is passed because getView inflates its own layouts and never uses the
		// ArrayAdapter default view.
		super(ctx, 0);
		helper = new ExpenseHelper(ctx);
	}
	
	@Override
	public void add(Expense expense) 
	{
		// Saves to the database instead of the ArrayAdapter list; the next getCount and getView
		// calls read the new row back.
		helper.addNewExpense(expense);
		notifyDataSetChanged();
	}
	
	@Override
	public void remove(Expense expense) 
	{
		// Deletes through the helper, which ignores expenses whose id is not positive.
		helper.deleteExpense(expense);
		notifyDataSetChanged();
	}

	/*
	 * Get the state of edit mode.
	 */
	public boolean isEditing() 
	{
		return isEditing;
	}

	/*
	 * Set the state of edit mode.
	 */
	public void setEditing(boolean editing) 
	{
		isEditing = editing;
		notifyDataSetChanged();
	}
	
	public String dayAtIndex(int index)
	{
		// Each call runs a fresh distinct-date query. The index follows its newest-first order, so
		// position 0 is the latest date.
		Cursor cursor = helper.getExpenseDates();
		cursor.moveToPosition(index);
		String date = cursor.getString(0);
		cursor.close();
		return date;
	}
	
	public SortedMap<ExpenseCategory, List<Expense>> getSortedExpensesForDay(String day)
	{
		// Groups a day's expenses by category, with keys in the natural order of the category enum
		// and each list keeping the query's row order.
		SortedMap<ExpenseCategory, List<Expense>> results = new TreeMap<ExpenseCategory, List<Expense>>();
		List<Expense> expenses = getExpensesForDay(day);
		for (Expense e : expenses)
		{
			if (!results.containsKey(e.getCategory()))
			{
				results.put(e.getCategory(), new LinkedList<Expense>());
			}
			results.get(e.getCategory()).add(e);
		}
		return results;
	}

	public List<Expense> getExpensesForDay(String day)
	{
		return parseCursor(helper.getAllExpenseByDate(day));
	}
	
	public int getDayCount() 
	{
		Cursor cursor = helper.getExpenseDates();
		// Stored in count so getView can tell which position is the trip-total row.
		count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	@Override
	public int getCount()
	{
		// Adds one position for the trip total. With 3 distinct dates this returns 4: positions 0
		// to 2 are days and 3 is the total.
		return getDayCount()+1;
	}
	
	private void initializeCell(View cell, String title, double amount, Expense expense)
	{
		TextView tvExpenseTitle = (TextView) cell.findViewById(R.id.tvExpenseTitle);
		TextView tvExpenseValue = (TextView) cell.findViewById(R.id.tvExpenseValue);
		Button btnDelete = (Button) cell.findViewById(R.id.btnDelete);
		
		tvExpenseTitle.setText(title);
		tvExpenseValue.setText(numberFormat.format(amount));
		
		// Only a real expense in edit mode gets a delete button; total cells pass null and keep it
		// hidden.
		if (expense != null && isEditing) {
			CellLongClickListener listener = new CellLongClickListener(expense);
			btnDelete.setOnClickListener(listener);
			btnDelete.setVisibility(View.VISIBLE);
		} else {
			btnDelete.setVisibility(View.GONE);
		}
	}
	
	private double initializeLayoutForItems(LayoutInflater inflater,
			TextView tvHeader, LinearLayout lvItems, List<Expense> items,
			ExpenseCategory category) 
	{
		List<Expense> filtered = new LinkedList<Expense>();
		for (int i = 0; i < items.size(); i++) 
		{
			if (items.get(i).getCategory() == category) 
			{
				filtered.add(items.get(i));
			}
		}
		
		// Clear out any children left over from a recycled view.
		lvItems.removeAllViews();
		
		double total;
		
		// Worked example: meal expenses of 12.50 and 7.50 add two plain cells and a bold total
		// cell showing 20.00, and 20.0 is returned toward the day total. A category with no items
		// hides its header and adds 0.
		if (filtered.size() > 0) 
		{
			tvHeader.setVisibility(View.VISIBLE);
			tvHeader.setText(category.getName());
			
			total = 0;
			for (Expense e : filtered) 
			{
				total += e.getAmount();
				View cell = inflater.inflate(R.layout.expensetracker_cell_subcell_plain, null);
				initializeCell(cell, e.getDescription(), e.getAmount(), e);
				lvItems.addView(cell);
			}
			
			View totalCell = inflater.inflate(R.layout.expensetracker_cell_subcell_bold, null);
			initializeCell(totalCell, category.getName() + " Total:",  total, null);
			lvItems.addView(totalCell);
		} 
		else 
		{
			tvHeader.setVisibility(View.GONE);
			total = 0.0;
		}
		
		return total;
	}
	
	private List<Expense> parseCursor(Cursor cursor)
	{
		// Converts every row and then closes the cursor, so the caller must not reuse it.
		List<Expense> expenses = new ArrayList<Expense>(cursor.getCount());
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			expenses.add(helper.getExpenseFromCursor(cursor));
			cursor.moveToNext();
		}
		
		cursor.close();
		return expenses;
	}
	
	private View getTotalView()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		View v = inflater.inflate(R.layout.expensetracker_cell_trip_total, null);
		// The tag marks this view so getView does not reuse it as a day row when the list recycles
		// it.
		v.setTag(totalTag);
		
		LinearLayout tripTotal = (LinearLayout) v.findViewById(R.id.lvTripTotal);
		initializeCell(tripTotal, 
			getContext().getString(R.string.expense_trip_total_title), 
			helper.getTotalExpenseAmount(), null);
		
		return v;
	}
	
	@Override
	public View getView(int pos, View main, ViewGroup group)
	{
		View result;
		
		// Relies on count having been set by an earlier getCount call; a position equal to the
		// number of dates is the trip-total row.
		if (pos == count)
		{
			result = getTotalView();
		}
		else
		{
			String date = dayAtIndex(pos);
		
			List<Expense> expenses = getExpensesForDay(date);
	
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
	
			// A recycled trip-total view lacks the day layout's child views, so a fresh day layout
			// is inflated instead. The reference comparison matches the same static string that
			// getTotalView sets as the tag.
			if (main == null || main.getTag() == totalTag)
			{
				main = inflater.inflate(R.layout.expensetracker_cell_for_date, null);
			}
			
			// Get header/text views from layout.
			TextView tvDate = (TextView) main.findViewById(R.id.tvDate);
			TextView tvMeals = (TextView) main.findViewById(R.id.tvMealsTitle);
			TextView tvTransportation = (TextView) main
					.findViewById(R.id.tvTransportationTitle);
			TextView tvMisc = (TextView) main.findViewById(R.id.tvMiscTitle);
	
			// Get linear layouts from parent layout.
			LinearLayout lvMeals = (LinearLayout) main
					.findViewById(R.id.lvMealsItems);
			LinearLayout lvTransportation = (LinearLayout) main
					.findViewById(R.id.lvTransportItems);
			LinearLayout lvMisc = (LinearLayout) main
					.findViewById(R.id.lvMiscItems);
			LinearLayout lvDayTotal = (LinearLayout) main
					.findViewById(R.id.lvDayTotal);
	
			// Set header data.
			tvDate.setText(date);
	
			// Each section's returned total is added here, so the day total equals the sum of the
			// three category totals.
			double sum = 0.0;
	
			// Fill each section/category.
			sum += initializeLayoutForItems(inflater, tvMeals, lvMeals,
					expenses, ExpenseCategory.MEALS);
			sum += initializeLayoutForItems(inflater, tvTransportation,
					lvTransportation, expenses, ExpenseCategory.TRANSPORTATION);
			sum += initializeLayoutForItems(inflater, tvMisc, lvMisc, expenses,
					ExpenseCategory.MISC);
	
			initializeCell(lvDayTotal, "Day Total: ", sum, null);
			
			result = main;
		}
		
		return result;
	}
	
	/*
	 * Class used as a click listener.
	 */
	private class CellLongClickListener implements View.OnLongClickListener, View.OnClickListener
	{
		// Associated expense that will be affected by this listener.
		Expense associated;
		
		// Standardized constructor.
		public CellLongClickListener(Expense ex)
		{
			associated = ex;
		}
		
		/**
		 * A long click asks for confirmation in a dialog before removing the expense.
		 */
		@Override
		public boolean onLongClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					remove(associated);
				}
			});
			builder.create().show();
			return true;
		}

		@Override
		public void onClick(View v) {
			// The delete button registers only this click handler, so pressing it removes the
			// expense with no confirmation.
			remove(associated);
		}
	}
}
