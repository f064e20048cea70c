/*
 * Adapts a Playlist, possibly null, to a list view: each row is inflated from rowLayout or reused,
 * then filled from the AudioItem at its position. setPlaylist swaps the source and refreshes the
 * view.
 */
package com.mellazo.anasid.afasy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the section's row layout: the title in @android:id/text1, the
 * description in @android:id/text2.
 */
final class PlaylistAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final int rowLayout;
	private Playlist playlist;

	PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// No playlist shows an empty list.
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids change meaning when the playlist is swapped.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reusing convertView avoids inflating a row per item; both text fields are refilled
		// below, so no old text stays.
		View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
		AudioItem item = getItem(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(item.getTitle());
		((TextView) row.findViewById(android.R.id.text2)).setText(item.getDescription());
		return row;
	}
}
