/*
 * Fills a grid with one freshly inflated cell per ItemDTO, holding the item's picture, a lock icon
 * and its name. The picture comes from LandatoService's in-memory store when getImageInMemory
 * returns it for the item's image URL. Otherwise RestService downloads the bytes in the
 * background, and the handler decodes them, hands the bitmap to addImageInMemory and sets it, so
 * later cells with the same URL can skip the download.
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
import com.landato.liveplus.dto.ItemDTO;
import com.landato.liveplus.service.LandatoService;
import com.landato.liveplus.service.RestService;
import com.google.inject.Inject;
import com.loopj.android.http.BinaryHttpResponseHandler;

public class ItemsGridAdapter extends AbstractAdapter<ItemDTO>
{

  private int layout;
  private LandatoService service;

  @Inject
  public ItemsGridAdapter(Context context, LandatoService service)
  {
    super(context);
    this.service = service;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent)
  {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View rowView = inflater.inflate(R.layout.fragment_grid_adapter, parent, false);
    final ImageView image = (ImageView) rowView.findViewById(R.id.detail_slate);
    final TextView title = (TextView) rowView.findViewById(R.id.grid_item_title);
    final ImageView lock = (ImageView) rowView.findViewById(R.id.detail_play_button);

    final ItemDTO item = getItem(position);
    final String url = getItem(position).getImageUrl();


    // The lock check appears in both branches because on a miss it can only run once the
    // downloaded picture is set.
    Bitmap img = service.getImageInMemory(url);
    if (img != null)
    {
      image.setImageBitmap(img);
      if (item.isPurchase() && !item.isAlreadyPurchased())
      {
        lock.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      RestService.get(url, null, new BinaryHttpResponseHandler()
      {
        @Override
        public void onSuccess(byte[] im)
        {
          // BitmapFactory.decodeByteArray returns null for bytes it cannot decode, and that null
          // is then passed on to the store and the view.
          Bitmap remoteImg = BitmapFactory.decodeByteArray(im, 0, im.length);
          service.addImageInMemory(url, remoteImg);

          image.setImageBitmap(remoteImg);
          if (item.isPurchase() && !item.isAlreadyPurchased())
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

    // Item names go through Html.fromHtml, so markup in them is rendered rather than shown
    // literally.
    title.setText(Html.fromHtml(getItem(position).getItemName()));
    return rowView;
  }

}
