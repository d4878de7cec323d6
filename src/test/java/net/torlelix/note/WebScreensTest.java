/*
 * Exercises MainActivity's web screens and the activities they open against a StandInServer. Each
 * test starts MainActivity through start(), then drives it through the side menu, the action bar
 * buttons or direct NoteScriptInterface calls. It asserts on the last URL loaded into the current
 * NoteWebFragment's WebView or on the next started intent. Replies arrive on other threads, so
 * idle, waitFor and settle mix real sleeps with moves of the main-looper clock. setUp resets the
 * static state that would otherwise carry over between tests.
 */
package net.torlelix.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.torlelix.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The web-backed screens from MainActivity against the stand-in server. A WebView runs no page
 * here: the test plays the page by calling the "AndroidNote" bridge as the page would, and checks
 * the URLs the WebView was asked to load.
 */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
	private StandInServer server;
	private String base;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// The URLs below are built from the port getPort reports, not from a fixed number.
		server = new StandInServer(0);
		server.start();
		base = "http://localhost:" + server.getPort();
		NoteUtils.appServerUrl = NoteUtils.apiServerUrl = NoteUtils.uploadServerUrl = base;
		// The info check is reset through a static call, so state left by one test's check does
		// not carry into the next.
		InfoCheckTask.reset();
		MainActivity.setUserImageBitmap(null);
		// Sets the first-run flags 0 to 3 to false, so each test starts as if those first runs
		// were already past.
		for (int i = 0; i < 4; i++)
			NoteUtils.setFirstRun(RuntimeEnvironment.getApplication(), i, false);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private MainActivity start(Intent intent) {
		// The activity is kept in main, which every other helper reads. The idle lets what startup
		// posted run.
		main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return main;
	}

	private static void idle() {
		// idleFor moves the looper clock 1 s ahead and runs delayed posts that fall due in that
		// time, not just the ones already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 100 tries, each a 50 ms real sleep plus a 1 s looper advance, so about 5 s of real
		// time pass before the assert fails.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void settle() throws InterruptedException {
		// Runs a fixed 20 rounds (about 1 s real, 20 s of looper time) with no condition. It suits
		// checks that something did not happen.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			idle();
		}
	}

	/** Opens the side menu and taps an item. */
	private void tapSideMenu(int id) {
		main.showSideMenu();
		idle();
		main.findViewById(id).performClick();
		idle();
	}

	private NoteWebFragment web() {
		// The cast fails if the current fragment is not a web screen, so callers use this only
		// while one is shown.
		return (NoteWebFragment) main.getCurrentFragment();
	}

	private String lastUrl() {
		// This is the URL last given to loadUrl, and it includes the javascript: calls the app
		// makes into the page.
		return shadowOf(web().webView).getLastLoadedUrl();
	}

	private TextView actionBarTitle() {
		return (TextView) web().getView().findViewById(R.id.tv_action_bar_title);
	}

	@Test
	public void featuredPopularNewPagesOpenWithRefreshAndBack() {
		start(new Intent());
		// The arrays are parallel: menu item i opens page i, whose name is both its URL path and
		// its title.
		int[] items = { R.id.menu_item_featured, R.id.menu_item_popular, R.id.menu_item_new };
		String[] pages = { "Featured", "Popular", "New" };
		for (int i = 0; i < 3; i++) {
			tapSideMenu(items[i]);
			assertEquals(base + "/en/" + pages[i], lastUrl());
			assertEquals(pages[i], actionBarTitle().getText().toString());

			// Robolectric's input method manager reports a hidden keyboard on every call, which the
			// fragment takes as a tap spent on closing the keyboard; with none the tap goes on.
			web().inputMethodManager = null;
			web().getView().findViewById(R.id.btn_action_bar_right).performClick();
			idle();
			assertEquals("javascript:OnClickNavigation('refresh')", lastUrl());

			// A page deeper in the site asks for the back button; Back steps back in the page.
			web().scriptInterface.OnNoteLoadPage("{\"title\":\"Note\",\"action\":\"back\"}");
			// The JSON's back action makes the Back key go to the page as a navigation call
			// instead of leaving the screen.
			idle();
			assertEquals("Note", actionBarTitle().getText().toString());
			main.onBackPressed();
			idle();
			assertEquals("javascript:OnClickNavigation('back')", lastUrl());
		}

		// A link in a page to the app's server opens in the web screen; one elsewhere doesn't.
		web().webViewClient.shouldOverrideUrlLoading(web().webView, base + "/en/MyProfile?id=u1");
		assertEquals(base + "/en/MyProfile?id=u1", lastUrl());
		web().webViewClient.shouldOverrideUrlLoading(web().webView, "http://elsewhere.example/");
		// The last URL stays unchanged, which shows the foreign link was not loaded in this
		// WebView.
		assertEquals(base + "/en/MyProfile?id=u1", lastUrl());
	}

	@Test
	public void logInShowsUserInSideMenuOpensProfileAndLogsOut() throws Exception {
		Bitmap picture = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// A small JPEG is registered as kim's picture, so logging in leads to a user image that
		// can be downloaded.
		server.addUser("kim", "kim@mail.example", jpeg.toByteArray());
		// A shared note's page asks for a login and is loaded again once it is done.
		String link = base + "/en/Featured?note=n1";
		start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		NoteWebFragment shared = web();
		shared.scriptInterface.OnRequestLogin(link);
		idle();
		// The login page is loaded over https, even though the server was given as http.
		assertEquals(base.replace("http:", "https:") + "/en/Login", lastUrl());

		// The login page's form posts the nickname; its answer hands the user to the bridge.
		String page = post(base + "/en/Login", "nickname=kim&email=kim%40mail.example");
		// Cuts the user JSON out of the page. The 11 is the length of "var user = ", and the cut
		// ends at the first semicolon-newline.
		String user = page.substring(page.indexOf("var user = ") + 11, page.indexOf(";\n"));
		web().scriptInterface.OnLoginFinish(user);
		waitFor(() -> MainActivity.getUserImageBitmap() != null);
		// The fragment that asked for the login is kept and reloads the link it asked with.
		assertSame(shared, web());
		assertEquals(link, lastUrl());

		main.showSideMenu();
		idle();
		assertEquals("kim", ((TextView) main.findViewById(R.id.tv_user_nickname)).getText().toString());
		assertEquals("Log out", ((Button) main.findViewById(R.id.btn_side_menu_bottom)).getText().toString());
		ImageView image = (ImageView) main.findViewById(R.id.img_user);
		// assertSame checks that the side menu shows the very bitmap object the app holds.
		assertSame(MainActivity.getUserImageBitmap(), ((BitmapDrawable) image.getDrawable()).getBitmap());

		main.findViewById(R.id.layout_user_info).performClick();
		idle();
		assertEquals(base + "/en/MyProfile", lastUrl());

		tapSideMenu(R.id.btn_side_menu_bottom);
		// While logged in, the bottom side-menu button loads /Logout, and the page then reports
		// back through OnLogoutFinish.
		assertEquals(base + "/Logout", lastUrl());
		web().scriptInterface.OnLogoutFinish();
		idle();
		assertFalse(NoteUtils.isLoggedIn(main));
		main.showSideMenu();
		idle();
		// After logout the nickname is empty. The same bottom button reads Log in, and pressing it
		// opens the login page.
		assertEquals("", ((TextView) main.findViewById(R.id.tv_user_nickname)).getText().toString());
		assertEquals("Log in", ((Button) main.findViewById(R.id.btn_side_menu_bottom)).getText().toString());
		main.findViewById(R.id.btn_side_menu_bottom).performClick();
		idle();
		assertEquals(base.replace("http:", "https:") + "/en/Login", lastUrl());
	}

	@Test
	public void infoScreenShowsVersionOpensDocumentsAndSupportMail() throws Exception {
		// A server version of 2, against the app's shown Version 1.0, makes the info check find an
		// update.
		server.appVersion = 2;
		start(new Intent());
		tapSideMenu(R.id.menu_item_info);
		ListView list = (ListView) main.findViewById(R.id.listView_info);
		assertEquals("Version 1.0", ((TextView) main.findViewById(R.id.info_list_item_version_detail)).getText().toString());
		// The info check it makes on showing finds the newer version: its button opens the market.
		View update = main.findViewById(R.id.info_list_item_update);
		// The update row appears only after the background check answers, which is why the test
		// waits for it.
		waitFor(() -> update.getVisibility() == View.VISIBLE);
		update.performClick();
		assertEquals("market://details?id=net.torlelix.note", shadowOf(main).getNextStartedActivity().getDataString());

		String[] documents = { "Agreement", "Privacy", "License" };
		for (int i = 0; i < 3; i++) {
			// Rows 0 to 2 open documents, each in its own InfoWebActivity, and row 3 starts the
			// support mail.
			list.performItemClick(null, i, i);
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(InfoWebActivity.class.getName(), intent.getComponent().getClassName());
			InfoWebActivity document = Robolectric.buildActivity(InfoWebActivity.class, intent).setup().get();
			assertEquals(base + "/en/" + documents[i], shadowOf(document.webView).getLastLoadedUrl());
			((NoteScriptInterface) shadowOf(document.webView).getJavascriptInterface("AndroidNote"))
					.OnNoteLoadPage("{\"title\":\"" + documents[i] + "\",\"action\":\"close\"}");
			idle();
			assertEquals(documents[i], ((TextView) document.findViewById(R.id.tv_action_bar_title)).getText().toString());
			document.findViewById(R.id.btn_action_bar_right).performClick();
			idle();
			assertEquals("javascript:OnClickNavigation('refresh')", shadowOf(document.webView).getLastLoadedUrl());
			document.findViewById(R.id.btn_action_bar_left).performClick();
			assertTrue(document.isFinishing());
		}

		list.performItemClick(null, 3, 3);
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@company.example", mail.getDataString());
	}

	@Test
	public void newerVersionOnServerShowsUpdateDialogThatOpensMarket() throws Exception {
		server.appVersion = 2;
		start(new Intent());
		// No menu is tapped here; the dialog comes from the check made at startup.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.dialog_one_button).performClick();
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=net.torlelix.note", market.getDataString());
	}

	@Test
	public void unreachableOrCurrentServerShowsNoUpdateDialog() throws Exception {
		// Localhost port 1 is the unreachable server in this case, and the test expects no dialog
		// to follow.
		NoteUtils.apiServerUrl = "http://localhost:1";
		start(new Intent());
		settle();
		assertNull(ShadowDialog.getLatestDialog());

		// The check is then run again against the live server, whose appVersion this test does not
		// raise. It must show no dialog either.
		NoteUtils.apiServerUrl = base;
		main.checkServerInfo();
		settle();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void sharedLinkOpensInWebScreenAlsoWhenRunning() {
		String link = base + "/en/Featured?note=n1";
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
		main = controller.get();
		idle();
		assertEquals(link, lastUrl());

		String other = base + "/en/New?note=n2";
		// newIntent delivers a second link to the running activity, and the web screen must load
		// it.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(other)));
		idle();
		assertEquals(other, lastUrl());
	}

	@Test
	public void shareLinkByMailAndToFacebook() {
		start(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/en/Featured")));
		// The bridge reports the share targets as a comma-separated list.
		assertEquals("email,facebook", web().scriptInterface.OnShareAppList());

		web().scriptInterface.OnEmailShared(base + "/en/Featured?note=n1", "My note");
		idle();
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("Note: My note", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("See My note at " + base + "/en/Featured?note=n1", mail.getStringExtra(Intent.EXTRA_TEXT));

		// LINE's share link goes to the LINE app.
		web().webViewClient.shouldOverrideUrlLoading(web().webView, "http://line.me/R/msg/text/?n1");
		assertEquals("jp.naver.line.android", shadowOf(main).getNextStartedActivity().getPackage());
		// So does a KakaoTalk link whose last parameter is its scheme.
		web().webViewClient.shouldOverrideUrlLoading(web().webView, "kakaolink://send?msg=n1&scheme=kakaolink");
		assertEquals("com.kakao.talk", shadowOf(main).getNextStartedActivity().getPackage());

		String shareUrl = base + "/share?u=n1";
		web().scriptInterface.OnFacebookShared(shareUrl);
		idle();
		Intent facebook = shadowOf(main).getNextStartedActivity();
		assertEquals(FacebookShareActivity.class.getName(), facebook.getComponent().getClassName());
		FacebookShareActivity share = Robolectric.buildActivity(FacebookShareActivity.class, facebook).setup().get();
		// The share screen loads the URL exactly as the bridge was given it, and its exit button
		// finishes the screen.
		assertEquals(shareUrl, shadowOf((android.webkit.WebView) share.findViewById(R.id.webview_facebook)).getLastLoadedUrl());
		share.findViewById(R.id.btn_facebook_exit).performClick();
		assertTrue(share.isFinishing());
	}

	@Test
	public void launcherStartsTheAppWithItsIntentOrTellsWhyItCannot() {
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo gl = new ConfigurationInfo();
		gl.reqGlEsVersion = 0x20000;
		// The device reports OpenGL ES 2.0, so the launcher goes on to start MainActivity and
		// passes the link's data along.
		shadowOf(am).setDeviceConfigurationInfo(gl);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/en/New"));
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, link).setup().get();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(base + "/en/New", started.getDataString());
		assertTrue(launcher.isFinishing());

		// At 1.0 the launcher starts nothing and shows a one-button dialog. Pressing that button
		// finishes it.
		gl.reqGlEsVersion = 0x10000;
		launcher = Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		assertNull(shadowOf(launcher).getNextStartedActivity());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_one_button).performClick();
		assertTrue(launcher.isFinishing());
	}

	private static String post(String url, String form) throws Exception {
		// setDoOutput makes this a POST. getInputStream throws on an error status, which then
		// fails the test.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
