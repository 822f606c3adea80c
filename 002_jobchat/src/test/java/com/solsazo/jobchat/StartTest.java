/*
 * Drives the app's start paths under Robolectric. The first test pages the welcome guide to its
 * last page and follows its button to the login screen. The second checks that a later start
 * reaches login on an anonymous XMPP connection. The third sends a boot broadcast and expects no
 * service to start.
 */
package com.solsazo.jobchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.solsazo.jobchat.activity.LoginActivity;
import com.solsazo.jobchat.activity.WelcomeActivity;
import com.solsazo.jobchat.application.JobChatBroadcastReceiver;
import com.solsazo.jobchat.biz.XMPP;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestCase {

	@Test
	public void firstStartShowsTheGuideThenTheLoginScreen() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ViewPager pages = (ViewPager) welcome.findViewById(R.id.guidePages);
		View comeIn = welcome.findViewById(R.id.welcome_in);
		// The guide has five pages, and the come-in button stays hidden until the last one.
		assertEquals(5, pages.getAdapter().getCount());
		assertNotEquals(View.VISIBLE, comeIn.getVisibility());

		// Index 4 is the fifth and last page, since pages are counted from 0.
		pages.setCurrentItem(4);
		idle();
		assertEquals(View.VISIBLE, comeIn.getVisibility());
		comeIn.performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void laterStartOpensTheLoginScreenOnAnAnonymousSession() {
		openLoginScreen();
		assertTrue(XMPP.getConnection().isAnonymous());
	}

	@Test
	public void deviceStartWithNoKeptPasswordStartsNothing() {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// The boot receiver must be registered, so the empty result below means it ran and started
		// nothing.
		assertTrue(shadowOf(app).getReceiversForIntent(boot).stream()
				.anyMatch(r -> r instanceof JobChatBroadcastReceiver));
		// Clearing first leaves only services started by this broadcast to be seen.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(boot);
		idle();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
