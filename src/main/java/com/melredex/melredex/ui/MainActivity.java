/*
 * Hosts the home screen and gates three entry actions (new game, play with friends, join by invite
 * code) behind a consent form and a stored-name check. onCreate wires up the home fragment and a
 * billing checkout whose inventory and purchase callbacks switch ads on or off. It also starts a
 * remote config fetch that writes URLs into preferences, a consent status query, and a
 * dynamic-link lookup that captures an invite code. The fields mNextAction, mInviteCode,
 * mConsentRequested and mRemoveAds are shared across these callbacks: an action records itself in
 * mNextAction before the consent form may interrupt it, and doNextAction replays it once an
 * automatically loaded form closes or errors.
 */
package com.melredex.melredex.ui;

import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.melredex.melredex.R;
import com.melredex.melredex.model.AppRater;
import com.melredex.melredex.model.Category;
import com.melredex.melredex.model.Constants;
import com.melredex.melredex.model.GameType;
import com.melredex.melredex.utils.LogHelper;
import com.melredex.melredex.utils.PrefUtils;
import com.melredex.melredex.utils.Utils;

import java.net.MalformedURLException;
import java.net.URL;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;

public class MainActivity extends ToolbarActivity
        implements DialogInterface.OnDismissListener {

    private static final String TAG = LogHelper.makeLogTag(MainActivity.class);

    /**
     * Product id that InventoryCallback checks and removeAds buys; a successful purchase of this
     * sku turns ads off.
     */
    static final String SKU_REMOVE_ADS = "disable_ads";

    /**
     * Remote config keys whose values fetchApiUrl copies into preferences after a successful
     * fetch.
     */
    private static final String MULTIPLAYER_URL_KEY = "multiplayer_url";
    private static final String API_URL_KEY = "api_url";

    /**
     * Created and started in onCreate and stopped in onDestroy; removeAds and onActivityResult
     * dereference it, so they rely on onCreate having run.
     */
    private ActivityCheckout mCheckout;
    /**
     * Makes AppRater.launch run at most once per activity instance, on the first onResume rather
     * than on every return to the foreground.
     */
    private boolean mRateDialogShown = false;
    /**
     * Key of the action doNextAction replays: "newGameDialog", "playWithFriends" or
     * "startGameWithFriend"; null means nothing is pending. Each action sets it on entry and
     * clears it only when it actually proceeds.
     */
    private String mNextAction = null;
    /**
     * Null until loadConsentForm builds it; while null, showConsentForm returns false and the
     * gated actions go straight on.
     */
    private ConsentForm mConsentForm;
    /**
     * True once a consent choice is stored, the form errored, or the user is outside the EEA;
     * while false and a form exists, each gated action shows the form instead of proceeding.
     */
    private boolean mConsentRequested = false;
    /**
     * Set only by a successful remove-ads purchase in this instance; when true, the actions skip
     * the consent form entirely.
     */
    private boolean mRemoveAds = false;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Invite code taken from a dynamic link; it is set to null as soon as it is passed to a
     * started activity, so it is used once.
     */
    private String mInviteCode = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Locks portrait when the resource flag is set, before the layout is inflated.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);

        initializeToolbar(true);
        setTitle(getResources().getString(R.string.app_name));

        if (!Constants.IS_RELEASE) {
            Utils.debugToast(this, "DEBUG MODE");
        }

        displayHomeFragment(false);

        // Runs on every onCreate, so a recreated activity also increments the persisted launch
        // count.
        PrefUtils.setAppLaunchCount(PrefUtils.getAppLaunchCount(this) + 1, this);
        runAppUpdateCode();

        // Create connection to Google Play
        mCheckout = Checkout.forActivity(this, ((QuizApplication) getApplication()).getBilling());
        mCheckout.start();
        // The purchase flow must exist before removeAds calls getPurchaseFlow; its results go to
        // PurchaseListener.
        mCheckout.createPurchaseFlow(new PurchaseListener());
        // Loads all purchases so InventoryCallback can tell whether the remove-ads sku is already
        // owned.
        mCheckout.makeInventory().load(Inventory.Request.create()
                .loadAllPurchases(), new InventoryCallback());

        // Each of these starts asynchronous work whose callbacks later update preferences, the
        // consent fields and mInviteCode.
        setupRemoteConfig();
        checkForConsent();
        handleDynamicLinks();
    }

    @Override
    public void onDestroy() {
        // Paired with mCheckout.start() in onCreate.
        mCheckout.stop();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Only logs; handleDynamicLinks reads getIntent() once from onCreate, so a link arriving
        // in a new intent is not processed here.
        LogHelper.d(TAG, "onNewIntent, intent=" + intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The menu item goes through the same consent and name checks as any other call to
        // showNewGameDialog.
        if (id == R.id.action_new_game) {
            showNewGameDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Refreshes the header whenever a dialog reports its dismissal to this activity.
        setHeader();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mRateDialogShown) {
            AppRater.launch(this);
            mRateDialogShown = true;
        }
    }

    /**
     * Replays the pending action; the consent form callbacks call it after an automatically loaded
     * form closes or errors. Unknown keys are ignored.
     */
    public void doNextAction() {
        if (mNextAction == null) {
            return;
        }

        switch (mNextAction) {
            case "newGameDialog":
                showNewGameDialog();
                break;
            case "playWithFriends":
                showPlayWithFriends();
                break;
            case "startGameWithFriend":
                startGameWithFriend();
                break;
            default:
                break;
        }
    }

    public void showNewGameDialog() {
        mNextAction = "newGameDialog";

        // Order of checks: consent form first, then the avatar dialog when no name is stored and
        // the user is not signed in, then the dialog itself. showConsentForm runs last in the
        // condition, so the form is shown only while ads are on and no choice is recorded; both
        // early branches leave mNextAction set.
        if (!mRemoveAds && !mConsentRequested && showConsentForm()) {
            return;
        } else if (PrefUtils.getLastNameUsed(this) == null && !isSignedIn()) {
            displayAvatarDialog();
        } else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Create and show the dialog.
            DialogFragment newFragment = NewGameDialog.newInstance();
            ft.add(newFragment, "dialog");
            // commitAllowingStateLoss lets this run from async callbacks even after state has been
            // saved, at the cost of the dialog being lost on restore.
            ft.commitAllowingStateLoss();

            // Reset next action
            mNextAction = null;
        }
    }

    public void startGameWithFriend() {
        // Without a code this returns before touching mNextAction.
        if (mInviteCode == null) {
            return;
        }

        mNextAction = "startGameWithFriend";

        // No name check here, unlike the other actions; openInviteCode makes that check before
        // choosing this path.
        if (!mRemoveAds && !mConsentRequested && showConsentForm()) {
            return;
        }

        Intent gameActivity = new Intent(this, GameActivity.class);
        gameActivity.putExtra("gameType", GameType.FRIENDS.name());
        // With exactly one category its id is sent as categoryId; with several, no category id is
        // passed.
        if (Category.values().length == 1) {
            gameActivity.putExtra("categoryId", Category.values()[0].getId());
        }
        gameActivity.putExtra("isCreator", false);
        gameActivity.putExtra("inviteCode", mInviteCode);
        // Cleared before starting the game so the same link is not joined twice.
        mInviteCode = null;
        startActivity(gameActivity, ActivityOptions.makeCustomAnimation(this,
                R.anim.slide_in_up, R.anim.hold).toBundle());

        mNextAction = null;
    }

    public void showPlayWithFriends() {
        mNextAction = "playWithFriends";

        if (!mRemoveAds && !mConsentRequested && showConsentForm()) {
            return;
        } else if (PrefUtils.getLastNameUsed(this) == null && !isSignedIn()) {
            displayAvatarDialog();
        } else {
            Intent intent = new Intent(this, PlayWithFriendsActivity.class);

            // A pending invite code is forwarded and cleared, so the friends screen receives it
            // once.
            if (mInviteCode != null) {
                intent.putExtra("inviteCode", mInviteCode);
                mInviteCode = null;
            }

            startActivity(intent);

            // Reset next action
            mNextAction = null;
        }
    }

    /**
     * Queries consent status for the publisher id; in non-release builds it first registers test
     * devices and forces the EEA debug geography so the form path can run on any device.
     */
    private void checkForConsent() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-0000000000000000"};
        if (! Constants.IS_RELEASE) {
            consentInformation.addTestDevice("B13868A68FE8AD17A71B793D511AAF5A");
            consentInformation.addTestDevice("3EBBB98E4CB468B1FAEF20D435E476D3");
            consentInformation.addTestDevice("04CCAFA2B81255A72D9F5D2E5253C628");
            consentInformation.addTestDevice("16C01BFB5BE2EBF07B2335DF6D009215");
            consentInformation.addTestDevice("891DD4B162C6CDEEE471A3165959717A");
            consentInformation.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        }
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                final boolean isRequestLocationInEeaOrUnknown = ConsentInformation.getInstance(MainActivity.this).isRequestLocationInEeaOrUnknown();
                // Passes the EEA-or-unknown flag to setAdSettingsVisible on every successful
                // update.
                setAdSettingsVisible(isRequestLocationInEeaOrUnknown);
                switch (consentStatus) {
                    case PERSONALIZED:
                        Log.d(TAG, "Showing Personalized ads");
                        mConsentRequested = true;
                        ConsentInformation.getInstance(MainActivity.this).setConsentStatus(ConsentStatus.PERSONALIZED);
                        break;
                    case NON_PERSONALIZED:
                        Log.d(TAG, "Showing Non-Personalized ads");
                        mConsentRequested = true;
                        ConsentInformation.getInstance(MainActivity.this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                        break;
                    case UNKNOWN:
                        Log.d(TAG, "Requesting Consent");
                        // In or possibly in the EEA, the form is loaded but not shown
                        // (userInitiated false), and mConsentRequested stays false so the next
                        // gated action shows it. Outside the EEA personalized consent is stored
                        // directly.
                        if (isRequestLocationInEeaOrUnknown) {
                            mConsentRequested = false;
                            loadConsentForm(false);
                        } else {
                            mConsentRequested = true;
                            ConsentInformation.getInstance(MainActivity.this).setConsentStatus(ConsentStatus.PERSONALIZED);
                        }
                        break;
                }

            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                mConsentRequested = false;
            }
        });
    }

    /**
     * Builds and loads a form with personalized, non-personalized and ad-free options. With
     * userInitiated true the form is shown as soon as it loads; with false it is only prepared for
     * showConsentForm, and its close and error callbacks resume mNextAction.
     */
    protected void loadConsentForm(final boolean userInitiated) {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(getString(R.string.privacy_text));
        } catch (MalformedURLException e) {
            // A malformed privacy string only prints the stack trace and leaves privacyUrl null
            // for the builder.
            e.printStackTrace();
        }
        mConsentForm = new ConsentForm.Builder(MainActivity.this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        Log.d(TAG, "Requesting Consent: onConsentFormLoaded");
                        if (userInitiated) {
                            showConsentForm();
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                        Log.d(TAG, "Requesting Consent: onConsentFormOpened");
                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        Log.d(TAG, "Requesting Consent: onConsentFormClosed");
                        // Ad-free starts the remove-ads purchase. For the automatic form a fresh
                        // form is also loaded and mConsentRequested reset, so unless the purchase
                        // succeeds (which sets mRemoveAds), the next action shows the form again.
                        if (userPrefersAdFree) {
                            if (! userInitiated) {
                                mConsentRequested = false;
                                loadConsentForm(false);
                            }
                            removeAds();
                            Log.d(TAG, "Requesting Consent: User prefers AdFree");
                        } else {
                            Log.d(TAG, "Requesting Consent: Requesting consent again");
                            // Any other choice stores the selected status, marks consent as
                            // handled and, for the automatic form, resumes the interrupted action.
                            mConsentRequested = true;
                            switch (consentStatus) {
                                case PERSONALIZED:
                                    ConsentInformation.getInstance(MainActivity.this).setConsentStatus(ConsentStatus.PERSONALIZED);
                                    break;
                                case NON_PERSONALIZED:
                                    ConsentInformation.getInstance(MainActivity.this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                                    break;
                                case UNKNOWN:
                                    ConsentInformation.getInstance(MainActivity.this).setConsentStatus(ConsentStatus.UNKNOWN);
                                    break;
                            }
                            if (! userInitiated) {
                                doNextAction();
                            }
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                        Log.d(TAG, "Requesting Consent: onConsentFormError. Error - " + errorDescription);
                        // An error also counts as handled, so later actions are no longer gated by
                        // a form that failed.
                        mConsentRequested = true;
                        if (! userInitiated) {
                            doNextAction();
                        }
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
        mConsentForm.load();
    }

    /**
     * Returns whether a form was shown; a false result lets the caller fall through to its next
     * branch.
     */
    private boolean showConsentForm() {
        if (mConsentForm != null) {
            mConsentForm.show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts the in-app purchase once billing is ready; the outcome reaches PurchaseListener
     * through the flow created in onCreate.
     */
    public void removeAds() {
        Log.d(TAG, "Remove ads button clicked; launching purchase flow for removing ads.");

        mCheckout.whenReady(new Checkout.EmptyListener() {
            @Override
            public void onReady(BillingRequests requests) {
                requests.purchase(ProductTypes.IN_APP, SKU_REMOVE_ADS, null, mCheckout.getPurchaseFlow());
            }
        });
    }

    public void startConfetti() {
        // Forwards only when the fragment in content_frame is the home fragment; otherwise nothing
        // happens. The same applies to stopConfetti.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (currentFragment instanceof HomeFragment) {
            HomeFragment homeFrag = (HomeFragment) currentFragment;
            homeFrag.startConfetti();
        }
    }

    public void stopConfetti() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (currentFragment instanceof HomeFragment) {
            HomeFragment homeFrag = (HomeFragment) currentFragment;
            homeFrag.stopConfetti();
        }
    }

    protected void displayAvatarDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Create and show the dialog.
        DialogFragment newFragment = AvatarDialog.newInstance(false);
        // Non-cancelable, so back presses and outside taps cannot close it.
        newFragment.setCancelable(false);
        ft.add(newFragment, "dialog");
        ft.commitAllowingStateLoss();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        super.onActivityResult(requestCode, resultCode, data);

        // Pass on the activity result to the helper for handling
        mCheckout.onActivityResult(requestCode, resultCode, data);
    }

    private void showDialogMessage(String message) {
        // Stays on screen until the user taps OK; the empty handler just lets the tap dismiss it.
        Snackbar.make(findViewById(R.id.content_frame), message, Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Do nothing.
                    }
                }).show();
    }

    /**
     * Decides ad state from loaded purchases. If billing is unsupported, ads are forced on and the
     * remove-ads option is hidden. If the sku is owned, ads are turned off and both ad options are
     * hidden. Otherwise the ad flag is left as is and the remove-ads option is shown.
     */
    private class InventoryCallback implements Inventory.Callback {

        @Override
        public void onLoaded(Inventory.Products products) {
            final Inventory.Product product = products.get(ProductTypes.IN_APP);
            if (!product.supported) {
                // billing is not supported, user can't purchase anything
                ((QuizApplication) getApplication()).setDisplayAds(true);
                setRemoveAdsVisible(false);
                return;
            }

            if (product.isPurchased(SKU_REMOVE_ADS)) {
                ((QuizApplication) getApplication()).setDisplayAds(false);
                setRemoveAdsVisible(false);
                setAdSettingsVisible(false);
                Log.d(TAG, "Ads will be removed");
            } else {
                setRemoveAdsVisible(true);
                Log.d(TAG, "Ads will be displayed");
            }
        }
    }

    private class PurchaseListener extends EmptyRequestListener<Purchase>
            implements RequestListener<Purchase> {
        @Override
        public void onSuccess(Purchase purchase) {
            // Only the remove-ads sku is handled; success also sets mRemoveAds so later actions
            // skip the consent form.
            if (purchase.sku.equals(SKU_REMOVE_ADS)) {
                // bought remove ads, congratulate user
                Log.d(TAG, "Remove ads purchase complete. Congratulating user.");
                showDialogMessage("Ads Removed, thank you!");
                ((QuizApplication) getApplication()).setDisplayAds(false);
                setRemoveAdsVisible(false);
                setAdSettingsVisible(false);
                mRemoveAds = true;
            }
        }

        @Override
        public void onError(int response, Exception e) {
            // Any failure shows the message and leaves the remove-ads option visible so the user
            // can retry.
            showDialogMessage("Purchase was NOT completed.");
            if(e.getMessage() != null) {
                Log.d(TAG, e.getMessage());
            }
            setRemoveAdsVisible(true);
        }
    }

    private void setupRemoteConfig() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Allows a real network fetch at most once per hour (3600 s); the XML defaults are
        // registered before fetching so getString has values when nothing was fetched.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        fetchApiUrl();
    }

    private void fetchApiUrl() {
        // Only a successful fetch-and-activate writes the two URLs; on failure the stored ones
        // stay. The values written may be defaults or cached ones, and updated only reports
        // whether newly fetched values were activated, a null result counting as false.
        Task<Boolean> fetchAndActivateTask = mFirebaseRemoteConfig.fetchAndActivate();
        fetchAndActivateTask.addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {
                if (task.isSuccessful()) {
                    boolean updated = task.getResult() == null ? false : task.getResult();
                    Log.d(TAG, "Config params updated: " + updated);

                    PrefUtils.setApiUrl(MainActivity.this, mFirebaseRemoteConfig.getString(API_URL_KEY));
                    PrefUtils.setMultiplayerUrl(MainActivity.this, mFirebaseRemoteConfig.getString(MULTIPLAYER_URL_KEY));
                }
            }
        });
    }

    private void handleDynamicLinks() {
        // Stores the link's code query parameter as the invite code; an empty or missing code
        // returns early. With no link data it still reaches openInviteCode, which returns at once
        // while mInviteCode is null. The invite opens here only when mIsSignedIn is non-null;
        // otherwise it waits in mInviteCode.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null && pendingDynamicLinkData.getLink() != null) {
                            deepLink = pendingDynamicLinkData.getLink();

                            String code = deepLink.getQueryParameter("code");
                            if (TextUtils.isEmpty(code)) {
                                return;
                            }

                            mInviteCode = code;
                        }

                        if (mIsSignedIn != null) {
                            openInviteCode();
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "getDynamicLink:onFailure", e);
                        // A failed lookup discards any pending invite code.
                        mInviteCode = null;
                    }
                });
    }

    public void openInviteCode() {
        if (mInviteCode == null) {
            return;
        }

        Log.d(TAG, "Has invite code: " + mInviteCode);

        // Users with no stored name who are not signed in go to the friends screen, which receives
        // the code; everyone else joins the game directly.
        if (PrefUtils.getLastNameUsed(this) == null && !isSignedIn()) {
            showPlayWithFriends();
        } else {
            startGameWithFriend();
        }
    }

    private void runAppUpdateCode() {
        // Set version code in shared preferences
        if (15 > PrefUtils.getVersionCode(this)) {
            PrefUtils.setVersionCode(15, this);
        }
    }
}
