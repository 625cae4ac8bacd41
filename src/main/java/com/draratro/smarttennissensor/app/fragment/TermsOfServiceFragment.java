/*
 * Terms-of-service page of the agreement flow. It reuses the EulaFragment2 view and fills the body
 * with the terms message, in which one phrase is a link that opens the terms text. Agreement is
 * reported to the listener so the host can move on.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.TermsAndConditionsActivity;

/**
 * The terms-of-service page shown before the privacy-policy page (EulaFragment). Agreeing tells
 * the listener, which moves on to the next page.
 */
public class TermsOfServiceFragment extends EulaFragment2 {

    public static TermsOfServiceFragment newInstance() {
        return new TermsOfServiceFragment();
    }

    @Override
    protected void onAgreed() {
        // When no listener is set, agreeing does nothing.
        if (listener != null) {
            listener.onFragmentSelected(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The parent builds the view first; body and title are set once it exists.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The phrase and its runnable share index 0. Another link would need an entry in both
        // arrays.
        String[] tos_links = { getString(R.string.eula_tos_msg_u) };
        Runnable[] tos_runners = { new Runnable() {
            public void run() {
                openTerms(TermsAndConditionsActivity.EulaType.TOS);
            }
        } };
        setBody(linkify(getString(R.string.eula_tos_msg), tos_links, tos_runners));
        setTitle(R.string.eula_title);
        return view;
    }
}
