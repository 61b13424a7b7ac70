package com.calrirex.airportlife.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.calrirex.airportlife.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**  
 * A composite list view adapter that organizes its members into sections. Within each section, data 
 * can be filtered via an EditText. Each section is managed by its own sub adapter.
 *  
 * It produces a view that looks something like this
 * ----------------------------------------------
 * | Search [EditText    ] <Button>             |
 * ----------------------------------------------
 * ----------------------------------------------
 * | A a longer item                   [Button] |
 * ----------------------------------------------
 * | Member item                       [Button] |
 * ----------------------------------------------
 * ----------------------------------------------
 * | B banana item                     [Button] |
 * -----------------------------------------------
 * etc......
 * 
 * To prevent a master adapter from needing to know about and actually propagate calls to sections, this uses a 
 * merged adapter (cwac.merge).
 * 
 * NOTES:
 * EditText needs to have the id R.id.etSearch
 * ImageButton needs to have id R.id.ibSearchIcon
 * 
 * @param <T> The generic object that you will be dealing with in the Delegate callbacks
 */
public class AlphabeticalSearchMergeAdapter<T> extends MergeAdapter implements View.OnClickListener {
	/////////////////////////////////////////////////////////////////////
	//// CONSTRUCTOR ////////////////////////////////////////////////////
	public AlphabeticalSearchMergeAdapter(Context ctx, ListView lv, int layoutId, List<T> sectionData, Delegate<T> delegate, View searchView) {
		this._ctx = ctx;
		this._layoutId = layoutId;
		this._delegate = delegate;
		this._listView = lv;
		
		// sort data into sections
		// the _ctx needs to have already been set before you call this
		this.sortSections(sectionData);
		
		// this search view contains the EditText search and the button which we 
		// want to hook up to stuff
		this.inflateSearchView(searchView);

		lv.setTextFilterEnabled(true);
		
		// Headers and adapters are added alternately, so each section occupies header + items in
		// the merged list. _adapters keeps the same order as _sections.
		for (String section : this._sections.keySet()) {
			View header = this._headerViews.get(section);
			List<T> items = this._sections.get(section);
			SubAdapter adapter = new SubAdapter(items, header);
			addView(header);
			addAdapter(adapter);
			this._adapters.add(adapter);
		}
		
		// attach this adapter to the ListView we were passed
		lv.setAdapter(this);
		
	}
	/////////////////////////////////////////////////////////////////////
	//// DELEGATE ///////////////////////////////////////////////////////
	
	// Callbacks for listview functionality
	public interface Delegate<T> {
		public boolean isInFilter(T object, CharSequence constraint);
		public String getSection(T object);
		public void configureView(View view, T object); 
	}
	
	/////////////////////////////////////////////////////////////////////
	//// INTERNAL VARS //////////////////////////////////////////////////
	// Sort data by sections 
	private SortedMap<String, List<T>> _sections = new TreeMap<String, List<T>>();

	// Header views for each section
	private SortedMap<String, View> _headerViews = new TreeMap<String, View>();
	
	// Individual section adapters
	private List<SubAdapter> _adapters = new LinkedList<SubAdapter>();

	// Delegate callbacks to perform various data mangling and associations
	private Delegate<T> _delegate = null;
	
	// Context
	private Context _ctx = null;
	
	// layout for each item 
	private int _layoutId = 0;
	
	// Search box
	private EditText searchBox;
	private ImageButton searchButton;
	private static final int searchBoxId = R.id.etSearch;
	private static final int searchButtonId = R.id.ibSearchIcon;
	
	// List View
	private ListView _listView;
	
	/////////////////////////////////////////////////////////////////////
	//// HELPER METHODS /////////////////////////////////////////////////
	private void inflateSearchView(View searchView) {
		this.searchBox = ((EditText) searchView.findViewById(searchBoxId));
		this.searchButton = (ImageButton)searchView.findViewById(searchButtonId);

		// Search box filtering
		// This filters each section adapter and jumps to the matching section
		this.searchBox.addTextChangedListener(new SearchBoxFilterer());
		
		// hide keyboard when the return key is pushed
		this.searchBox.setOnEditorActionListener(new HideOnReturnEditorActionListener(this._ctx));
		
		// set onClick Listener so the button hides the keyboard
		this.searchButton.setOnClickListener(this);		
		
	}

