// Small replacement for the outside class com.stackoverflow.creativecommons.ActivityStack, written from this project's callers: an ActivityGroup showing a stack of screens.
package com.stackoverflow.creativecommons;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.calrirex.airportlife.util.ActivityResultListener;

import java.util.Stack;

/**
 * Hosts one tab: the screen of the "initial_intent" extra first, then the screens pushed on top
 * of it. Only the top screen's window is shown.
 */
public class ActivityStack extends ActivityGroup {

	private final Stack<String> ids = new Stack<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent initial = getIntent().getParcelableExtra("initial_intent");
		push(initial.getComponent().getClassName(), initial);
	}

	/** Starts the screen under the given id and shows it on top. */
	public void push(String id, Intent intent) {
		ids.remove(id);
		ids.push(id);
		show(getLocalActivityManager().startActivity(id, intent));
	}

	/** Finishes the top screen and shows the one below; the first screen stays. */
	public void pop() {
		if (ids.size() < 2) {
			return;
		}
		LocalActivityManager manager = getLocalActivityManager();
		manager.destroyActivity(ids.pop(), true);
		showTop();
	}

	/** Finishes the top screen and pushes another in its place. */
	public void popAndReplace(String id, Intent intent) {
		getLocalActivityManager().destroyActivity(ids.pop(), true);
		push(id, intent);
	}

	/** Finishes every screen above the first and shows the first. */
	public void popToBeginning() {
		if (ids.size() < 2) {
			return;
		}
		while (ids.size() > 1) {
			getLocalActivityManager().destroyActivity(ids.pop(), true);
		}
		showTop();
	}

	public int size() {
		return ids.size();
	}

	/** Back pops the top screen; at the first screen it goes up to the tab host. */
	@Override
	public void onBackPressed() {
		if (ids.size() > 1) {
			pop();
		} else {
			getParent().onBackPressed();
		}
	}

	/** A screen that finishes itself leaves the stack instead of closing the group. */
	@Override
	public void finishFromChild(Activity child) {
		pop();
	}

	/** Results started through the group go to the screen on top when it listens for them. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Activity top = getLocalActivityManager().getActivity(ids.peek());
		if (top instanceof ActivityResultListener) {
			((ActivityResultListener) top).onActivityResult(requestCode, resultCode, data);
		}
	}

	private void showTop() {
		String id = ids.peek();
		LocalActivityManager manager = getLocalActivityManager();
		show(manager.startActivity(id, manager.getActivity(id).getIntent()));
	}

	private void show(Window window) {
		setContentView(window.getDecorView());
	}
}
