/*
 * Lists airports with a distance label and supports text search: each add goes into both the full
 * and the filtered list, filter rebuilds the filtered list from the full one, and count, item and
 * view lookups read only the filtered list.
 */
package com.calrirex.airportlife.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calrirex.airportlife.R;
import com.calrirex.airportlife.data.Airport;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AirportLocationArrayAdatper extends ArrayAdapter<Airport> {
	
	Map<Airport, Double> distances = new HashMap<Airport, Double>();
	List<Airport> filteredAirports = new LinkedList<Airport>();
	List<Airport> fullAirports = new LinkedList<Airport>();
	
	public AirportLocationArrayAdatper(Context context) {
		super(context, 0);
	}
	
	public void filter(String filter) {
		// A null or empty filter restores every airport, in the order they were added.
		if (filter == null || filter.length() == 0) {
			filteredAirports.clear();
			filteredAirports.addAll(fullAirports);
			notifyDataSetChanged();
		}
		else {
			// The match is a case-insensitive substring test on name, code or city, so "pdx"
			// matches an airport with code "PDX".
			String lc = filter.toLowerCase();
			
			filteredAirports.clear();
			for (Airport apt : fullAirports) {
				if (apt.getAirportName().toLowerCase().contains(lc) || 
					apt.getAirportCode().toLowerCase().contains(lc) ||
					apt.getCity().toLowerCase().contains(lc) 
				) { 
					filteredAirports.add(apt);
				}
			}
			
			notifyDataSetChanged();
		}
	}
	
	@Override
	public void clear() { 
		this.fullAirports.clear();
		this.filteredAirports.clear();
	}
	
	@Override
	public Airport getItem(int positon) {
		return this.filteredAirports.get(positon);
	}
	
	public void add(Airport object, Double distance) {
		this.filteredAirports.add(object);
		this.fullAirports.add(object);
		// kilometres to miles
		this.distances.put(object, distance / 1.60934);
	}
	
	@Override
	public int getCount() {
		return this.filteredAirports.size(); 
	}
	
	@Override
	public View getView(int pos, View view, ViewGroup group) {
		Airport item = this.filteredAirports.get(pos);
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.airport_listview_cell, null);
		}
		
		TextView tvAirportName = (TextView) view.findViewById(R.id.tvAirportName);
		// This view shows the distance, not the code; intValue truncates, so 10.9 miles shows as
		// "10 mi".
		TextView tvAirportDist = (TextView) view.findViewById(R.id.tvAirportCode);
				
		tvAirportName.setText(String.format("%s (%s)", item.getAirportName(), item.getAirportCode()));
		tvAirportDist.setText(Integer.toString(this.distances.get(item).intValue()) + " mi");
		
		return view;
	}
	

}
