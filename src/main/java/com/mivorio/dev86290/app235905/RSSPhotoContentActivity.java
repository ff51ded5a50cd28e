/*
 * Displays one feed photo in a TouchImageView and offers up to three actions on it. onCreate reads
 * the title and URL from the intent, shows or hides each button, and starts loading the image
 * through a Volley ImageLoader backed by the shared BitmapLruCache. A successful load stores the
 * bitmap in a field, because the wallpaper action needs the decoded image. onClick handles all
 * three buttons by their view id. The request queue belongs to this activity alone and is stopped
 * when the activity is destroyed.
 */
package com.mivorio.dev86290.app235905;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.IOException;

/**
 * Shows one feed photo, zoomable, with its title. The PHOTO_WALLPAPER, PHOTO_DOWNLOAD and
 * PHOTO_TEXT extras say which of the wallpaper, download and send-as-text buttons are offered.
 */
public class RSSPhotoContentActivity extends SherlockActivity implements View.OnClickListener {

    private String title;
    private String url;
    /**
     * Stays null until the loader delivers a real bitmap, and stays null for good if the load
     * fails, so the wallpaper action must check it first.
     */
    private Bitmap bitmap = null;
    /**
     * Created in onCreate and stopped in onDestroy, so onCreate has to run before onDestroy can
     * use it.
     */
    private RequestQueue requestQueue = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_photo_content);

        final Intent intent = getIntent();
        title = intent.getStringExtra("CONTENT_TITLE");
        url = intent.getStringExtra("CONTENT_URL");
        ((TextView) findViewById(R.id.photo_title)).setText(title);
        offer(R.id.photo_wallpaper, intent.getBooleanExtra("PHOTO_WALLPAPER", false));
        offer(R.id.photo_download, intent.getBooleanExtra("PHOTO_DOWNLOAD", false));
        offer(R.id.photo_text, intent.getBooleanExtra("PHOTO_TEXT", false));

        final TouchImageView imageView = (TouchImageView) findViewById(R.id.photo_image);
        requestQueue = Volley.newRequestQueue(this);
        // A new ImageLoader is built for each load, but the cache is shared, so a cached photo can
        // arrive at once with isImmediate set to true.
        new ImageLoader(requestQueue, BitmapLruCache.getInstance()).get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // An immediate response without a bitmap only means the request has started.
                if (response.getBitmap() != null) {
                    bitmap = response.getBitmap();
                    imageView.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(RSSPhotoContentActivity.this, "Unable to load the photo.", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void offer(int buttonId, boolean offered) {
        final View button = findViewById(buttonId);
        button.setVisibility(offered ? View.VISIBLE : View.GONE);
        // The listener is set even on hidden buttons; a GONE view takes no clicks, so onClick only
        // ever sees offered actions.
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.photo_wallpaper:
            if (bitmap == null) {
                Toast.makeText(this, "The photo has not loaded yet.", Toast.LENGTH_LONG).show();
                break;
            }
            try {
                WallpaperManager.getInstance(this).setBitmap(bitmap);
                Toast.makeText(this, "Wallpaper set.", Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                Toast.makeText(this, "Unable to set the wallpaper.", Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.photo_download:
            // Only the URL is passed, not the loaded bitmap, so this action does not depend on the
            // bitmap field.
            RSSActivityBase.savePhoto(this, url);
            break;
        case R.id.photo_text: {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            // The shared text is the title, a space, and then the URL; a null title becomes the
            // word "null".
            intent.putExtra(Intent.EXTRA_TEXT, title + " " + url);
            startActivity(Intent.createChooser(intent, title));
            break;
        }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops this activity's own queue, so its dispatcher threads do not outlive the screen.
        requestQueue.stop();
    }
}
