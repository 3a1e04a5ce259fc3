package com.melredex.melredex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.games.Player;
import com.melredex.melredex.R;
import com.melredex.melredex.libraries.confetti.ConfettiManager;
import com.melredex.melredex.libraries.confetti.ConfettiSource;
import com.melredex.melredex.libraries.confetti.ConfettoGenerator;
import com.melredex.melredex.libraries.confetti.confetto.BitmapConfetto;
import com.melredex.melredex.model.Category;
import com.melredex.melredex.utils.Utils;

import java.util.ArrayList;
import java.util.Random;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Fragment for the home screen
 */
public class HomeFragment extends Fragment {
    protected Activity mActivity;
    private FancyButton mBtnSignIn;
    private FancyButton mBtnPlayerName;
    private int mConfettiSize;
    private ViewGroup mConfettiContainer;
    private ArrayList<Bitmap> mConfettiBitmaps;
    private ConfettiManager mConfettiManager;
    private Boolean mConfettiVisible;
    private Boolean mConfettiAnimating;

    /**
     * Create fragment to manage home screen
     */
    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /**
     * Called when the fragment is being created.
     *
     * @param savedInstanceState - The Bundle of the state to saved to which any new state will be saved.
     *                           If not saved will be <em> null </em>.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true); // Retain this fragment across configuration changes (rotating device) so the state is not reset
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN); // pan the window when the keyboard is shown
    }

    /**
     * Called to have the fragment instantiate its user interface view. This will be called between onCreate(Bundle) and
     * onActivityCreated(Bundle).
     *
     * @param inflater           The LayoutInflater that will be used to inflate the layout.
     * @param container          The ViewGroup that this fragment's view will be added to.
     * @param savedInstanceState The Bundle of the state to saved to which any new state will be saved.
     *                           If not saved will be <em> null </em>.
     * @return The view that is inflated (the top view of the fragment layout)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        mActivity.setTitle(getString(R.string.app_name));
        setListeners(rootView);

        // Setup confetti
        mConfettiSize = (int) Utils.convertDpToPixel(64, mActivity);        // Set the pixel width for the confetti
        mConfettiContainer = rootView.findViewById(R.id.confetti_container);
        mConfettiBitmaps = new ArrayList<>();
        // Add confetti based on the category images from values boolean
        if (getResources().getBoolean(R.bool.include_category_confetti)) {
            for (Category category : Category.values()) {
                if (category.getId() != Category.ALL.getId()) {
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), category.getImage());
                    bitmap = Bitmap.createScaledBitmap(bitmap, mConfettiSize, mConfettiSize, false);
                    mConfettiBitmaps.add(bitmap);
                }
            }
        }
        // Add confetti of the app icon
        if (getResources().getBoolean(R.bool.include_icon_confetti)) {
            Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.ic_icon);
            if (drawable != null) {
                Bitmap bitmap = Utils.getBitmapFromDrawable(drawable, mConfettiSize, mConfettiSize);
                mConfettiBitmaps.add(bitmap);
            }
        }
        mConfettiVisible = false;
        mConfettiAnimating = false;
        mConfettiManager = null;
        setupConfetti();
        return rootView;
    }

    /**
     * Called by the system when the device configuration changes.
     * * @param config The new device configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    /**
     * Called when the fragment is visible to the user and actively running.
     */
    @Override
    public void onResume() {
        super.onResume();
        startConfetti();
    }

