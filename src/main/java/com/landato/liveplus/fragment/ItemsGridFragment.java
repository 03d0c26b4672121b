/*
 * Shows items in the base class's grid and reports a tapped item to the host through
 * CallBack.itemCallBack.
 */
package com.landato.liveplus.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.landato.liveplus.dto.ItemDTO;

public class ItemsGridFragment extends AbstractGridFragment<ItemsGridFragment.CallBack> {

	public interface CallBack {
		public void itemCallBack(ItemDTO item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter must hold ItemDTO objects; anything else fails this cast with a
				// ClassCastException on tap.
				getCallBack().itemCallBack((ItemDTO) ((Adapter) parent.getAdapter()).getItem(position));
			}
		});
	}
}
