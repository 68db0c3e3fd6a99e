/*
 * Shows the first-run intro: swipeable pages from IntroPagerAdapter with circle indicators, and
 * buttons that lead to trying the app, logging in or registering. When
 * NetworkConfig.checkPlayServices passes, it turns on push support and registers the device with
 * the INACTIVE state.
 */
package com.teltaria.spotlight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import co.vuid.spotlight.R;

import com.viewpagerindicator.CirclePageIndicator;
import com.teltaria.adapters.IntroPagerAdapter;
import com.teltaria.networking.InstallationManager;
import com.teltaria.networking.NetworkConfig;

public class IntroActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SpotlightApp.setActivity(this);
        setContentView(R.layout.activity_intro);
        getActionBar().hide();

        ViewPager viewPager = (ViewPager) findViewById(R.id.intro_pager);
        IntroPagerAdapter adapter = new IntroPagerAdapter(this);
        viewPager.setAdapter(adapter);
        // Up to three pages on each side of the current one stay built, so swiping back does not
        // rebuild them.
        viewPager.setOffscreenPageLimit(3);

        CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.intro_indicators);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setSnap(true);

        // The first screen registers the device for push, as WelcomeActivity does on a start.
        if (NetworkConfig.checkPlayServices()) {
            SpotlightApp.gcmEnabled = true;
            SpotlightApp.registerDevice(InstallationManager.INACTIVE);
        }
    }

    // button click handler
    public void buttonClick(View v) {
        // Each button opens its screen on top of the intro, which stays in the back stack; Try
        // goes to HomeActivity without logging in.
        switch(v.getId()) {
            case R.id.intro_try:
                startActivity(new Intent(IntroActivity.this, HomeActivity.class));
                break;

            case R.id.intro_login:
                startActivity(new Intent(IntroActivity.this, LoginActivity.class));
                break;

            case R.id.intro_register:
                startActivity(new Intent(IntroActivity.this, RegisterActivity.class));
                break;

            default:
                break;
        }
    }
}
