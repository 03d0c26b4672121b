/*
 * A channel grid that decides what a tap does. A channel without rights shows an access-denied
 * dialog. A paid channel that has not been bought goes through an in-app billing prompt. Any other
 * channel is passed to the activity's CallBack with its items, name and advertising URL.
 * setIABHelper must be called before a paid channel is tapped.
 */
package com.landato.liveplus.fragment;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.landato.liveplus.dto.ChannelDTO;
import com.landato.liveplus.dto.ItemDTO;
import com.landato.liveplus.store.IabException;
import com.landato.liveplus.store.IabHelper;
import com.landato.liveplus.store.IabResult;
import com.landato.liveplus.store.Inventory;
import com.landato.liveplus.store.Purchase;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

public class ChannelGridFragment extends AbstractGridFragment<ChannelGridFragment.CallBack>{

	public interface CallBack {
		public void channelCallBack(List<ItemDTO> items, String channel,
				String advertisingUrl);
	}

	private Activity activity;
	private ChannelDTO chan;
	private IabHelper helper;

	@Inject
	AccountManager accMgr;
	
	private Inventory inventory;

	/**
	 * Returns quietly if the helper is gone, and logs and stops on failure or a payload mismatch.
	 * Otherwise it marks chan as bought and refreshes the grid, so a later tap on that channel
	 * goes straight to the callback.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			if (helper == null)
				return;

			if (result.isFailure()) {
				Log.i("LOL", "Error purchasing: " + result);
				return;
			} else {

				if (!verifyDeveloperPayload(purchase)) {
					Log.i("LOL", "Error purchasing. Authenticity verification failed.");
					return;
				}

				chan.setAlreadyPurchased(true);
				getAdapter().notifyDataSetChanged();
				
			}
		}
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		activity = getActivity();

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Kept in a field rather than a local variable because the dialog and the purchase
				// listener read chan later; a tap on another channel in the meantime replaces it.
				chan = (ChannelDTO) ((Adapter) parent.getAdapter()).getItem(position);

				if (chan.isHasRight()) {
					if (chan.isPurchase() && !chan.isAlreadyPurchased()) {

						List<String> skulist = new ArrayList<String>();
						skulist.add(chan.getPurchaseId());
						try {
							
							// Fetches the details for this single SKU so the dialog can show its
							// title and price. An IabException skips the dialog and is only
							// printed.
							inventory = helper.queryInventory(true, skulist);
									
							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									switch (which){
									// The account name goes into the purchase flow as its last
									// argument, and verifyDeveloperPayload later expects exactly
									// that value back.
									case DialogInterface.BUTTON_POSITIVE:
										//Yes button clicked
										helper.launchPurchaseFlow(activity, chan.getPurchaseId(), 10001, mPurchaseFinishedListener, AccountUtils.getAccountName(accMgr));			
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										//No button clicked
										break;
									}
								}
							};
							
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(inventory.getSkuDetails(chan.getPurchaseId()).getTitle());
							builder.setMessage("Do you want to buy this product ? The price is " + inventory.getSkuDetails(chan.getPurchaseId()).getPrice()).setPositiveButton("YES", dialogClickListener)
							    .setNegativeButton("NO", dialogClickListener).show();
							
						} catch (IabException e) {
							e.printStackTrace();
						}

					} else {
						getCallBack().channelCallBack(chan.getItems(),
								chan.getChannelName(),
								chan.getMobileAdvertisingUrl());
					}
				} else {
					
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();	
						}
					};
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Access Denied");
					builder.setMessage("Due to media rights, this channel is not available in your location").setNeutralButton("OK", dialogClickListener).show();
				}
			}
		});
		

	}

	/**
	 * The account name is looked up again at check time, so the check passes only if the device's
	 * accounts resolve to the same name as when the purchase started.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		return payload.equals(AccountUtils.getAccountName(accMgr));
		
	}

	public void setIABHelper(IabHelper helper) {
		this.helper = helper;
	}
}
