/*
 * Runs each job once per section activity, opened through LauncherActivity's list just as a user
 * would open it. Before every test a MediaStubServer starts on its default port and an AppHost is
 * created; each helper that clicks, taps or picks a menu item then calls host.idle so the service,
 * manager and tasks settle before the asserts. breakTheNetwork swaps the stub for a socket that
 * drops connections, for the saved copy and the failure cases. close, reopen and
 * controller.recreate replace the activity, so a and list are read again after them.
 */
package com.mellazo.anasid.afasy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import media.MediaStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The jobs every section does, each run in every section as the launcher opens it, with the real
 * AudioService and playlist manager (AppHost) and the local media stub. A section joins with one
 * line in sections().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SectionsTest {
	/**
	 * The {0} name labels each run with its section class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> sections() {
		return Arrays.asList(new Object[][] {
			{ Audio38390.class },
			{ Audio38391.class },
			{ Audio38392.class },
			{ Audio38393.class },
			{ Audio38527.class },
			{ Audio38530.class },
			{ Audio38531.class },
			{ Audio38532.class },
		});
	}

	final Class<? extends Activity> section;
	MediaStubServer stub;
	/**
	 * Bound by breakTheNetwork; stopStub closes it, which also ends its dropper thread.
	 */
	ServerSocket dead;
	AppHost host;
	ActivityController<? extends Activity> controller;
	Activity a;
	ListView list;

	public SectionsTest(Class<? extends Activity> section) {
		this.section = section;
	}

	@Before
	public void open() throws Exception {
		// Started before the section opens so its first expansion can reach the feed.
		stub = MediaStubServer.start(MediaStubServer.DEFAULT_PORT);
		host = new AppHost();
		openFromLauncher();
	}

	@After
	public void stopStub() throws IOException {
		if (stub != null) {
			stub.stop();
		}
		if (dead != null) {
			dead.close();
		}
	}

	/** Puts a server that drops every connection on the stub's port: remote reads fail. */
	void breakTheNetwork() throws IOException {
		// The stub must be stopped first to free the port the dead socket binds.
		assertNotNull(stub);
		stub.stop();
		stub = null;
		dead = new ServerSocket(MediaStubServer.DEFAULT_PORT, 50, InetAddress.getLoopbackAddress());
		Thread dropper = new Thread(() -> {
			try {
				while (true) {
					// Each connection is closed at once; closing dead makes accept throw and ends
					// the loop.
					dead.accept().close();
				}
			} catch (IOException closed) {
			}
		});
		// A daemon thread, so it never keeps the JVM alive.
		dropper.setDaemon(true);
		dropper.start();
	}

	void openFromLauncher() {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		int i = 0;
		// A class not in SECTIONS runs the index past the end and throws
		// ArrayIndexOutOfBoundsException.
		while (LauncherActivity.SECTIONS[i][1] != section) {
			i++;
		}
		shadowOf(launcher.getListView()).performItemClick(i);
		// The section starts with the intent the launcher sent.
		controller = Robolectric.buildActivity(section, shadowOf(launcher).getNextStartedActivity()).setup();
		a = controller.get();
		// Lets the service bind and the playlist load or expand before the list is read.
		host.idle();
		list = a.findViewById(android.R.id.list);
	}

	void close() {
		// Runs the whole teardown; the idle lets the service and manager see the activity go.
		controller.pause().stop().destroy();
		host.idle();
	}

	void reopen() {
		close();
		openFromLauncher();
	}

	AudioService service() {
		return host.service(AudioService.class);
	}

	AudioItem item(int row) {
		return (AudioItem) list.getAdapter().getItem(row);
	}

	/** The first row whose item matches. */
	int row(Predicate<AudioItem> p) {
		for (int i = 0; i < list.getCount(); i++) {
			if (p.test(item(i))) {
				return i;
			}
		}
		// Fails the test when no row matches.
		throw new AssertionError("no such track here");
	}

	static boolean live(AudioItem item) {
		return item.getType().isLiveStream();
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	void click(int id) {
		a.findViewById(id).performClick();
		host.idle();
	}

	void menu(int id) {
		shadowOf(a).clickMenuItem(id);
		host.idle();
	}

	Menu optionsMenu() {
		// A fresh menu, created and prepared through the panel callbacks as the window does.
		MenuBuilder menu = new MenuBuilder(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	void tap(int row) {
		shadowOf(list).performItemClick(row);
		host.idle();
	}

	/** Long-presses the row and returns its context menu's dialog. */
	AlertDialog contextMenu(int row) {
		// The 100 ms idle lays the selected row out; the child index counts from the first visible
		// row.
		list.setSelection(row);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		list.showContextMenuForChild(list.getChildAt(row - list.getFirstVisiblePosition()));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	List<String> contextItems(int row) {
		ListAdapter items = contextMenu(row).getListView().getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++) {
			titles.add(items.getItem(i).toString());
		}
		return titles;
	}

	void contextItem(int row, int title) {
		int index = contextItems(row).indexOf(a.getString(title));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
		host.idle();
	}

	/** Holds back the tasks the app starts until the test runs them. */
	static List<Runnable> holdTasks() {
		List<Runnable> held = new ArrayList<>();
		// The app's AsyncTasks are queued here instead of run, until a test runs them.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/** Lets the info task finish, and returns the track info dialog then shown. */
	Dialog awaitInfo() throws InterruptedException {
		// Polls up to 500 times, 20 ms apart, about 10 seconds, since the info may come from
		// another thread; the info dialog is the one with a title_text view.
		for (int i = 0; i < 500; i++) {
			shadowOf(getMainLooper()).idle();
			Dialog d = ShadowDialog.getLatestDialog();
			if (d.isShowing() && d.findViewById(R.id.title_text) != null) {
				return d;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no track info dialog");
	}

	int icon(int id) {
		// The drawable resource id the icon was made from.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void opensAndListsItsTracksExpandedUnderTheSpinnerThenLoadedFromItsSavedCopy() throws IOException {
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(item(0).getTitle(), ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals(item(0).getDescription(), ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
		assertNotNull(((ImageView) a.findViewById(R.id.background_image)).getDrawable());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
		android.view.MenuItem refresh = optionsMenu().findItem(R.id.refresh);
		// Clicking refresh shows a progress action view, cleared once the idle ends the refresh.
		shadowOf(a).clickMenuItem(R.id.refresh);
		assertNotNull(refresh.getActionView());
		host.idle();
		assertNull(refresh.getActionView());
		int count = list.getCount();
		assertTrue(count > 0);
		breakTheNetwork();
		// With the network broken, the same rows must come from the saved copy.
		reopen();
		assertEquals(count, list.getCount());
	}

	@Test
	public void tappingATrackPlaysItTheControlsActOnTheServiceAndTheScreenFollowsIt() {
		tap(0);
		assertTrue(service().isPlaying());
		assertEquals(item(0).getTitle(), text(R.id.track_title));
		// 3:20 is TimeFormatter's form of 200,000 ms, and the seek bar's maximum is
		// AppHost.DURATION_MS.
		assertEquals("3:20", text(R.id.time_total));
		SeekBar bar = a.findViewById(R.id.seekbar);
		assertEquals(AppHost.DURATION_MS, bar.getMax());
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
		click(R.id.pause);
		assertTrue(service().isPaused());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
		// After 600 ms paused the current time is INVISIBLE; playing again shows it.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		assertTrue(service().isPlaying());
		assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());
		click(R.id.next);
		assertEquals(item(1).getTitle(), text(R.id.track_title));
		click(R.id.prev);
		assertEquals(item(0).getTitle(), text(R.id.track_title));
		// fromUser true, so the change acts as a drag and seeks the service.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60_000, true);
		host.idle();
		assertEquals(60_000, service().getPosition());
		assertEquals(60_000, bar.getProgress());
		assertEquals("1:00", text(R.id.time_current));
		// Stop resets the current time to 0:00.
		menu(R.id.stop);
		assertTrue(service().isStopped());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatChangeThePlaylistAndServiceAndAreKept() {
		tap(0);
		click(R.id.indicator_shuffle_box);
		assertEquals(a.getString(R.string.audio_shuffle_is_on), toast());
		assertEquals(PlayOrder.SHUFFLE, service().getPlaylist().getPlayOrder());
		click(R.id.indicator_repeat_box);
		assertEquals(a.getString(R.string.repeating_current_song), toast());
		assertEquals(RepeatMode.ONE_TRACK, service().getRepeatMode());
		menu(R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, service().getRepeatMode());
		// Shuffle and repeat survive a reopen, in the icons and the checked menu item.
		reopen();
		assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_all, icon(R.id.indicator_repeat));
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		menu(R.id.shuffle_mode_off);
		assertEquals(PlayOrder.SEQUENTIAL, service().getPlaylist().getPlayOrder());
		assertEquals(R.drawable.ic_indicator_shuffle_off, icon(R.id.indicator_shuffle));
	}

	@Test
	public void anotherPlaylistPlayingInTheServiceIsLeftToIt() {
		Playlist other = new PlaylistBuilder("Other/playlist", "Other")
				.addTracks(new String[] { "x.wav" }, new String[] { "X" }, new String[] { "" }, new String[] { "track" }).build();
		int count = list.getCount();
		close();
		// Set while the section is closed; the reopened section leaves it in the service and lists
		// its own tracks.
		service().setPlaylist(other);
		openFromLauncher();
		assertSame(other, service().getPlaylist());
		assertEquals(count, list.getCount());
		assertNotEquals("X", item(0).getTitle());
	}

	@Test
	public void trackInfoShowsItsDialogAfterTheProgressDialogWhoseCancelCancelsIt() throws Exception {
		int r = row(it -> !live(it));
		// Tasks are held so the progress dialog is still open when it is cancelled.
		List<Runnable> held = holdTasks();
		contextItem(r, R.string.audio_context_menu_track_info);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		progress.cancel();
		host.idle();
		held.forEach(Runnable::run);
		host.idle();
		// The cancelled request shows no info dialog even after its task runs.
		assertSame(progress, ShadowDialog.getLatestDialog());
		contextItem(r, R.string.audio_context_menu_track_info);
		held.forEach(Runnable::run);
		Dialog info = awaitInfo();
		assertEquals(item(r).getTitle(), text(info, R.id.title_text));
		assertEquals(item(r).getDescription(), text(info, R.id.description_text));
		((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle();
		assertFalse(info.isShowing());
	}

	@Test
	public void aLiveStreamsTrackInfoShowsItsStatus() throws Exception {
		// The live stream's info reads the stub's song title and an online status.
		int r = row(SectionsTest::live);
		contextItem(r, R.string.audio_context_menu_track_info);
		Dialog info = awaitInfo();
		assertTrue(text(info, R.id.title_text).endsWith(MediaStubServer.SONG_TITLE));
		assertTrue(text(info, R.id.shoutcast_text).startsWith(a.getString(R.string.metadata_status_online)));
	}

	@Test
	public void setsASoundAndGivesTheErrorsOfTheCode() {
		int r = row(it -> !live(it));
		// Storage must be mounted before a sound can be set.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		contextItem(r, R.string.audio_context_menu_notification_sound);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
		contextItem(row(SectionsTest::live), R.string.audio_context_menu_alarm_sound);
		// A live stream cannot be set as a sound and says so in a toast, as does removed storage
		// below.
		assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.alarm_sound)), toast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextItem(r, R.string.audio_context_menu_alarm_sound);
		assertEquals(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.alarm_sound)), toast());
		shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// With no phone the ringtone item is not offered.
		assertFalse(contextItems(r).contains(a.getString(R.string.audio_context_menu_ringtone)));
	}

	@Test
	public void theContextMenuSharesTheTrack() {
		contextItem(0, R.string.audio_context_menu_share);
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(a.getString(R.string.listening_to, item(0).getTitle())));
	}

	@Test
	public void theActionBarSharesGoesToTheCurrentTrackShowsAboutAndGoesUp() throws Exception {
		// the share provider's intent goes to ActionBarSherlock's static chooser model: cleared first
		Object chooser = ReflectionHelpers.callStaticMethod(Class.forName("com.actionbarsherlock.widget.ActivityChooserModel"), "get",
				ClassParameter.from(Context.class, a), ClassParameter.from(String.class, "share_history.xml"));
		ReflectionHelpers.callInstanceMethod(chooser, "setIntent", ClassParameter.from(Intent.class, null));
		tap(0);
		// Preparing the menu hands the share provider the intent for the playing track.
		optionsMenu();
		Intent shared = ReflectionHelpers.callInstanceMethod(chooser, "getIntent");
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith(a.getString(R.string.listening_to, item(0).getTitle())));
		menu(R.id.goto_current_track);
		assertEquals(a.getString(R.string.no_current_track), toast());
		menu(R.id.about);
		assertTrue(text(ShadowDialog.getLatestDialog(), R.id.app_version).contains("4.5.2"));
		menu(android.R.id.home);
		Intent up = shadowOf(a).getNextStartedActivity();
		assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
		// Up starts the launcher with CLEAR_TOP and finishes the section.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(a.isFinishing());
	}

	@Test
	public void turningTheDeviceWhilePausedKeepsTheStatusAndTheOpenTrackInfo() throws Exception {
		int r = row(it -> !live(it));
		tap(r);
		click(R.id.pause);
		contextItem(r, R.string.audio_context_menu_track_info);
		Dialog before = awaitInfo();
		// recreate stands for turning the device; a and list are read again from the new instance.
		controller.recreate();
		a = controller.get();
		host.idle();
		list = a.findViewById(android.R.id.list);
		assertTrue(service().isPaused());
		assertEquals(item(r).getTitle(), text(R.id.track_title));
		// The new list shows the service's own item objects, and the paused track stays current.
		assertSame(service().getPlaylist().getItem(r), item(r));
		assertEquals(r, service().getPlaylist().getCurrentIndex());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
		// Android shows the managed dialog that was open again; Robolectric's showDialog stands in
		a.showDialog(2);
		Dialog info = ShadowDialog.getLatestDialog();
		// The restored dialog is a new instance with the same track's info.
		assertNotSame(before, info);
		assertTrue(text(info, R.id.title_text).startsWith(item(r).getTitle()));

		// turning while an asset's info is fetched: the progress dialog is back before the playlist
		String asset = item(row(AudioItem::isAsset)).getTitle();
		List<Runnable> held = holdTasks();
		contextItem(row(AudioItem::isAsset), R.string.audio_context_menu_track_info);
		// Turned while the held task is pending; showDialog(3) brings back the progress dialog
		// before the task is run.
		controller.recreate();
		a = controller.get();
		a.showDialog(3);
		held.get(held.size() - 1).run();
		assertTrue(text(awaitInfo(), R.id.title_text).startsWith(asset));
	}

	@Test
	public void leavingAndComingBackKeepsTheListPositionAndTheStatus() {
		tap(0);
		// One pixel high, so selecting the last row brings it to the top.
		list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
		list.setSelection(list.getCount() - 1);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		controller.pause().stop();
		host.idle();
		// The activity stops and restarts without being destroyed.
		controller.restart().resume();
		host.idle();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(list.getCount() - 1, list.getFirstVisiblePosition());
		assertEquals(item(0).getTitle(), text(R.id.track_title));
	}

	@Test
	public void anEmptyPlaylistLeavesAnEmptyListAndTheControlsSaySo() throws IOException {
		breakTheNetwork();
		close();
		// With the network broken and the saved copy deleted, the section has no playlist.
		a.deleteFile(section.getSimpleName() + "_playlist.json");
		openFromLauncher();
		assertEquals(0, list.getCount());
		click(R.id.next);
		assertEquals(a.getString(R.string.error_no_playlist), toast());
	}

	@Test
	public void aTrackThatCantBePlayedShowsTheError() {
		int r = row(it -> !it.isAsset());
		// Setting this track's URI on the shadow player throws.
		ShadowMediaPlayer.addException(DataSource.toDataSource(item(r).getUri()), new IOException("unplayable"));
		tap(r);
		assertTrue(service().isStopped());
		assertEquals(a.getString(R.string.unable_to_play, item(r).getTitle()), text(R.id.track_title));
	}

	@Test
	public void trackInfoThatFailsShowsWhatTheTrackItselfHolds() throws Exception {
		int r = row(it -> !it.isAsset());
		// A live stream fails through the dropped network, any other track through the metadata
		// retriever.
		if (live(item(r))) {
			breakTheNetwork();
		} else {
			ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(r).getUri()), new IllegalArgumentException());
		}
		contextItem(r, R.string.audio_context_menu_track_info);
		Dialog info = awaitInfo();
		assertEquals(item(r).getTitle(), text(info, R.id.title_text));
		// Without fetched info, the artist and stream status rows are hidden.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals(item(r).getDescription(), text(info, R.id.description_text));
	}
}
