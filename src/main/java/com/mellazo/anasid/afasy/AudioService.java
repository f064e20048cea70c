package com.mellazo.anasid.afasy;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist an activity hands over (its very object) with MediaPlayer: an asset under
 * the playlist's folder, a local file by path, anything else as a stream. Activities bind with
 * the START action and start it with PLAY, PAUSE, STOP, NEXT and PREVIOUS; it answers with the
 * STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR broadcasts.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final String PREFIX = "com.mellazo.anasid.afasy.";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	private final ServiceBinder binder = new ServiceBinder(this);
	private Playlist playlist;
	private MediaPlayer player;
	private boolean prepared;
	private boolean streaming;
	private PlayerState state = PlayerState.Stopped;
	private AudioItem currentItem;
	private String nowPlayingText = "";

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			if (playlist != null) {
				// With no index extra, the playlist's current index is used; an invalid index
				// falls back to 0.
				int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
				play(playlist.isValidIndex(index) ? index : 0);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// A pause while Preparing or Stopped is ignored.
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				// A new track starts only if the move changed the index; otherwise the player is
				// left as it is.
				int before = playlist.getCurrentIndex();
				if (ACTION_NEXT.equals(action)) {
					playlist.moveNext(AdvanceReason.MANUAL);
				} else {
					playlist.movePrevious();
				}
				if (playlist.getCurrentIndex() != before) {
					play(playlist.getCurrentIndex());
				}
			}
		}
		// The system does not restart the service with a null intent, so getAction() always has an
		// intent to read.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	/** Plays the item at the index; the paused current item just goes on. */
	private void play(int index) {
		if (!playlist.isValidIndex(index)) {
			return;
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getCurrentItem();
		// Only a paused, identical item resumes. A Playing or Preparing call for the same item
		// starts it again from the beginning.
		if (state == PlayerState.Paused && AudioItem.isSame(item, currentItem)) {
			player.start();
			setState(PlayerState.Playing);
			return;
		}
		// Only one MediaPlayer exists at a time.
		release();
		currentItem = item;
		nowPlayingText = item.getTitle();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		String uri = item.getUri();
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.getFolder() + "/" + uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer has taken the descriptor by now, so closing it here is allowed.
				fd.close();
				streaming = false;
			} else {
				player.setDataSource(uri);
				// An absolute path or a file: URI is local; anything else, such as http or
				// content:, counts as streaming.
				streaming = !uri.startsWith("/") && !uri.startsWith("file:");
			}
		} catch (IOException | RuntimeException e) {
			fail();
			return;
		}
		// Title, track and Preparing are broadcast before prepareAsync, so receivers learn of them
		// before onPrepared can arrive.
		sendNowPlayingText();
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		setState(PlayerState.Preparing);
		// Returns at once; onPrepared or onError follows.
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// position, duration and seekTo rely on this flag; it is cleared only in release().
		prepared = true;
		mp.start();
		setState(PlayerState.Playing);
	}

	/** The playlist's repeat mode and order pick the next item; past the end it stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null) {
			// AUTOMATIC, unlike NEXT's MANUAL, lets the playlist tell a finished track from a
			// skip.
			playlist.moveNext(AdvanceReason.AUTOMATIC);
		}
		if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
			// Cleared after stop() has broadcast Stopped, which makes isIdle() true.
			currentItem = null;
			nowPlayingText = "";
			sendNowPlayingText();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/** Stopped first (it blanks the title), then the message. */
	private void fail() {
		release();
		setState(PlayerState.Stopped);
		Intent intent = new Intent(BROADCAST_ERROR);
		// nowPlayingText still holds the failed track's title here.
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, nowPlayingText));
		broadcast(intent);
	}

	/** Stays bound, ends its started life. */
	private void stop() {
		release();
		setState(PlayerState.Stopped);
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Reset even when there was no player, so the getters answer −1.
		prepared = false;
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.setPlayerState(state);
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		// The type is always STREAM's ordinal, sent as an int. Reordering PlayerType changes what
		// receivers read.
		intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
		broadcast(intent);
	}

	private void sendNowPlayingText() {
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Every category on an intent must appear in a receiver's filter, so receivers must list
		// CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * The playlist was handed over or changed: it gets the player's state, and while stopped its
	 * current item becomes the one shown. Never starts playback.
	 */
	void refresh() {
		if (playlist == null) {
			return;
		}
		playlist.setPlayerState(state);
		AudioItem item = playlist.getCurrentItem();
		// While playing or paused, the item shown stays the one in the player.
		if (state == PlayerState.Stopped && !AudioItem.isSame(item, currentItem)) {
			currentItem = item;
			nowPlayingText = item == null ? "" : item.getTitle();
			sendNowPlayingText();
			broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		}
	}

	/**
	 * Every caller passes false right after handing the playlist over (their static answers
	 * false): the service never resumes by itself, so there is nothing to keep.
	 */
	void setContinuePlayback(boolean continuePlayback) {
	}

	PlayerState getState() {
		return state;
	}

	boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	boolean isPaused() {
		return state == PlayerState.Paused;
	}

	boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** Stopped with no item to show. */
	boolean isIdle() {
		return state == PlayerState.Stopped && currentItem == null;
	}

	boolean isStreaming() {
		return streaming;
	}

	/** A prepared track: its duration and position mean something. */
	boolean hasTrack() {
		return prepared;
	}

	String getNowPlayingText() {
		return nowPlayingText;
	}

	/** In ms; −1 without a prepared track. */
	int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** In ms; −1 without a prepared track. */
	int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	void seekTo(int position) {
		if (prepared) {
			// The broadcast carries the requested position, not one read back from the player.
			player.seekTo(position);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			broadcast(intent);
		}
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	RepeatMode getRepeatMode() {
		// Without a playlist the answers are OFF and SEQUENTIAL.
		return playlist == null ? RepeatMode.OFF : playlist.getRepeatMode();
	}

	void setRepeatMode(RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}

	PlayOrder getPlayOrder() {
		return playlist == null ? PlayOrder.SEQUENTIAL : playlist.getPlayOrder();
	}

	String getPlayAction() {
		return ACTION_PLAY;
	}

	String getPauseAction() {
		return ACTION_PAUSE;
	}

	String getStopAction() {
		return ACTION_STOP;
	}

	String getNextAction() {
		return ACTION_NEXT;
	}

	String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}
