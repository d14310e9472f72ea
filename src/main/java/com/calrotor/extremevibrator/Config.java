package com.calrotor.extremevibrator;

/**
 * The base class of all config value
 * It is recommended to have only constant values.
 * However, there are values that need to be public variables,
 * changed internally.
 */
public class Config {
    public static final String PLAYSTORE_BASE_URL = "https://play.google.com/store/apps/";

    /**
     * Built from the base URL, so changing PLAYSTORE_BASE_URL also changes this page link.
     */
    public static final String APP_PAGE = PLAYSTORE_BASE_URL + "details?id=com.violeteam.deluxevibrator";
    /**
     * Also used as the shared preferences file name, so renaming it loses stored purchase flags.
     */
    public static final String APP_NAME = "Extreme vibrator";

    // TODO: only set to true when testing
    public static final Boolean DEVELOPER_APP_TEST_MODE = false;

    // Purchasable subscription and session product ids
    public static final String PRODUCT_ID_VIBE_WEEKLY = "vibe_sub_2";
    /**
     * These ids must match the products set up in the store console exactly; Dashboard compares
     * them to purchase SKUs with equals.
     */
    public static final String PRODUCT_ID_VIBE_MONTHLY = "vibe_sub";
    public static final String PRODUCT_ID_VIBE_YEARLY = "vibe_sub_3";
    public static final String PRODUCT_ID_VIBE_SYNC_ONEOFF = "vibe_sync_oneoff_session";

    //products names
    public static final String PRODUCT_ID_INSANE = "insane_mode_unlocked";
    public static final String PRODUCT_ID_WILD = "wild_mode_unlocked";
    public static final String PRODUCT_ID_GLOBAL_UNLOCK_PURCHASE = "global_unlock_purchase";
    public static final String PRODUCT_ID_OFFER1 = "offer1";
    public static final String PRODUCT_ID_OFFER2 = "offer2";
    public static final String PRODUCT_ID_OFFER3 = "offer3";

    // Configuration for other values
    // this modifies the number of preloaded animation starting from the
    // selected animation from animation list
    public static final int PRELOAD_COUNT = 2;

    //date
    public final static String DATE_WEEKLY = "weekly";
    public final static String DATE_MONTHLY = "monthly";
    public final static String DATE_YEARLY = "yearly";

    //Content for offer dialog
    public static String title = "";
    /**
     * These are mutable on purpose and filled at runtime for the offer dialog; they start empty.
     */
    public static String imageUrl = "";
    public static String content = "";
    public static int animation_count = 750;

    // number of retrial when billing retry is needed
    public final static int BILLING_RETRIAL_POLICY = 3;
}
