package com.solsazo.jobchat.interfaces;

/**
 * Interface for drag item change
 */
public interface DragItemChangeListener {
	
	/**
	 * This method is called when the item selected is change
	 * after use drag and drop to reorder the item.
	 * 
	 * @param fromPosition
	 * 		Position of the item before dragging.
	 * @param toPosition
	 * 		Position of the item after dragging.
	 */
	void onDragItemChange(int fromPosition, int toPosition);
}
