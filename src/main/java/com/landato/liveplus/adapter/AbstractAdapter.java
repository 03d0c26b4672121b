/*
 * Base class for the grid adapters: it passes R.layout.fragment_grid_adapter to ArrayAdapter and
 * leaves each subclass to build its own cell in getView.
 */
package com.landato.liveplus.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.landato.liveplus.R;

public abstract class AbstractAdapter<T> extends ArrayAdapter<T>
{

  public AbstractAdapter(Context context)
  {
    super(context, R.layout.fragment_grid_adapter);
  }

  @Override
  public abstract View getView(int position, View convertView, ViewGroup parent);

}
