/*
 * Checks that the launcher intent resolves to the intro screen, that a sideways drag moves its
 * pager from the first page to the second, and that each of its three buttons starts its own
 * screen. The drag is built by hand as one down event, ten moves and one up event. The main looper
 * is then idled for a second so the pager settles before its page is read.
 */
package com.teltaria.spotlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import co.vuid.spotlight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

	@Test
	public void launcherOpensIntroWhosePagesSwipeAndWhoseButtonsStartTheirScreens() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(IntroActivity.class.getName(), launch.getComponent().getClassName());
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();

		ViewPager pager = (ViewPager) intro.findViewById(R.id.intro_pager);
		assertTrue(pager.getAdapter().getCount() > 1);
		swipeLeft(pager);
		assertEquals(1, pager.getCurrentItem());

		Class<?>[] next = {HomeActivity.class, LoginActivity.class, RegisterActivity.class};
		int[] buttons = {R.id.intro_try, R.id.intro_login, R.id.intro_register};
		for (int i = 0; i < buttons.length; i++) {
			intro.findViewById(buttons[i]).performClick();
			// getNextStartedActivity takes the started intent off Robolectric's record, so each
			// click is compared with the intent it started and not with an earlier one.
			assertEquals(next[i].getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
		}
	}

	private static void swipeLeft(ViewPager pager) {
		long t = SystemClock.uptimeMillis();
		// The finger starts at 90% of the width, each move goes 8% further left, and after ten
		// moves it is at 10%; the up event at 0.9 minus 0.8 of the width ends there too.
		float y = pager.getHeight() / 2f, from = pager.getWidth() * 0.9f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from - i * pager.getWidth() * 0.08f, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, from - pager.getWidth() * 0.8f, y, 0));
		// Without this idle the pager may still be between pages, and the current item would be
		// read too early.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}
}
