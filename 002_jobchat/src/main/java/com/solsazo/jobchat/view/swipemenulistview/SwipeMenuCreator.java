/*
 * Callback interface whose single create method receives a SwipeMenu for the implementer to fill
 * in.
 */
package com.solsazo.jobchat.view.swipemenulistview;

public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
