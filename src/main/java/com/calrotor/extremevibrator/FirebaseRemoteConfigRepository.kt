/*
 * Wraps Firebase Remote Config for the app. init opens a private preferences file and picks a
 * minimum fetch interval. It then registers the bundled XML defaults, starts a fetch and activates
 * the result if the fetch succeeds. Every property reads its value live from the shared Remote
 * Config instance by a string key declared at the bottom. A value read before activation therefore
 * comes from the defaults or from an earlier activated config, and reads made after activation see
 * the new values.
 */
package com.calrotor.extremevibrator

import android.content.Context
import android.content.SharedPreferences

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * The getters work without init because the instance is obtained at construction. Without init,
 * though, no XML defaults are registered, so they see static library defaults or values activated
 * earlier.
 */
class FirebaseRemoteConfigRepository {
    /**
     * Assigned only in init; any access before init throws UninitializedPropertyAccessException.
     */
    private lateinit var preferences: SharedPreferences
    /**
     * One process-wide Remote Config instance, shared with every other caller of getInstance, so
     * an activation done here is visible to them as well.
     */
    private val instance: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
    fun init(context: Context){
        // Whatever code sets CONFIG_STALE must write to this same file name, or the flag is never
        // seen here.
        preferences = context.getSharedPreferences("Extreme vibrator", Context.MODE_PRIVATE)
        // Minimum fetch interval in seconds; a stale config is fetched right away
        val frequency = if (preferences.getBoolean("CONFIG_STALE", false)) {
            // The flag is cleared as soon as it is read, so only one launch bypasses the cache.
            // Because the clear happens before the fetch, a failed fetch does not re-arm it.
            0L.also {
                preferences.edit { it.putBoolean("CONFIG_STALE", false) }
            }
        } else {
            // 12 hours, i.e. 43200 seconds; within that window fetch returns the cached config
            // instead of making a network call.
            12 * 60 * 60L
        }
        // Defaults are registered before fetching, so getters return the XML values while the
        // fetch is pending or if it fails. This call is asynchronous and is not awaited.
        instance.setDefaultsAsync(R.xml.remote_config_defaults)
        instance
            .fetch(frequency)
            .addOnCompleteListener { task ->
                if(task.isSuccessful){
                    // Fetched values only take effect here; on failure the previously active
                    // config stays in use. The returned task is not observed, so callers cannot
                    // tell when new values become visible.
                    instance.activate()
                }
            }
    }

    /**
     * Overload of the member edit() that takes a lambda: it opens an editor, lets the caller stage
     * changes, then saves with apply, which writes to disk asynchronously.
     */
    private fun SharedPreferences.edit(operation: (SharedPreferences.Editor) -> Unit){
        val editor = edit()
        operation(editor)
        editor.apply()
    }

    /**
     * Each getter queries the instance on every access instead of caching, so values change once
     * activate completes. A key with no default and no remote value yields 0, false or an empty
     * string.
     */
    val adSwitch: Long get() = instance.getLong(AdSwitch)
    val purchaseMode: Long get() = instance.getLong(PurchaseMode)
    val iapUpsellTrigger:Long get()= instance.getLong(IAPUpsellTrigger)
    val rating_variants: Long get() = instance.getLong(RatingVariants)
    val altOfferHeader: String get() = instance.getString(AltOfferHeader)
    val mainOfferHeader: String get() = instance.getString(MainOfferHeader)
    val rate_trigger_activated: Boolean get() = instance.getBoolean(ShowRateDialogWhenTriggered)
    val custom_rating_dialog_enabled: Boolean get() = instance.getBoolean(ShowCustomRateDialog)
    val subscriptionLastChanceActive: Boolean get() = instance.getBoolean(ShowSubscriptionReminder)
    val subscriptionUiVariant: String get() = instance.getString(SubscriptionUIType)
    val showProgressDialogOnLaunch: Boolean get() = instance.getBoolean(ShowProgressDialogOnAppOpen)
    val simpleModeEnabled: Boolean get() = instance.getBoolean(ShowEasyMode)
    val mode_change_rate_trigger: Long get() = instance.getLong(ShouldTriggerRateUsOnModeChange)
    val preset_rate_trigger: Long get() = instance.getLong(ShouldTriggerRateUsOnPresetUse)
    val music_play_rate_trigger: Long get() = instance.getLong(ShouldTriggerRateUsOnAudioUse)
    val app_open_rate_trigger: Long get() = instance.getLong(ShouldTriggerRateUsOnAppOpen)
    val start_btn_rate_trigger: Long get() = instance.getLong(ShouldTriggerRateUsOnStartBtnTap)
    val appMode: Long get() = instance.getLong(AppMode)
    val ratingThreshold: Long get() = instance.getLong(RatingThreshold)
    val subscriptionMode: String get() = instance.getString(SubscriptionMode)
    val adLoadCount: Long get() = instance.getLong(AdLoadCount)
    val moderatedStatus: Boolean get() = instance.getBoolean(Moderated)
    val subscriptionStatus: Boolean get() = instance.getBoolean(CanShowSubscriptionScreen)
    val defaultRatingEnabled: Boolean get() = instance.getBoolean(ShowDefaultRateDialog)
    val feedBannerEnabled: Boolean get() = instance.getBoolean(ShowBanner)
    val vibeSyncSubscriptionEnabled: Boolean get() = instance.getBoolean(VibeSyncSubscriptionEnabled)
    val vibeSyncPurchaseEnabled: Boolean get() = instance.getBoolean(VibeSyncPurchaseEnabled)
    val hideVibeSyncFeature: Boolean get() = instance.getBoolean(HideVibeSync)
    val inappPurchaseStatus: Boolean get() = instance.getBoolean(ShowInAppPurchase)
    val rateSwitch: Boolean get() = instance.getBoolean(ShowRatePopup)
    val iapUpsell: Boolean get() = instance.getBoolean(ShowIAPUpsell)
    val showSubscriptionDialog:Boolean get() = instance.getBoolean(ShowSubscriptionScreen)

