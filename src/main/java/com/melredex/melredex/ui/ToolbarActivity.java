/*
 * Base activity that the app's screens extend for a toolbar, an optional navigation drawer, Google
 * Play Games sign-in and device registration with the app's backend. A subclass must call
 * initializeToolbar at the end of its onCreate, or onStart throws. Each onResume tries a silent
 * sign-in, except in GameActivity, and its result goes to onConnected or onDisconnected. Those two
 * methods share the mIsSignedIn flag and the Play Games client fields, show or hide drawer items,
 * redraw the drawer header and, in MainActivity, register the device through getDevice. A drawer
 * tap only records the item and closes the drawer, and the drawer toggle opens that item once the
 * close finishes.
 */
package com.melredex.melredex.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.makeramen.roundedimageview.RoundedImageView;
import com.melredex.melredex.R;
import com.melredex.melredex.model.Constants;
import com.melredex.melredex.utils.DeviceHelper;
import com.melredex.melredex.utils.LogHelper;
import com.melredex.melredex.utils.PrefUtils;

public abstract class ToolbarActivity extends AppCompatActivity {
    /**
     * Has three states: null until the first sign-in outcome, so the first call to onConnected or
     * onDisconnected always runs. After that, each of them returns early when the state would not
     * change.
     */
    protected Boolean mIsSignedIn = null;
    private static final String TAG = LogHelper.makeLogTag(ToolbarActivity.class);
    private Toolbar mToolbar;
    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;
    private NavigationView mNavigationView;
    /**
     * mItemToOpen holds the item tapped while the drawer was open and is used when the drawer
     * closes. mActiveMenuItem is the item whose fragment is on screen, used to skip reopening it
     * and to uncheck it when another item opens.
     */
    private MenuItem mItemToOpen, mActiveMenuItem;
    /**
     * mRemoveAdsVisible keeps the last value passed to setRemoveAdsVisible. mToolbarInitialized is
     * set at the end of initializeToolbar and checked in onStart.
     */
    private boolean mRemoveAdsVisible = false, mToolbarInitialized;
    private LinearLayout mHeaderLayout;
    private SwitchCompat mSoundSwitch;

    /**
     * Request codes for startActivityForResult. onActivityResult acts only on RC_SIGN_IN, so
     * results for the other codes reach only the superclass.
     */
    private static final int RC_UNUSED = 5001;
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_LEADERBOARD_UI = 9004;

