package com.mellazo.anasid.afasy;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A section's list of tracks with its current index, play order, repeat mode and the player's
 * state. Made by PlaylistBuilder or read back by PlaylistStore. The id is also the asset folder.
 * The items keep their places; SHUFFLE plays them in a random order kept beside them.
 */
public final class Playlist {

	/**
	 * One Random shared by every playlist.
	 */
	private static final Random RANDOM = new Random();

	private final String id;
	private final List<AudioItem> items;
	private int currentIndex = -1;
	private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlayerState playerState = PlayerState.Stopped;
	/** Item indexes in shuffled play order; null until shuffled. */
	private int[] shuffleOrder = null;

	// Set by PlaylistBuilder and PlaylistStore
	String title;
	String description;
	String author;
	String date;
	String modificationTime;
	String tags;
	String cover;
	String type;
	String language;
	String version;

	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		// The list is copied, so later changes to the caller's list do not reach the playlist.
		this.items = new ArrayList<AudioItem>(items);
	}

	/**
	 * True when a track type in the arrays is a group (a podcast feed) that the playlist manager
	 * fetches and unfolds.
	 */
	static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		// Types are paired with files by index, stopping at the shorter array; the files are used
		// only for that count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TrackType.fromWord(types[i]).isExpandable()) {
				return true;
			}
		}
		return false;
	}

	String getId() {
		return id;
	}

	/** The asset folder of the playlist's bundled tracks (the id). */
	String getFolder() {
		return id;
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.getUri();
	}

	List<AudioItem> getTracks() {
		// A read-only view of the live list, not a snapshot.
		return Collections.unmodifiableList(items);
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	/** Sets the current index; anything out of range means no current item (−1). */
	void setCurrentIndex(int index) {
		// With 3 items, 5 or -2 both give -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	boolean isCurrent(int index) {
		// -1 never counts as current, even when nothing is current.
		return index != -1 && index == currentIndex;
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.isSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).getUri())) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist: the same id, whatever the object. */
	boolean isSameAs(Playlist other) {
		// Two playlists with null ids are never the same.
		return other != null && id != null && id.equals(other.id);
	}

	/** A new random play order, starting with the current item when there is one. */
	void shuffle() {
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order, RANDOM);
		if (isValidIndex(currentIndex)) {
			// Integer.valueOf makes remove() take out that value, not the element at that
			// position. For example, items 0..3 with current 2 turn [3,0,2,1] into [2,3,0,1].
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
		shuffleOrder = new int[order.size()];
		for (int i = 0; i < shuffleOrder.length; i++) {
			shuffleOrder[i] = order.get(i);
		}
	}

	/**
	 * Moves to the next item in play order. A track that ended (AUTOMATIC) is played again under
	 * ONE_TRACK; after the last item ALL_TRACKS starts over, otherwise a MANUAL move stays on the
	 * last item and an AUTOMATIC one leaves no current item (the end of the playlist).
	 */
	void moveNext(AdvanceReason reason) {
		if (items.isEmpty()) {
			return;
		}
		// ONE_TRACK repeats only when a track ended; a MANUAL next still moves on.
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return;
		}
		int[] order = playOrder();
		int position = positionOf(order, currentIndex);
		// With no current item, or one missing from the order, play starts at the first item of
		// the order.
		if (position == -1) {
			currentIndex = order[0];
		} else if (position + 1 < order.length) {
			currentIndex = order[position + 1];
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = order[0];
		} else if (reason == AdvanceReason.AUTOMATIC) {
			// Reached only by AUTOMATIC; a MANUAL next past the end with repeat OFF or ONE_TRACK
			// changes nothing.
			currentIndex = -1;
		}
	}

	/**
	 * Moves to the previous item in play order; before the first, ALL_TRACKS goes round to the
	 * last item, otherwise the first stays current.
	 */
	void movePrevious() {
		if (items.isEmpty()) {
			return;
		}
		int[] order = playOrder();
		int position = positionOf(order, currentIndex);
		// With no current item, previous starts from the last item of the order.
		if (position == -1) {
			currentIndex = order[order.length - 1];
		} else if (position > 0) {
			currentIndex = order[position - 1];
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = order[order.length - 1];
		}
	}

	private int[] playOrder() {
		if (playOrder == PlayOrder.SHUFFLE) {
			// The order is rebuilt only when missing or when the item count differs; otherwise the
			// same random order is kept across moves.
			if (shuffleOrder == null || shuffleOrder.length != items.size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		// SEQUENTIAL builds the plain 0..n-1 order again on each call.
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		return order;
	}

	private static int positionOf(int[] order, int index) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	PlayOrder getPlayOrder() {
		return playOrder;
	}

	void setPlayOrder(PlayOrder playOrder) {
		this.playOrder = playOrder;
	}

	RepeatMode getRepeatMode() {
		return repeatMode;
	}

	void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	PlayerState getPlayerState() {
		return playerState;
	}

	void setPlayerState(PlayerState playerState) {
		this.playerState = playerState;
	}

	String getTitle() {
		return title;
	}

	String getDescription() {
		return description;
	}

	String getAuthor() {
		return author;
	}

	String getDate() {
		return date;
	}

	String getModificationTime() {
		return modificationTime;
	}

	String getTags() {
		return tags;
	}

	String getCover() {
		return cover;
	}

	String getType() {
		return type;
	}

	String getLanguage() {
		return language;
	}

	String getVersion() {
		return version;
	}
}
