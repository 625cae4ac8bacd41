/*
 * Shows a single-choice list inside an AlertDialogFragment. On a tap it calls onItemPicked, then
 * the IndexSelectListener, then dismisses. Items, the selected index and the listener are plain
 * fields set by callers, not fragment arguments, so setItems must run before the dialog is
 * created.
 */
package com.draratro.smarttennissensor.app.setup;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.EventListener;
import java.util.List;

/**
 * Generic single item choice dialog
 */
@Deprecated
public class ItemChoiceDialog extends AlertDialogFragment implements
		AdapterView.OnItemClickListener {

	private int selectedIndex = 0;
	private List<String> items;
	private IndexSelectListener listener;

	public void setListener(IndexSelectListener listener) {
		this.listener = listener;
	}

	/**
	 * selectedIndex is only the row checked when the dialog opens; a tap does not update it.
	 */
	public void setItems(List<String> items, int selectedIndex) {
		this.items = items;
		this.selectedIndex = selectedIndex;
	}

	protected void onItemPicked(int pickedIndex) {

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final ListView listView = new ListView(getActivity());

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_single_choice, items);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		listView.setItemChecked(selectedIndex, true);
		listView.setSelection(selectedIndex);
		listView.setOnItemClickListener(this);
		setCustomView(listView);

		return super.onCreateDialog(savedInstanceState);
	}

	public interface IndexSelectListener extends EventListener {
		void onItemSelected(int selectedIndex);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The subclass hook runs before the listener sees the index.
		onItemPicked(position);

		if (listener != null) {
			listener.onItemSelected(position);
		}

		dismiss();

	}
}
