// Small replacement for the outside library class com.commonsware.cwac.merge.MergeAdapter, written from this project's callers.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One list made of pieces in the order they were added: adapters and single views. A hidden view
 * takes no position. A change in any piece is a change of the whole list.
 */
public class MergeAdapter extends BaseAdapter {

	private final ArrayList<ListAdapter> pieces = new ArrayList<ListAdapter>();

	private final DataSetObserver cascade = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	/** Position inside the piece found by the last pieceAt call. */
	private int local;

	public void addAdapter(ListAdapter adapter) {
		pieces.add(adapter);
		adapter.registerDataSetObserver(cascade);
	}

	/** Adds a single view that is not clickable. */
	public void addView(View view) {
		addView(view, false);
	}

	public void addView(View view, boolean enabled) {
		pieces.add(new ViewPiece(view, enabled));
	}

	/** The adapters making up the list; each single view is one adapter of its own. */
	public List<ListAdapter> getPieces() {
		return pieces;
	}

	public void showView(View view) {
		setShown(view, true);
	}

	public void hideView(View view) {
		setShown(view, false);
	}

	private void setShown(View view, boolean shown) {
		for (ListAdapter piece : pieces) {
			if (piece instanceof ViewPiece && ((ViewPiece) piece).view == view) {
				((ViewPiece) piece).shown = shown;
			}
		}
		notifyDataSetChanged();
	}

	private ListAdapter pieceAt(int position) {
		for (ListAdapter piece : pieces) {
			int size = piece.getCount();
			if (position < size) {
				local = position;
				return piece;
			}
			position -= size;
		}
		throw new IndexOutOfBoundsException("No row at position " + position);
	}

	@Override
	public int getCount() {
		int count = 0;
		for (ListAdapter piece : pieces) {
			count += piece.getCount();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return pieceAt(position).getItem(local);
	}

	@Override
	public long getItemId(int position) {
		return pieceAt(position).getItemId(local);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return pieceAt(position).getView(local, convertView, parent);
	}

	/** Each piece's view types, numbered after those of the pieces before it. */
	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (ListAdapter piece : pieces) {
			count += piece.getViewTypeCount();
		}
		return Math.max(count, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int typeOffset = 0;
		for (ListAdapter piece : pieces) {
			int size = piece.getCount();
			if (position < size) {
				int type = piece.getItemViewType(position);
				return type < 0 ? type : typeOffset + type;
			}
			position -= size;
			typeOffset += piece.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return pieceAt(position).isEnabled(local);
	}

	/** A single view as a piece of one row, or none while hidden. */
	private static class ViewPiece extends BaseAdapter {
		final View view;
		final boolean enabled;
		boolean shown = true;

		ViewPiece(View view, boolean enabled) {
			this.view = view;
			this.enabled = enabled;
		}

		@Override
		public int getCount() {
			return shown ? 1 : 0;
		}

		@Override
		public Object getItem(int position) {
			return view;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return view;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return enabled;
		}

		@Override
		public boolean isEnabled(int position) {
			return enabled;
		}
	}
}