    private GoogleSignInClient mGoogleSignInClient;
    private AchievementsClient mAchievementsClient;
    private LeaderboardsClient mLeaderboardsClient;
    private GamesClient mGamesClient;
    private PlayersClient mPlayersClient;
    /**
     * Set by startSignInIntent and never cleared in this class, so a failed silent sign-in opens
     * the interactive flow by itself at most once per activity instance.
     */
    private Boolean mInteractiveSignInShown = false;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG,"Activity onCreate");

        // Built with the default games sign-in options. This one client serves silent sign-in, the
        // interactive sign-in intent and sign-out.
        mGoogleSignInClient =
                GoogleSignIn.getClient(
                        this,
                        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                                .build());

        // The translucent status flag, on Lollipop and later, lets the layout draw under the
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override protected void onStart() {
        super.onStart();

        // Enforces the call order: initializeToolbar must have run before the activity starts,
        // because setTitle and the drawer code depend on the fields it sets.
        if(!mToolbarInitialized) {
            throw new IllegalStateException("You must run super.initializeToolbar at " +
                    "the end of your onCreate method");
        }
    }

    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        if(mDrawerToggle != null) mDrawerToggle.syncState();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        // GameActivity is skipped. Every other subclass checks sign-in again each time it returns
        // to the foreground.
        if(!(this instanceof GameActivity)) {
            signInSilently();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggles
        if(mDrawerToggle != null) mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The same menu is also inflated straight into the toolbar in initializeToolbar.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();

        // With a drawer, the home button opens it and consumes the event. Without one, the button
        // shown by showBackButton or showCloseButton acts as back, then the code falls through to
        // the toggle and super, whose result is returned.
        if (id == android.R.id.home) {
            if(mDrawer != null && mNavigationView != null) {
                mDrawer.openDrawer(GravityCompat.START);
                return true;
            } else {
                onBackPressed();
            }
        }
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if((mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item))
                || super.onOptionsItemSelected(item)) {
            handled = true;
        }

        return handled;
    }

    /**
     * Order of checks: an open drawer is closed first. Screens other than MainActivity then go
     * back normally. MainActivity goes back to the home fragment before it lets back finish the
     * activity.
     */
    public void onBackPressed() {
        // Check if drawer is open
        if(mDrawer != null && mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawers();
        } else {
            if(!(this instanceof MainActivity))  {
                super.onBackPressed();
                return;
            }

            // Fragment transition animation will play upon this
            // so check which fragment is currently displayed
            if (getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment) {
                // Calling super.onBackPressed will finish the activity
                super.onBackPressed();
            } else {
                // displayHomeFragment reads mNavigationView, so this path expects MainActivity to
                // have been set up with the drawer.
                displayHomeFragment(true);
            }
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // mToolbar is set only by initializeToolbar, so a title can be set only after that call.
        mToolbar.setTitle(title);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        mToolbar.setTitle(titleId);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // getResult(ApiException.class) returns the account or throws the ApiException that the
        // failed task carries, which routes failures to the catch block.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                // onConnected returns at once if this activity already counts as signed in.
                onConnected(task.getResult(ApiException.class));
            } catch (ApiException apiException) {
                // This happens when sign in failures happen.
                onDisconnected();

                // A cancel only raises a stored counter, which signInSilently compares with
                // MAX_SIGN_IN_CANCELLED_COUNT to decide whether to prompt again. Any other failure
                // code shows an error dialog.
                if(apiException.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    // Increment sign in cancelled count
                    PrefUtils.incrementSignInCancelledCount(this);
                } else {
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.signin_other_error))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        }
    }

    /**
     * Needs a layout with a view whose id is toolbar. The drawer parts are built only when
     * useDrawer is true and the layout has drawer_layout. Otherwise mNavigationView, mHeaderLayout
     * and mDrawerToggle stay null, and onOptionsItemSelected, onBackPressed and setIsSignedIn
     * check for that.
     */
    protected void initializeToolbar(Boolean useDrawer) {
        mToolbar = findViewById(R.id.toolbar);
        if(mToolbar != null) {
            mToolbar.inflateMenu(R.menu.menu_main);
            setSupportActionBar(mToolbar);
        } else {
            throw new IllegalStateException("Layout is required to include a Toolbar with id 'toolbar'");
        }

        mDrawer = findViewById(R.id.drawer_layout);

        if(useDrawer && mDrawer != null) {
            mNavigationView = findViewById(R.id.nvView);
            // Header view 0 is cast to LinearLayout and must contain the drawer_avatar,
            // ripple_avatar and headerText views that setHeader looks up.
            mHeaderLayout = (LinearLayout) mNavigationView.getHeaderView(0);
            setupDrawerContent(mNavigationView);

            mDrawerToggle = new ActionBarDrawerToggle(this,
                    mDrawer,mToolbar, R.string.open_content_drawer,R.string.close_content_drawer) {
                // Carries out the item that selectDrawerItem stored, without animation. The
                // fragment swap runs only after the close animation ends.
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);

                    // Open the selected drawer item when closed so the animation
                    // runs smoothly. Otherwise, view will freeze during click.
                    if(mItemToOpen != null)
                        openDrawerItem(mItemToOpen, false);
                }
                // Clearing the stored item here means that opening and closing the drawer without
                // a tap does not reopen the previous pick.
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    // Reset item to open
                    mItemToOpen = null;
                }
            };

            // The toggle must be registered as a listener so its onDrawerClosed and onDrawerOpened
            // overrides run and its hamburger icon follows the drawer.
            mDrawer.addDrawerListener(mDrawerToggle);

            // Sound toggle works differently than the others so that drawer does not open or close
            final MenuItem soundMenuItem = mNavigationView.getMenu().findItem(R.id.nav_sound_switch);
            // The item's action view must be a SwitchCompat, because it is cast directly.
            mSoundSwitch = (SwitchCompat) soundMenuItem.getActionView();
            // The initial icon matches the stored setting. After that, the checked-change listener
            // below keeps the icon and the setting in sync.
            Boolean soundEnabled = PrefUtils.getSoundEnabled(this);
            mSoundSwitch.setChecked(soundEnabled);
            if(soundEnabled) {
                soundMenuItem.setIcon(R.drawable.ic_volume_up_black_24dp);
            } else {
                soundMenuItem.setIcon(R.drawable.ic_volume_off_black_24dp);
            }
            // Fires both when the switch itself is tapped and when a tap on the row calls toggle
            // in setupDrawerContent, so both paths save the setting and swap the icon.
            mSoundSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                // Store setting in SharedPreferences
                PrefUtils.setSoundEnabled(isChecked, ToolbarActivity.this);
                // Do not close the drawer
                compoundButton.animate();
                // Change icon
                if(isChecked) {
                    soundMenuItem.setIcon(R.drawable.ic_volume_up_black_24dp);
                } else {
                    soundMenuItem.setIcon(R.drawable.ic_volume_off_black_24dp);
                }
            });

            // Set header
            setHeader();
        }

        // Set even when no drawer was built, which is enough for the check in onStart.
        mToolbarInitialized = true;
    }

    /**
     * For screens without a drawer. The arrow's tap reaches onBackPressed through the home branch
     * of onOptionsItemSelected.
     */
    protected void showBackButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    protected void showCloseButton() {
        // Same back behaviour as showBackButton, with the close icon in place of the arrow.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
            new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    // Handle sound toggle
                    if(item.getItemId() == R.id.nav_sound_switch) {
                        // toggle fires the switch's checked-change listener. Returning without
                        // calling selectDrawerItem keeps the drawer open.
                        mSoundSwitch.toggle();
                        return true;
                    }

                    // Every other item goes through the deferred path: stored now, opened in
                    // onDrawerClosed.
                    selectDrawerItem(item);
                    return true;
                }
            }
        );
    }

    public void selectDrawerItem(MenuItem menuItem) {
        // Remember item to open once the drawer is closed
        mItemToOpen = menuItem;

        // Close drawer
        mDrawer.closeDrawers();
    }

    /**
     * Two kinds of items: actions that return early (Play Games screens, sign-in and sign-out,
     * dialogs, ads) and content items that choose a fragment class. Only content items reach the
     * code below the switch, which updates mActiveMenuItem and the checked state.
     */
    private void openDrawerItem(MenuItem menuItem, Boolean animated) {
        // Create new fragment from item selection
        Fragment fragment;
        Class fragmentClass;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        switch(menuItem.getItemId()) {
            case R.id.nav_achievements:
                // showAchievements and showLeaderboards open the Play Games screens when signed
                // in, and otherwise start interactive sign-in.
                showAchievements();
                return;
            case R.id.nav_leaderboards:
                showLeaderboards();
                return;
            case R.id.nav_remove_ads:
                // Outside MainActivity this item does nothing.
                if(this instanceof MainActivity) ((MainActivity) this).removeAds();
                return;
            case R.id.nav_sign_in:
                startSignInIntent();
                return;
            case R.id.nav_sign_out:
                // signOut only starts the request. Its completion later calls onDisconnected,
                // which resets the header, the drawer items and the home fragment's sign-in
                // message.
                signOut();

                if(this instanceof MainActivity) {
                    // Refresh home screen
                    if (fragmentManager.findFragmentById(R.id.content_frame) instanceof HomeFragment) {
                        // A fresh HomeFragment replaces the one shown. It is not replaced when
                        // another fragment is on screen.
                        fragmentTransaction.replace(R.id.content_frame, HomeFragment.newInstance());
                        fragmentTransaction.commit();
                    }
                    // Display confirmation message on home page
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.content_frame), "You have successfully signed out.", Snackbar.LENGTH_LONG)
                            .setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Do nothing
                                }
                            });
                    snackbar.show();
                }
                return;
            case R.id.nav_about:
                fragmentClass = AboutFragment.class;
                break;
            case R.id.nav_edit_profile:
                if(this instanceof MainActivity) {
                    // The dialog is shown with the tag "dialog", which dismissAvatarDialog looks
                    // up after a later sign-in.
                    DialogFragment dialog = AvatarDialog.newInstance(true);
                    dialog.show(fragmentTransaction, "dialog");

                    // Stop celebration animation if necessary
                    ((MainActivity) this).stopConfetti();
                }
                return;
            case R.id.nav_home:
                fragmentClass = HomeFragment.class;
                break;
            // The sound row is handled by the switch listener in setupDrawerContent, so nothing
            // opens here.
            case R.id.nav_sound_switch:
                return;
            case R.id.nav_statistics:
                fragmentClass = StatsFragment.class;
                break;
            case R.id.nav_suggest:
                fragmentClass = SuggestQuestionsFragment.class;
                break;
            case R.id.nav_ad_settings:
                if(this instanceof MainActivity) ((MainActivity) this).loadConsentForm(true);
                return;
            // Any id not listed opens the home fragment.
            default:
                // Default is home
                fragmentClass = HomeFragment.class;
        }

        // Check if currently open item is the one being opened
        if(mActiveMenuItem != null) {
            // Compared by reference. For example, choosing Home while Home is already the active
            // item returns here without a transaction, which stops the home screen from reloading.
            if(mActiveMenuItem == menuItem) {
                return;
            } else {
                // The old item is made non-checkable as well as unchecked, so only the newly
                // opened item shows as selected.
                mActiveMenuItem.setCheckable(false);
                mActiveMenuItem.setChecked(false);
            }
        }
        mActiveMenuItem = menuItem;

        try {
            // Reflection calls the fragment's public no-argument constructor.
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            fragment = null;
        }

        // Perform fragment transition
        if(animated) {
            fragmentTransaction.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
        } else {
            fragmentTransaction.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
        }
        // replace removes whatever is in content_frame. commit schedules the transaction rather
        // than running it at once.
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.commit();

        // Checked menu items make it look like the action bar
        // drawer is opened even when it isn't, so if you
        // are on an item and slide the drawer and click the
        // same item, the result will animate the drawer closed
        // and you won't be able to navigate back to that item.
        // To avoid this, we only check items when it transitions
        // to the new fragment.
        menuItem.setCheckable(true);
        menuItem.setChecked(true);
    }

    /**
     * Calls openDrawerItem to jump back to the home fragment.
     * Note that there is a check to prevent reloading the home screen.
     */
    public void displayHomeFragment(boolean animated) {
        // Needs the drawer, because the item is looked up in mNavigationView's menu.
        openDrawerItem(mNavigationView.getMenu().findItem(R.id.nav_home), animated);
    }

    /**
     * Calls openDrawerItem to jump to a particular fragment.
     */
    public void displayFragment(int menuItemId, boolean animated) {
        // The id goes through the same switch as a drawer tap, so action ids such as nav_sign_in
        // start their action rather than opening a fragment.
        openDrawerItem(mNavigationView.getMenu().findItem(menuItemId), animated);
    }

    /**
     * Sets default header to display.
     */
    protected void setHeader() {
        // Default header, used when signed out or when the current player could not be loaded.
        // setHeader(Player) later overrides the avatar, banner and name.
        RoundedImageView avatarView = mHeaderLayout.findViewById(R.id.drawer_avatar);

        // Set background
        mHeaderLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.default_header, null));

        // Set on click event
        mHeaderLayout.findViewById(R.id.ripple_avatar).setOnClickListener(view -> {
            // The avatar editor opens only for signed-out users. Signed-in users get their avatar
            // from Play Games, and the edit item is hidden for them.
            if(!isSignedIn()) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                DialogFragment dialog = AvatarDialog.newInstance(true);
                dialog.show(fragmentTransaction, "dialog");

                // Stop celebration animation if necessary
                if(ToolbarActivity.this instanceof MainActivity) ((MainActivity) ToolbarActivity.this).stopConfetti();
            }
        });

        // Set avatar
        int avatarId = PrefUtils.getAvatarResourceId(this);
        // -1 means no avatar has been saved, so the default drawable is used.
        if(avatarId == -1) avatarId = R.drawable.avatar_default;
        final Bitmap avatar = BitmapFactory.decodeResource(getResources(), avatarId);
        // The full resource is decoded, then scaled to 150 by 150 pixels with filtering.
        Bitmap scaledAvatar = Bitmap.createScaledBitmap(avatar, 150, 150, true);
        avatarView.setImageBitmap(scaledAvatar);

        // Set name
        TextView nameView = mHeaderLayout.findViewById(R.id.headerText);
        String lastName = PrefUtils.getLastNameUsed(this);
        // A null name hides the text view completely rather than showing an empty line.
        if(lastName == null) nameView.setVisibility(View.GONE);
        else {
            nameView.setVisibility(View.VISIBLE);
            nameView.setText(lastName);
        }

        // Darken background
        mHeaderLayout.getBackground().setColorFilter(Color.rgb(123,123,123), PorterDuff.Mode.MULTIPLY);

        // Make sure edit profile is visible
        mNavigationView.getMenu().findItem(R.id.nav_edit_profile).setVisible(true);
    }

    /**
     * Starts asynchronous loads of the player's avatar and landscape banner. Both land in the
     * listener fields below, so until they arrive the header shows whatever was set before.
     */
    protected void setHeader(Player player) {
        ImageManager imageManager = ImageManager.create(this);

        // If no avatar is saved, the default avatar's name is stored, so later avatar lookups no
        // longer return -1.
        if(player.getIconImageUri() != null) {
            int currentAvatarId = PrefUtils.getAvatarResourceId(this);
            if(currentAvatarId == -1) {
                PrefUtils.setAvatar(this, "avatar_default");
            }

            // The listener replaces the avatar only if a drawable comes back.
            imageManager.loadImage(mAvatarLoadedListener, player.getIconImageUri());
        }
        // Without a banner, the current background is darkened again.
        if(player.getBannerImageLandscapeUri() != null) {
            imageManager.loadImage(mBannerLoadedListener, player.getBannerImageLandscapeUri());
        }
        else {
            // Darken background
            mHeaderLayout.getBackground().setColorFilter(Color.rgb(123,123,123), PorterDuff.Mode.MULTIPLY);
        }
        // Header image has a fixed height, so display text always for signed in players
        if(player.getDisplayName() != null) {
            // The Play Games display name takes the place of any locally saved name in the header.
            TextView nameView = mHeaderLayout.findViewById(R.id.headerText);
            nameView.setVisibility(View.VISIBLE);
            nameView.setText(player.getDisplayName());
        }

        // Hide edit profile since we know they are signed in
        mNavigationView.getMenu().findItem(R.id.nav_edit_profile).setVisible(false);
    }

    // To trigger avatar loaded listener
    private ImageManager.OnImageLoadedListener mAvatarLoadedListener = new ImageManager.OnImageLoadedListener() {
        // A null drawable means the image did not load, and the current avatar is kept.
        @Override
        public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
            if(drawable == null) {
                return;
            }
            else {
                RoundedImageView avatarView = mHeaderLayout.findViewById(R.id.drawer_avatar);
                avatarView.setImageDrawable(drawable);
            }
        }
    };

    // To trigger banner loaded listener
    private ImageManager.OnImageLoadedListener mBannerLoadedListener = new ImageManager.OnImageLoadedListener() {
        // Scales the banner to fit the header and sets it as the header background.
        @Override
        public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
            if(drawable == null) {
                return;
            }
            else {
                Bitmap bm = ((BitmapDrawable)drawable).getBitmap();
                // A bitmap that is already recycled cannot be drawn or scaled, so the callback
                // stops.
                if(bm.isRecycled()) return;

                // Example: a header measured at 1080 by 400 gets a 1080 by 400 banner. Before
                // measurement both sizes are 0, so a 1440 by 810 image becomes 480 by 270.
                int targetWidth = mHeaderLayout.getWidth();
                int targetHeight = mHeaderLayout.getHeight();
                // Scale appropriately if too big
                if(targetWidth <= 0 || targetHeight <= 0) {
                    // Divide by 3 if header isn't measured yet
                    targetWidth = bm.getWidth() / 3;
                    targetHeight = bm.getHeight() / 3;
                }

                // Filter false scales without bilinear smoothing.
                Bitmap newBM = Bitmap.createScaledBitmap(bm, targetWidth, targetHeight, false);
                mHeaderLayout.setBackground(new BitmapDrawable(getResources(), newBM));

                // Darken background
                mHeaderLayout.getBackground().setColorFilter(Color.rgb(123,123,123), PorterDuff.Mode.MULTIPLY);

                bm.recycle();
            }
        }
    };

    /**
     * Dismisses the avatar dialog if it is showing.
     */
    private void dismissAvatarDialog() {
        // Finds the dialog shown with the tag "dialog" by nav_edit_profile or by a tap on the
        // header avatar. Nothing happens if no dialog is present.
        if(getSupportFragmentManager().findFragmentByTag("dialog") != null) {
            DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
            dialog.dismiss();
        }
    }

    protected void setIsSignedIn(boolean isSignedIn) {
        // The flag is stored even without a drawer. The menu is updated only when the drawer
        // exists.
        mIsSignedIn = isSignedIn;
        if(mNavigationView == null) return;

        MenuItem leaderboardsItem = mNavigationView.getMenu().findItem(R.id.nav_leaderboards);
        MenuItem achievementsItem = mNavigationView.getMenu().findItem(R.id.nav_achievements);
        MenuItem signInItem = mNavigationView.getMenu().findItem(R.id.nav_sign_in);
        MenuItem signOutItem = mNavigationView.getMenu().findItem(R.id.nav_sign_out);

        // Signed in shows leaderboards, achievements and sign-out and hides sign-in. Signed out
        // does the reverse.
        if(isSignedIn) {
            leaderboardsItem.setVisible(true);
            achievementsItem.setVisible(true);
            signInItem.setVisible(false);
            signOutItem.setVisible(true);
        } else {
            leaderboardsItem.setVisible(false);
            achievementsItem.setVisible(false);
            signInItem.setVisible(true);
            signOutItem.setVisible(false);
        }
    }

    /**
     * Makes ad settings menu item visible or invisible.
     */
    protected void setAdSettingsVisible(boolean visible) {
        // Needs the drawer, because it reads mNavigationView directly.
        mNavigationView.getMenu().findItem(R.id.nav_ad_settings).setVisible(visible);
    }

    /**
     * Makes remove ads menu item visible or invisible.
     */
    protected void setRemoveAdsVisible(boolean visible) {
        // Kept in a field so getRemoveAdsVisible reports the last requested value.
        mRemoveAdsVisible = visible;
        mNavigationView.getMenu().findItem(R.id.nav_remove_ads).setVisible(visible);
    }

    protected boolean getRemoveAdsVisible() {
        return mRemoveAdsVisible;
    }

    /**
     * Returns whether user is signed in.
     */
    protected boolean isSignedIn() {
        // Reads the account that the sign-in API remembers, with no request. It does not change
        // mIsSignedIn.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

        // Check if user is signed in
        if(account == null) {
            return false;
        }
        // Map clients if needed
        if(mAchievementsClient == null) mAchievementsClient = Games.getAchievementsClient(this, account);
        if(mLeaderboardsClient == null) mLeaderboardsClient = Games.getLeaderboardsClient(this, account);

        return true;
    }

    protected void signInSilently() {
        Log.d(TAG, "signInSilently()");
        // The listener is tied to this activity, so its result comes back on the main thread while
        // the activity is running.
        mGoogleSignInClient.silentSignIn().addOnCompleteListener(this,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInSilently(): success");
                            onConnected(task.getResult());
                        } else {
                            Log.d(TAG, "signInSilently(): failure", task.getException());
                            onDisconnected();

                            if(task.getException() instanceof ApiException) {
                                ApiException e = (ApiException) task.getException();
                                // An interactive prompt appears only when the failure says sign-in
                                // is required, no prompt has been shown in this activity, the
                                // screen is MainActivity, and the cancel count is at most the
                                // maximum. A count equal to the maximum still prompts; one more
                                // cancel stops it.
                                if(e.getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED && !mInteractiveSignInShown) {
                                    if(ToolbarActivity.this instanceof MainActivity && PrefUtils.getSignInCancelledCount(ToolbarActivity.this) <= Constants.MAX_SIGN_IN_CANCELLED_COUNT) {
                                        // Call interactive sign in
                                        startSignInIntent();
                                    }
                                }
                            }
                        }
                    }
                });
    }

    public void startSignInIntent() {
        // RC_SIGN_IN routes the result to onActivityResult, which calls onConnected or
        // onDisconnected.
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
        mInteractiveSignInShown = true;
    }

    public void signOut() {
        Log.d(TAG, "signOut()");

        // Uses the remembered account. With none, no sign-out request is sent and onDisconnected
        // is not called.
        if(!isSignedIn()) {
            Log.w(TAG, "signOut() called, but was not signed in!");
            return;
        }

        mGoogleSignInClient.signOut().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override public void onComplete(@NonNull Task<Void> task) {
                        boolean successful = task.isSuccessful();
                        Log.d(TAG, "signOut(): " + (successful ? "success" : "failed"));

                        // onDisconnected runs whether or not the sign-out task succeeded.
                        onDisconnected();
                    }
                });
    }

    /**
     * Signed-out users get the sign-in flow instead. The achievements screen does not open by
     * itself after sign-in.
     */
    public void showAchievements() {
        if(isSignedIn()) {
            mAchievementsClient
                    .getAchievementsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            // RC_UNUSED means the returned result is ignored by onActivityResult.
                            startActivityForResult(intent, RC_UNUSED);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            ToolbarActivity.this.handleException(e, getString(R.string.achievements_exception));
                        }
                    });
        } else {
            // Launch sign in to get the achievements
            startSignInIntent();
        }
    }

    public void showLeaderboards() {
        if(isSignedIn()) {
            mLeaderboardsClient
                    .getAllLeaderboardsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            startActivityForResult(intent, RC_UNUSED);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            ToolbarActivity.this.handleException(e, getString(R.string.leaderboards_exception));
                        }
                    });
        } else {
            // Launch sign in to get the leaderboards
            startSignInIntent();
        }
    }

    /**
     * Does nothing when signed out and has no failure handler, unlike showLeaderboards.
     */
    public void showLeaderboard(String leaderboardId, int timeSpan) {
        if(isSignedIn()) {
            mLeaderboardsClient
                    .getLeaderboardIntent(leaderboardId, timeSpan)
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            startActivityForResult(intent, RC_LEADERBOARD_UI);
                        }
                    });
        }
    }

    /**
     * The unlock, increment and submit calls do nothing until a client exists. Clients are created
     * by isSignedIn or onConnected and cleared by onDisconnected.
     */
    public void unlockAchievement(String achievementId) {
        if(mAchievementsClient == null) return;

        mAchievementsClient.unlock(achievementId);
    }

    public void incrementAchievement(String achievementId, int incrementAmount) {
        if(mAchievementsClient == null) return;

        mAchievementsClient.increment(achievementId, incrementAmount);
    }

    public void submitScore(String leaderboardId, int score) {
        if(mLeaderboardsClient == null) return;

        mLeaderboardsClient.submitScore(leaderboardId, score);
    }

    public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, int score) {
        // Returns null when there is no client, so callers must check before adding listeners.
        if(mLeaderboardsClient == null) return null;

        return mLeaderboardsClient.submitScoreImmediate(leaderboardId, score);
    }

    protected void handleException(Exception e, String details) {
        // Status stays 0 for any exception that is not an ApiException.
        int status = 0;

        if(e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            status = apiException.getStatusCode();
        }

        // The full text with details, status code and exception goes only to the log. The dialog
        // shows just the details.
        String message = getString(R.string.status_exception_error, details, status, e);
        Log.e(TAG, message);
        new AlertDialog.Builder(this)
                .setMessage(details)
                .setNeutralButton(android.R.string.ok, null)
                .show();
    }

    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        // Skips repeated success calls, for example a silent sign-in on each resume while already
        // connected.
        if(mIsSignedIn != null && mIsSignedIn) {
            return;
        }
        Log.d(TAG, "onConnected(): connected to Google APIs");

        // Clients are rebuilt for the newly connected account. onDisconnected clears only the
        // achievements and leaderboards clients.
        mAchievementsClient = Games.getAchievementsClient(this, googleSignInAccount);
        mLeaderboardsClient = Games.getLeaderboardsClient(this, googleSignInAccount);
        mPlayersClient = Games.getPlayersClient(this, googleSignInAccount);
        mGamesClient = Games.getGamesClient(this, googleSignInAccount);

        setIsSignedIn(true);

        // The follow-up depends on the screen: MainActivity loads the player and registers the
        // device, GameActivity updates its wins, and SummaryActivity only routes Play Games
        // popups.
        if(this instanceof MainActivity) {
            dismissAvatarDialog();

            // Setting this means that popups will appear in this view
            mGamesClient.setViewForPopups(findViewById(R.id.content_frame));

            // Fetches the current player asynchronously. On success it fills the header, stores
            // the player on the application and registers the device with the player id.
            mPlayersClient.getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
                @Override
                public void onComplete(@NonNull Task<Player> task) {
                    if(task.isSuccessful()) {
                        Player player = task.getResult();
                        setHeader(player);

                        ((QuizApplication) getApplication()).setPlayer(player);

                        // Load device information
                        getDevice(player.getPlayerId(), false, new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity) ToolbarActivity.this).openInviteCode();
                            }
                        }, null);

                        // Display display name from Google Play if no name saved
                        if(PrefUtils.getLastNameUsed(ToolbarActivity.this) == null
                                && !TextUtils.isEmpty(player.getDisplayName())) {
                            PrefUtils.setLastNameUsed(ToolbarActivity.this, player.getDisplayName());
                        }

                        // Show sign in message on home screen
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                        if(fragment instanceof HomeFragment) {
                            ((HomeFragment) fragment).setSignIn(true, player.getDisplayName());
                        }
                    } else {
                        // Set standard header
                        setHeader();

                        // Load device information
                        getDevice(null, false, new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity) ToolbarActivity.this).openInviteCode();
                            }
                        }, null);
                    }
                }
            });
        } else if(this instanceof GameActivity) {
            ((GameActivity) this).setPlayWins();
        } else if(this instanceof SummaryActivity) {
            // Setting this means that popups will appear in this view
            mGamesClient.setViewForPopups(findViewById(R.id.scrollView));
        }
    }

    /**
     * Clears GamesClient objects and removes player information.
     */
    private void onDisconnected() {
        // Skips repeated calls, for example a silent sign-in that fails again on each resume while
        // signed out.
        if(mIsSignedIn != null && !mIsSignedIn) {
            return;
        }
        Log.d(TAG, "onDisconnected()");

        // Clearing these makes unlockAchievement, incrementAchievement and submitScore no-ops and
        // makes submitScoreImmediate return null.
        mAchievementsClient = null;
        mLeaderboardsClient = null;
        setIsSignedIn(false);

        // Player information no longer relevant
        ((QuizApplication) getApplication()).setPlayer(null);

        if(this instanceof MainActivity) {
            setHeader();

            // Set device from device ID and token
            getDevice(null, false, null, null);

            // Show sign in message on home screen
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if(fragment instanceof HomeFragment) {
                ((HomeFragment) fragment).setSignIn(false, null);
            }

            ((MainActivity) this).openInviteCode();
        }
    }

    /**
     * Sends the device information to the API to get a device object.
     * A missing local deviceId or token is sent as an empty string.
     */
    protected void getDevice(String googlePlayerId, Boolean clearData, final Runnable success, final Runnable failure) {
        // Check local storage for a token
        int deviceId = PrefUtils.getDeviceId(this);
        // A stored device id of -1 means no device has been registered yet.
        String token = PrefUtils.getToken(this);

        // Ignore these values if clearing data
        if(clearData) {
            // Clearing makes the backend create a new device record, because both fields are then
            // sent as empty strings.
            deviceId = -1;
            token = null;
        }

        // Gather information about the device
        String deviceName = DeviceHelper.getDeviceName();
        String androidVersion = DeviceHelper.getAndroidVersion();

        // Convert to string forms
        String deviceIdString = deviceId == -1 ? "" : String.valueOf(deviceId);
        // Example: stored id 42 and token "abc" are sent as "42" and "abc". After clearing, both
        // are sent as "".
        String tokenString = token == null ? "" : token;

        String uri = PrefUtils.getApiUrl(this);
        // The device endpoint path is added to the configured base URL.
        uri += "/v1/devices";

        JsonObject json = new JsonObject();
        json.addProperty("deviceId", deviceIdString);
        json.addProperty("token", tokenString);
        // googlePlayerId may be null. Gson then stores a JSON null for that property.
        json.addProperty("googlePlayerId", googlePlayerId);
        json.addProperty("deviceName", deviceName);
        json.addProperty("operatingSystem", "Android");
        json.addProperty("version", androidVersion);

        Ion.with(this)
                .load(uri)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject json) {
                        // On a failed request the error is logged, and if no JSON came back the
                        // method returns without running either callback.
                        if(e != null) {
                            e.printStackTrace();
                        }
                        if(json == null) return;

                        // Expects a response with a status string and a data object. A missing
                        // data object ends the handling with no callback.
                        String status = json.getAsJsonPrimitive("status").getAsString();
                        JsonObject data = json.getAsJsonObject("data");
                        if(data == null) return;

                        if(status.equals(Constants.STATUS_SUCCESS)) {
                            int id = data.getAsJsonPrimitive("deviceId").getAsInt();
                            // The server-assigned id and token are saved, so the next call
                            // identifies this device with them.
                            String token = data.getAsJsonPrimitive("token").getAsString();

                            // Save information to shared preferences
                            PrefUtils.setDeviceId(id, ToolbarActivity.this);
                            PrefUtils.setToken(token, ToolbarActivity.this);

                            if(success != null) success.run();
                        }
                        else if(status.equals(Constants.STATUS_ERROR)) {
                            String userMessage = data.getAsJsonPrimitive("userMessage").getAsString();
                            // For "Device not found." the stored id and token are ignored and
                            // registration runs again with clearData true. That retry passes no
                            // callbacks, so the original success callback does not run for it.
                            if (userMessage != null && userMessage.equals("Device not found.")) {
                                // Token likely corrupt, clear saved token and create a
                                // new device object on the cloud
                                Boolean clearData = true;
                                getDevice(googlePlayerId, clearData, null, null);
                            }

                            // failure runs for every error status, including the one that started
                            // the retry above.
                            if(failure != null) failure.run();
                        }
                    }
                });
    }

    protected PlayersClient getPlayersClient() {
        // Null until onConnected first runs. onDisconnected does not clear it.
        return mPlayersClient;
    }
}
