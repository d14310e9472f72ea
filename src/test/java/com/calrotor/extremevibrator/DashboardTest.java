/*
 * Launches Dashboard through AppHost and checks which fragment fills the container and which
 * bottom-navigation tabs remain. Three tabs show by default, and remote config values, a stored
 * global-unlock preference or an owned monthly subscription remove some of them. Each test sets
 * these inputs before launch, because the menu is read right after the activity is set up.
 */
package com.calrotor.extremevibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DashboardTest extends AppHost {
    private static Fragment shown(Dashboard dashboard) {
        // Runs pending main-looper work first, so a fragment swap started by a tab selection has
        // committed before the container is read.
        idle();
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static Menu tabs(Dashboard dashboard) {
        // Reads the field straight from the activity; the test shares its package, so
        // package-private access is enough.
        return dashboard.mBottomNavigationView.getMenu();
    }

    @Test
    public void launchShowsToolbarHomeAndThreeTabs() {
        Dashboard dashboard = launch().get();
        assertNotNull(dashboard.getSupportActionBar());
        assertTrue(shown(dashboard) instanceof FragmentHome);
        Menu menu = tabs(dashboard);
        assertEquals(3, menu.size());
        // Index 2 is the last of the three tabs.
        assertEquals("Vibe sync", menu.getItem(2).getTitle().toString());
    }

    @Test
    public void tabsSwapFragmentsAndStoreButtonReturnsHome() {
        Dashboard dashboard = launch().get();
        dashboard.mBottomNavigationView.setSelectedItemId(R.id.navigation_store);
        assertTrue(shown(dashboard) instanceof FragmentStore);
        dashboard.mBottomNavigationView.setSelectedItemId(R.id.navigation_vibesync);
        assertTrue(shown(dashboard) instanceof FragmentVibesync);
        dashboard.mBottomNavigationView.setSelectedItemId(R.id.navigation_store);
        // The store fragment's button leads back to the home tab, which the next two assertions
        // check through both the fragment and the selected item.
        shown(dashboard).requireView().findViewById(R.id.switchTabButton).performClick();
        assertTrue(shown(dashboard) instanceof FragmentHome);
        assertEquals(R.id.navigation_home, dashboard.mBottomNavigationView.getSelectedItemId());
    }

    @Test
    public void appModeTwoRemovesStoreAndVibeSync() {
        serverConfig("app_mode", "2");
        Menu menu = tabs(launch().get());
        assertEquals(1, menu.size());
        assertNotNull(menu.findItem(R.id.navigation_home));
    }

    @Test
    public void hiddenVibeSyncAndSimpleModeRemoveTheirTabs() {
        serverConfig("hide_vibe_sync", "true", "simple_mode_enabled", "true");
        Menu menu = tabs(launch().get());
        // With both flags set, only one tab is left.
        assertEquals(1, menu.size());
    }

    @Test
    public void globalUnlockPreferenceRemovesStoreTab() {
        // commit writes synchronously, so the value is stored before launch reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(Config.APP_NAME, Context.MODE_PRIVATE)
                .edit().putInt(Config.PRODUCT_ID_GLOBAL_UNLOCK_PURCHASE, 1).commit();
        Menu menu = tabs(launch().get());
        assertNull(menu.findItem(R.id.navigation_store));
        assertNotNull(menu.findItem(R.id.navigation_vibesync));
    }

    @Test
    public void ownedMonthlySubscriptionRemovesStoreTabButYearlyDoesNot() {
        BillingClient.addOwnedPurchase(Config.PRODUCT_ID_VIBE_MONTHLY, BillingClient.SkuType.SUBS);
        // Only the store tab drops out, leaving two.
        assertEquals(2, tabs(launch().get()).size());

        // Clears the monthly purchase, so the second launch sees only the yearly subscription,
        // which keeps all three tabs.
        BillingClient.reset();
        BillingClient.addOwnedPurchase(Config.PRODUCT_ID_VIBE_YEARLY, BillingClient.SkuType.SUBS);
        assertEquals(3, tabs(launch().get()).size());
    }
}
