/*
 * A generic RoboGuice fragment that inflates a grid layout, injects its grid view once the view
 * exists, and shows the ArrayAdapter it was last given. The adapter may arrive before or after the
 * view is created, and updateGrid and onViewCreated between them apply it either way.
 */
package com.landato.liveplus.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.landato.liveplus.R;

import roboguice.RoboGuice;
import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class AbstractGridFragment<T> extends RoboFragment {

	@InjectView(R.id.grid_view)
	AdapterView<ArrayAdapter<?>> gridView;

	private ArrayAdapter<?> adapter;

	private T callBack;

	public T getCallBack() {
		return callBack;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Attaching throws ClassCastException, naming the activity, unless the activity implements
		// ChannelGridFragment.CallBack.
		if (!(activity instanceof ChannelGridFragment.CallBack)) {
			throw new ClassCastException(activity.toString());
		}
		callBack = (T) activity;
	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_grid, container, false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Injection happens here because @InjectView needs the inflated view; until this runs,
		// gridView is null.
		RoboGuice.getInjector(getActivity()).injectMembers(this);
		gridView.setAdapter(adapter);
	}


	public void updateGrid(ArrayAdapter<?> adapter) {

		if (gridView != null)
			gridView.setAdapter(adapter);
		this.adapter = adapter;
	}

	protected ArrayAdapter<?> getAdapter() {
		return adapter;
	}
}
