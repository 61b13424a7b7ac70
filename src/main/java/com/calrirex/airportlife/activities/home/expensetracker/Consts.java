package com.calrirex.airportlife.activities.home.expensetracker;

import android.content.Context;
import android.support.v4.app.Fragment;

/*
 * The Consts class is a general use class that may be used to define functionality that is 
 * shared by more than a single class in the package.
 */ 
public class Consts
{
	/*
	 * A navigation list item that pairs a string resource with the fragment it starts.
	 */ 
	public class NavigationListItem
	{
		// Holds the corresponding string resource id that will be shown to the user.
		private int mStringResourceId;
		
		// The context that is to be used.
		private Context mContext;
		
		// The fragment that is to be started.
		private Class<? extends Fragment> mFragmentToStart;
		
		/*
		 * Construct the NavigationListItem
		 */
		public NavigationListItem(Context pContext, final int pStringResourceId, final Class<? extends Fragment> pFragmentToStart)
		{
			// Keeps the context for later string lookups, so the item must not outlive it.
			mContext = pContext;
			mStringResourceId = pStringResourceId;
			mFragmentToStart = pFragmentToStart;
		}
		
		/*
		 * Override the to string method to return the string that this is showing.
		 */
		@Override
		public String toString()
		{
			// The string is resolved on every call, so it follows the current locale of the
			// context; an adapter showing this item calls toString for its label.
			return mContext.getString(mStringResourceId);
		}
		
		/*
		 * Get the fragment.
		 */
		public Class<? extends Fragment> getFragment()
		{
			return mFragmentToStart;
		}
	}
}
