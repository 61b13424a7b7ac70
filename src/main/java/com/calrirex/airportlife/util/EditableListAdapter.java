/*
 * Array adapter whose rows come from a caller-supplied layout, with a delete button that is
 * visible only in editing mode. The Delegate fills each row in configureView and receives the
 * row's item through onRowDelete when its delete button is tapped. The item is carried in the
 * button's tag, which getView sets and onClick reads.
 */
package com.calrirex.airportlife.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class EditableListAdapter<T> extends ArrayAdapter<T> implements View.OnClickListener {
	
	public interface Delegate<T> {
		public void onRowDelete(T object);
		public void configureView(View v, T object);
	}
	
	private boolean _editing = false;
	private Delegate<T> _delegate = null;
	private Context _ctx = null;
	private int _layoutId;
	private int _deleteButtonId;
    
	public EditableListAdapter(Context context, int layout, int deleteButtonId, List<T> objects, Delegate<T> delegate) {
    	// A null list becomes an empty LinkedList, so the adapter always has a backing list.
    	super(context, layout, (objects == null ? new LinkedList<T>() : objects));
    	_ctx = context;
    	_delegate = delegate;
    	_layoutId = layout;
    	_deleteButtonId = deleteButtonId;
    	
    }
	
	@Override
	public void addAll(Collection<? extends T> collection) {
		if ((collection != null) && !collection.isEmpty()) {
			for (T e : collection) {
				add(e);
			}
			notifyDataSetChanged();
		}
	}
    
    /**
     * Triggers a redraw so every visible row updates its delete button.
     */
    public void setEditing(boolean e) {
    	_editing = e;
    	notifyDataSetChanged();
    }
    
    public boolean isEditing() {
    	return _editing;
    }

	@SuppressWarnings("unchecked")
	@Override
	public void onClick(View v) {
		// The tag is the item that getView placed on this button, so the delete applies to the row
		// that was tapped.
		T t = (T)v.getTag();
		_delegate.onRowDelete(t);
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup p) {
        View mView = convertView;
        if (mView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) _ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = layoutInflater.inflate(_layoutId, null);
        }
        T t = getItem(position);
        mView.setTag(t);
        Button delBtn = (Button)mView.findViewById(_deleteButtonId);
        delBtn.setOnClickListener(this);
        delBtn.setTag(t);
        
        if (_editing) {
        	delBtn.setVisibility(View.VISIBLE);
        } else {
        	// INVISIBLE rather than GONE keeps the button's space, so the row layout does not
        	// shift when editing is toggled.
        	delBtn.setVisibility(View.INVISIBLE);
        }
        
        // Runs last, so the delegate can override the defaults set above on the recycled view.
        _delegate.configureView(mView, t);
        
        return mView;
    }

}
