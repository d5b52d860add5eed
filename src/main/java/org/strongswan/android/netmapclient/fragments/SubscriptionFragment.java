/*
 * Shows the user's VPN subscriptions in a list, or a no-subscription panel, with buttons that open
 * a dialog pointing to the provider's website. The host hands in data through addSubscriptions,
 * which copies it into the list the adapter owns. updateSubscriptions then sets the visibility of
 * panels and the add button from the ProfileManager singleton. Tapping a row opens an InfoDialog
 * that describes single or double VPN.
 */
package org.strongswan.android.netmapclient.fragments;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.strongswan.android.R;
import org.strongswan.android.netmapclient.api.ProfileManager;
import org.strongswan.android.netmapclient.models.Subscription;

public class SubscriptionFragment extends Fragment {

    private RelativeLayout noSubscriptionContainer;
    private RelativeLayout subscriptionTitle;
    private ScrollView subscriptionContainer;
    private ImageView addSubscriptionButton;
    private Button buySubscriptionsButton;
    private RecyclerView subscriptionList;

    private ArrayList<Subscription> list = new ArrayList<>();
    /**
     * Created when the fragment is constructed and shares list, so subscriptions added before
     * onCreateView are already in place when the RecyclerView is attached.
     */
    private SubscriptionAdapter adapter = new SubscriptionAdapter(list);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription, container, false);

        noSubscriptionContainer = (RelativeLayout) view.findViewById(R.id.nosubsc_container);
        subscriptionTitle = (RelativeLayout) view.findViewById(R.id.view_title_subsc);
        subscriptionContainer = (ScrollView) view.findViewById(R.id.subscription_cointaner);
        addSubscriptionButton = (ImageView) view.findViewById(R.id.button_add_subsc);
        buySubscriptionsButton = (Button) view.findViewById(R.id.buy_subsc);

        buySubscriptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });

        addSubscriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });

        subscriptionList = (RecyclerView) view.findViewById(R.id.subscriptionList);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        subscriptionList.setLayoutManager(manager);
        subscriptionList.setAdapter(adapter);
        // Called after every view is looked up, because updateSubscriptions returns early while
        // noSubscriptionContainer is still null.
        updateSubscriptions();

        return view;
    }

    /**
     * Safe to call before the view exists: the data lands in the adapter and the visibility update
     * is skipped until onCreateView. Adapter calls like notifyDataSetChanged must still come from
     * the main thread.
     */
    public void addSubscriptions(List<Subscription> subscriptions) {
        adapter.setSubscriptions(subscriptions);
        updateSubscriptions();
    }

    /**
     * Visibility is changed only toward the subscribed layout. When not subscribed, the panels
     * keep whatever visibility the layout gave them.
     */
    public void updateSubscriptions() {
        if(noSubscriptionContainer == null) {
            return;
        }
        ProfileManager profileManager = ProfileManager.getInstance();
        if(profileManager.isSubscribed()) {
            noSubscriptionContainer.setVisibility(View.GONE);
            subscriptionContainer.setVisibility(View.VISIBLE);
            subscriptionTitle.setVisibility(View.VISIBLE);
        }
        // The add button is hidden at zero subscriptions and at three or more. For example, a
        // count of 2 leaves it alone and a count of 3 hides it. Nothing here makes it visible
        // again.
        if(profileManager.subscriptionCount() >= 3 || profileManager.subscriptionCount() == 0) {
            addSubscriptionButton.setVisibility(View.GONE);
        }
    }



    class SubscriptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        private List<Subscription> subscriptions;
        public SubscriptionAdapter(List<Subscription> subscriptions) {
            this.subscriptions = subscriptions;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.include_vpn_subscription, parent, false);
            return new SubscriptionHolder(view);
        }

        /**
         * Replaces the contents of the adapter's own list instead of swapping the reference, so
         * the fragment's list field stays in step.
         */
        public void setSubscriptions(List<Subscription> subscriptions) {
            this.subscriptions.clear();
            this.subscriptions.addAll(subscriptions);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Subscription subscription = subscriptions.get(position);
            SubscriptionHolder subscriptionHolder = (SubscriptionHolder) holder;
            subscriptionHolder.fromTV.setText(subscription.getFormattedStartDate());
            subscriptionHolder.toTV.setText(subscription.getFormattedExpDate());
            // The price is shown as returned, followed by a dollar sign.
            subscriptionHolder.priceTV.setText(subscription.getPrice() + "$");
            // getDays must be a decimal integer string, or parseInt throws NumberFormatException.
            // For example, "1" picks the quantity-one form of the days plural, and "5" picks the
            // other form.
            int remainingDays = Integer.parseInt(subscription.getDays());
            subscriptionHolder.remainingTV.setText(getResources().getQuantityString(R.plurals.days, remainingDays, remainingDays));

            if(subscription.isDouble()) {
                subscriptionHolder.titleTV.setText(getString(R.string.double_vpn_menu));
            }
            else {
                subscriptionHolder.titleTV.setText(getString(R.string.single_vpn));
            }
            // The listener is set again on every bind so that it captures the subscription now
            // shown in this recycled row.
            subscriptionHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!subscription.isDouble()) {
                        InfoDialog.newInstance("VPN", getResources().getString(R.string.singlevpn_subsc)).show(getFragmentManager(), "Dialog");
                    }
                    else {
                        InfoDialog.newInstance("Double VPN", getResources().getString(R.string.doublevpn_subsc)).show(getFragmentManager(), "Dialog");
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return subscriptions.size();
        }

        class SubscriptionHolder extends RecyclerView.ViewHolder {

            private TextView titleTV;
            private ImageView infoIV;

            private TextView priceTV;
            private TextView fromTV;
            private TextView toTV;

            private TextView remainingTV;

            public SubscriptionHolder(View itemView) {
                super(itemView);

                fromTV = (TextView) itemView.findViewById(R.id.subsc_from);
                toTV = (TextView) itemView.findViewById(R.id.subsc_to);
                priceTV = (TextView) itemView.findViewById(R.id.subsc_price_tv);
                titleTV = (TextView) itemView.findViewById(R.id.subsc_title);
                remainingTV = (TextView) itemView.findViewById(R.id.subsc_remaining);
                infoIV = (ImageView) itemView.findViewById(R.id.subsc_info);
            }
        }
    }

    /**
     * The positive button opens the provider's website with an ACTION_VIEW intent, and
     * startActivity throws ActivityNotFoundException if no app can handle it. The negative button
     * only dismisses the dialog.
     */
    public void showDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        alertDialog.setTitle(getString(R.string.buy_new));
        alertDialog.setMessage(getString(R.string.buysubsctitle));
        alertDialog.setPositiveButton(getString(R.string.visitsite), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-provider.example/"));
                startActivity(intent);
            }
        });

        alertDialog.setNegativeButton(getString(R.string.profile_edit_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }
}
