/*
 * Exercises widget sharing end to end against a StandInServer started once for the whole class on
 * a free port. Before each test, the Settings and Manager singletons and the static ShareHolders
 * map are reset, and Settings is pointed at the server. Shares made by earlier tests therefore
 * stay on the server but not in app state. Background work runs on real threads, so tests poll
 * with waitFor, which idles the main looper between sleeps to deliver results. The share helper
 * posts through RemoteAgent with a chosen share time. openLink replays a share link through
 * DeepLinkActivity to reach its install dialog.
 */
package com.obvidex.clockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvidex.clockwidget.adapters.Manager;
import com.obvidex.clockwidget.adapters.ShareHolders;
import com.obvidex.clockwidget.config.Settings;
import com.obvidex.clockwidget.net.RemoteAgent;
import com.obvidex.clockwidget.utils.Utils;
import com.obvidex.clockwidget.utils.ImageLoader;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/**
 * Sharing through the stand-in server: RemoteAgent with the server down, share then install from
 * the link, a wrong password, an expired message, and the list of my shares.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * Set before sharing and checked after install, so finding it again shows the value travelled
	 * with the share.
	 */
	static final int SHARED_COLOUR = 0xff3366cc;
	/**
	 * Shared by every test; it is started in startServer and stopped in stopServer, so shares pile
	 * up on it across tests.
	 */
	static StandInServer server;
	Application app;
	Settings settings;
	/**
	 * JUnit builds a new instance per test, so this is null unless openMyWidgets ran in the
	 * current test, which closeMyWidgets checks.
	 */
	ActivityController<MyWidgetsConfigure> myWidgets;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the server take any free port, so getBaseUrl is the only reliable address.
		server = StandInServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		// Singletons and the static share map live on between tests in one process. Clearing them
		// first keeps an earlier test's server URL or cached shares out.
		Settings.destroy();
		Manager.destroy();
		ShareHolders.mSettingList.clear();
		app = RuntimeEnvironment.getApplication();
		settings = Settings.getInstance(app);
		// Must follow getInstance so that the new Settings, not a destroyed one, points at the
		// server.
		settings.setServerUrl(server.getBaseUrl());
	}

	/** My Widgets; closed after the test so that it takes no events of later ones. */
	MyWidgetsConfigure openMyWidgets() {
		myWidgets = Robolectric.buildActivity(MyWidgetsConfigure.class).setup();
		return myWidgets.get();
	}

	@After
	public void closeMyWidgets() {
		// Tests that never opened My Widgets leave the field null.
		if (myWidgets != null)
			myWidgets.pause().stop().destroy();
	}

	/** Background work runs on real threads; the main looper delivers its results. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 400 rounds of 25 ms, about 10 seconds. The condition is checked before each round,
		// so a result that is already there costs no sleep.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// Checking once more turns a timeout into a failure instead of a silent pass.
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Static so a test can ask afterwards whether the link activity is finishing.
	 */
	static DeepLinkActivity linkScreen;

	/** Opens a share link the way a browser does and returns the install dialog. */
	static AlertDialog openLink(String link) throws InterruptedException {
		// Captured so the wait below only accepts a dialog created after the link was opened.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		linkScreen = Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
		// The wait also requires the message view, so a new dialog without it does not count as
		// the install dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textViewMessage) != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Builds the share payload from current settings, overrides its share time so tests can
	 * back-date it, posts it synchronously and returns the UUID from the server's JSON reply.
	 */
	String share(String message, String password, long shareTime) {
		// Gson parses into a plain HashMap, where numbers come back as doubles; the share time is
		// put in as a long.
		Map<String, Object> json = new Gson().fromJson(settings.getShareSettingsJson(message, password), HashMap.class);
		json.put("ShareTimeGMT", shareTime);
		String reply = RemoteAgent.shareWidget(app, message, null, new Gson().toJson(json), null);
		return (String) new Gson().fromJson(reply, HashMap.class).get("UUID");
	}

	@Test
	public void serverDownGivesNull() throws Exception {
		// Starting then stopping a server leaves a URL where nothing listens, so every call below
		// meets a connection failure rather than a bad reply.
		StandInServer down = StandInServer.start(0);
		settings.setServerUrl(down.getBaseUrl());
		down.stop();
		// Each network entry point must report the failure as null instead of throwing.
		assertNull(new RemoteAgent(app).getCategories(new HashMap<String, String>()));
		assertNull(new RemoteAgent(app).getAPIKeyEncPayload());
		assertNull(RemoteAgent.pullShares(app));
		assertNull(RemoteAgent.shareWidget(app, "", null, "{}", null));
		assertNull(Manager.getInstance(app).getCatalog("06"));
	}

	@Test
	public void shareThenInstallFromLink() throws Exception {
		// Settings are set before sharing, so the share carries them to the install further down.
		settings.saveBackgroundUrl(server.getBaseUrl() + "img/widgets/06/forest.png");
		settings.setFontColor(SHARED_COLOUR);
		CategoryConfigure home = Robolectric.buildActivity(CategoryConfigure.class).setup().get();
		home.findViewById(R.id.share_widget).performClick();
		// The share button opens a dialog whose text field holds the message to send.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.edittext)).setText("Hello");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Sharing posts in the background and then starts a chooser; the wait ends once that
		// chooser intent is queued on the activity.
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(home).getNextStartedActivity();
		// The link is the EXTRA_TEXT of the intent wrapped in the chooser's EXTRA_INTENT.
		String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(link.startsWith(server.getBaseUrl() + "share/"));

		// a fresh app state installs it
		app.getSharedPreferences("com.obvidex.clockwidget.com_preferences", 0).edit().clear().commit();
		// The preference file was just cleared, so the colour must differ before install; seeing
		// it again afterwards proves it came from the share.
		assertNotEquals(SHARED_COLOUR, settings.getFontColor());
		AlertDialog install = openLink(link);
		assertEquals("Hello", ((TextView) install.findViewById(R.id.textViewMessage)).getText().toString());
		install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The installed background is expected at wshares/image/ followed by the last path segment
		// of the link, the share's UUID, on the same server.
		String image = server.getBaseUrl() + "wshares/image/" + Uri.parse(link).getLastPathSegment();
		// The background URL is written when the install finishes, so waiting on it orders the
		// colour check after completion.
		waitFor(() -> image.equals(settings.getBackgroundUrl()));
		assertEquals(SHARED_COLOUR, settings.getFontColor());
		// The install must also cache the shared image as a local file.
		assertTrue(new ImageLoader(app).getBackgroundFile(image).exists());
	}

	@Test
	public void wrongPasswordRefusedRightOneShowsTheMessage() throws Exception {
		AlertDialog install = openLink(server.getBaseUrl() + "share/" + share("Secret", "s3cret", System.currentTimeMillis()));
		// the message stays hidden until the password is right
		TextView message = (TextView) install.findViewById(R.id.textViewMessage);
		assertEquals("", message.getText().toString());
		assertEquals(View.VISIBLE, install.findViewById(R.id.viewPassword).getVisibility());
		// Two wrong guesses show a toast each but keep the dialog open and leave both the stored
		// last message and the view empty.
		for (int i = 0; i < 2; i++) {
			((EditText) install.findViewById(R.id.edittextPassword)).setText("wrong");
			install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		assertEquals(app.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
		assertEquals("", settings.getLastMessage());
		assertEquals("", message.getText().toString());

		((EditText) install.findViewById(R.id.edittextPassword)).setText("s3cret");
		install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The right password fills the same message view in place.
		assertEquals("Secret", message.getText().toString());
		// a third wrong guess closes the screen
		assertFalse(linkScreen.isFinishing());
		((EditText) install.findViewById(R.id.edittextPassword)).setText("wrong");
		install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Only one wrong guess followed the correct one, yet the screen closes, so the correct
		// entry does not reset the count of wrong guesses.
		assertTrue(linkScreen.isFinishing());
	}

	@Test
	public void expiredMessageHidden() throws Exception {
		// Back-dating by 25 hours (25 × 3600 × 1000 = 90,000,000 ms) makes the message old enough
		// to be blanked, while the install dialog still opens.
		AlertDialog install = openLink(server.getBaseUrl() + "share/" + share("Old news", "", System.currentTimeMillis() - 25 * 3600 * 1000L));
		assertEquals("", ((TextView) install.findViewById(R.id.textViewMessage)).getText().toString());
	}

	@Test
	public void myShares() throws Exception {
		// Shared with one colour and the small layout, then changed locally, so values seen later
		// must come from the share and not from current settings.
		settings.setFontColor(SHARED_COLOUR);
		settings.setLargeLayout(false);
		String uuid = share("Mine", "", System.currentTimeMillis());
		settings.setFontColor(0xffffffff);
		settings.setLargeLayout(true);
		MyWidgetsConfigure screen = openMyWidgets();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.shareList);
		// newest first: other tests' shares come after this one
		waitFor(() -> list.getChildCount() > 0);
		// Once the list has loaded, ShareHolders.mSettingList maps each UUID to that share's
		// settings.
		assertEquals(SHARED_COLOUR, ShareHolders.mSettingList.get(uuid).getFontColor());

		// select it, then apply it as my own
		list.getChildAt(0).performClick();
		// Selection completes asynchronously; mSelecterWidgetSettings is set when it does.
		waitFor(() -> screen.mSelecterWidgetSettings != null);
		// the preview is drawn for the share's own layout
		int width = Utils.buildImage(app, SHARED_COLOUR, ShareHolders.mSettingList.get(uuid)).getWidth();
		ImageView time = (ImageView) screen.inflatedPreview.findViewById(R.id.time);
		// Waiting for the matching width, not just any drawable, avoids accepting a bitmap of
		// another width.
		waitFor(() -> time.getDrawable() != null && ((BitmapDrawable) time.getDrawable()).getBitmap().getWidth() == width);
		// loadSettings copies the selected share into local settings, including the server image
		// as background.
		screen.loadSettings();
		assertEquals(SHARED_COLOUR, settings.getFontColor());
		assertEquals(server.getBaseUrl() + "wshares/image/" + uuid, settings.getBackgroundUrl());
	}

	@Test
	public void myCircleListsWhoInstalledMyShares() throws Exception {
		// Before any install under this email, the circle button only shows the empty-circle
		// toast.
		settings.setUserEmail("circle-owner@example.org");
		MyWidgetsConfigure screen = openMyWidgets();
		screen.findViewById(R.id.userCircle).performClick();
		waitFor(() -> app.getString(R.string.circle_empty).equals(ShadowToast.getTextOfLatestToast()));

		// The owner shares, a second email pulls it directly (no install dialog involved), and
		// switching back to the owner lets the circle list that one install.
		String uuid = share("For friends", "", System.currentTimeMillis());
		settings.setUserEmail("friend@example.org");
		RemoteAgent.pullWidget(app, server.getBaseUrl() + "share/", uuid);
		settings.setUserEmail("circle-owner@example.org");
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		screen.findViewById(R.id.userCircle).performClick();
		// The circle dialog must be newer than the one captured before the click.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		ShadowAlertDialog circle = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(app.getString(R.string.user_circle), circle.getTitle().toString());
		assertEquals(1, circle.getItems().length);
		// Each item reads the installer's email, a dash, then the installs string for its count,
		// here 1.
		assertEquals("friend@example.org - " + app.getString(R.string.share_installs, 1), circle.getItems()[0].toString());
	}

	@Test
	public void profileNameFilesMyShares() throws Exception {
		settings.setUserEmail("first@example.org");
		share("Mine", "", System.currentTimeMillis());
		MyWidgetsConfigure screen = openMyWidgets();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.shareList);
		// Exactly one item, although other tests' shares sit on the server, shows the list is
		// filtered by the current email.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);

		// The empty entry goes first; the dialog then reopens still showing the first email, so an
		// empty name leaves the email unchanged, and the second entry replaces it.
		for (String entry : new String[] { "", "second@example.org" }) {
			screen.findViewById(R.id.userProfile).performClick();
			AlertDialog profile = ShadowAlertDialog.getLatestAlertDialog();
			// The profile dialog's view is the EditText itself.
			EditText name = (EditText) shadowOf(profile).getView();
			assertEquals("first@example.org", name.getText().toString());
			name.setText(entry);
			profile.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Idling delivers the dialog's result before the next pass reopens it.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("second@example.org", settings.getUserEmail());
		// After the email changes, the list reloads for the new email, which has no shares.
		waitFor(() -> list.getAdapter().getItemCount() == 0);
	}
}
