package com.mivorio.dev86290.app235905;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Set;

/**
 * Wrapper for {@link android.support.v4.app.FragmentPagerAdapter} that
 * acts similarly to {@link android.support.v4.widget.CursorAdapter}.
 */
public abstract class CursorFragmentPagerAdapter extends FragmentPagerAdapter {
    /**
     * Maps a cursor _id to its new position. While it is null, every item reports POSITION_NONE.
     */
    protected SparseIntArray positionMap;
    protected Context context;
    protected Cursor cursor;
    protected int idColumn;
    protected boolean dataValid;
    /**
     * Maps each live fragment to the cursor _id it was created for.
     */
    protected HashMap itemIds = new HashMap();

    /**
     * @param context The context
     * @param fm The fragment manager used to manage the Fragments.
     * @param cursor The cursor from which to get the data.
     */
    public CursorFragmentPagerAdapter(final Context context, final FragmentManager fm, final Cursor cursor) {
        super(fm);

        final boolean cursorPresent = cursor != null;
        this.cursor = cursor;
        this.dataValid = cursorPresent;
        this.context = context;
        // Throws IllegalArgumentException if the cursor has no _id column. The value is -1 when
        // there is no cursor.
        this.idColumn = cursorPresent ? cursor.getColumnIndexOrThrow("_id") : -1;
    }

    /**
     * @param context The Context the Fragment is running in
     * @param cursor The cursor from which to get the data. The cursor is already moved to the
     *               correct position.
     * @return A new Fragment corresponding to the data at the specified position.
     */
    public abstract Fragment createFragment(Context context, Cursor cursor);

    public final Set getEntries() {
        return this.itemIds.entrySet();
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        // The mapping is dropped before the fragment goes away, so the map holds only live
        // fragments.
        this.itemIds.remove(object);
        super.destroyItem(container, position, object);
    }

    public int getCount() {
        int count = 0;
        if (this.dataValid) {
            count = this.cursor.getCount();
        }
        return count;
    }

    public Fragment getItem(final int position) {
        Fragment fragment = null;

        if (this.dataValid) {
            this.cursor.moveToPosition(position);
            fragment = this.createFragment(this.context, this.cursor);
        }
        return fragment;
    }

    public long getItemId(final int position) {
        long id;

        if (this.dataValid && this.cursor.moveToPosition(position)) {
            // FragmentPagerAdapter builds fragment tags from this id, so each row keeps its
            // fragment when rows are reordered.
            id = this.cursor.getInt(this.idColumn);
        } else {
            id = super.getItemId(position);
        }
        return id;
    }

    public int getItemPosition(final Object object) {
        // Unknown fragments are destroyed and recreated.
        int position = POSITION_NONE;

        final Integer key = (Integer) this.itemIds.get(object);
        if (key != null && this.positionMap != null) {
            position = this.positionMap.get(key, POSITION_NONE);
        }
        return position;
    }

    public Object instantiateItem(final ViewGroup container, final int position) {
        if (!this.dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!this.cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        final int cursorId = this.cursor.getInt(this.idColumn);
        // The cursor is positioned first because super calls getItem, which reads the current row,
        // when no fragment exists yet.
        final Object fragment = super.instantiateItem(container, position);
        this.itemIds.put(fragment, Integer.valueOf(cursorId));
        return fragment;
    }
}
