package com.calrirex.airportlife.activities.home.expensetracker;

// The categories an expense can be filed under, in the order the tracker lists them.
public enum ExpenseCategory
{
	MEALS("Meals"),
	TRANSPORTATION("Transportation"),
	MISC("Misc");
	
	// The title shown for the category.
	private final String mName;
	
	private ExpenseCategory(String name)
	{
		mName = name;
	}
	
	/**
	 * The title given at declaration, for example "Misc" for MISC.
	 */
	public String getName()
	{
		return mName;
	}
}
