/*
 * Shows a days, hours, minutes and seconds countdown in four text views, driven by CountDownTimer
 * ticks. The six-argument constructor splits the starting milliseconds into four fields and writes
 * them to the views. Each onTick then steps the fields down by one second with borrowing. onFinish
 * zeroes the views and calls the optional CountdownFinish listener set through setInterface.
 */
package com.teltaria.util;

import android.os.CountDownTimer;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class Countdown extends CountDownTimer {

	private TextView days;
	private TextView hours;
	private TextView mins;
	private TextView secs;
	private long daysLeft;
	private long hoursLeft;
	private long minsLeft;
	private long secsLeft; 
	private CountdownFinish finishInterface;
	
	public static final int DAYS = 0;
	public static final int HOURS = 1;
	public static final int MINS = 2;
	public static final int SECS = 3;
	
	/**
	 * This constructor sets no views, and setViews is private, so onTick and onFinish write
	 * nothing and the timer only reports its finish.
	 */
	public Countdown(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}
	
	public Countdown(long millisInFuture, long countdownInterval, TextView days, TextView hours, TextView mins, TextView secs) {
		super(millisInFuture, countdownInterval);
		setViews(days, hours, mins, secs);
		setTimeRemaining(millisInFuture);
	}
	
	public void setInterface(CountdownFinish finishInterface) {
		this.finishInterface = finishInterface;
	}
	
	private void setViews(TextView days, TextView hours, TextView mins, TextView secs) {
		this.days = days;
		this.hours = hours;
		this.mins = mins;
		this.secs = secs;
	}
	
	/**
	 * Splits whole seconds into components, dropping any part of a second. For example, 90061000
	 * ms is 90061 s, which gives 1 day, 25 − 24 = 1 hour, 1501 − 1500 = 1 minute and 90061 − 90060
	 * = 1 second.
	 */
	private void setTimeRemaining(long millisInFuture) {
		long timeLeft = millisInFuture / 1000;
		daysLeft = TimeUnit.SECONDS.toDays(timeLeft);
		hoursLeft = TimeUnit.SECONDS.toHours(timeLeft) - (daysLeft * 24);
		minsLeft = TimeUnit.SECONDS.toMinutes(timeLeft) - (TimeUnit.SECONDS.toHours(timeLeft) * 60);
		secsLeft = TimeUnit.SECONDS.toSeconds(timeLeft) - (TimeUnit.SECONDS.toMinutes(timeLeft) * 60);
		days.setText(Long.toString(daysLeft));
		hours.setText(Long.toString(hoursLeft));
		mins.setText(Long.toString(minsLeft));
		secs.setText(Long.toString(secsLeft));
	}
	
	/**
	 * Rewrites only the view for the given unit from its stored field, and does nothing when no
	 * views were set.
	 */
	public void adjustTime(int flag) {
		if (days == null) {
			return;
		}
		if (flag == DAYS) {
			days.setText(Long.toString(daysLeft));
		} else if (flag == HOURS) {
			hours.setText(Long.toString(hoursLeft));
		} else if (flag == MINS) {
			mins.setText(Long.toString(minsLeft));
		} else if (flag == SECS) {
			secs.setText(Long.toString(secsLeft));
		}
	}
	
	@Override
	public void onTick(long millisUntilFinished) {
		
		if (secsLeft == 0) {
			secsLeft = 59;
			adjustTime(SECS);
			if (minsLeft == 0) {
				minsLeft = 59;
				adjustTime(MINS);
				if (hoursLeft == 0) {
					hoursLeft = 23;
					adjustTime(HOURS);
					daysLeft--;
					adjustTime(DAYS);
				} else {
					hoursLeft--;
					adjustTime(HOURS);
				}
			} else {
				minsLeft--;
				adjustTime(MINS);
			}
		} else {
			secsLeft--;
			adjustTime(SECS);
		}
	}

	@Override
	public void onFinish() {
		// days stands in for all four views, since they are only ever set together.
		if (days != null) {
			days.setText(Integer.toString(0));
			hours.setText(Integer.toString(0));
			mins.setText(Integer.toString(0));
			secs.setText(Integer.toString(0));
		}
		if (finishInterface != null) {
			finishInterface.onCountdownFinish();
		}
	}
	
	public interface CountdownFinish {
		void onCountdownFinish();
	}
}
