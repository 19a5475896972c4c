package cn.talvevan.ptime.helper;

/**
 * Contract with two no-argument callbacks: one when an item is selected, one when that state
 * clears.
 */
public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
