/*
 * Feeds the podcast screen's list: each row shows an episode's title and description, falling back
 * to fixed strings when they are null or empty, plus a cache label read from the cache store. Only
 * the row at the playlist's current index shows the buttons and a position. getView hands that
 * row's seek bar and time label to the activity, which keeps them updated. It takes them back when
 * that view is recycled for another episode. setPlaylist and setCacheStore redraw every visible
 * row through notifyDataSetChanged.
 */
package com.mivorio.dev86290.app235905;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Rows of the episode list: title, description and cache status of each episode. The current
 * track's row also shows its time, seek bar and the player controls; its seek bar and time label
 * become the list screen's progressBar and currentTimeView.
 */
final class PlaylistAdapter extends BaseAdapter {

	/**
	 * Serves as the inflater context and as the click listener of every row's five buttons, and
	 * owns progressBar and currentTimeView, which getView assigns and clears.
	 */
	final Podcast3564 podcast;
	Playlist playlist;
	CacheStore cacheStore;

	PlaylistAdapter(Podcast3564 podcast, Playlist playlist, AudioCacheService audioCacheService) {
		this.podcast = podcast;
		this.playlist = playlist;
		// The audio cache service is held only as a CacheStore, the source of both the status
		// labels and the saved positions.
		this.cacheStore = audioCacheService;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	void setCacheStore(CacheStore cacheStore) {
		this.cacheStore = cacheStore;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Listeners are attached only when a row is inflated; a recycled convertView already
		// carries them.
		if (view == null) {
			view = LayoutInflater.from(podcast).inflate(R.layout.podcast_list_item, parent, false);
			view.findViewById(R.id.prev).setOnClickListener(podcast);
			view.findViewById(R.id.play).setOnClickListener(podcast);
			view.findViewById(R.id.pause).setOnClickListener(podcast);
			view.findViewById(R.id.stop).setOnClickListener(podcast);
			view.findViewById(R.id.next).setOnClickListener(podcast);
		}
		AudioItem item = getItem(position);
		// A null playlist makes getItem return null, so returning here also keeps isCurrentIndex
		// below from being called on a null playlist.
		if (item == null) {
			return view;
		}

		String text = item.getTitle();
		((TextView)view.findViewById(R.id.title_text)).setText(text != null && text.length() > 0 ? text : podcast.getString(R.string.no_title));
		text = item.getDescription();
		((TextView)view.findViewById(R.id.description_text)).setText(text != null && text.length() > 0 ? text : podcast.getString(R.string.no_description));

		// no label for an unknown item, nor for STOPPED and READY (as on the episode screen)
		CacheStatus status = cacheStore != null ? cacheStore.getStatus(item.getUri()) : null;
		if (status == null || status == CacheStatus.NONE || status == CacheStatus.STOPPED || status == CacheStatus.READY) {
			((TextView)view.findViewById(R.id.status_text)).setText("");
		}
		else {
			((TextView)view.findViewById(R.id.status_text)).setText(status.getLabel(podcast));
		}

		SeekBar seekBar = (SeekBar)view.findViewById(R.id.seekbar);
		TextView timeCurrent = (TextView)view.findViewById(R.id.time_current);
		// A view recycled from the current row to another position still holds the seek bar the
		// activity was given, which the check below detects.
		if (!playlist.isCurrentIndex(position)) {
			view.findViewById(R.id.buttons).setVisibility(View.GONE);
			// a recycled current row gives up the screen's progress views
			if (podcast.progressBar == seekBar) {
				// The timers are stopped before the references are cleared, so nothing keeps
				// driving views that now show a different episode.
				podcast.stopProgressTimers();
				podcast.progressBar = null;
				podcast.currentTimeView = null;
			}
			return view;
		}
		view.findViewById(R.id.buttons).setVisibility(View.VISIBLE);

		AudioService service = podcast.audioService;
		boolean thisPlaylist = podcast.isPlayingThisPlaylist();
		int millis;
		int durationMillis;
		// The live position is used only when the service is playing this playlist and is
		// prepared; otherwise the saved position and the item's duration are used, the latter in
		// seconds and scaled, e.g. 90 becomes 90000 ms.
		if (thisPlaylist && service.isPrepared()) {
			millis = service.getCurrentPosition();
			durationMillis = service.getDuration();
		}
		else {
			millis = cacheStore != null ? cacheStore.getPosition(item.getUri()) : 0;
			durationMillis = item.getDuration() * 1000;
		}
		// With no known duration the seek bar keeps its previous maximum and the total time is
		// left blank.
		if (durationMillis > 0) {
			seekBar.setMax(durationMillis);
			((TextView)view.findViewById(R.id.time_total)).setText(TimeFormat.formatMillis(durationMillis));
		}
		else {
			((TextView)view.findViewById(R.id.time_total)).setText("");
		}
		// Negative positions are clamped, so the bar shows 0 and the label "0:00".
		seekBar.setProgress(millis > 0 ? millis : 0);
		timeCurrent.setText(millis > 0 ? TimeFormat.formatMillis(millis) : "0:00");

		// Exactly one of play and pause is visible: pause while this playlist is playing, play
		// otherwise.
		boolean playing = thisPlaylist && service.isPlaying();
		view.findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);

		// Registration happens only when this row's seek bar is not already the activity's, so
		// redrawing the same row does not restart the timers.
		if (podcast.progressBar != seekBar) {
			podcast.stopProgressTimers();
			podcast.progressBar = seekBar;
			podcast.currentTimeView = timeCurrent;
			timeCurrent.setVisibility(View.VISIBLE);
			podcast.updateProgressTimers();
		}
		return view;
	}
}
