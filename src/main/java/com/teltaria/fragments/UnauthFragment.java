/*
 * Shows a fixed screen asking the user to sign up first. The sign-up prompt, the terms text and
 * the footer are each set from a short HTML string. No listeners are attached here, so the three
 * text views only display text.
 */
package com.teltaria.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.vuid.spotlight.R;

public class UnauthFragment extends Fragment{

    private TextView signup;
    private TextView footer;
    private TextView terms;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_unauthorized,container,false);

        signup = (TextView) view.findViewById(R.id.unauth_signup);
        terms = (TextView) view.findViewById(R.id.unauth_terms);
        footer = (TextView) view.findViewById(R.id.unauth_powered_by);

        // Html.fromHtml turns the font tag into a colored span, so only the wrapped words change
        // color.
        String htmlString = "Please <font color='#88C2E2'>sign up</font> to do that!";
        signup.setText(Html.fromHtml(htmlString));

        htmlString = "our <font color='#88C2E2'>Terms and Agreements</font>";
        terms.setText(Html.fromHtml(htmlString));

        htmlString = "Powered by <font color='#88C2E2'>Sample Labs</font>";
        footer.setText(Html.fromHtml(htmlString));

        return view;
    }

}