    val freeTrialHeader: String get() = instance.getString(FreeTrialHeader)
    val freeTrialDescription: String get() = instance.getString(FreeTrialDescription)
    val freeTrialDisclaimer: String get() = instance.getString(FreeTrialDisclaimer)
    val freeTrialCTA: String get() = instance.getString(FreeTrialCTA)

    val vibeSyncFreeTrialHeader: String get() = instance.getString(VibeSyncFreeTrialHeader)
    val vibeSyncFreeTrialDescription: String get() = instance.getString(VibeSyncFreeTrialDescription)

    val insaneModeHeader: String get() = instance.getString(InsaneModeHeader)
    val wildModeHeader: String get() = instance.getString(WildModeHeader)
    val insaneModeBody: String get() = instance.getString(InsaneModeBody)
    val wildModeBody: String get() = instance.getString(WildModeBody)
    val purchaseCTA: String get() = instance.getString(PurchaseCTA)

    val iapUpsellText: String get() = instance.getString(IAPUpsellText)
    val customAdsImageUrl: String get() = instance.getString(CustomAdsImageUrl)
    val customAdsUrl: String get() = instance.getString(CustomAdsUrl)
}

/**
 * Parameter keys as named in the Remote Config template and the defaults XML. Property names above
 * do not always match the key text; for example, subscriptionStatus reads subscription_enabled.
 */
private const val AdSwitch = "ad_switch"
private const val PurchaseMode = "purchaseMode"
private const val IAPUpsellTrigger = "iapUpsellTrigger"
private const val RatingVariants = "rating_variants"
private const val AltOfferHeader = "altOfferHeader"
private const val MainOfferHeader = "mainOfferHeader"
private const val ShowRateDialogWhenTriggered = "rate_trigger_activated"
private const val ShowCustomRateDialog = "custom_rating_dialog_enabled"
private const val ShowSubscriptionReminder = "subscription_last_chance_active"
private const val SubscriptionUIType = "subscription_ui_variant"
private const val ShowProgressDialogOnAppOpen = "show_progress_dialog_on_launch"
private const val ShowEasyMode = "simple_mode_enabled"
private const val ShouldTriggerRateUsOnModeChange = "mode_change_rate_trigger"
private const val ShouldTriggerRateUsOnPresetUse = "preset_rate_trigger"
private const val ShouldTriggerRateUsOnAudioUse = "music_play_rate_trigger"
private const val ShouldTriggerRateUsOnAppOpen = "app_open_rate_trigger"
private const val ShouldTriggerRateUsOnStartBtnTap = "start_btn_rate_trigger"
private const val AppMode = "app_mode"
private const val RatingThreshold = "rating_threshold"
private const val SubscriptionMode = "subscription_mode"
private const val AdLoadCount = "ad_load_count"
private const val Moderated = "moderated"
private const val CanShowSubscriptionScreen = "subscription_enabled"
private const val ShowDefaultRateDialog = "default_rating_enabled"
private const val ShowBanner = "feed_banner_enabled"
private const val VibeSyncSubscriptionEnabled = "vibe_sync_subscription_enabled"
private const val VibeSyncPurchaseEnabled = "vibe_sync_purchase_enabled"
private const val HideVibeSync = "hide_vibe_sync"
private const val ShowInAppPurchase = "inapp_purchase_status"
private const val ShowRatePopup = "rate_switch"
private const val ShowIAPUpsell = "iap_upsell"
private const val ShowSubscriptionScreen = "showSubscriptionDialog"


private const val FreeTrialHeader = "free_trial_header"
private const val FreeTrialDescription = "free_trial_description"
private const val FreeTrialDisclaimer = "free_trial_disclaimer"
private const val FreeTrialCTA = "free_trial_call_to_action"

private const val VibeSyncFreeTrialHeader = "vibe_sync_free_trial_header"
private const val VibeSyncFreeTrialDescription = "vibe_sync_free_trial_description"

private const val InsaneModeHeader = "insane_mode_header"
private const val WildModeHeader = "wild_mode_header"
private const val InsaneModeBody = "insane_mode_body"
private const val WildModeBody = "wild_mode_body"
private const val PurchaseCTA = "purchase_cta"

private const val IAPUpsellText = "iap_upsell_text"
private const val CustomAdsImageUrl = "custom_ads_image_url"
private const val CustomAdsUrl = "custom_ads_url"
