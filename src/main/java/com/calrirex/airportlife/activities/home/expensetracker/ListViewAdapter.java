package com.calrirex.airportlife.activities.home.expensetracker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/*
 * An adapter that shows a list of string resources in a ListView.
 */ 
public class ListViewAdapter extends BaseAdapter 
{
	private Context mContext;
	
	// These parameters are used to layout the items in getView().
	int[] mItemIds;
	int mTextViewResourceId;
	int mLayoutResource;
	LayoutInflater mLayoutInflater;

	public ListViewAdapter(Context pContext, int pResource, int pTextViewResourceId, int[] pItemIds) 
	{
		mContext = pContext;
		
		mLayoutInflater = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mItemIds = pItemIds;
		mLayoutResource = pResource;
		mTextViewResourceId = pTextViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// Initialize the view to return.
		View viewToReturn = mLayoutInflater.inflate(mLayoutResource, null, false);
		
		// Get the corresponding text view resource.
		TextView mTextView = (TextView) viewToReturn.findViewById(mTextViewResourceId);
		
		// Add the corresponding string to the text view.
		mTextView.setText(mContext.getString(getItem(position)));
		
		return viewToReturn;
	}

	@Override
	public int getCount() 
	{
		// One row for each string resource id passed in.
		return mItemIds.length;
	}

	@Override
	public Integer getItem(int position) 
	{
		return mItemIds[position];
	}

	@Override
	public long getItemId(int position)
	{
		// Row ids are the positions themselves.
		return position;
	}
}
