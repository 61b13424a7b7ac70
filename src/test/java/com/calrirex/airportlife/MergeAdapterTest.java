/*
 * Checks that MergeAdapter joins single views and an ArrayAdapter into one list of positions, in
 * the order they were added. A hidden view takes no position until showView brings it back, and
 * each lookup by position goes to the piece that owns that position. A change inside a piece
 * reaches observers registered on the merged adapter.
 */
package com.calrirex.airportlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ArrayAdapter;

import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MergeAdapterTest {

	@Test
	public void positionsSkipHiddenViews() {
		Context ctx = RuntimeEnvironment.getApplication();
		View header = new View(ctx);
		View addCell = new View(ctx);
		ArrayAdapter<String> rows = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1,
				new ArrayList<String>(Arrays.asList("BOS", "JFK")));
		// The order of the add calls fixes the order of the pieces: header, then the two rows,
		// then the add cell.
		MergeAdapter merged = new MergeAdapter();
		merged.addView(header);
		merged.hideView(header);
		merged.addAdapter(rows);
		// The true flag makes the add cell enabled (isEnabled(2) below), while the header, added
		// without it, reports disabled at position 0.
		merged.addView(addCell, true);
		// A one-element array gives the anonymous observer a counter it can change, since a
		// captured local must be effectively final.
		final int[] changes = { 0 };
		merged.registerDataSetObserver(new DataSetObserver() {
			@Override public void onChanged() { changes[0]++; }
		});

		// hidden header takes no position: rows, then the add cell
		assertEquals(3, merged.getCount());
		assertEquals("JFK", merged.getItem(1));
		// ArrayAdapter uses the row position as its id, so merged position 1 maps to row 1 while
		// the header is hidden.
		assertEquals(1, merged.getItemId(1));
		assertSame(addCell, merged.getView(2, null, null));
		assertTrue(merged.isEnabled(2));

		merged.showView(header);
		// With the header shown, positions shift by one: header 0, BOS 1, JFK 2, add cell 3.
		assertEquals(4, merged.getCount());
		assertSame(header, merged.getView(0, null, null));
		assertFalse(merged.isEnabled(0));
		assertEquals("BOS", merged.getItem(1));
		// For a view piece, the item at its position is the view itself.
		assertSame(addCell, merged.getItem(3));
		assertNotEquals(merged.getItemViewType(0), merged.getItemViewType(1));
		// Three pieces: the header, the adapter and the add cell; hiding does not remove a piece.
		assertEquals(3, merged.getPieces().size());

		// a change in a piece is a change of the merged list
		rows.add("LAX");
		assertEquals(5, merged.getCount());
		// Two notifications: one from showView and one forwarded from rows.add.
		assertEquals(2, changes[0]);
	}
}
