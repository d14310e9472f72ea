/*
 * Hosts the app's main screen: a toolbar, a fragment container and a bottom navigation bar whose
 * tabs swap the home, store and vibe sync fragments. On creation it reads shared preferences and a
 * remote config repository, then removes tabs according to remote flags and a stored global unlock
 * key. It also opens a billing connection and, once setup succeeds, may hide the store tab based
 * on the first active subscription. Purchase updates from the billing client are ignored.
 */
package com.calrotor.extremevibrator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.List;

public class Dashboard extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {
    BottomNavigationView mBottomNavigationView;
    /**
     * Created in onCreate and kept so the setup callback can query subscriptions on the same
     * connection.
     */
    private BillingClient billingClient;
    private SharedPreferences sharedpreferences;
    /**
     * Set by InitializeRemoteConfigData, so every remote flag read in onCreate depends on that
     * call coming first.
     */
    FirebaseRemoteConfigRepository remoteConfigRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // Add toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Initialization of remote config data
        InitializeRemoteConfigData();

        // Initial fragment
        loadFragment(new FragmentHome());

        // Navigation items
        mBottomNavigationView = findViewById(R.id.navigation);
        mBottomNavigationView.setOnNavigationItemSelectedListener(this);

        // Tab removals need both the navigation view found above and the initialized repository
        // and preferences. Menu.removeItem does nothing when the id is already gone, so several
        // conditions can each target the store tab.
        if (remoteConfigRepository.getAppMode() == 2) {
            mBottomNavigationView.getMenu().removeItem(R.id.navigation_store);
            mBottomNavigationView.getMenu().removeItem(R.id.navigation_vibesync);
        }

        if (remoteConfigRepository.getHideVibeSyncFeature()){
            mBottomNavigationView.getMenu().removeItem(R.id.navigation_vibesync);
        }

        //hide store tab for pro users
        if(sharedpreferences.contains(Config.PRODUCT_ID_GLOBAL_UNLOCK_PURCHASE)){
            // Presence of the global unlock key is enough; its stored value is never read.
            mBottomNavigationView.getMenu().removeItem(R.id.navigation_store);
        }

        if(remoteConfigRepository.getSimpleModeEnabled()){
            mBottomNavigationView.getMenu().removeItem(R.id.navigation_store);
        }

        // Billing Client
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
            // Purchase updates are not handled here.
        };
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();

                // Zero is the billing library's OK response code; any other result leaves the tabs
                // as they are.
                if(responseCode == 0){
                    //queryPurchases() query for already subscribed weekly/monthly products so that we can hide the store tab.
                    Purchase.PurchasesResult queryPurchase = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    List<Purchase> purchases = queryPurchase.getPurchasesList();
                    if (purchases != null && purchases.size() > 0) {
                        // Only the first returned subscription is examined: the monthly product
                        // always hides the store, the weekly one only while remote subscription
                        // status is true. With a yearly purchase listed first, for example, the
                        // store stays visible even if a monthly one follows.
                        Purchase purchase = purchases.get(0);
                        if(purchase.getSku().equals(Config.PRODUCT_ID_VIBE_MONTHLY)
                                || (purchase.getSku().equals(Config.PRODUCT_ID_VIBE_WEEKLY) && remoteConfigRepository.getSubscriptionStatus())){
                            //hide store tab.
                            mBottomNavigationView.getMenu().removeItem(R.id.navigation_store);
                        }
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects once with empty callbacks, so after a disconnect the subscription
                // check does not run again and a further disconnect is not retried.
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                    }
                    @Override
                    public void onBillingServiceDisconnected() {
                    }});

            }});
    }

    /**
     * Returns the navigation view so callers can remove the store tab themselves; it is null
     * before onCreate sets it.
     */
    public BottomNavigationView getBottomNavigationView() {
        return mBottomNavigationView;
    }

    public void switchToMassageTab() {
        loadFragment(new FragmentHome()) ;
        mBottomNavigationView.setSelectedItemId(R.id.navigation_home);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Fragment fragment = null;

        // An id outside these three cases leaves fragment null.
        switch (item.getItemId()) {
            case R.id.navigation_home:
                fragment = new FragmentHome();
                break;

            case R.id.navigation_store:
                fragment = new FragmentStore();
                break;

            case R.id.navigation_vibesync:
                fragment = new FragmentVibesync();
                break;
            }
        // Returning false for a null fragment tells the navigation view not to show the item as
        // selected.
        return loadFragment(fragment);
    }

    private boolean loadFragment(Fragment fragment) {
        if (fragment != null) {
            // replace drops whatever fragment occupies the container; commit schedules the swap
            // rather than running it immediately.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
            return true;
        }
        return false;
    }

    /**
     * Must run before any use of sharedpreferences or remoteConfigRepository. The preferences file
     * is named after the app name and is private to the app.
     */
    public void InitializeRemoteConfigData() {
        sharedpreferences = getSharedPreferences(Config.APP_NAME, Context.MODE_PRIVATE);
        remoteConfigRepository = new FirebaseRemoteConfigRepository();
        remoteConfigRepository.init(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only passes results to the superclass, so fragments started for a result still receive
        // them.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
