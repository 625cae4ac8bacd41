/*
 * A privacy-policy variant of the agreement screen built on EulaFragment2. It reuses the parent's
 * view, hides the web-link image and replaces the body text with a single tappable link that opens
 * the policy page. It also replaces the title. When the user agrees, it stores the agreement and
 * then notifies the listener.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.TermsAndConditionsActivity;
import com.draratro.smarttennissensor.util.EulaUtil;

public class EulaFragment extends EulaFragment2 {
    /**
     * Create a new instance of this fragment.
     * @return new instance.
     */
    public static EulaFragment newInstance() {
        return new EulaFragment();
    }

    @Override
    protected void onAgreed() {
        // The agreement is stored before the listener is notified, so whatever the listener does
        // next already sees it recorded.
        EulaUtil.setAgreed(getActivity());
        if (listener != null) {
            listener.onFragmentSelected(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The parent's layout must contain this image, because the cast result is used without a
        // null check.
        ImageView i = (ImageView) view.findViewById(R.id.eula_weblink);
        i.setVisibility(View.GONE);

        // Create PP link
        String pp_text = getString(R.string.eula_pp_msg);
        // The link text array and the runner array are both of length one and are given in
        // matching order.
        String[] pp_links = { getString(R.string.eula_pp_msg_u) };
        Runnable[] pp_runners = { new Runnable() {
            public void run() {
                openTerms(TermsAndConditionsActivity.EulaType.PP);
            }
        } };
        setBody(linkify(pp_text, pp_links, pp_runners));

        setTitle(R.string.eula_pp_title);

        return view;
    }

}
