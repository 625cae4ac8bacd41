/*
 * Lets the user pick a swing type from a single-choice list dialog. setItems2 supplies the swing
 * types, and onCreateDialog turns them into display labels in the same order. A tap maps the row
 * position back to the swing type and passes it to the listener. Cancelling reports onCancelled.
 * Pausing the fragment dismisses the dialog.
 */
package com.draratro.smarttennissensor.app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.setup.ItemChoiceDialog;
import com.draratro.smarttennissensor.view.util.ShotDataUtil;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

/**
 * ショット選択ダイアログ.
 *
 */
public class ShotSelectDialog extends ItemChoiceDialog
									  implements AdapterView.OnItemClickListener {
	
	/**
	 * ショット選択のリスナ
	 */
	public interface SelectionListener extends EventListener {
       /** ショット選択時のコールバック */
       void onItemSelected(ShotDataUtil.SwingType swingType);

       /** ショットキャンセル時のコールバック */
       void onCancelled();
	}
	
	/** ショット選択のリスナ */
	private SelectionListener listener;

	/** アイテムリスト */
	private List<ShotDataUtil.SwingType> items2;
	
	/** 選択したアイテムのインデックス */
	private int selectedIndex2 = 0;


	/** ショットインデックス */
	private int initialIndex = 0;

	/** 文字サイズ(px). 0は既定 */
	private int textSize = 0;
	
   /**
     * ショット選択リスナを設定します.
     */
    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called before the dialog is created, because onCreateDialog iterates this list. The
     * same list is used later to turn a clicked position back into a swing type.
     */
    public void setItems2(List<ShotDataUtil.SwingType> items, int selectedIndex) {
        this.items2 = items;
        this.selectedIndex2 = selectedIndex;
    }
    
    /**
     * 項目の文字サイズ(px)を設定します.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setInitialIndex(int idx) {
    	this.initialIndex = idx;
    }

    @Override
	public void onCancel(DialogInterface dialog) {
		// The parent class handles the cancel first, and then the listener is told.
		super.onCancel(dialog);
		if (listener != null) {
			listener.onCancelled();
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setTitleResource(R.string.shot_select_title);
		
	      //ショット情報を取得
	      List<String> shots = new ArrayList<String> (items2.size());
	      // Labels are built in list order, so row positions line up with indexes in items2.
	      for (ShotDataUtil.SwingType data : items2) {
	    	  shots.add(data.getLabel(getActivity()));
	      }
	      setItems(shots, selectedIndex2);
	      
	      setNegativeResource(R.string.common_cancel);
	   
		
		//ダイアログの生成
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// A size of 0 or less keeps the default text size. A positive size assumes the custom view
		// is a ViewGroup whose rows are TextViews.
		if (textSize > 0) {
			// Rows are made by the list's adapter, so the size is applied as each one is added.
			((ViewGroup) getCustomView()).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
				@Override
				public void onChildViewAdded(View parent, View child) {
					((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				}

				@Override
				public void onChildViewRemoved(View parent, View child) {
				}
			});
		}
		return dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
		if (listener != null) {
			// The position indexes items2 directly because the labels were built in the same
			// order. The dialog is dismissed whether or not a listener is set.
			listener.onItemSelected(items2.get(position));
		}
		dismiss();
	}
	
	@Override
	public void onPause() {
		// The dialog is dismissed whenever the fragment pauses; this method itself calls neither
		// listener callback.
		super.onPause();
		
		// Dialogを閉じる
		dismiss();
	}

}
