/*
 * Base screen for a license agreement: a title, a body whose matching phrases can be made
 * clickable, and an agree button that calls the overridable onAgreed hook. linkify attaches a
 * click action to each case-insensitive regex match. setBody installs the movement method those
 * spans need, and openTerms starts the terms screen for a given agreement type. An activity that
 * implements EulaListener is kept as listener between onAttach and onDetach. setTitle and setBody
 * need onCreateView to have run, since they write into views found there.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.TermsAndConditionsActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * EULA向けフラグメント.
 */
public class EulaFragment2 extends Fragment {
    protected EulaListener listener;

    private TextView bodyView;
    private TextView titleView;

    /**
     * Builds a spannable copy of body with a ClickableSpan on every case-insensitive match of each
     * pattern. patterns[i] pairs with actions[i], so actions needs at least as many elements as
     * patterns; spans from different patterns may overlap.
     */
    protected static SpannableString linkify(String body,
                                             final String[] patterns,
                                             final Runnable[] actions) {
        SpannableString text = new SpannableString(body);
        for (int i = 0; i < patterns.length; i++) {
            Pattern pattern = Pattern.compile(patterns[i], Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(body);
            // index is copied into a final local, so each span runs the action of its own pattern;
            // a null action makes the span do nothing on click.
            final int index = i;

            while (matcher.find()) {
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (actions[index] != null) {
                            actions[index].run();
                        }
                    }
                }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return text;
    }

    /**
     * Called by the agree button; does nothing here.
     */
    protected void onAgreed() {
    }

    protected void setTitle(int title) {
        titleView.setText(title);
    }

    protected void setBody(SpannableString body) {
        bodyView.setText(body);
        // LinkMovementMethod is needed for taps on the ClickableSpans from linkify to reach their
        // onClick.
        bodyView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    protected void openTerms(TermsAndConditionsActivity.EulaType type) {
        Intent intent = new Intent(getActivity(), TermsAndConditionsActivity.class);
        // SINGLE_TOP reuses the terms screen if it is already on top of the task; the type is sent
        // as its enum name.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.draratro.smarttennissensor.app.EULA_TYPE_KEY", type.name());
        startActivity(intent);
    }

    /**
     * リスナ.
     */
    public interface EulaListener {
        public void onFragmentSelected(Fragment fragment);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only an activity that implements EulaListener is kept; otherwise listener stays null.
        if (activity instanceof EulaListener) {
            listener = (EulaListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.setup_eula, null);

        bodyView = (TextView) layout.findViewById(R.id.setup_eula);
        titleView = (TextView) layout.findViewById(R.id.eula_title);

        layout.findViewById(R.id.eula_agree_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onAgreed();
            }
        });

        return layout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the activity once detached.
        listener = null;
    }
}
