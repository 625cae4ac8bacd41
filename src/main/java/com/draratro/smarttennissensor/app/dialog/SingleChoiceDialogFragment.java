/*
 * Single-choice list dialog built on BaseDialogFragment. It puts a ListView of the argument
 * strings into contentView and checks the default index. On a tap it reports the index through
 * ChoiceSelectListener and dismisses. The listener is found much as the base callback is, from the
 * activity or from a tagged or parent fragment, and is kept alongside that callback.
 */
package com.draratro.smarttennissensor.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.EventListener;

public class SingleChoiceDialogFragment extends BaseDialogFragment implements
		AdapterView.OnItemClickListener {

	private static final String NAME = "AriakeSingleChoiceDialogFragment";
	public static final String KEY_ITEMS = "AriakeSingleChoiceDialogFragment_KEY_ITEMS";
	public static final String KEY_DEFAULT_INDEX = "AriakeSingleChoiceDialogFragment_KEY_DEFAULT_INDEX";
	private ChoiceSelectListener listener;

	/**
	 * Finds only a fragment added under the NAME tag, and returns true only while it is attached;
	 * the cast assumes that tag always holds this type.
	 */
	public static boolean isShowing(android.support.v4.app.FragmentManager fm) {
		SingleChoiceDialogFragment fragment = (SingleChoiceDialogFragment) fm
				.findFragmentByTag(NAME);
		return (fragment != null && fragment.isAdded());
	}

	@Override
	public String getDialogTag() {
		return NAME;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		Bundle args = getArguments();
		String caller = args.getString(BaseDialogFragment.KEY_FRAGMENT_TAG, null);

		if (caller == null && activity instanceof ChoiceSelectListener) {
			this.listener = (ChoiceSelectListener) activity;
		} else {

			// Unlike the base lookup, this one does not try the activity's platform fragment
			// manager.
			Fragment f = getFragmentManager().findFragmentByTag(caller);

			if (f == null) {
				// try parent
				f = getParentFragment();
			}

			if (f != null && f instanceof ChoiceSelectListener) {
				this.listener = (ChoiceSelectListener) f;
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Bundle args = getArguments();
		ArrayList<String> items = args.getStringArrayList(KEY_ITEMS);
		int defaultIndex = args.getInt(KEY_DEFAULT_INDEX);

		final ListView listView = new ListView(getActivity());

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_single_choice, items);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// defaultIndex is 0 when the key is absent; setSelection scrolls the list so the checked
		// row is in view.
		listView.setItemChecked(defaultIndex, true);
		listView.setSelection(defaultIndex);

		listView.setOnItemClickListener(this);
		// Must be set before super.onCreateDialog, which embeds contentView in the dialog.
		contentView = listView;
		return super.onCreateDialog(savedInstanceState);
	}

	// The fragment was detached from its activity
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	public interface ChoiceSelectListener extends EventListener {
		void onChoiceSelected(int requestCode, int selectedIndex);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// A tap both reports the choice and closes the dialog, so no button is needed to confirm.
		// The base DialogCallback is not told of the choice.
		if (listener != null) {
			listener
					.onChoiceSelected(requestCode, position);
		}

		dismiss();
	}

}
