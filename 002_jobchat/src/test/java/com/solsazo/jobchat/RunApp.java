package com.solsazo.jobchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solsazo.jobchat.application.JobChatApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test suite): starts the app under Robolectric
 * against a stand-in already running on this machine (ports from jobchat.xmpp.port and
 * jobchat.http.port), from the launcher activity of the manifest, and prints each screen it
 * reaches, with a screenshot under target/screens: the first start with its guide, the screen
 * after "welcome_in", and a later start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	private int shot;

	@Test
	public void run() throws Exception {
		JobChatApplication app = AppTestCase.start(Integer.getInteger("jobchat.xmpp.port", 5222),
				Integer.getInteger("jobchat.http.port", 8080));
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

		Activity welcome = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get();
		show("first start", welcome);
		ViewPager pages = (ViewPager) welcome.findViewById(R.id.guidePages);
		pages.setCurrentItem(pages.getAdapter().getCount() - 1);
		AppTestCase.idle();
		welcome.findViewById(R.id.welcome_in).performClick();
		show("after welcome_in", follow(app));

		// A later start is a new process: the connection of this one ends first.
		AppTestCase.closeApp();
		Activity later = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get();
		show("later start", later);
		AppTestCase.waitUntil("the start to move on", later::isFinishing);
		show("after the later start", follow(app));
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
	}

	private Activity follow(JobChatApplication app) throws Exception {
		Intent next = shadowOf(app).getNextStartedActivity();
		Activity activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
		// Lets the screen's first work (its connection, its first load) come in.
		long until = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < until) {
			AppTestCase.idle();
			Thread.sleep(50);
		}
		return activity;
	}

	private void show(String step, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		System.out.println("== " + step + ": " + activity.getClass().getName());
		System.out.println("   title: " + activity.getTitle());
		System.out.println("   texts: " + texts);
		if (activity.findViewById(R.id.guidePages) != null) {
			ViewPager pages = (ViewPager) activity.findViewById(R.id.guidePages);
			System.out.println("   guide pages: " + pages.getAdapter().getCount());
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(dir, (++shot) + "-" + activity.getClass().getSimpleName() + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   screenshot: " + file.getAbsolutePath());
	}

	private static void collectTexts(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