	/**
	 * The id is treated as the index inside the section's original list. Filtering does not change
	 * that list, so after filtering the index may not match the displayed row.
	 */
	public T getItemByPositionAndId(int position, long id) {
		int sec = getSectionForPosition(position);
		int index = (int)id;
		return (T)((List)_sections.values().toArray()[sec]).get(index);
	}
	
    /**
     * Walks the pieces, counting a header row before each non-empty section. It returns -1 when
     * the position lies past the last section.
     */
    public int getSectionForPosition(int position) {
        int section = 0;
        int count = 1;

        Iterator it = getPieces().iterator();
        
        while (it.hasNext()) {
        	ListAdapter piece = (ListAdapter)it.next();
        	
        	// This skips the header views so only sub adapters advance the section count.
        	if (!piece.getClass().isAssignableFrom(SubAdapter.class)) { 
        		continue; 
        	}
        	
            if (position - count < piece.getCount()) {
                return section;
            }

            count += (piece.getCount() == 0) ? 0 : (piece.getCount() + 1);
            section++;
        }

        return -1;
    }
    
    // position of a section's header: the items of all earlier sections plus one header per non-empty section
    public int getPositionForSection(int section) {
        int count = 0;
        // Clamping prevents an out-of-range section index from walking past the last adapter.
        int min = Math.min(section, _adapters.size());
        
        for (int i = 0; i < min; i++)
        {
        	ListAdapter adapter = _adapters.get(i);

            if (adapter.getCount() > 0)
            {
                count++;
            }

            count += adapter.getCount();
        }

        return count;
    }
    
