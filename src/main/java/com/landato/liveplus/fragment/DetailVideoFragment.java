/*
 * Shows the detail page for one item and decides whether the play, buy and price controls appear,
 * based on the item's rights, live state and purchase state. Playback and link clicks are handed
 * to the host activity through CallBack, and buying runs through the helper's purchase flow. A
 * finished purchase updates the controls and sends a GET to the item's metrics URL. The host must
 * implement CallBack, and updateItem must run before the view is created, because onViewCreated
 * reads item and helper without checks.
 */
package com.landato.liveplus.fragment;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.landato.liveplus.store.IabHelper;
import com.landato.liveplus.store.IabResult;
import com.landato.liveplus.store.Inventory;
import com.landato.liveplus.store.Purchase;
import com.landato.liveplus.store.SkuDetails;
import com.google.inject.Inject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class DetailVideoFragment extends RoboFragment {

    private static final String LOG_TAG = DetailVideoFragment.class.getSimpleName();

    @InjectView(R.id.detail_play)
    private ImageButton playButton;

    @InjectView(R.id.detail_buy)
    private ImageButton buyButton;

    @InjectView(R.id.detail_title)
    private TextView title;

    @InjectView(R.id.detail_subtitle)
    private TextView subTitle;

    @InjectView(R.id.detail_body)
    private TextView body;

    @InjectView(R.id.detail_available)
    private TextView locationAvailable;

    @InjectView(R.id.detail_price)
    private TextView priceButton;

    @InjectView(R.id.detail_live_date)
    private TextView liveDate;

    @InjectView(R.id.detail_image)
    private ImageView image;

    @InjectView(R.id.detail_url1)
    private Button url1;

    @InjectView(R.id.detail_url2)
    private Button url2;

    @InjectView(R.id.detail_url3)
    private Button url3;

    @InjectView(R.id.detail_url4)
    private Button url4;

    /**
     * Cached in onCreateView and later passed to launchPurchaseFlow from the buy dialog.
     */
    private Activity activity;

    /**
     * Set only by updateItem; every listener and onViewCreated read it without a null check.
     */
    private ItemDTO item;

    private IabHelper helper;

    /**
     * Filled by queryInventory in onViewCreated and read by the buy dialog to build its title,
     * message and price.
     */
    private Inventory inventory;

    /**
     * Assigned in onAttach, so clicks can always reach the host once the fragment is attached.
     */
    private CallBack callBack;

    @Inject private LandatoService landatoService;
    @Inject private GeolocalisationService geoLocService;
    /**
     * Supplies the account name both when the purchase is launched and when the returned payload
     * is verified.
     */
    @Inject AccountManager accMgr;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            // A host that does not implement CallBack fails at attach time instead of failing on
            // the first click.
            callBack = (CallBack) activity;
        } catch (ClassCastException e) {
            // The replacement exception carries only the activity's string form as its message.
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_detail, container, false);
        // Taken here rather than in onAttach, so it holds the activity that owns the inflated
        // view.
        activity = getActivity();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the two buttons are handled; a dismissal without choosing either
                        // does nothing.
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                callBack.detailItemCallback(item);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                // A confirmation is shown only when the connection is reported as mobile data;
                // otherwise playback starts at once with the same callback as GO.
                if (geoLocService.is3g()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Network information");
                    builder.setMessage("Warning! You are accessing video via a mobile operator. Data fees may apply and can be expensive. STOP and use WiFi, or GO to continue")
                            .setPositiveButton("GO", dialogClickListener)
                            .setNegativeButton("STOP", dialogClickListener)
                            .show();
                } else {
                    callBack.detailItemCallback(item);
                }
            }
        });

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            // Launches the purchase for this item's id, with request code 10001
                            // and the account name as the last argument; verifyDeveloperPayload
                            // later expects the purchase payload to equal that same account name.
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                helper.launchPurchaseFlow(activity, item.getPurchaseId(),
                                        10001, mPurchaseFinishedListener, AccountUtils.getAccountName(accMgr));
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // inventory is assigned only in onViewCreated's purchase branch, and the buy button
                // is made visible only when that query succeeds. So this click can only happen
                // once inventory holds the details for this item.
                builder.setTitle(inventory.getSkuDetails(item.getPurchaseId()).getTitle());
                builder.setMessage(inventory.getSkuDetails(item.getPurchaseId()).getDescription()
                        + ". Do you want to buy this product ? The price is " + inventory.getSkuDetails(item.getPurchaseId()).getPrice())
                        .setPositiveButton("YES", dialogClickListener)
                        .setNegativeButton("NO", dialogClickListener)
                        .show();
            }
        });

        // Each link button reads a fixed index from 0 to 3, so the item needs at least four URL
        // entries; with fewer, the labels set further down throw IndexOutOfBoundsException before
        // any click happens.
        url1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack.detailItemCallback(item.getUrls().get(0).getLink());
            }
        });

        url2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack.detailItemCallback(item.getUrls().get(1).getLink());
            }
        });

        url3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack.detailItemCallback(item.getUrls().get(2).getLink());
            }
        });

        url4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack.detailItemCallback(item.getUrls().get(3).getLink());
            }
        });

        // Visibility is decided in layers: rights first, then the live state, then the purchase
        // state. For example, an item with rights that is purchasable, unpurchased and already
        // live shows play as visible in the live check, then hides play and shows price and buy
        // once the inventory query succeeds.
        if (item.isHasRight()) {
            locationAvailable.setText("Video available in your country (" + geoLocService.getCountryCode() + ")");

            // A live event that has not started shows a countdown in place of the play button.
            if (item.isLive() && !item.isLivePassed()) {
                liveDate.setVisibility(View.VISIBLE);

                TimeDTO timeToLive = item.getTimeToLive();
                liveDate.setText("Live in " + timeToLive.getDays() + " days, " +
                        timeToLive.getHours() + " hours, " +
                        timeToLive.getMinutes() + " minutes");
                playButton.setVisibility(View.INVISIBLE);
            } else {
                playButton.setVisibility(View.VISIBLE);
                liveDate.setVisibility(View.INVISIBLE);
            }

            // The store is queried only for items that need a purchase and are not yet bought; all
            // other items skip the query and hide price and buy.
            if (item.isPurchase() && !item.isAlreadyPurchased()) {
                List<String> skulist = new ArrayList<String>();
                skulist.add(item.getPurchaseId());

                try {
                    // Any exception here or below, including one from a null helper, goes to the
                    // catch branch.
                    inventory = helper.queryInventory(true, skulist);
                    Log.i(LOG_TAG, "priceButton="  + priceButton + ", inventory=" + inventory + ", item=" + item);
                    SkuDetails skuDetails = inventory.getSkuDetails(item.getPurchaseId());
                    // When the details are missing, the warning is logged and the getPrice call
                    // that follows throws, so control passes to the catch branch.
                    if (skuDetails == null) {
                        Log.w(LOG_TAG, "cannot find item '" + item.getPurchaseId() + "' in Google Play");
                    }
                    priceButton.setText(skuDetails.getPrice());

                    // main
                    playButton.setVisibility(View.INVISIBLE);
                    priceButton.setVisibility(View.VISIBLE);

                    // secondary
                    buyButton.setVisibility(View.VISIBLE);
                } catch (Exception e) {

                    // Failure hides play as well as price and buy, so the item cannot be played
                    // from this screen. The modal needs the host to be a BaseActivity.
                    priceButton.setVisibility(View.INVISIBLE);

                    // main
                    playButton.setVisibility(View.INVISIBLE);

                    priceButton.setVisibility(View.INVISIBLE);

                    // secondary
                    buyButton.setVisibility(View.INVISIBLE);
                    ((BaseActivity) getActivity()).modal("In-app purchase item unavailable in Google Play");
                    e.printStackTrace();
                }
            } else {
                // secondary
                priceButton.setVisibility(View.INVISIBLE);
                buyButton.setVisibility(View.INVISIBLE);
                // Restores play only when the item is not an upcoming live event, so the countdown
                // case set above stays intact.
                if (!item.isLive() || item.isLivePassed()) {
                    playButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Without rights, every action is hidden and only the country notice remains, shown on
            // a tinted background.
            priceButton.setVisibility(View.INVISIBLE);
            playButton.setVisibility(View.INVISIBLE);
            buyButton.setVisibility(View.INVISIBLE);
            locationAvailable.setText("Video NOT available in your country (" + geoLocService.getCountryCode() + ")");
            locationAvailable.setBackgroundColor(Color.parseColor("#80ba0100"));
        }

        // The name, description and body are treated as HTML markup, not plain text.
        title.setText(Html.fromHtml(item.getItemName()));
        subTitle.setText(Html.fromHtml(item.getDescription()));
        body.setText(Html.fromHtml(item.getBodyText()));
        // Lets long body text scroll inside its own TextView.
        body.setMovementMethod(new ScrollingMovementMethod());

        url1.setText(item.getUrls().get(0).getLabel());
        url2.setText(item.getUrls().get(1).getLabel());
        url3.setText(item.getUrls().get(2).getLabel());
        url4.setText(item.getUrls().get(3).getLabel());

        String url = item.getImageUrl();

        // The image comes from the service's in-memory store by URL, not from a network request
        // here.
        image.setImageBitmap(landatoService.getImageInMemory(url));
    }

    /**
     * Only stores the values; views already built are not refreshed, so the item must be set
     * before onViewCreated runs.
     */
    public void updateItem(ItemDTO item, IabHelper helper) {
        this.helper = helper;
        this.item = item;
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Runs after the purchase flow started from the buy dialog finishes, whether it succeeded
        // or failed.
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("LOL", "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (helper == null) return;

            // A failed or unverified purchase returns early and leaves price and buy visible, so
            // the user can try again.
            if (result.isFailure()) {
                Log.i("LOL", "Error purchasing: " + result);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                Log.i("LOL", "Error purchasing. Authenticity verification failed.");
                return;
            }
            // Same rule as in onViewCreated: an upcoming live item keeps play hidden even after it
            // is bought.
            if (!item.isLive() || item.isLivePassed()) {
                playButton.setVisibility(View.VISIBLE);
            }
            priceButton.setVisibility(View.INVISIBLE);
            buyButton.setVisibility(View.INVISIBLE);
            // Marks the item as bought so that a later onViewCreated for it takes the branch with
            // no purchase and skips the store query.
            item.setAlreadyPurchased(true);

            String url = item.getMetricsUrl();
            Log.v(LOG_TAG, "calling metrics URL " + url);
            // The metrics call runs in the background and both handlers are empty, so its result
            // does not affect the screen.
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(url, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(String response) {
                }

                @Override
                public void onFailure(Throwable e) {
                }
            });
        }
    };

    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        // The check passes only when the payload equals the current account name from
        // AccountUtils.
        return payload.equals(AccountUtils.getAccountName(accMgr));
    }

    // Container Activity must implement this interface
    public interface CallBack {
        /**
         * Receives the item when playback is chosen; the String overload receives the link of one
         * of the four URL buttons.
         */
        public void detailItemCallback(ItemDTO item);

        public void detailItemCallback(String url);
    }
}
