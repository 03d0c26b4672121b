/*
 * Shows the details of one video item from a channel strip and lets the user play it, buy it
 * through in-app billing, or open its links, with every action handed to the host activity through
 * CallBack. The host first calls setAdapter with the strip's items, the channel name and a billing
 * helper. onViewCreated then binds the strip and calls updateUi, which redraws every field from
 * currentItem. Picking another strip item moves the selected flag and redraws the panel. A
 * finished purchase marks currentItem as bought, flips the buttons and sends a metrics request.
 * The inventory queried in updateUi is kept for the buy dialog to read.
 */
package com.landato.liveplus.fragment;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.landato.liveplus.R;
import com.landato.liveplus.activity.BaseActivity;
import com.landato.liveplus.dto.ItemDTO;
import com.landato.liveplus.dto.TimeDTO;
import com.landato.liveplus.service.LandatoService;
import com.landato.liveplus.service.GeolocalisationService;
import com.landato.liveplus.service.RestService;
import com.landato.liveplus.store.IabHelper;
import com.landato.liveplus.store.IabResult;
import com.landato.liveplus.store.Inventory;
import com.landato.liveplus.store.Purchase;
import com.google.inject.Inject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class DetailVideoTabFragment extends RoboFragment {

	/**
	 * Host activity, set in onAttach; it receives the item to play or a link to open.
	 */
	private CallBack callBack;
	private ArrayAdapter<?> adapter;
	/**
	 * Captured in onCreateView and passed to launchPurchaseFlow when the user confirms a purchase.
	 */
	private Activity activity;
	/**
	 * Replaced on every setAdapter call; while it is null the purchase listener ignores results.
	 */
	private IabHelper helper;
	/**
	 * Channel whose items the adapter holds; setAdapter compares against it to decide whether to
	 * keep the current adapter and selection.
	 */
	private String chanName;

	@Inject
	AccountManager accMgr;

	@InjectView(R.id.detail_strips)
	private AdapterView<ArrayAdapter<?>> gridStrips;

	@InjectView(R.id.detail_play)
	private ImageButton playButton;

	@InjectView(R.id.detail_buy)
	private ImageButton buyButton;

	@InjectView(R.id.detail_price)
	private TextView priceButton;

	@InjectView(R.id.detail_channel_name)
	private TextView titleChannel;

	@InjectView(R.id.detail_title)
	private TextView title;

	@InjectView(R.id.detail_subtitle)
	private TextView subTitle;

	@InjectView(R.id.detail_body)
	private TextView body;

	@InjectView(R.id.detail_url1)
	private Button url1;

	@InjectView(R.id.detail_url2)
	private Button url2;

	@InjectView(R.id.detail_url3)
	private Button url3;

	@InjectView(R.id.detail_url4)
	private Button url4;

	@InjectView(R.id.detail_slate)
	private ImageView slate;

	@InjectView(R.id.detail_available)
	private TextView locationAvailable;

	@InjectView(R.id.detail_live_date)
	private TextView liveDate;

	@Inject
	private GeolocalisationService geoLocService;

	@Inject
	private LandatoService landatoService;

	/**
	 * Filled by queryInventory in updateUi for the current purchase id; the buy dialog reads
	 * title, description and price from it, so it only holds data after that query has succeeded.
	 */
	private Inventory inventory;

	/**
	 * Item shown in the detail panel and the one adapter item whose selected flag is set; every
	 * click handler reads it at click time.
	 */
	private ItemDTO currentItem;

	/**
	 * Must be implemented by the host activity: the ItemDTO overload is called from the play
	 * button, the String overload with a link from one of the four URL buttons.
	 */
	public static interface CallBack {

		void detailItemTabCallback(ItemDTO currentItem);

		void detailItemTabCallback(String linkUrl);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails at attach time, with the activity's string as message, if the host cannot receive
		// callbacks.
		if (!(activity instanceof CallBack)) {
			throw new ClassCastException(activity.toString());
		}
		this.callBack = (CallBack) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_detail_tab, container,
				false);
		activity = getActivity();
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Relies on setAdapter having run first, because both adapter and currentItem come from
		// it.
		gridStrips.setAdapter(adapter);
		gridStrips.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ItemDTO item = (ItemDTO) ((Adapter) parent
						.getAdapter()).getItem(position);
				// Items are compared by reference, so tapping the item already shown does nothing.
				// The flags are swapped and the adapter notified so the strip redraws its
				// highlight before the panel is refilled.
				if (item != currentItem) {
					item.setSelected(true);
					currentItem.setSelected(false);
					adapter.notifyDataSetChanged();
					currentItem = item;
					updateUi();
				}
			}

		});

		updateUi();
	}

	public void setAdapter(ArrayAdapter<?> adapter, String chanName,
			IabHelper helper) {
		this.helper = helper;
		// The adapter and selection are replaced when the channel name is null or differs from the
		// stored one. Calling twice with the same name, e.g. "news" then "news", keeps the first
		// adapter and whatever item the user had picked, while the helper is always updated.
		if (chanName == null || !chanName.equals(this.chanName)) {
			this.adapter = adapter;
			this.chanName = chanName;

			// Clears every flag and then selects the first item, so the adapter must hold at least
			// one ItemDTO.
			for (int i = 0; i < adapter.getCount(); i++) {
				ItemDTO item = (ItemDTO) adapter.getItem(i);
				item.setSelected(false);
			}
			ItemDTO item = (ItemDTO) adapter.getItem(0);
			item.setSelected(true);
			currentItem = item;

		}

	}

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d("LOL", "Purchase finished: " + result + ", purchase: "
					+ purchase);

			// Nothing on screen changes when no helper is set or billing reports a failure.
			if (helper == null || result.isFailure())
				return;

			// Only accepts the purchase if its payload matches the account name that buyButton
			// passed when launching the flow.
			if (verifyDeveloperPayload(purchase)) {

				// An upcoming live item stays without a play button even after purchase; updateUi
				// shows its start date instead.
				if (currentItem.isLive() && !currentItem.isLivePassed()) {
					// nothing
				} else {
					playButton.setVisibility(View.VISIBLE);
				}
				priceButton.setVisibility(View.INVISIBLE);
				buyButton.setVisibility(View.INVISIBLE);
				// Marking the item as bought makes later updateUi calls skip the inventory query
				// and show play instead of price and buy.
				currentItem.setAlreadyPurchased(true);
				adapter.notifyDataSetChanged();
				// send metrics
				String url = currentItem.getMetricsUrl();
				// The metrics call is fire-and-forget: both response handlers are empty, so its
				// outcome never affects the UI.
				AsyncHttpClient ahttp = new AsyncHttpClient();
				ahttp.get(url, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
					}

					@Override
					public void onFailure(Throwable error) {
					}
				});
			}
		}
	};

	/**
	 * Compares the purchase's developer payload with the current account name from AccountUtils.
	 * The same value is sent as payload in launchPurchaseFlow, so a purchase made under another
	 * account fails the check.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		return payload.equals(AccountUtils.getAccountName(accMgr));
	}

	/**
	 * Rebinds every listener and redraws the whole panel from currentItem; it runs once from
	 * onViewCreated and again on each strip selection. The listeners read currentItem when
	 * clicked, so they always act on the item shown at that moment.
	 */
	void updateUi() {
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							callBack.detailItemTabCallback(currentItem);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
					}
				};
				// On a mobile connection the user must confirm with GO before the host is asked to
				// play; STOP closes the dialog without action.
				if (geoLocService.is3g()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle("Network information");
					builder.setMessage(
							"Warning! You are accessing video via a mobile operator. Data fees may apply and can be expensive. STOP and use WiFi, or GO to continue")
							.setPositiveButton("GO", dialogClickListener)
							.setNegativeButton("STOP", dialogClickListener)
							.show();
				} else {
					callBack.detailItemTabCallback(currentItem);
				}
			}
		});

		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							helper.launchPurchaseFlow(activity,
									currentItem.getPurchaseId(), 10001,
									mPurchaseFinishedListener,
									AccountUtils.getAccountName(accMgr));
							break;
						case DialogInterface.BUTTON_NEGATIVE:

							break;
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				// Reads title, description and price from the inventory stored by the last
				// successful updateUi query; buyButton is only made visible after that query.
				builder.setTitle(inventory.getSkuDetails(
						currentItem.getPurchaseId()).getTitle());
				builder.setMessage(
						inventory.getSkuDetails(currentItem.getPurchaseId())
								.getDescription()
								+ ". Do you want to buy this product ? The price is "
								+ inventory.getSkuDetails(
										currentItem.getPurchaseId()).getPrice())
						.setPositiveButton("YES", dialogClickListener)
						.setNegativeButton("NO", dialogClickListener).show();
			}
		});

		url1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each URL button maps to a fixed index, so getUrls must hold at least four
				// entries; the labels set below use the same indices.
				callBack.detailItemTabCallback(currentItem.getUrls().get(0)
						.getLink());
			}
		});

		url2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callBack.detailItemTabCallback(currentItem.getUrls().get(1)
						.getLink());
			}
		});

		url3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callBack.detailItemTabCallback(currentItem.getUrls().get(2)
						.getLink());
			}
		});

		url4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callBack.detailItemTabCallback(currentItem.getUrls().get(3)
						.getLink());
			}
		});

		// Without rights for the country the item is neither playable nor buyable, whatever its
		// purchase state.
		if (currentItem.isHasRight()) {
			locationAvailable.setBackgroundColor(Color.parseColor("#801b8f19"));
			locationAvailable.setText("Video available in your country ("
					+ geoLocService.getCountryCode() + ")");
			// An upcoming live item shows a countdown built from getTimeToLive and hides play. For
			// example, 1 day, 2 hours and 30 minutes gives "Live in 1 days, 2 hours, 30 minutes".
			if (currentItem.isLive() && !currentItem.isLivePassed()) {
				// display date
				liveDate.setVisibility(View.VISIBLE);
				TimeDTO timeToLive = currentItem.getTimeToLive();

				liveDate.setText("Live in " + timeToLive.getDays()
						+ " days, " + timeToLive.getHours() + " hours, "
						+ timeToLive.getMinutes() + " minutes");
				playButton.setVisibility(View.INVISIBLE);
			} else {
				playButton.setVisibility(View.VISIBLE);
				liveDate.setVisibility(View.INVISIBLE);
			}

			// A paid item not yet bought shows price and buy instead of play.
			if (currentItem.isPurchase() && !currentItem.isAlreadyPurchased()) {

				List<String> skulist = new ArrayList<String>();
				skulist.add(currentItem.getPurchaseId());

				try {
					// Queries billing on this thread for the one SKU, including its details; the
					// result replaces the inventory field used by the buy dialog.
					inventory = helper.queryInventory(true, skulist);
					priceButton.setText(inventory.getSkuDetails(
							currentItem.getPurchaseId()).getPrice());
					playButton.setVisibility(View.INVISIBLE);
					priceButton.setVisibility(View.VISIBLE);
					buyButton.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					priceButton.setVisibility(View.INVISIBLE);
					playButton.setVisibility(View.INVISIBLE);
					priceButton.setVisibility(View.INVISIBLE);
					buyButton.setVisibility(View.INVISIBLE);
					((BaseActivity) getActivity())
							.modal("In-app purchase item unavailable in Google Play");
					e.printStackTrace();
				}

			} else {
				priceButton.setVisibility(View.INVISIBLE);
				buyButton.setVisibility(View.INVISIBLE);
				// Free or already bought items get play, except an upcoming live item, which keeps
				// play hidden as set above.
				if (currentItem.isLive() && !currentItem.isLivePassed()) {
					// nothing
				} else {
					playButton.setVisibility(View.VISIBLE);
				}
			}
		} else {
			priceButton.setVisibility(View.INVISIBLE);
			playButton.setVisibility(View.INVISIBLE);
			buyButton.setVisibility(View.INVISIBLE);
			locationAvailable.setText("Video NOT available in your country ("
					+ geoLocService.getCountryCode() + ")");
			locationAvailable.setBackgroundColor(Color.parseColor("#80ba0100"));
		}

		// All text fields are parsed as HTML.
		titleChannel.setText(Html.fromHtml(chanName));
		title.setText(Html.fromHtml(currentItem.getItemName()));
		subTitle.setText(Html.fromHtml(currentItem.getDescription()));
		body.setText(Html.fromHtml(currentItem.getBodyText()));
		body.setMovementMethod(new ScrollingMovementMethod());
		url1.setText(currentItem.getUrls().get(0).getLabel());
		url2.setText(currentItem.getUrls().get(1).getLabel());
		url3.setText(currentItem.getUrls().get(2).getLabel());
		url4.setText(currentItem.getUrls().get(3).getLabel());

		// The slate comes from the in-memory cache first; only a cache miss triggers a download.
		Bitmap img = landatoService.getImageInMemory(currentItem
				.getSlateImageUrl());
		if (img != null) {
			slate.setImageBitmap(img);
		} else {
			// The image is kept under the URL it came from, and shown only if its item is still
			// the one displayed.
			final String slateImageUrl = currentItem.getSlateImageUrl();
			RestService.get(currentItem.getSlateImageUrl(), null,
					new BinaryHttpResponseHandler() {
						@Override
						public void onSuccess(byte[] imageBytes) {
							Bitmap remoteImg = BitmapFactory.decodeByteArray(
									imageBytes, 0, imageBytes.length);
							landatoService.addImageInMemory(
									slateImageUrl,
									remoteImg);
							if (slateImageUrl.equals(currentItem.getSlateImageUrl()))
								slate.setImageBitmap(remoteImg);
						}

						@Override
						public void onFailure(Throwable error) {
							// On download failure the cached image stored under the item's main
							// image URL is shown instead, for whichever item is current at that
							// time.
							slate.setImageBitmap(landatoService
									.getImageInMemory(currentItem
											.getImageUrl()));
						}
					});
		}
	}
}
