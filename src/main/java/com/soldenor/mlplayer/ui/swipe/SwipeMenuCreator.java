/*
 * Callback interface whose implementations populate the SwipeMenu passed to create.
 */
package com.soldenor.mlplayer.ui.swipe;

public interface SwipeMenuCreator {

	void create(SwipeMenu menu);

}
