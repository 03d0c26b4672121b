/*
 * Drives the app's navigation. On create it shows the channel grid, finds the country on a
 * background thread, then downloads the feed from the UI thread. The fragments report choices
 * through the callback interfaces implemented here. A channel opens its ad, and the ad's end opens
 * the channel's items: a tabbed detail on large screens, a grid otherwise. An item opens its
 * detail, and the detail starts playback or opens a link. The chosen channel's items and name are
 * held from the ad until the items are shown.
 */
package com.landato.liveplus.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.landato.liveplus.R;
import com.landato.liveplus.adapter.ChannelsGridAdapter;
import com.landato.liveplus.adapter.ItemsGridAdapter;
import com.landato.liveplus.adapter.ItemsStripsGridAdapter;
import com.landato.liveplus.dto.ChannelDTO;
import com.landato.liveplus.dto.ItemDTO;
import com.landato.liveplus.fragment.ChannelGridFragment;
import com.landato.liveplus.fragment.DetailVideoFragment;
import com.landato.liveplus.fragment.DetailVideoTabFragment;
import com.landato.liveplus.fragment.IntersticialAdTechFragment;
import com.landato.liveplus.fragment.ItemsGridFragment;
import com.landato.liveplus.service.GeolocalisationService;
import com.landato.liveplus.service.LandatoService;
import com.landato.liveplus.service.RestService;
import com.landato.liveplus.store.IabHelper;
import com.google.inject.Inject;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.List;

/**
 * The launcher: looks up the country, downloads the feed and shows the channels, then a channel's
 * ad, its items and their detail.
 */
public class MainActivity extends BaseActivity implements ChannelGridFragment.CallBack, IntersticialAdTechFragment.CallBack,
		ItemsGridFragment.CallBack, DetailVideoFragment.CallBack, DetailVideoTabFragment.CallBack {

	@Inject GeolocalisationService geoLocService;
	@Inject LandatoService landatoService;

	/**
	 * One in-app billing helper, shared with every fragment that needs purchase state.
	 */
	private IabHelper helper;
	private ChannelGridFragment channelGrid;
	/**
	 * Set by channelCallBack and read by interstitialCallback, so the ad must come between
	 * choosing a channel and showing its items.
	 */
	private List<ItemDTO> items;
	private String channelName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		helper = new IabHelper(this);
		channelGrid = new ChannelGridFragment();
		channelGrid.setIABHelper(helper);
		// The grid is added empty; loadChannels fills it later through updateGrid.
		getSupportFragmentManager().beginTransaction().add(R.id.content, channelGrid).commit();

		new Thread() {
			@Override
			public void run() {
				// The lookup runs off the UI thread; a null country becomes unknown.
				String countryCode = geoLocService.getCountryCode();
				final String country = countryCode == null ? "unknown" : countryCode;
				// Returns to the UI thread before loadChannels, because the grid update and any
				// dialog touch views.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadChannels(country);
					}
				});
			}
		}.start();
	}

	private void loadChannels(final String country) {
		// The feed url comes from resources, and no request parameters are sent.
		RestService.get(getString(R.string.feed_url), null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String xml) {
				try {
					// A parsing or building error shows a dialog and leaves the grid empty.
					List<ChannelDTO> channels = landatoService.getChannels(xml, country, helper);
					ChannelsGridAdapter adapter = new ChannelsGridAdapter(MainActivity.this, landatoService);
					adapter.addAll(channels);
					channelGrid.updateGrid(adapter);
				} catch (Exception e) {
					modal("The channels could not be read: " + e.getMessage());
				}
			}

			@Override
			public void onFailure(Throwable error) {
				// A download failure only shows a dialog; nothing retries.
				modal("The channels could not be downloaded: " + error.getMessage());
			}
		});
	}

	private void show(Fragment fragment) {
		// Each screen replaces the current one and goes on the back stack, so Back returns to the
		// previous screen.
		getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).addToBackStack(null).commit();
	}

	@Override
	public void channelCallBack(List<ItemDTO> items, String channel, String advertisingUrl) {
		this.items = items;
		this.channelName = channel;
		IntersticialAdTechFragment ad = new IntersticialAdTechFragment();
		ad.setUp(advertisingUrl);
		show(ad);
	}

	@Override
	public void interstitialCallback() {
		// Pops the ad off the back stack first, so Back from the items goes to the channels rather
		// than to the ad.
		getSupportFragmentManager().popBackStack();
		// Large and extra-large layouts get the tabbed strips view with its own detail. Smaller
		// ones get a grid whose taps come back through itemCallBack.
		if (getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE)) {
			ItemsStripsGridAdapter adapter = new ItemsStripsGridAdapter(this, landatoService);
			adapter.addAll(items);
			DetailVideoTabFragment tab = new DetailVideoTabFragment();
			tab.setAdapter(adapter, channelName, helper);
			show(tab);
		} else {
			ItemsGridAdapter adapter = new ItemsGridAdapter(this, landatoService);
			adapter.addAll(items);
			ItemsGridFragment grid = new ItemsGridFragment();
			grid.updateGrid(adapter);
			show(grid);
		}
	}

	@Override
	public void itemCallBack(ItemDTO item) {
		DetailVideoFragment detail = new DetailVideoFragment();
		detail.updateItem(item, helper);
		show(detail);
	}

	@Override
	public void detailItemCallback(ItemDTO item) {
		// The player receives the enclosure url of the item's video as its extra.
		startActivity(new Intent(this, PlayerActivity.class).putExtra(PlayerActivity.EXTRA_URL, item.getVideo().getEnclosureURL()));
	}

	@Override
	public void detailItemCallback(String url) {
		// An external link goes to whichever app handles ACTION_VIEW for the url.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	@Override
	public void detailItemTabCallback(ItemDTO currentItem) {
		// The tabbed detail is handled the same way as the single detail.
		detailItemCallback(currentItem);
	}

	@Override
	public void detailItemTabCallback(String linkUrl) {
		detailItemCallback(linkUrl);
	}
}