	// hides keyboard
	public void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) this._ctx.getSystemService(Context.INPUT_METHOD_SERVICE);

		inputManager.hideSoftInputFromWindow(this.searchBox.getWindowToken(), 0);			
		inputManager.hideSoftInputFromWindow(this.searchBox.getApplicationWindowToken(), 0);
	}
	
	public void showKeyboard() {
		this.searchBox.requestFocus();
	}

	// default onClick
	public void onClick(View view) {
		if (view == this.searchButton) {
			this.hideKeyboard();
		}
	}

	
	// Sort data into sections based on the section names 
	private void sortSections(List<T> sectionData) {
		if (sectionData != null) {
			for (int i = 0; i < sectionData.size(); i++) {
				// get next object
				T item = sectionData.get(i);
				// get its section name
				String section = this._delegate.getSection(item);
				
				// see if we already have a section by that name
				if (!this._sections.containsKey(section)) {
					// no section in that map
					this._sections.put(section, new LinkedList<T>());

					// Header container is generic, doesn't do anything
					LayoutInflater inflater = (LayoutInflater) this._ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View header = inflater.inflate( R.layout.listview_header, null);
					
					TextView tv = (TextView)header.findViewById(R.id.tvTitle);
					tv.setText(section);
					
					this._headerViews.put(section, header);
				}
				
				// put this item into its section
				this._sections.get(section).add(item);
			}
		}	
	}
	
	
	
	/////////////////////////////////////////////////////////////////////
	//// NESTED CLASSES /////////////////////////////////////////////////
	
	
	// Adapter for a single section
	private class SubAdapter extends ArrayAdapter<T> {
		private final List<T> _items;
		private final View _headerView;
		
		public SubAdapter(List<T> objects, View headerView) {
			super(AlphabeticalSearchMergeAdapter.this._ctx, AlphabeticalSearchMergeAdapter.this._layoutId, objects);
			// The copy is the unfiltered source for every later filter pass. The base adapter's
			// list is cleared and refilled by publishResults, so it cannot serve as that source.
			this._items = new ArrayList<T>(objects);
			this._headerView = headerView;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) AlphabeticalSearchMergeAdapter.this._ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(AlphabeticalSearchMergeAdapter.this._layoutId, null);
			}
			
			AlphabeticalSearchMergeAdapter.this._delegate.configureView(convertView, this.getItem(position));
			
			return convertView;
		}
		
		@Override
		public Filter getFilter() {
			return new DelegateFilter();
		}
	
		private class DelegateFilter extends Filter {
			@Override
			protected Filter.FilterResults performFiltering(CharSequence constraint) {
				Filter.FilterResults results = new Filter.FilterResults();
				
				// The constraint is trimmed, so whitespace-only input acts as an empty filter and
				// restores all items.
				CharSequence sequence = constraint.toString().trim();
				
				if (sequence != null && sequence.length() != 0){
					List<T> containedItems = new LinkedList<T>();
					for (int i = 0; i < SubAdapter.this._items.size(); i++) {
						if (AlphabeticalSearchMergeAdapter.this._delegate.isInFilter(_items.get(i), sequence)) {
							containedItems.add(_items.get(i));
						}
					}

					
					results.values = containedItems;
					results.count = containedItems.size();
				} 
				else {
					results.values = _items;
					results.count = _items.size();
				}
	
				return results;
			}
	
			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				List<T> filtered = (List<T>) results.values;
	
				notifyDataSetInvalidated();

				SubAdapter.this.clear();

				for (int i = 0; i < filtered.size(); i++) {
					SubAdapter.this.add(filtered.get(i));
				}
							
				// Empty sections hide their header so no bare title is left in the list.
				if (filtered.size() == 0) {
					AlphabeticalSearchMergeAdapter.this.hideView(SubAdapter.this._headerView);
				} 
				else  {
					AlphabeticalSearchMergeAdapter.this.showView(SubAdapter.this._headerView);
				}
				
				notifyDataSetChanged();
			}
		}
	}
	
	private class SearchBoxFilterer implements TextWatcher {
		/**
		 * Scrolls to the section named by the first letter of the typed text, in upper case. For
		 * example, "bos" selects section "B" if present and non-empty. Empty text scrolls to the
		 * top.
		 */
		private void jumpToSection(String section) {
			if (section.length() > 0) { 
				String s = String.valueOf(Character.toUpperCase(section.charAt(0)));
				
				if (AlphabeticalSearchMergeAdapter.this._headerViews.containsKey(s)) {
					// The header's position in the key set equals the adapter's index, because
					// both follow the sorted section order.
					int headerIndex = Arrays.asList(AlphabeticalSearchMergeAdapter.this._headerViews.keySet().toArray()).indexOf(s);
					SubAdapter subAdapter = AlphabeticalSearchMergeAdapter.this._adapters.get(headerIndex);
					
					if (subAdapter.getCount() != 0) {
						int yIndex = AlphabeticalSearchMergeAdapter.this.getPositionForSection(headerIndex);
						AlphabeticalSearchMergeAdapter.this._listView.setSelection(yIndex);
						AlphabeticalSearchMergeAdapter.this._listView.scrollBy(0, 0);
					}
				}
			}
			else {
				AlphabeticalSearchMergeAdapter.this._listView.setSelection(0);
				AlphabeticalSearchMergeAdapter.this._listView.scrollBy(0, 0);
			}
		}

		public void afterTextChanged(final Editable s) {
			// This is filtering each sections individual adapter
			final String section = s.toString();
			
			// Filters run asynchronously, one per section. Jumping only after all have reported
			// keeps getPositionForSection from using stale counts.
			final Map<SubAdapter, Boolean> finishedAdapters = new HashMap<SubAdapter, Boolean>();

			for (int i = 0; i < AlphabeticalSearchMergeAdapter.this._adapters.size(); i++) {
				final SubAdapter adapt = AlphabeticalSearchMergeAdapter.this._adapters.get(i);
				finishedAdapters.put(adapt, false);

				adapt.getFilter().filter(s, new Filter.FilterListener() {
					public void onFilterComplete(int i) {
						finishedAdapters.put(adapt, true);
						
						// jump once every section has finished filtering
						if (!finishedAdapters.containsValue(false)) {
							SearchBoxFilterer.this.jumpToSection(section);
						}					
					}
				});
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		public void onTextChanged(CharSequence s, int start, int before, int count) { } 
	}
}
