package com.mellazo.anasid.afasy;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist. The activities give a Context, the section's id, its four resource arrays,
 * load mode, order, repeat mode and owner class; the playlist managers give an id and title, the
 * template's tracks and the arrays to expand. A "podcast" entry is expanded: its RSS feed is
 * fetched over HTTP and each item's enclosure becomes a track. build() runs on a worker thread
 * while cancel() may come from another one.
 */
public final class PlaylistBuilder {

	private static final int TIMEOUT_MILLIS = 15000;

	private String id;
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private final List<String[]> entries = new ArrayList<String[]>();
	private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String title;
	private String description;
	private String author;
	private String date;
	private String modificationTime;
	private String tags;
	private String cover;
	private String type;
	private String language;
	private String version;

	private volatile TaskState state = TaskState.PENDING;
	private volatile HttpURLConnection connection = null;

	/**
	 * The Context is not kept; setTracks takes it again.
	 */
	PlaylistBuilder(Context context) {
	}

	PlaylistBuilder(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/** The playlist id, which is also its asset folder. */
	PlaylistBuilder setId(String id) {
		this.id = id;
		return this;
	}

	/** The entries of the four parallel string arrays (files, titles, descriptions, types). */
	PlaylistBuilder setTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
		Resources resources = context.getResources();
		return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
				resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
	}

	/** Copies tracks that are already made (a template's). */
	PlaylistBuilder setTracks(List<AudioItem> items) {
		// In build(), these tracks always come before the entries' tracks, whatever order the
		// setters were called in.
		tracks.addAll(items);
		return this;
	}

