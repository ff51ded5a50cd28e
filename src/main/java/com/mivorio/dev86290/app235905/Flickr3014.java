/*
 * Shows an RSS photo feed as a four-column grid of images, using the shared RSS activity base for
 * loading and item actions. onCreate configures the grid and registers a layout listener before
 * the base class starts its work. When the base hands over an adapter, setFeedAdapter stores it
 * and attaches it only once gridLaidOut is true. createAdapter builds one Volley image loader per
 * activity, backed by the shared bitmap cache, and gives it to FeedCursorAdapter.
 */
package com.mivorio.dev86290.app235905;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class Flickr3014 extends RSSActivityBase implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private final int columnCount = 4;

    @Override
    protected final ContentType getContentType() {
        return ContentType.SHOW_RSS_CONTENT;
    }

    @Override
    protected final int getLayoutId() {
        // The text layout is chosen only while useTextLayout is true; it starts false, so the
        // photo entry layout is used.
        return useTextLayout ? R.layout.photo_feed_entry_text : R.layout.photo_feed_entry;
    }

    private final boolean allowWallpaper = true;
    private final boolean allowDownload = true;
    private final boolean allowText = true;

    private GridView gridView = null;
    boolean gridLaidOut = false;

    @Override
    protected final ListView getListView() {
        // Items are shown in the GridView, so no ListView is returned to the base class.
        return null;
    }

    @Override
    protected final String getFeedTitle() {
        return "RSS Photo Feed";
    }

    private boolean autoRefresh = true;

    @Override
    protected final boolean hasFeedData() {
        return hasData;
    }

    private boolean hasData = false;

    @Override
    protected final void onLoadStart() {}

    @Override
    protected final void onLoadEnd() {}

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Flickr3014_rss_feed_url);
    }

    FeedAdapter adapter = null;

    @Override
    protected final FeedAdapter createAdapter(Cursor cursor) {
        // The loader and its request queue are created on the first call only and reused for every
        // later cursor.
        if (imageLoader == null) {
            final RequestQueue requestQueue = Volley.newRequestQueue(this);
            imageLoader = new ImageLoader(requestQueue,BitmapLruCache.getInstance());
        }
        FeedCursorAdapter cursorAdapter = new FeedCursorAdapter(this, cursor, getLayoutId());
        // The loader is set through a static call on FeedCursorAdapter, not on this instance.
        FeedCursorAdapter.setImageLoader(imageLoader);
        return cursorAdapter;
    }

    @Override
    protected final void addExtras(Intent intent) {
        // These three flags tell the detail screen which photo actions to offer; here they are all
        // true.
        if (intent != null) {
            intent.putExtra("PHOTO_WALLPAPER", allowWallpaper);
            intent.putExtra("PHOTO_DOWNLOAD", allowDownload);
            intent.putExtra("PHOTO_TEXT", allowText);
        }
    }

    @Override
    protected final void setFeedAdapter(FeedAdapter feedAdapter) {
        // The adapter is kept even when it cannot be attached yet, so it is still available once
        // the grid has been laid out.
        adapter = feedAdapter;
        // The adapter is attached only once the grid has been laid out
        if ((gridView != null) && gridLaidOut) {
            gridView.setAdapter(adapter);
        }
    }


    private boolean useTextLayout = false;

    @Override
    protected final boolean isPhotoFeed() {
        return true;
    }

    @Override
    protected final Class getDetailActivity() {
        return RSSPhotoContentActivity.class;
    }

    private int firstVisible = 0;

    private int scrollOffset = 0;

    int columnWidth = 0;
    int spacing = 0;
    private ImageLoader imageLoader = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.photo_feed_grid);

        // Reset on each create, so an adapter is not attached before the new grid has been laid
        // out.
        gridLaidOut = false;
        // Get the grid view and configure it
        gridView = (GridView) findViewById(R.id.gridview);
        if (gridView != null) {
            gridView.setOnItemClickListener(this);
            gridView.setOnItemLongClickListener(this);
            gridView.setNumColumns(columnCount);
            gridView.getViewTreeObserver().addOnGlobalLayoutListener(new GridLayoutListener(this));
        }
        // The base onCreate runs last, so gridView and its listeners already exist before any feed
        // work it starts.
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        viewContent(position);
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
        // Returning true consumes the long press, so it does not also count as a normal click.
        saveContent(position);
        return true;
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

}