    /**
     * Called when the fragment is no longer resumed; pauses the confetti animation.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopConfetti();
    }

    /**
     * Called when the fragment is destroyed but before onDetach.
     * Recycles the confetti bitmaps.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mConfettiBitmaps == null) {
            return; // Exit this method
        }
        for (Bitmap bitmap : mConfettiBitmaps) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Called first to an activity, passing in the activity that is attaching this fragment.
     *
     * @param context - The Context to attach to.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.mActivity = (Activity) context;                // Convert Context to Activity
        }
    }

    /** Called when this fragment has been detached from its activity */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /** Set the listeners within the home fragment
     * @param rootView - The top level view defined by R.layout.fragment_home
     */
    private void setListeners(View rootView) {
        FancyButton btnNewGame = rootView.findViewById(R.id.btnNewGame);
        FancyButton btnPlayWithFriends = rootView.findViewById(R.id.btnPlayWithFriends);
        FancyButton btnLeaderboards = rootView.findViewById(R.id.btnLeaderboards);
        FancyButton btnAchievements = rootView.findViewById(R.id.btnAchievements);
        FancyButton btnStats = rootView.findViewById(R.id.btnStats);

        mBtnSignIn = rootView.findViewById(R.id.btnSignIn);
        mBtnSignIn.setVisibility(View.GONE);
        mBtnPlayerName = rootView.findViewById(R.id.btnPlayerName);
        mBtnPlayerName.setVisibility(View.GONE);


        QuizApplication app = (QuizApplication) mActivity.getApplication();
        Player player = app.getPlayer();

        if (((MainActivity) mActivity).isSignedIn() && player != null) {
            setSignIn(true, player.getDisplayName());
        } else {
            setSignIn(false, null);
        }

        btnLeaderboards.setOnClickListener(new View.OnClickListener() {
            /**  Display the leaderboards fragment
             *  @param view - the view responsible for the callback
             */
            public void onClick(View view) {
                ((MainActivity) mActivity).showLeaderboards();
            }
        });

        btnStats.setOnClickListener(new View.OnClickListener() {
            /**
             * Display the statistis
             *  @param view - the view responsible for the callback
             */
            public void onClick(View view) {
                ((MainActivity) mActivity).displayFragment(R.id.nav_statistics, false);
            }
        });

        btnAchievements.setOnClickListener(new View.OnClickListener() {
            /**
             * Display the achievements
             *  @param view - the view responsible for the callback
             */
            public void onClick(View view) {
                ((MainActivity) mActivity).showAchievements();
            }
        });

        mBtnSignIn.setOnClickListener(new View.OnClickListener() {
            /**
             * Start the sign in intent
             * @param v - the view responsible for the request
             */
            @Override
            public void onClick(View v) {
                ((MainActivity) mActivity).startSignInIntent();
            }
        });

        mBtnPlayerName.setOnClickListener(new View.OnClickListener() {
            /**
             * Display the player options.
             * @param v - the view responsible for the request
             */
            @Override
            public void onClick(View v) {
                final CharSequence[] items = {"Sign Out"};
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    /**
                     * @param dialog - the dialog that was interacted with
                     * @param which - the index of the item that was clicked
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity) mActivity).signOut();
                        mBtnPlayerName.setVisibility(View.GONE);
                        mBtnSignIn.setVisibility(View.VISIBLE);
                    }
                });
                builder.show();
            }
        });

        btnNewGame.setOnClickListener(new View.OnClickListener() {
            /**
             * Start a new game, pausing the confetti animation
             *  @param view - the view responsible for the callback
             */
            public void onClick(View view) {
                stopConfetti();
                startNewGame();
            }
        });

        btnPlayWithFriends.setOnClickListener(new View.OnClickListener() {
            /**
             * Start a play with friends request, pausing the confetti animation
             *  @param view - the view responsible for the callback
             */
            public void onClick(View view) {
                stopConfetti();
                showPlayWithFriends();
            }
        });
    }


    /**
     * Start a new game
     */
    private void startNewGame() {
        ((MainActivity) mActivity).showNewGameDialog();
    }

    /**
     * Start a play with friends activity
     */
    private void showPlayWithFriends() {
        ((MainActivity) mActivity).showPlayWithFriends();
    }

    /**
     * Setup the confetti
     */
    private void setupConfetti() {
        if (mConfettiBitmaps == null || mConfettiBitmaps.size() == 0) {
            return;
        }
        final int numConfetti = mConfettiBitmaps.size();
        // Set the colors or bitmaps to be used by the confetti
        final ConfettoGenerator confettoGenerator = new ConfettoGenerator() {
            /**
             * Provides a {@link BitmapConfetto} to draw randomly picked from the list of bitmaps
             * set when setting up the confetti.
             * @param rng
             * @return BitmapConfetto - the bitmap used for the confetti, or null if it was recycled
             */
            @Override
            public BitmapConfetto generateConfetto(Random rng) {
                Bitmap bitmap = mConfettiBitmaps.get(rng.nextInt(numConfetti));
                if (!bitmap.isRecycled()) {
                    return new BitmapConfetto(bitmap);
                }
                return null;
            }
        };

        // Wait for global layout so we have the container size
        mConfettiContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mConfettiContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        ConfettiSource confettiSource = new ConfettiSource(
                                0, -mConfettiSize - 30,
                                mConfettiContainer.getWidth(), -mConfettiSize - 30);        // The source of the confetti will start above the view
                        // Start confetti manager with a count that represents initially what confetti will be displayed.
                        // Set the source where the confetti will start and animate first.
                        // Set the rate at which the confetti will animate.
                        // Define the initial velocity of the confetti.
                        // Define how fast the confetti will rotate
                        // Enable touch down transition to displace confetti when the top view is touched
                        mConfettiManager =
                                new ConfettiManager(mActivity, confettoGenerator, confettiSource, mConfettiContainer)
                                        .setNumInitialCount(10)
                                        .setEmissionDuration(Long.MAX_VALUE)
                                        .setEmissionRate(1.5f)
                                        .setVelocityX(0, Utils.convertDpToPixel(40, mActivity))
                                        .setVelocityY(Utils.convertDpToPixel(80, mActivity),
                                                Utils.convertDpToPixel(40, mActivity))
                                        .setRotationalVelocity(50, 20)
                                        .setTouchEnabled(true);
                        startConfetti();

                        // Setup a listener to check for bound changes and reset the boundry of the confetti
                        mConfettiContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                // need to terminate and animate since the bound of the confetti is changed
                                mConfettiManager.setBound(new Rect(0, 0, v.getWidth(), v.getHeight()));
                                mConfettiManager.terminate();
                                mConfettiManager.animate();
                                mConfettiVisible = true;
                                mConfettiAnimating = true;
                            }
                        });
                    }
                });
    }

    /**
     * Start the confetti animation if not already animating
     */
    protected void startConfetti() {
        if (mConfettiManager != null) {
            if (!mConfettiVisible) {
                mConfettiManager.animate();
                mConfettiAnimating = true;
            } else if (!mConfettiAnimating) {
                mConfettiManager.resumeAnimations();
                mConfettiAnimating = true;
            }
            mConfettiVisible = true;
        }
    }

    /**
     * Stop the confetti animation if it is running
     */
    protected void stopConfetti() {
        if (mConfettiManager != null) {
            mConfettiManager.pauseAnimations();
            mConfettiAnimating = false;
        }
    }

    public void setSignIn(boolean isSignedIn, String playerName) {
        if (isSignedIn) {
            mBtnSignIn.setVisibility(View.GONE);
            mBtnPlayerName.setVisibility(View.VISIBLE);
            mBtnPlayerName.setText(playerName == null ? "Signed In" : playerName);
        } else {
            mBtnSignIn.setVisibility(View.VISIBLE);
            mBtnPlayerName.setVisibility(View.GONE);
        }

    }
}
