/*
 * Contract for reacting when an item moves between two positions or is dismissed.
 */
package cn.talvevan.ptime.helper;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