	/** Adds entries from four parallel arrays; podcast entries are fetched by build(). */
	PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		// Reads up to files.length, so titles, descriptions and types must be at least as long as
		// files or this throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < files.length; i++) {
			entries.add(new String[] { files[i], titles[i], descriptions[i], types[i] });
		}
		return this;
	}

	// The activities give the load mode and their class name; nothing reads them back from a
	// playlist, so the playlist keeps neither.
	PlaylistBuilder setLoadMode(PlaylistLoadMode loadMode) {
		return this;
	}

	PlaylistBuilder setPlayOrder(PlayOrder playOrder) {
		this.playOrder = playOrder;
		return this;
	}

	PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	PlaylistBuilder setOwnerClassName(String ownerClassName) {
		return this;
	}

	PlaylistBuilder setTitle(String title) {
		this.title = title;
		return this;
	}

	PlaylistBuilder setDescription(String description) {
		this.description = description;
		return this;
	}

	PlaylistBuilder setAuthor(String author) {
		this.author = author;
		return this;
	}

	PlaylistBuilder setDate(String date) {
		this.date = date;
		return this;
	}

	PlaylistBuilder setModificationTime(String modificationTime) {
		this.modificationTime = modificationTime;
		return this;
	}

	PlaylistBuilder setTags(String tags) {
		this.tags = tags;
		return this;
	}

	PlaylistBuilder setCover(String cover) {
		this.cover = cover;
		return this;
	}

	PlaylistBuilder setType(String type) {
		this.type = type;
		return this;
	}

	PlaylistBuilder setLanguage(String language) {
		this.language = language;
		return this;
	}

	PlaylistBuilder setVersion(String version) {
		this.version = version;
		return this;
	}

	/** Asks a running or pending build() to stop; it then returns null. */
	void cancel() {
		// The state is set before disconnecting, so a connection published just after this still
		// finds the cancel at fetchFeed's check.
		state = TaskState.CANCELLED;
		// The volatile is read once, so fetchFeed clearing it cannot land between the null check
		// and disconnect().
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	boolean isPending() {
		return state == TaskState.PENDING;
	}

	/**
	 * Makes the playlist, fetching the podcast feeds among the entries.
	 * @return the playlist, or null if cancelled or a feed could not be read
	 */
	Playlist build() {
		// One build per builder: a second call, or a call after cancel(), returns null at once.
		synchronized (this) {
			if (state != TaskState.PENDING) {
				return null;
			}
			state = TaskState.RUNNING;
		}
		// Template tracks first, then the entries in array order; each feed's items take its
		// entry's place.
		List<AudioItem> items = new ArrayList<AudioItem>(tracks);
		try {
			for (String[] entry : entries) {
				TrackType trackType = TrackType.fromWord(entry[3]);
				if (trackType.isExpandable()) {
					fetchFeed(entry[0], items);
				} else {
					items.add(new AudioItem(entry[0], entry[1], entry[2], trackType));
				}
				// Checked after each entry, so a cancel during a plain entry takes effect at the
				// next check.
				if (isCancelled()) {
					return null;
				}
			}
		} catch (IOException | RuntimeException e) {
			// cancel() disconnects from another thread, which the connection may report in
			// either way
			if (!isCancelled()) {
				// Unless cancelled, runtime exceptions are rethrown, while I/O failures set FAILED
				// and return null.
				if (e instanceof RuntimeException) {
					throw (RuntimeException) e;
				}
				e.printStackTrace();
				state = TaskState.FAILED;
			}
			return null;
		}
		Playlist playlist = new Playlist(id, items);
		playlist.setPlayOrder(playOrder);
		playlist.setRepeatMode(repeatMode);
		playlist.title = title;
		playlist.description = description;
		playlist.author = author;
		playlist.date = date;
		playlist.modificationTime = modificationTime;
		playlist.tags = tags;
		playlist.cover = cover;
		playlist.type = type;
		playlist.language = language;
		playlist.version = version;
		// A cancel that arrives while the playlist is being filled in still makes build() return
		// null.
		synchronized (this) {
			if (isCancelled()) {
				return null;
			}
			state = TaskState.FINISHED;
		}
		return playlist;
	}

	/** Adds one track for each RSS item with an enclosure. */
	private void fetchFeed(String feedUrl, List<AudioItem> items) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
		// Published before connecting, so cancel() can break off a connect or read that is in
		// progress.
		connection = c;
		try {
			c.setConnectTimeout(TIMEOUT_MILLIS);
			c.setReadTimeout(TIMEOUT_MILLIS);
			c.connect();
			// a cancel() during connect() may have found nothing to disconnect yet
			if (isCancelled()) {
				// Leaves this feed's items out; build() then sees the cancel and returns null.
				return;
			}
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// A non-200 answer fails the whole build unless it was cancelled.
				throw new IOException("HTTP " + c.getResponseCode() + " for " + feedUrl);
			}
			InputStream in = c.getInputStream();
			try {
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take it from the feed's XML declaration.
				parser.setInput(in, null);
				String itemTitle = null, itemDescription = null, enclosure = null;
				boolean inItem = false;
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
					// getName() is null for text events; comparing from the literal handles that.
					String name = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						if ("item".equals(name)) {
							inItem = true;
							// Cleared at each item so that one item's fields never carry into the
							// next.
							itemTitle = itemDescription = enclosure = null;
						} else if (inItem && "title".equals(name)) {
							// nextText() leaves the parser on the closing tag, and the loop's
							// next() goes on from there. Channel-level titles are skipped because
							// inItem is false.
							itemTitle = parser.nextText().trim();
						} else if (inItem && "description".equals(name)) {
							itemDescription = parser.nextText().trim();
						} else if (inItem && "enclosure".equals(name)) {
							// Of several enclosures the last wins; an item with none adds no
							// track.
							enclosure = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
						inItem = false;
						if (enclosure != null) {
							// A missing title or description becomes "" rather than null.
							items.add(new AudioItem(enclosure, itemTitle == null ? "" : itemTitle,
									itemDescription == null ? "" : itemDescription, TrackType.TRACK));
						}
					}
				}
			} catch (XmlPullParserException e) {
				throw new IOException("Bad feed " + feedUrl, e);
			} finally {
				in.close();
			}
		} finally {
			// Cleared before disconnecting so that a later cancel() cannot reach a connection that
			// is done.
			connection = null;
			c.disconnect();
		}
	}
}
