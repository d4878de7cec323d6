/*
 * Starts the app the way the launcher would and reports what ends up on screen. It resolves the
 * launcher activity, optionally swaps in a VIEW intent, and runs the main looper for the given
 * time. If that activity started another one, that second activity is built and run the same way
 * and becomes the one reported. collectTexts then walks the shown window for visible texts, and
 * the decor view is drawn into a bitmap for the PNG.
 */
package net.torlelix.note;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (mvn -Pstart test): Robolectric makes the manifest's Application, then this starts the
 * manifest's launcher activity, with a VIEW intent when -Dstart.data is given and the server URLs
 * pointed at -Dstart.server; it runs the main looper for -Dstart.seconds (default 3), prints the
 * activity, the fragment shown and the visible texts, and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		String server = System.getProperty("start.server");
		// An absent or empty start.server leaves every URL as it is. When one is given, all four
		// base URLs take it, and the request base URL gets /penup appended.
		if (server != null && !server.isEmpty()) {
			NoteUtils.appServerUrl = server;
			NoteUtils.apiServerUrl = server;
			NoteUtils.uploadServerUrl = server;
			com.samsung.android.penup.internal.request.RequestUrl.baseUrl = server + "/penup";
		}
		// The device draws with the GPU stand-in, which does OpenGL ES 2.0 as the launcher asks.
		ConfigurationInfo gl = new ConfigurationInfo();
		// reqGlEsVersion keeps the major version in its upper 16 bits and the minor in the lower
		// 16, so 0x20000 reads as 2.0.
		gl.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setDeviceConfigurationInfo(gl);
		String data = System.getProperty("start.data");
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher is resolved from the MAIN/LAUNCHER intent before any VIEW intent replaces
		// it. So start.data changes only the action and data, never which activity runs.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		if (data != null && !data.isEmpty())
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
		intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// Integer.getInteger gives 3 when the property is absent or is not a number.
		int seconds = Integer.getInteger("start.seconds", 3);
		// Each pass sleeps 20 ms of real time for background threads and moves the looper clock
		// 100 ms, giving 10 passes per requested second. The default 3 makes 30 passes: 3 s of
		// looper time and about 0.6 s of real sleep.
		for (int i = 0; i < seconds * 10; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}

		// An activity it starts (the canvas, for a note left open) is started the same way.
		Activity shown = activity;
		// Robolectric does not launch started activities by itself, and only the first one started
		// is followed here.
		Intent next = shadowOf(activity).getNextStartedActivity();
		// An intent with no component is not followed, so the first activity stays the one
		// reported.
		if (next != null && next.getComponent() != null) {
			System.out.println("started: " + next.getComponent().getClassName() + " " + next.getExtras());
			@SuppressWarnings("unchecked")
			Class<? extends Activity> nextType = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			shown = Robolectric.buildActivity(nextType, next).setup().get();
			for (int i = 0; i < seconds * 10; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
		}
		Fragment fragment = shown.getFragmentManager().findFragmentById(R.id.layout_fragment_container);
		System.out.println("activity: " + shown.getClass().getName());
		System.out.println("fragment: " + (fragment == null ? "none" : fragment.getClass().getSimpleName()));
		StringBuilder texts = new StringBuilder();
		collectTexts(shown.getWindow().getDecorView(), texts);
		System.out.println("texts: " + texts);

		View root = shown.getWindow().getDecorView();
		// Math.max(1, ...) keeps createBitmap from getting a zero size when the decor view was
		// never laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory. FileOutputStream fails if the target
		// folder does not exist.
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Walks the view tree depth-first and appends each non-empty TextView text in brackets, which
	 * includes button labels. A view that is not VISIBLE is skipped together with all its
	 * children.
	 */
	private static void collectTexts(View v, StringBuilder texts) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			texts.append('[').append(((TextView) v).getText()).append(']');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectTexts(((ViewGroup) v).getChildAt(i), texts);
	}
}
