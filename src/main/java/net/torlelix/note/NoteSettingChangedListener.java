/*
 * Forwards an item event to the pager adapter with an int value: an Integer item gives its value,
 * and any other item, null included, gives 0.
 */
package net.torlelix.note;

class NoteSettingChangedListener implements OnItemEventListener {

    final NoteListFragment fragment;

    NoteSettingChangedListener(NoteListFragment aFragment) {
        fragment = aFragment;
    }

    @Override
    public void onItemEvent(int event, Object item) {
        int value = 0;
        if(item instanceof Integer) {
            value = ((Integer)item).intValue();
        }
        fragment.pagerAdapter.updateItem(event, value);
    }

}
