/*
 * Supplies one grid cell per ChannelDTO, showing the channel's picture, a lock icon and its name.
 * Each picture is first looked up by URL through LandatoService's in-memory image store. On a miss
 * it is fetched asynchronously with RestService, decoded, stored back through the service and then
 * set on the cell. The lock appears only for purchasable channels that are not already bought, and
 * only after a picture has been set.
 */
package com.landato.liveplus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landato.liveplus.R;
import com.landato.liveplus.dto.ChannelDTO;
import com.landato.liveplus.service.LandatoService;
import com.landato.liveplus.service.RestService;
import com.google.inject.Inject;
import com.loopj.android.http.BinaryHttpResponseHandler;

public class ChannelsGridAdapter extends AbstractAdapter<ChannelDTO>
{

  private LandatoService service;

  @Inject
  public ChannelsGridAdapter(Context context, LandatoService service)
  {
    super(context);
    this.service = service;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent)
  {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // convertView is ignored, so each call inflates a new cell; attachToRoot false leaves adding
    // it to the grid to the AdapterView.
    View rowView = inflater.inflate(R.layout.fragment_grid_adapter, parent, false);
    final ImageView image = (ImageView) rowView.findViewById(R.id.detail_slate);
    final TextView title = (TextView) rowView.findViewById(R.id.grid_item_title);
    final ImageView lock = (ImageView) rowView.findViewById(R.id.detail_play_button);

    final ChannelDTO channel = getItem(position);
    final String url = getItem(position).getImageUrl();

    Bitmap img = service.getImageInMemory(url);
    if (img != null)
    {
      image.setImageBitmap(img);
      if (channel.isPurchase() && !channel.isAlreadyPurchased())
      {
        lock.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      // The callback runs after getView has returned and fills the captured views of this cell;
      // onFailure does nothing, so the cell keeps its layout's image and lock state.
      RestService.get(url, null, new BinaryHttpResponseHandler()
      {
        @Override
        public void onSuccess(byte[] im)
        {
          Bitmap remoteImg = BitmapFactory.decodeByteArray(im, 0, im.length);
          service.addImageInMemory(url, remoteImg);

          image.setImageBitmap(remoteImg);
          if (channel.isPurchase() && !channel.isAlreadyPurchased())
          {
            lock.setVisibility(View.VISIBLE);
          }
        }

        @Override
        public void onFailure(Throwable throwable)
        {

        }
      });
    }

    // Html.fromHtml renders markup and entities in the name, so "A &amp; B" shows as "A & B".
    title.setText(Html.fromHtml(getItem(position).getChannelName()));
    return rowView;
  }
}
