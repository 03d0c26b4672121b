/*
 * Builds strip-style grid cells for ItemDTO values from fragment_grid_adapter_strips, adding a
 * small selection marker to the picture, lock icon and name. Pictures take the same path as in the
 * other grid adapters: first the in-memory store reached through LandatoService, then an
 * asynchronous RestService download that decodes, stores and sets the bitmap. The lock and marker
 * states are applied only after a picture is set, whether it came from the store or from the
 * download.
 */
package com.landato.liveplus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landato.liveplus.R;
import com.landato.liveplus.dto.ItemDTO;
import com.landato.liveplus.service.LandatoService;
import com.landato.liveplus.service.RestService;
import com.google.inject.Inject;
import com.loopj.android.http.BinaryHttpResponseHandler;

public class ItemsStripsGridAdapter extends AbstractAdapter<ItemDTO>
{

  private int layout;
  private LandatoService service;

  @Inject
  public ItemsStripsGridAdapter(Context context, LandatoService service)
  {
    super(context);
    this.service = service;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent)
  {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View rowView = inflater.inflate(R.layout.fragment_grid_adapter_strips, parent, false);
    final ImageView image = (ImageView) rowView.findViewById(R.id.detail_slate);
    final TextView title = (TextView) rowView.findViewById(R.id.grid_item_title);
    final ImageView lock = (ImageView) rowView.findViewById(R.id.detail_play_button);
    final ImageView selected = (ImageView) rowView.findViewById(R.id.detail_play_small);

    final ItemDTO item = getItem(position);
    final String url = getItem(position).getImageUrl();
    Bitmap img = service.getImageInMemory(url);
    if (img != null)
    {
      image.setImageBitmap(img);
      if (item.isPurchase() && !item.isAlreadyPurchased())
      {
        lock.setVisibility(View.VISIBLE);
      }
      // The marker is set both ways, not only shown, so once a picture is set it matches
      // isSelected; INVISIBLE keeps its space in the layout.
      if (item.isSelected())
      {
        selected.setVisibility(View.VISIBLE);
      }
      else
      {
        selected.setVisibility(View.INVISIBLE);
      }
    }
    else
    {
      // If the download fails, only a log line is written, and this code changes neither the
      // picture, the lock nor the marker.
      RestService.get(url, null, new BinaryHttpResponseHandler()
      {
        @Override
        public void onSuccess(byte[] im)
        {
          Bitmap remoteImg = BitmapFactory.decodeByteArray(im, 0, im.length);
          service.addImageInMemory(url, remoteImg);

          image.setImageBitmap(remoteImg);
          if (item.isPurchase() && !item.isAlreadyPurchased())
          {
            lock.setVisibility(View.VISIBLE);
          }

          if (item.isSelected())
          {
            selected.setVisibility(View.VISIBLE);
          }
          else
          {
            selected.setVisibility(View.INVISIBLE);
          }

          // Logged at info level with the same text as both tag and message.
          Log.i("SUCESS", "SUCESS");
        }

        @Override
        public void onFailure(Throwable throwable)
        {
          Log.i("FAIL", "FAIL");
        }
      });
    }

    title.setText(Html.fromHtml(getItem(position).getItemName()));
    return rowView;
  }

}
