package com.calrirex.airportlife.activities.home.expensetracker;

// Represents an expense item that has been incurred during a trip.
// This is the model class for the adapter. It is essentially a simple container.
public class Expense
{
	// The category of this expense.
	protected ExpenseCategory		mExpenseCategory;
	
	// The date of this expense.
	protected String			mExpenseDate;
	
	// The amount of this expense.
	protected float				mExpenseAmount;
	
	// The description of this expense.
	protected String			mExpenseDescription;
	
	// The id of this expense. This will be -1 if it is not associated with an item
	// in the database.
	protected long				mId;
	
	// Standard constructor.
	public Expense(String pExpenseDate, int pExpenseCategory, float pExpenseAmount, String pExpenseDescription)
	{
		mExpenseDate = pExpenseDate;
		
		// Category codes are 0 for meals, 1 for transportation; any other value, including
		// negatives, becomes MISC.
		switch(pExpenseCategory)
		{
			case 0:
				mExpenseCategory = ExpenseCategory.MEALS;
				break;
			case 1:
				mExpenseCategory = ExpenseCategory.TRANSPORTATION;
				break;
			default:
				mExpenseCategory = ExpenseCategory.MISC;
				break;
		}
		
		mExpenseAmount = pExpenseAmount;
		
		mExpenseDescription = pExpenseDescription; 
		
		// -1 marks an expense that has no database row yet.
		mId = -1;
	}

	// Construct the expense with a known database id.
	public Expense(String pExpenseDate, int pExpenseCategory, float pExpenseAmount, String pExpenseDescription, long pId) 
	{
		mExpenseDate = pExpenseDate;
		switch(pExpenseCategory)
		{
			case 0:
				mExpenseCategory = ExpenseCategory.MEALS;
				break;
			case 1:
				mExpenseCategory = ExpenseCategory.TRANSPORTATION;
				break;
			default:
				mExpenseCategory = ExpenseCategory.MISC;
				break;
		}
		mExpenseAmount = pExpenseAmount;
		mExpenseDescription = pExpenseDescription; 
		mId = pId;
	}

	// Set the id.
	public void setId(long pId) 
	{
		mId = pId;
	}

	// Get the expense category of this item.
	public ExpenseCategory getCategory()
	{
		return mExpenseCategory;
	}

	// Get the expense date of this item.
	public String getDate()
	{
		return mExpenseDate;
	}

	// Get the expense amount of this item.
	public float getAmount()
	{
		return mExpenseAmount;
	}

	// Get the expense description of this item.
	public String getDescription()
	{
		return mExpenseDescription;
	}
	
	/**
	 * Inverse of the constructor mapping: MEALS 0, TRANSPORTATION 1, everything else 2, so MISC
	 * round-trips as 2.
	 */
	public static int getCategoryInt(ExpenseCategory category)
	{
		int result;
		switch(category)
		{
			case MEALS:
				result = 0;
				break;
			case TRANSPORTATION:
				result = 1;
				break;
			default:
				result = 2;
		}
		
		return result;
	}
	
	/**
	 * Same mapping as the static version, applied to this expense; this is the value stored in the
	 * Category column.
	 */
	public int getCategoryInt()
	{
		int result;
		switch(mExpenseCategory)
		{
			case MEALS:
				result = 0;
				break;
			case TRANSPORTATION:
				result = 1;
				break;
			default:
				result = 2;
		}
		
		return result;
	}
	
	// Get the ID.
	public long getId() 
	{
		return mId;
	}

	// Set the expense date.
	public void setDate(String date) 
	{
		mExpenseDate = date;
	}

	// Set the category for the expense.
	public void setCategory(int pExpenseCategoryId)
	{
		switch(pExpenseCategoryId)
		{
			case 0:
				mExpenseCategory = ExpenseCategory.MEALS;
				break;
			case 1:
				mExpenseCategory = ExpenseCategory.TRANSPORTATION;
				break;
			default:
				mExpenseCategory = ExpenseCategory.MISC;
				break;
		}
	}

	// Set the expense amount.
	public void setAmount(Float amount) 
	{
		// Unboxing a null Float here throws NullPointerException.
		mExpenseAmount = amount;
	}

	// Set the description.
	public void setDescription(String description) 
	{
		mExpenseDescription = description;
	}
}
