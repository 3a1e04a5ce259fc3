package com.melredex.melredex.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.makeramen.roundedimageview.RoundedImageView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.melredex.melredex.R;
import com.melredex.melredex.model.Answer;
import com.melredex.melredex.model.Category;
import com.melredex.melredex.model.Constants;
import com.melredex.melredex.model.Game;
import com.melredex.melredex.model.GameType;
import com.melredex.melredex.model.Opponent;
import com.melredex.melredex.model.Player;
import com.melredex.melredex.model.Question;
import com.melredex.melredex.utils.NamesHelper;
import com.melredex.melredex.utils.NetworkHelper;
import com.melredex.melredex.utils.PrefUtils;
import com.melredex.melredex.utils.Utils;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Random;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the whole match on one screen by showing and hiding three overlaid layouts: the loading
 * and matchup layout, the friends lobby and the main question area. All timing runs on the UI
 * thread through mHandler runnables, a MoreAccurateTimer and view animations. resetGameValues
 * removes each runnable field that is posted here, so any newly posted task needs the same
 * removal. Socket callbacks reach the UI through runOnUiThread before they touch views.
 */
public class GameActivity extends ToolbarActivity {
    private static final String TAG = "GameActivity";

    /**
     * Central match state: the mode, the question array, the current index, the seconds left, and
     * the started, ready, online, expecting-answer and result-saved flags that nearly every method
     * reads. onDestroy sets it to null, so timer, network and animation callbacks that arrive late
     * check for null and return or finish.
     */
    private Game mGame;
    /**
     * The local player: name, device id and token used in every API call and socket payload,
     * avatar, score, correct and wrong counts, and the has-answered flag for the current question.
     */
    private Player mYou;
    /**
     * The other side of a heads-up or friends game. It is a simulated opponent from setupOpponent,
     * or a remote player rebuilt by opponentLoaded from server data. It stays unset in solo and
     * survival games, and game_not_started clears it before falling back to a simulated opponent.
     */
    private Opponent mOpponent;
    /**
     * The signed-in Play Games player taken from the application object, or null. It decides
     * whether avatars come from the Play Games icon or from a drawable, and supplies the id passed
     * to getDevice when credentials must be renewed.
     */
    private com.google.android.gms.games.Player mGooglePlayer;

    /**
     * Per-category skill rank loaded by setCategory; it stays 0 when no category id was passed in.
     * It picks the simulated opponent's difficulty, is sent with find_opponent for matchmaking,
     * and in normal mode is the bar that the correct count must beat for the rank to rise.
     */
    private int mSkillRank;
    /**
     * The seconds-left value at which the simulated opponent answers, set each question to the
     * per-question time minus a random answer time. The timer fires the simulated answer once the
     * time left drops to this value or below, and the same value then scores that answer.
     */
    private long mOpponentAnswerTime = 0;
    /**
     * Base URL for the REST calls: questions, answered questions and game results.
     */
    private String mApiUrl;
    /**
     * Per-question countdown; its ticks write mGame's time left, and startTimer replaces it each
     * question.
     */
    private MoreAccurateTimer mCountDownTimer;
    /**
     * Drains the timer bar from the start value to 0 over the question time; startTimer builds a
     * new one for each question.
     */
    private ProgressBarAnimation mProgressAnimator;
    /**
     * Refills the timer bar to full when a restart begins from a lower point, for example after
     * the time-bonus lifeline.
     */
    private ProgressBarAnimation mProgressAnimatorReverse;

    /**
     * Positions in the question array of the questions that carry an image.
     * createQuestionsArrayFromJSON fills it, and questionsReceived downloads one image for each
     * entry and clears it when the batch has finished or failed.
     */
    private ArrayList<Integer> mImageIndexes = new ArrayList<>();
    /**
     * Ion group token for one batch of image downloads, so that a failed image can cancel the rest
     * of the batch with cancelAll(mImageGroup).
     */
    private Object mImageGroup;
    /**
     * Count of images that have arrived in the current batch; the batch is done when it equals
     * mImageIndexes.size().
     */
    private int mImagesLoaded = 0;

    private ProgressWheel mProgressWheel;

    //game screen
    private CardView mQuestionContainer;
    private TextView mQuestionView;
    private TextView mImageQuestion;
    private ImageView mQuestionImage;
    private ConstraintLayout[] mLayoutAnswers;
    private CardView[] mButtonAnswers;
    private TextView[] mAnswers;
    private TextView mResultLabel;
    private RoundedImageView[] mOpponentIndicators;
    private TextView[] mPercentIndicators;
    private ProgressBar mBarTimer;
    private TextView mTimeLeft;
    private ImageView mCategoryIcon;
    private TextView mCountDown321;
    private FancyButton mFab50;
    private FancyButton mFabTime;
    private FancyButton mFabAudience;
    private RoundedImageView mAvatarImageYou;
    private RoundedImageView mAvatarImageOpponent;
    private RoundedImageView mOpponentLoadingAvatar;
    private RoundedImageView mYouLoadingAvatar;
    private RoundedImageView mAvatarImageYouLobby;
    private RoundedImageView mAvatarImageOpponentLobby;
    private ProgressWheel mWheelYou;
    private ProgressWheel mWheelOpponent;
    private TextView mMatchupText;
    private TextView mOpponentLoadingName;
    private TextView mYouName;
    private TextView mOpponentName;
    private TextView mYouNameLobby;
    private TextView mOpponentNameLobby;
    private TextView mLobbyMessage;
    private TextView mInviteCodeLabel;
    private TextView mInviteCodeSubtitleLabel;
    private FancyButton mButtonLobby;
    private ProgressWheel mProgressWheelLobby;
    private CardView mCardViewLobby;
    private TextView mScoreYou;
    private TextView mScoreOpponent;

    /**
     * Wall-clock time at which the clock was last paused or at which a question started while
     * hidden. -1 means the screen has never been paused, and onResume then subtracts nothing.
     */
    private long mBackgroundTime = -1;

    /**
     * Set once by endGame. While it is non-null onResume does not reconnect the socket, and a
     * later game_ended event is ignored, so a game ends only once.
     */
    private String mGameEndReason = null;

    /**
     * Whether this device created the friends room. It chooses between create_game and joining on
     * connect, and the server's join replies can change it.
     */
    private boolean mIsCreator = false;
    /**
     * Four-character invite code, which doubles as the room id sent with join_game_in_progress
     * after a reconnect. It is cleared when a join is rejected or when the room's category is
     * unknown.
     */
    private String mInviteCode;
    /**
     * Short dynamic link built the first time the invite is shared and reused after that; while it
     * is null the share text uses the download URL instead.
     */
    private String mDynamicLink;
    /**
     * Current friends-lobby state. It stays null until changeLobbyState first runs, and the lobby
     * button's action is chosen from it.
     */
    private LOBBY_STATE mLobbyState = null;
    /**
     * Latest answer payload from the online opponent. It waits here until opponentAnswerReceived
     * can apply it to the matching question, and is cleared once applied.
     */
    private JSONObject mOpponentAnswerJson = null;
    /**
     * Local answer waiting to be confirmed by the server. emitAnsweredQuestion resends it until an
     * ack arrives, so answers survive a reconnect.
     */
    private JSONObject mYouAnswerJson = null;

    /**
     * Friends-lobby states. changeLobbyState turns each state into the lobby's texts, visibility
     * and spinner. The lobby button acts only in WAITING_FOR_OTHER (share the code),
     * INPUT_INVITE_CODE (enter a code) and READY_TO_START (request questions).
     */
    enum LOBBY_STATE {
        CONNECTING,
        DISCONNECTED,
        CREATING,
        WAITING_FOR_OTHER,
        READY_TO_START,
        LOADING_QUESTIONS,
        INPUT_INVITE_CODE,
        WAITING_FOR_ACCEPT,
        WAITING_FOR_CREATOR,
        WAITING_FOR_START
    }

    /**
     * Receives the local player's Play Games icon, loaded asynchronously in setupAvatars, and puts
     * it on every local avatar view. The lobby view is updated only in friends games.
     */
    private ImageManager.OnImageLoadedListener avatarYouImageListener = new ImageManager.OnImageLoadedListener() {

        @Override
        public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
            // The image can arrive after onDestroy has cleared mGame, and then the screen is
            // simply finished.
            if (mGame == null) {
                finish();
                return;
            }
            if (drawable != null) {
                mAvatarImageYou.setImageDrawable(drawable);
                mYouLoadingAvatar.setImageDrawable(drawable);
                if (mGame.isFriends())
                    mAvatarImageYouLobby.setImageDrawable(drawable);
            }
        }
    };

    /**
     * Same as the local listener, but for the opponent. The icon also goes on the four answer
     * indicators that mark the opponent's pick.
     */
    private ImageManager.OnImageLoadedListener avatarOpponentImageListener = new ImageManager.OnImageLoadedListener() {

        @Override
        public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
            if (mGame == null) {
                finish();
                return;
            }
            if (drawable != null) {
                mAvatarImageOpponent.setImageDrawable(drawable);
                mOpponentLoadingAvatar.setImageDrawable(drawable);
                for (RoundedImageView imageView : mOpponentIndicators) {
                    imageView.setImageDrawable(drawable);
                }
                if (mGame.isFriends())
                    mAvatarImageOpponentLobby.setImageDrawable(drawable);
            }
        }
    };

    //sounds
    private SoundPool mSound;
    /**
     * Sound ids returned by SoundPool.load in onCreate and passed to play().
     */
    private int mSoundCorrectId;
    private int mSoundWrongId;
    private int mSoundTickId;
    private int mSoundRevealId;
    private AudioManager mAudio;
    /**
     * Read once in onCreate. It gates every play() call and whether the volume keys are taken
     * over.
     */
    private Boolean mSoundEnabled;
    /**
     * False between onPause and onResume. While false, sounds are skipped, startTimer only records
     * the time, socket error messages stay hidden and the no-answer dialog is not scheduled.
     */
    private Boolean mVisible = true;

    /**
     * Set from the intent for a replay, so the solo countdown is 0 ms and starts at once.
     */
    private boolean mPlayingAgain = false;

    /**
     * socket.io connection for heads-up and friends games, created in createOnlineGame. onPause
     * disconnects it, onResume reconnects it, and onDestroy disconnects and drops it.
     */
    private Socket mSocket;

    /**
     * Whether ads are shown at all, as decided by the application object.
     */
    private boolean mDisplayAds;
    /**
     * Consent status read in onCreate. getAdsBundle asks for non-personalized ads unless it is
     * PERSONALIZED.
     */
    private ConsentStatus mConsentStatus;
    /**
     * Preloaded interstitial, shown halfway through a game (showAd) or at the end (endGame). The
     * show callbacks set it back to null.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Preloaded rewarded ad behind the survival continue offer. It is set back to null once shown.
     */
    private RewardedAd mRewardedAd;
    /**
     * Set by the reward callback. When the ad is dismissed, it decides between resuming the game
     * and ending it.
     */
    private boolean mRewardedVideoAdFinished = false;
    /**
     * True after one survival continue. showRewardedVideoDialog reads it so the offer is made only
     * once per game, and startGame resets it.
     */
    private boolean mGameResumed = false;

    /**
     * Main-thread handler for all delayed tasks. onDestroy sets it to null, and questionsReceived
     * recreates it if an image callback arrives after that.
     */
    private Handler mHandler;
    /**
     * True once an offline image failure has triggered a reload without images. Late image
     * callbacks from the failed batch then do nothing, and loadQuestions(true) sets it back to
     * false.
     */
    private Boolean mLoadQuestionsCalled = false;

    private ConstraintLayout mMain;
    private ConstraintLayout mLobby;
    private RelativeLayout mLoading;
    /**
     * Blocking dialog shown while survival fetches more questions; it is created the first time it
     * is needed.
     */
    private ProgressDialog mLoadingMoreQuestionsDialog;
    /**
     * Shown when an online opponent stops answering. It is kept and reshown rather than rebuilt,
     * and is dismissed when the opponent's answer or reconnect arrives.
     */
    private AlertDialog mWaitingForOpponentDialog;

    /**
     * True when the time-bonus lifeline was used on the current single-player question, which caps
     * that question's score at 10 in getQuestionScore.
     */
    private Boolean hasUsedTimeBonusThisQuestion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Locks portrait before super.onCreate on devices whose resources ask for it.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game);

        // Keeps the screen in the orientation it started in, while still allowing both sensor
        // variants of that orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        Bundle extras = getIntent().getExtras();
        // The game mode and its options all come from extras, so without them there is nothing to
        // play.
        if (extras == null) {
            finish();
            return;
        }

        initializeToolbar(false);
        showCloseButton();
        signInSilently();

        mConsentStatus = ConsentInformation.getInstance(this).getConsentStatus();
        mDisplayAds = ((QuizApplication) getApplication()).displayAds();

        // Read once here; every REST URL below is built on it.
        mApiUrl = PrefUtils.getApiUrl(this);

        mHandler = new Handler();

        mQuestionContainer = findViewById(R.id.layout_question_container);
        mQuestionView = findViewById(R.id.lblQuestion);
        mQuestionImage = findViewById(R.id.questionImage);
        mImageQuestion = findViewById(R.id.lblImageQuestion);
        mResultLabel = findViewById(R.id.lblResult);
        // The answer arrays all use slot order A to D. Index i in each array is the answer at
        // index i of the current question after setQuestion shuffles it, and getCorrectAnswerIndex
        // uses that same numbering.
        mButtonAnswers = new CardView[]{
                findViewById(R.id.btnAnswerA),
                findViewById(R.id.btnAnswerB), findViewById(R.id.btnAnswerC),
                findViewById(R.id.btnAnswerD)
        };
        mAnswers = new TextView[]{
                findViewById(R.id.lblAnswerA),
                findViewById(R.id.lblAnswerB), findViewById(R.id.lblAnswerC),
                findViewById(R.id.lblAnswerD)
        };
        mLayoutAnswers = new ConstraintLayout[]{
                findViewById(R.id.layoutAnswerA),
                findViewById(R.id.layoutAnswerB),
                findViewById(R.id.layoutAnswerC),
                findViewById(R.id.layoutAnswerD)
        };
        mOpponentIndicators = new RoundedImageView[]{
                findViewById(R.id.opponentIndicatorA),
                findViewById(R.id.opponentIndicatorB),
                findViewById(R.id.opponentIndicatorC),
                findViewById(R.id.opponentIndicatorD)
        };
        mPercentIndicators = new TextView[]{
                findViewById(R.id.lblPercentIndicatorA),
                findViewById(R.id.lblPercentIndicatorB),
                findViewById(R.id.lblPercentIndicatorC),
                findViewById(R.id.lblPercentIndicatorD)
        };
        // The bar is flipped 180 degrees so that it drains from the other end. Its maximum of 400
        // lets startTimer scale the remaining time smoothly, because 400 matches the full question
        // time.
        mBarTimer = findViewById(R.id.barTimer);
        mBarTimer.setRotation(180);
        mBarTimer.invalidate();
        mBarTimer.setMax(400);
        mBarTimer.setProgress(400);
        mTimeLeft = findViewById(R.id.lblTimeLeft);
        mTimeLeft.setVisibility(View.VISIBLE);
        mCategoryIcon = findViewById(R.id.category_icon);
        mCountDown321 = findViewById(R.id.lbl321);
        mAvatarImageYou = findViewById(R.id.avatar_image_you);
        mAvatarImageOpponent = findViewById(R.id.avatar_image_opponent);
        mOpponentLoadingAvatar = findViewById(R.id.avatar_image_opponent_loading);
        mYouLoadingAvatar = findViewById(R.id.avatar_image_you_loading);
        mAvatarImageYouLobby = findViewById(R.id.avatar_image_you_lobby);
        mAvatarImageOpponentLobby = findViewById(R.id.avatar_image_opponent_lobby);
        mWheelYou = findViewById(R.id.progress_wheel_you);
        mWheelOpponent = findViewById(R.id.progress_wheel_opponent);
        mMatchupText = findViewById(R.id.lblMatchup);
        mOpponentLoadingName = findViewById(R.id.lblOpponentLoadingName);
        mYouName = findViewById(R.id.lblYou);
        mOpponentName = findViewById(R.id.lblOpponent);
        mScoreYou = findViewById(R.id.lblYouScore);
        mScoreOpponent = findViewById(R.id.lblOpponentScore);
        mProgressWheel = findViewById(R.id.progress_wheel);
        mFab50 = findViewById(R.id.fab50);
        mFabTime = findViewById(R.id.fabTime);
        mFabAudience = findViewById(R.id.fabAudience);
        mLoading = findViewById(R.id.loading_layout);
        mLobby = findViewById(R.id.lobby_layout);
        mMain = findViewById(R.id.layout_main);

        // The question area stays hidden until the countdown in counterTask reveals it.
        mMain.setVisibility(View.INVISIBLE);

        hasUsedTimeBonusThisQuestion = false;

        // The mode must be set before setupPlayer runs, because the avatar choice there depends on
        // isMulti and isFriends.
        mGame = new Game();
        mGame.setGameType(GameType.getGameTypeFromString(extras.getString("gameType", GameType.NORMAL.name())));
        mGame.setQuestionCount(Constants.QUESTION_COUNT);
        int categoryId = extras.getInt("categoryId", -1);
        // Only positive ids select a category. Otherwise the Game's default category stays, and
        // mSkillRank stays 0.
        if (categoryId > 0) {
            setCategory(categoryId);
        }
        setupPlayer();

        mPlayingAgain = extras.getBoolean("playingAgain", false);

        // Gives this game's image downloads their own group token.
        mImageGroup = new Object();

        final ConstraintLayout layoutBottomSingle = findViewById(R.id.layoutBottomSingle);
        final ConstraintLayout layoutBottomMulti = findViewById(R.id.layoutBottomMulti);

        // Raises the percentage labels and opponent indicators above the answer cards that they
        // overlap.
        for (int i = 0; i < mPercentIndicators.length; i++) {
            mPercentIndicators[i].bringToFront();
            mOpponentIndicators[i].bringToFront();
        }

        // Heads-up mode: a rematch skips the online search, and otherwise the socket starts
        // matchmaking.
        if (mGame.isMulti()) {
            setTitle("Heads Up!");
            mMatchupText.setText("Searching for opponent...");
            layoutBottomSingle.setVisibility(View.INVISIBLE);
            layoutBottomMulti.setVisibility(View.VISIBLE);
            if (extras.containsKey("opponentName")) {
                // A rematch plays the opponent of the last game again, without searching online
                mYouName.setText(NamesHelper.cleanName(mYou.getName()));
                setupAvatars(false);
                setupOpponent();
            } else {
                createOnlineGame();
            }
        } else if (mGame.isFriends()) {
            setTitle("Game Lobby");
            mLobby.setVisibility(View.VISIBLE);
            mProgressWheel.setVisibility(View.INVISIBLE);
            layoutBottomSingle.setVisibility(View.INVISIBLE);
            layoutBottomMulti.setVisibility(View.VISIBLE);
            mIsCreator = extras.getBoolean("isCreator", true);
            mInviteCode = extras.getString("inviteCode", null);
            createOnlineGame();
        } else if (mGame.isNormal()) {
            setTitle("Normal");
            mResultLabel.setText("0");
            mMatchupText.setText("Loading questions...");
            layoutBottomMulti.setVisibility(View.INVISIBLE);
            layoutBottomSingle.setVisibility(View.VISIBLE);
        } else {
            setTitle("Survival");
            mResultLabel.setText("0");
            mMatchupText.setText("Loading questions...");
            layoutBottomMulti.setVisibility(View.INVISIBLE);
            layoutBottomSingle.setVisibility(View.VISIBLE);
            loadRewardedAd();
        }

        // On Lollipop and later the pool is built with game-usage attributes and at most two
        // streams at once. Older versions fall back to the deprecated constructor on the music
        // stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .build();
            mSound = new SoundPool.Builder()
                    .setMaxStreams(2)
                    .setAudioAttributes(audioAttributes)
                    .build();
        } else {
            mSound = new SoundPool(10, AudioManager.STREAM_MUSIC, 1);
        }
        mSoundCorrectId = mSound.load(this, R.raw.sound_correct, 1);
        mSoundWrongId = mSound.load(this, R.raw.sound_wrong, 1);
        mSoundTickId = mSound.load(this, R.raw.sound_tick, 1);
        mSoundRevealId = mSound.load(this, R.raw.sound_reveal, 1);

        mSoundEnabled = PrefUtils.getSoundEnabled(this);
        mAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        setButtonListeners();

        // Without a device id and token the API has no credentials. The app asks for a device in
        // the background, shows a Back-only message and marks the game not ready. For online modes
        // the socket was already created above.
        if (mYou.getDeviceId() <= 0 || mYou.getToken() == null) {
            if (mGooglePlayer != null) {
                getDevice(mGooglePlayer.getPlayerId(), false, null, null);
            } else {
                getDevice(null, false, null, null);
            }
            showCantConnectMessage(false);
            mGame.setReadyToStart(false);
            return;
        }
        // Offline modes fetch their questions with images here. Online modes wait for the server's
        // questions_received event.
        if (!mGame.isOnline()) {
            loadQuestions(true);
        }
    }

    @Override
    public void onBackPressed() {
        // A press during or after teardown does nothing.
        if (mGame == null) {
            return;
        }
        if (isFinishing()) {
            return;
        }
        // Before the first question, leaving costs nothing, so the screen closes without asking.
        if (!mGame.isStarted()) {
            resetGameValues();
            finish();
            return;
        }
        // On the final question of a fixed-length game, back is ignored while the game wraps up on
        // its own.
        if (!mGame.isSurvival() && mGame.getQuestionNumber() == mGame.getQuestions().length) {
            return;
        }
        // In survival, a wrong answer means the continue dialog or the end of the game is already
        // pending, so back is ignored.
        if (mGame.isSurvival() && mYou.getWrongCount() > 0) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reports the abandoned game with no result.
                sendGameInfo(null);
                if (!mGame.isGameResultSaved()) {
                    // Quitting a started heads-up game counts as a loss and lowers the rank. The
                    // result-saved flag makes sure this is recorded once.
                    if (mGame.isMulti() && mGame.isStarted()) {
                        PrefUtils.incrementLossCount(GameActivity.this, mGame.getCategory());
                        PrefUtils.decrementSkillRank(GameActivity.this, mGame.getCategory());
                        mGame.setGameResultSaved(true);
                    }
                }
                // Tells the online opponent's side that this player quit.
                if (mGame.isOnline()) {
                    mSocket.emit("end_game", "quit");
                }
                resetGameValues();
                finish();
            }
        }).setNegativeButton("No", null);
        // Friends and heads-up games say "Quit", and the heads-up warning adds that quitting
        // counts as a loss. Solo and survival say "End".
        if (!mGame.isNormal() && !mGame.isSurvival()) {
            if (mGame.isMulti()) {
                builder.setTitle("Quit Game");
                builder.setMessage("If you quit this game, it will count as a loss. Continue?");
            } else {
                builder.setTitle("Quit Game");
                builder.setMessage("Are you sure you want to quit this game?");
            }
        } else {
            builder.setTitle("End Game");
            builder.setMessage("Are you sure you want to end this game?");
        }
        builder.show();
    }

    @Override
    public void onPause() {
        // While in the background the socket is closed and the clock is frozen. The pause time is
        // recorded so that onResume can charge the time away against the current question.
        mVisible = false;
        if (mSocket != null) {
            mSocket.disconnect();
        }
        stopTimer();
        mBackgroundTime = System.currentTimeMillis();
        super.onPause();
    }

    @Override
    public void onResume() {
        mVisible = true;
        // Reconnects only an online game that has not already ended; endGame sets mGameEndReason.
        if (mSocket != null && mGame.isOnline() && mGameEndReason == null) {
            mSocket.connect();
        }
        // Time spent away is rounded up to whole seconds. For example, 2.3 s away takes 3 s off
        // the clock, and a result below 0 becomes 0.
        if (mGame.isExpectingAnswer()) {
            int elapsedSeconds = 0;
            if (mBackgroundTime != -1) {
                double elapsedMillis = System.currentTimeMillis() - mBackgroundTime;
                elapsedSeconds = (int) Math.ceil(elapsedMillis / 1000);
            }
            mGame.setTimeLeft(mGame.getTimeLeft() - elapsedSeconds);
            if (mGame.getTimeLeft() < 0)
                mGame.setTimeLeft(0);
            // If the simulated opponent's answer time passed while the screen was away, it answers
            // now, before the clock restarts.
            if (mGame.isMulti() && !mGame.isOnline() && !mOpponent.getHasAnswered() && mOpponentAnswerTime >= mGame.getTimeLeft()) {
                opponentSelectAnswerTask.run();
            }
            // If the catch-up answer closed the question, only the time label is refreshed.
            // Otherwise the clock restarts from the time remaining; startTimer(0) still runs one
            // second and then times out.
            if (mGame.isExpectingAnswer()) {
                startTimer(mGame.getTimeLeft());
            } else {
                mTimeLeft.setText(String.valueOf(mGame.getTimeLeft()) + "'");
            }
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        // cancel any outstanding loads
        Ion.getDefault(this).cancelAll(this);
        super.onStop();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the sound pool first, then clears the question image before recycling bitmaps, so
        // that no view is left holding a recycled bitmap.
        mSound.release();
        mQuestionImage.setImageBitmap(null);
        mQuestionImage.setImageDrawable(null);
        recycleBitmaps();
        if (mOpponentLoadingAvatar != null)
            mOpponentLoadingAvatar.setImageDrawable(null);
        if (mYouLoadingAvatar != null)
            mYouLoadingAvatar.setImageDrawable(null);
        if (mAvatarImageYou != null)
            mAvatarImageYou.setImageDrawable(null);
        if (mAvatarImageOpponent != null)
            mAvatarImageOpponent.setImageDrawable(null);
        if (mAvatarImageYouLobby != null)
            mAvatarImageYouLobby.setImageDrawable(null);
        if (mAvatarImageOpponentLobby != null)
            mAvatarImageOpponentLobby.setImageDrawable(null);
        // Cancels the timer and tasks before nulling the models. Callbacks that still arrive check
        // mGame for null.
        resetGameValues();
        mGame = null;
        mYou = null;
        mOpponent = null;
        mCountDownTimer = null;
        mHandler = null;
        if (mSocket != null) {
            mSocket.disconnect();
            mSocket = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While sound is on, the volume keys change the music stream, which the older pool is
        // built on and which game-usage audio plays on.
        if (mSoundEnabled) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                mAudio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                mAudio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Plays the pre-game countdown and then starts the game. It is posted once questions are ready
     * (offline), or run directly by game_started (online).
     */
    public Runnable counterTask = new Runnable() {
        @Override
        public void run() {
            // Drops any second copy of this task that may still be queued.
            mHandler.removeCallbacks(counterTask);
            // Head-to-head matchup: the opponent's avatar fades in, then both avatars slide 120 dp
            // apart, the opponent's name fades in, and the countdown label appears.
            if (!mGame.isNormal() && !mGame.isSurvival()) {
                Animation anim = AnimationUtils.loadAnimation(GameActivity.this, R.anim.fade_in);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mYouLoadingAvatar.setVisibility(View.VISIBLE);
                        float distance = Utils.convertDpToPixel(120, GameActivity.this);
                        mYouLoadingAvatar.animate().translationY(-distance).setDuration(750);
                        mOpponentLoadingAvatar.animate().translationY(distance).setDuration(750);
                        mOpponentLoadingName.setVisibility(View.VISIBLE);
                        mOpponentLoadingName.setAlpha(0f);
                        mOpponentLoadingName.animate().translationY(distance).alpha(1).setDuration(750);
                        mCountDown321.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                anim.setDuration(500);
                mOpponentLoadingAvatar.startAnimation(anim);
                mOpponentLoadingAvatar.setVisibility(View.VISIBLE);
                mMatchupText.animate().alpha(0f).setDuration(400).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mMatchupText.setVisibility(View.INVISIBLE);
                    }
                });
            } else {
                // Solo modes just fade out the "Loading questions..." text and show the countdown.
                Animation animation = AnimationUtils.loadAnimation(GameActivity.this, R.anim.fade_out);
                animation.setDuration(600);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mMatchupText.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mMatchupText.startAnimation(animation);
                mCountDown321.setVisibility(View.VISIBLE);
            }

            // Used only below Lollipop. The label grows, the reveal sound plays at its start, and
            // when it ends the main area appears and the game starts.
            final Animation anim_bigger = AnimationUtils.loadAnimation(GameActivity.this, R.anim.text_bigger);
            anim_bigger.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (mSoundEnabled && mVisible) {
                        mSound.play(mSoundRevealId, 1, 1, 1, 0, 1f);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mLoading.setVisibility(View.INVISIBLE);
                    mMain.setVisibility(View.VISIBLE);
                    startGame();
                    loadInterstitialAd();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            CountDownTimer cd;

            if (mGame.isMulti() || mGame.isFriends()) {
                // A 4.5 s countdown with a tick every 500 ms. The rounded-up seconds run 5, 4, 4,
                // 3, 2, 1, so "VS" shows first and then 3, 2, 1.
                cd = new CountDownTimer(4500, 500) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        int toSeconds = (int) Math.ceil((double) millisUntilFinished / 1000);
                        String secString;
                        if (toSeconds > 3) {
                            secString = "VS";
                        } else {
                            secString = Integer.toString(toSeconds);
                        }
                        // Ticks come twice a second, so the label is rewritten, and the tick sound
                        // played, only when the text changes. That gives one sound per shown
                        // number.
                        if (!secString.contentEquals(mCountDown321.getText())) {
                            mCountDown321.setText(secString);
                            if (mSoundEnabled && mVisible && toSeconds <= 3) {
                                mSound.play(mSoundTickId, 1, 1, 1, 0, 1f);
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        // The countdown can finish after onDestroy has nulled the game.
                        if (mGame == null) {
                            return;
                        }
                        // Circular reveal from the centre. A radius of max(width, height) is
                        // larger than half the diagonal, so the reveal reaches every corner.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            int cx = mMain.getWidth() / 2;
                            int cy = mMain.getHeight() / 2;

                            int finalRadius = Math.max(mMain.getWidth(), mMain.getHeight());
                            Animator anim = ViewAnimationUtils.createCircularReveal(mMain, cx, cy, 0, finalRadius);
                            mLoading.setVisibility(View.INVISIBLE);
                            mMain.setVisibility(View.VISIBLE);
                            anim.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    if (mSoundEnabled && mVisible) {
                                        mSound.play(mSoundRevealId, 1, 1, 1, 0, 1f);
                                    }
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    loadInterstitialAd();
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                            anim.start();
                            // The game starts at once while the reveal plays; the interstitial is
                            // loaded only after the reveal ends.
                            startGame();
                        } else {
                            mCountDown321.startAnimation(anim_bigger);
                            mCountDown321.setText("Go!");
                        }
                    }
                };
            } else {
                // Solo games count 3 s (3, 2, 1 with no "VS"), or 0 ms when replaying, which goes
                // straight to onFinish.
                cd = new CountDownTimer(mPlayingAgain ? 0 : 3000, 500) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        int toSeconds = (int) Math.ceil((double) millisUntilFinished / 1000);
                        String secString;
                        if (toSeconds > 3) {
                            secString = "VS";
                        } else {
                            secString = Integer.toString(toSeconds);
                        }
                        if (!secString.contentEquals(mCountDown321.getText())) {
                            mCountDown321.setText(secString);
                            if (mSoundEnabled && mVisible && toSeconds <= 3) {
                                mSound.play(mSoundTickId, 1, 1, 1, 0, 1f);
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (mGame == null) {
                            return;
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            int cx = mMain.getWidth() / 2;
                            int cy = mMain.getHeight() / 2;

                            int finalRadius = Math.max(mMain.getWidth(), mMain.getHeight());
                            Animator anim = ViewAnimationUtils.createCircularReveal(mMain, cx, cy, 0, finalRadius);
                            mLoading.setVisibility(View.INVISIBLE);
                            mMain.setVisibility(View.VISIBLE);
                            anim.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    if (mSoundEnabled && mVisible) {
                                        mSound.play(mSoundRevealId, 1, 1, 1, 0, 1f);
                                    }
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    loadInterstitialAd();
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                            anim.start();
                            startGame();
                        } else {
                            mCountDown321.startAnimation(anim_bigger);
                            mCountDown321.setText("Go!");
                        }
                    }
                };
            }
            // The spinner stops as the countdown takes over.
            mProgressWheel.stopSpinning();
            cd.start();
        }
    };

    /**
     * Advances to the next question once both sides have answered or time is up. The next question
     * is entered only through setupNextQuestion(true), which can show a mid-game ad first.
     */
    public Runnable nextQuestionTask = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(nextQuestionTask);
            // If the online opponent is disconnected before the last question, the game waits; the
            // no-answer dialog comes up after the allowed delay.
            if (mGame.isOnline() && !mOpponent.isConnected() && mGame.getQuestionNumber() < Constants.QUESTION_COUNT) {
                mHandler.postDelayed(opponentNoAnswerTask, Constants.MULTIPLAYER_MAX_ANSWER_DELAY);
                return;
            }
            if (mWaitingForOpponentDialog != null) {
                mWaitingForOpponentDialog.dismiss();
            }
            mHandler.removeCallbacks(opponentNoAnswerTask);
            setupNextQuestion(true);
        }
    };

    /**
     * Posted by questionsReceived once more survival questions have been appended.
     * setupNextQuestion(false) moves the index forward again, because it was stepped back while
     * loading.
     */
    public Runnable moreQuestionsLoadedTask = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(moreQuestionsLoadedTask);
            mLoadingMoreQuestionsDialog.dismiss();
            setupNextQuestion(false);
        }
    };

    /**
     * Picks the simulated opponent's answer. It passes the correct index, the difficulty, whether
     * there is an image, and whether the opponent is leading.
     */
    public Runnable opponentSelectAnswerTask = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(opponentSelectAnswerTask);
            Question question = mGame.getQuestions()[mGame.getCurrentQuestionIndex()];
            int answerIndex = mOpponent.getAnswerIndex(mGame.getCorrectAnswerIndex(), question.getDifficulty(), question.hasImage(), mOpponent.getScore() > mYou.getScore());
            // Skips placeholder answers whose text is "-", wrapping from slot 3 to slot 0. For
            // example, a pick of 3 that is "-" moves to 0.
            while (question.getAnswers()[answerIndex].getAnswerText().equals("-")) {
                answerIndex++;
                if (answerIndex > 3)
                    answerIndex = 0;
            }
            // Score -1 is a placeholder, because opponentAnswerSelected computes the offline score
            // from mOpponentAnswerTime.
            opponentAnswerSelected(answerIndex, -1);
        }
    };

    /**
     * Asks the player whether to keep waiting for an online opponent who has not answered.
     */
    public Runnable opponentNoAnswerTask = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(opponentNoAnswerTask);
            if (mWaitingForOpponentDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
                builder.setTitle("Waiting for Opponent");
                builder.setMessage("Your opponent is not responding. Do you want to end the game or keep waiting?");
                builder.setPositiveButton("End Game", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The forced end is sent to the server as a disconnect, and endGame then
                        // records it locally as game_over.
                        endGame("disconnect_forced");
                    }
                }).setNeutralButton("Wait", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Waiting again checks after 8 s and asks the server to resend the
                        // opponent's answer if it is still missing.
                        mHandler.postDelayed(opponentNoAnswerTask, 8000);
                        if (!mOpponent.getHasAnswered()) {
                            mSocket.emit("request_answer", mGame.getCurrentQuestionIndex());
                        }
                    }
                });
                // Dismissing the dialog counts as waiting, so the check comes back after 8 s.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mHandler.postDelayed(opponentNoAnswerTask, 8000);
                    }
                });
                mWaitingForOpponentDialog = builder.show();
            } else {
                mWaitingForOpponentDialog.show();
            }
        }
    };

    /**
     * Runs when matchmaking times out. It turns the game into an offline match against a simulated
     * opponent, with questions loaded over HTTP.
     */
    public Runnable opponentNotFoundTask = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(opponentNotFoundTask);
            mGame.setOnline(false);
            if (mSocket != null) {
                mSocket.disconnect();
            }
            setupOpponent();
            loadQuestions(true);
        }
    };

    private void setupAvatars(boolean isOpponent) {
        // Avatars are scaled to the larger of 70 dp and the bottom bar height, and one scaled
        // bitmap is shared by every view that shows it.
        int avatarSize = (int) Utils.convertDpToPixel(70, this);
        int bottomSize = (int) getResources().getDimension(R.dimen.game_bottom_height);
        if (bottomSize >= avatarSize) {
            avatarSize = bottomSize;
        }
        if (isOpponent) {
            // -1 means no avatar has been assigned yet. An offline simulated opponent gets a
            // random avatar matching its gender, and everyone else gets the default.
            if (mOpponent.getAvatarResourceId() == -1) {
                if (mGame.isMulti() && !mGame.isOnline()) {
                    TypedArray maleAvatarIds = getResources().obtainTypedArray(R.array.male_avatar_ids);
                    TypedArray femaleAvatarIds = getResources().obtainTypedArray(R.array.female_avatar_ids);
                    switch (mOpponent.getGender()) {
                        case FEMALE:
                            mOpponent.setAvatarResourceId(femaleAvatarIds.getResourceId(Utils.randInt(0, femaleAvatarIds.length() - 1), 0));
                            break;
                        default:
                            mOpponent.setAvatarResourceId(maleAvatarIds.getResourceId(Utils.randInt(0, maleAvatarIds.length() - 1), 0));
                            break;
                    }
                    // Typed arrays must be recycled after use.
                    maleAvatarIds.recycle();
                    femaleAvatarIds.recycle();
                } else {
                    mOpponent.setAvatarResourceId(R.drawable.avatar_default);
                }
            }
            Bitmap opponentBitmap = BitmapFactory.decodeResource(getResources(), mOpponent.getAvatarResourceId());
            Bitmap avatarBitmap = Bitmap.createScaledBitmap(opponentBitmap, avatarSize, avatarSize, true);
            mOpponentLoadingAvatar.setImageBitmap(avatarBitmap);
            mAvatarImageOpponent.setImageBitmap(avatarBitmap);
            for (RoundedImageView imageView : mOpponentIndicators) {
                imageView.setImageBitmap(avatarBitmap);
            }
            if (mGame.isFriends())
                mAvatarImageOpponentLobby.setImageBitmap(avatarBitmap);
            // The drawable shown above is a placeholder. If the opponent has a Play Games id,
            // their icon replaces it through avatarOpponentImageListener, and the application
            // keeps the opponent player object.
            if (mOpponent.getGooglePlayerId() != null) {
                if (getPlayersClient() != null) {
                    getPlayersClient().loadPlayer(mOpponent.getGooglePlayerId())
                            .addOnCompleteListener(new OnCompleteListener<AnnotatedData<com.google.android.gms.games.Player>>() {
                                @Override
                                public void onComplete(@NonNull Task<AnnotatedData<com.google.android.gms.games.Player>> task) {
                                    if (task.isSuccessful()) {
                                        if (task.getResult() != null && task.getResult().get() != null) {
                                            com.google.android.gms.games.Player opponentPlayer = task.getResult().get();
                                            if (opponentPlayer != null && opponentPlayer.hasIconImage()) {
                                                ImageManager.create(GameActivity.this).loadImage(avatarOpponentImageListener, opponentPlayer.getIconImageUri());
                                                ((QuizApplication) getApplication()).setOpponentPlayer(opponentPlayer);
                                            }
                                        }
                                    }
                                }
                            });
                }
            }
        } else {
            // The local player uses the Play Games icon when one exists, loaded asynchronously.
            // Otherwise the stored avatar drawable is used, which setupPlayer always sets for
            // online modes.
            if (mGooglePlayer != null && mGooglePlayer.hasIconImage()) {
                ImageManager.create(GameActivity.this).loadImage(avatarYouImageListener, mGooglePlayer.getIconImageUri());
            } else {
                Bitmap youBitmap = BitmapFactory.decodeResource(getResources(), mYou.getAvatarResourceId());
                Bitmap youAvatarBitmap = Bitmap.createScaledBitmap(youBitmap, avatarSize, avatarSize, true);
                mYouLoadingAvatar.setImageBitmap(youAvatarBitmap);
                mAvatarImageYou.setImageBitmap(youAvatarBitmap);
                if (mGame.isFriends())
                    mAvatarImageYouLobby.setImageBitmap(youAvatarBitmap);
            }
        }
    }

    /**
     * Builds the Question array from server JSON and downloads its images. Once everything is
     * ready it continues in one of three ways: a survival top-up posts moreQuestionsLoadedTask, an
     * online game tells the server questions_loaded, and an offline game marks itself ready and
     * posts counterTask.
     */
    private void questionsReceived(JsonArray questions) {
        try {
            if (mGame == null) {
                finish();
                return;
            }
            // When survival runs out of questions mid-game, the new batch is appended so that the
            // current index stays valid.
            if (mGame.isSurvival() && mGame.isStarted()) {
                Question[] oldQuestions = mGame.getQuestions();
                Question[] newQuestions = createQuestionsArrayFromJSON(questions);
                Question[] allQuestions = new Question[oldQuestions.length + newQuestions.length];
                System.arraycopy(oldQuestions, 0, allQuestions, 0, oldQuestions.length);
                System.arraycopy(newQuestions, 0, allQuestions, oldQuestions.length, newQuestions.length);
                mGame.setQuestions(allQuestions);
            } else {
                mGame.setQuestions(createQuestionsArrayFromJSON(questions));
            }

            mImagesLoaded = 0;

            // One request per image, all in one Ion group. Each request is scaled to the question
            // container's height.
            for (int i = 0; i < mImageIndexes.size(); i++) {
                final int finalI = i;
                String url = mGame.getQuestions()[mImageIndexes.get(i)].getImageUrl();
                Ion.with(this)
                        .load(url)
                        .group(mImageGroup)
                        .withBitmap()
                        .resizeHeight(mQuestionContainer.getHeight())
                        .asBitmap()
                        .setCallback(new FutureCallback<Bitmap>() {
                            @Override
                            public void onCompleted(Exception e, Bitmap result) {
                                if (mGame == null) {
                                    if (!isFinishing()) {
                                        finish();
                                    }
                                    return;
                                }
                                if (e != null) {
                                    e.printStackTrace();
                                }
                                if (result != null) {
                                    // After an offline fallback reload, images still arriving from
                                    // the abandoned batch are dropped.
                                    if (mLoadQuestionsCalled)
                                        return;

                                    // finalI indexes mImageIndexes, which holds positions in the
                                    // full, possibly appended, question array.
                                    mGame.getQuestions()[mImageIndexes.get(finalI)].setImage(result);
                                    mImagesLoaded++;
                                    Log.w("myApp", "Image loaded at index: " + finalI);
                                    // The last image to arrive triggers the continuation. Clearing
                                    // the index list afterwards keeps the next survival batch from
                                    // re-downloading these images.
                                    if (mImagesLoaded == mImageIndexes.size()) {
                                        if (mHandler == null)
                                            mHandler = new Handler();
                                        if (mGame.isSurvival() && mGame.isStarted()) {
                                            mHandler.postDelayed(moreQuestionsLoadedTask, 1000);
                                        } else if (mGame.isOnline()) {
                                            mSocket.emit("questions_loaded");
                                        } else {
                                            mGame.setReadyToStart(true);
                                            mHandler.postDelayed(counterTask, 1000);
                                        }
                                        mImageIndexes.clear();
                                    }
                                } else {
                                    Ion.getDefault(GameActivity.this).cancelAll(mImageGroup);
                                    if (mGame.isOnline()) {
                                        mImageIndexes.clear();
                                        mSocket.emit("questions_not_loaded");
                                    } else if (!mLoadQuestionsCalled){
                                        mImageIndexes.clear();
                                        loadQuestions(false);
                                        mLoadQuestionsCalled = true;
                                    }
                                }
                            }
                        });
            }
            // With no images in the batch, the same continuation happens straight away.
            if (mImageIndexes.size() == 0) {
                if (mHandler == null)
                    mHandler = new Handler();
                if (mGame.isSurvival() && mGame.isStarted()) {
                    mHandler.postDelayed(moreQuestionsLoadedTask, 1000);
                } else if (mGame.isOnline()) {
                    mSocket.emit("questions_loaded");
                } else {
                    mGame.setReadyToStart(true);
                    mHandler.postDelayed(counterTask, 1000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Shows an indefinite message that distinguishes no network from an unreachable server. With
     * tryAgain, the action reconnects the socket or reloads questions; otherwise it leaves the
     * screen.
     */
    private void showCantConnectMessage(boolean tryAgain) {
        if (isFinishing())
            return;
        String message = NetworkHelper.isOnline(this) ? "Can't connect." : "No Internet connection.";
        if (tryAgain) {
            Snackbar.make(findViewById(R.id.layoutContainer), message, Snackbar.LENGTH_INDEFINITE).setAction("TRY AGAIN", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mGame.isOnline()) {
                        mSocket.connect();
                    } else {
                        loadQuestions(true);
                    }
                }
            }).show();
        } else {
            Snackbar.make(findViewById(R.id.layoutContainer), message, Snackbar.LENGTH_INDEFINITE).setAction("BACK", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetGameValues();
                    finish();
                }
            }).show();
        }
    }

    /**
     * Only for survival top-ups. The retry reopens the loading dialog and fetches again with
     * images.
     */
    private void showCantLoadQuestionsMessage() {
        if (isFinishing())
            return;
        String message = NetworkHelper.isOnline(this) ? "Error loading more questions." : "Internet connection required.";
        Snackbar.make(findViewById(R.id.layoutContainer), message, Snackbar.LENGTH_INDEFINITE).setAction("TRY AGAIN", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoadingMoreQuestionsDialog.show();
                loadQuestions(true);
            }
        }).show();
    }

    private void loadQuestions(Boolean includeImages) {
        if (mGame == null) {
            finish();
            return;
        }
        // Only a load with images resets the fallback flag, so the no-image reload keeps it set
        // and late images stay ignored.
        if (includeImages)
            mLoadQuestionsCalled = false;
        // Credentials go in the query string, and images=false asks the server for questions
        // without images.
        String url = mApiUrl + "/v1/questions?category=" + mGame.getCategory().getId() + "&count=" + mGame.getQuestionCount() + "&images=" + includeImages + "&deviceId=" + mYou.getDeviceId() + "&token=" + mYou.getToken();
        Ion.with(this)
                .load(url)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (mGame == null) {
                            return;
                        }
                        if (e != null) {
                            e.printStackTrace();
                        }

                        // A request with no response counts as an ERROR. Statuses other than
                        // SUCCESS and ERROR are ignored.
                        String status;
                        if (result != null) {
                            status = result.getAsJsonPrimitive("status").getAsString();
                        } else {
                            status = "ERROR";
                        }

                        if (status.equals("SUCCESS")) {
                            JsonArray questions = result.getAsJsonArray("data");
                            questionsReceived(questions);
                        } else if (status.equals("ERROR")) {
                            // A failed survival top-up keeps the game open and offers a retry,
                            // instead of marking the game not ready.
                            if (mGame.isSurvival() && mGame.isStarted()) {
                                mLoadingMoreQuestionsDialog.dismiss();
                                showCantLoadQuestionsMessage();
                                return;
                            }
                            mGame.setReadyToStart(false);
                            if (result != null) {
                                JsonObject errorData = result.getAsJsonObject("data");
                                // An error code of "401" means the token was rejected. A new
                                // device and token are requested, stored into mYou, and the load
                                // is retried. If that fails, only Back is offered.
                                if (errorData != null && errorData.getAsJsonPrimitive("errorCode").getAsString().equals("401")) {
                                    String googlePlayerId = mGooglePlayer != null ? mGooglePlayer.getPlayerId() : null;
                                    getDevice(googlePlayerId, true, new Runnable() {
                                        @Override
                                        public void run() {
                                            mYou.setDeviceId(PrefUtils.getDeviceId(GameActivity.this));
                                            mYou.setToken(PrefUtils.getToken(GameActivity.this));
                                            loadQuestions(true);
                                        }
                                    }, new Runnable() {
                                        @Override
                                        public void run() {
                                            showCantConnectMessage(false);
                                        }
                                    });
                                    return;
                                }
                            }
                            showCantConnectMessage(true);
                        }
                    }
                });
    }

    /**
     * Turns the server's question list into Question objects, recording each question that has an
     * image in mImageIndexes.
     */
    private Question[] createQuestionsArrayFromJSON(JsonArray jsonQuestions) {
        Question[] questions = new Question[jsonQuestions.size()];
        int previousQuestionCount = 0;
        // In survival, new questions are appended after the existing ones, so image positions are
        // offset. For example, with 10 loaded questions, new question 2 is recorded as 12.
        if (mGame.getQuestions() != null && mGame.isSurvival()) {
            previousQuestionCount = mGame.getQuestions().length;
        }

        for (int i = 0; i < jsonQuestions.size(); i++) {
            JsonObject jsonQuestion = jsonQuestions.get(i).getAsJsonObject();
            int questionId = jsonQuestion.getAsJsonPrimitive("questionId").getAsInt();
            String questionText = jsonQuestion.getAsJsonPrimitive("questionText").getAsString();
            int difficulty = jsonQuestion.getAsJsonPrimitive("difficulty").getAsInt();
            String imageUrl = null;
            String imageAttribution = null;
            if (!jsonQuestion.get("imageAttribution").isJsonNull()) imageAttribution = jsonQuestion.getAsJsonPrimitive("imageAttribution").getAsString();
            if (!jsonQuestion.get("image").isJsonNull()) {
                mImageIndexes.add(previousQuestionCount + i);
                imageUrl = jsonQuestion.getAsJsonPrimitive("image").getAsString();
            }
            int answerId = jsonQuestion.getAsJsonPrimitive("answerId").getAsInt();
            JsonArray jsonAnswers = jsonQuestion.getAsJsonArray("answers");
            Answer[] answers = new Answer[jsonAnswers.size()];
            for (int j = 0; j < jsonAnswers.size(); j++) {
                JsonObject jsonAnswer = jsonAnswers.get(j).getAsJsonObject();
                int ansId = jsonAnswer.getAsJsonPrimitive("answerId").getAsInt();
                String ansText = jsonAnswer.getAsJsonPrimitive("answerText").getAsString();
                answers[j] = new Answer(ansId, ansText);
            }

            questions[i] = new Question(questionId, questionText, imageUrl, imageAttribution, difficulty, answerId, answers);
        }

        return questions;
    }

    /**
     * Switches the game to a category and loads the player's skill rank for it; choosing the
     * current category again does nothing.
     */
    private void setCategory(int categoryId) {
        Category category = Category.getCategory(categoryId);
        if (mGame.getCategory() == category) {
            return;
        }
        mGame.setCategory(category);
        mSkillRank = PrefUtils.getSkillRank(this, mGame.getCategory());
        // The category icon is shown only when the app has more than one category.
        if (Category.values().length > 1) {
            mCategoryIcon.setImageResource(mGame.getCategory().getImage());
        }
    }

    /**
     * Builds the local player from stored credentials. The name comes from Play Games, else the
     * last name used, else "You".
     */
    private void setupPlayer() {
        String token = PrefUtils.getToken(this);
        int deviceId = PrefUtils.getDeviceId(this);
        String name = "You";
        String googlePlayerId = null;
        int avatarResourceId = -1;
        mGooglePlayer = ((QuizApplication) getApplication()).getPlayer();
        if (mGooglePlayer != null) {
            if (!TextUtils.isEmpty(mGooglePlayer.getDisplayName())) {
                name = mGooglePlayer.getDisplayName();
            }
            googlePlayerId = mGooglePlayer.getPlayerId();
            // Only online modes need a drawable avatar, and only when there is no Play Games icon.
            // -1 means none, and the stored value falls back to the default drawable.
            if ((mGame.isMulti() || mGame.isFriends()) && !mGooglePlayer.hasIconImage()) {
                avatarResourceId = PrefUtils.getAvatarResourceId(this);
                if (avatarResourceId == -1)
                    avatarResourceId = R.drawable.avatar_default;
            }
        } else {
            String savedName = PrefUtils.getLastNameUsed(this);
            if (savedName != null)
                name = savedName;
            if (mGame.isMulti() || mGame.isFriends()) {
                avatarResourceId = PrefUtils.getAvatarResourceId(this);
                if (avatarResourceId == -1)
                    avatarResourceId = R.drawable.avatar_default;
            }
        }
        mYou = new Player(name, deviceId, token, googlePlayerId, avatarResourceId);
    }

    /**
     * Creates a simulated opponent with a random gender and name, and a difficulty drawn from the
     * skill rank. A rematch replaces these with the previous opponent's name, avatar and
     * difficulty.
     */
    private void setupOpponent() {
        mOpponent = new Opponent();
        mOpponent.setGender(mOpponent.getRandomGender());
        mOpponent.setName(NamesHelper.generateName());
        mOpponent.setDifficulty(Opponent.randomDifficulty(mSkillRank));
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("opponentName")) {
            mOpponent.setName(extras.getString("opponentName"));
            mOpponent.setAvatarResourceId(extras.getInt("opponentAvatarResourceId", -1));
            // The difficulty is passed as an ordinal of Opponent.Difficulty, with 0 when the extra
            // is missing.
            mOpponent.setDifficulty(Opponent.Difficulty.values()[extras.getInt("opponentDifficulty", 0)]);
        }

        Utils.debugToast(this, "Category: " + mGame.getCategory().getName() + ", Rank: " + mSkillRank + ", Difficulty: " + mOpponent.getDifficulty().name() + ", Rate: " + mOpponent.getSuccessRate());

        setupAvatars(true);

        mOpponentName.setText(mOpponent.getName());
        mOpponentLoadingName.setText(mOpponent.getName());
    }

    private void setButtonListeners() {
        for (int i = 0; i < mButtonAnswers.length; i++) {
            final int finalI = i;
            mButtonAnswers[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps count only while a question is open and before this player has
                    // answered. The tapped card turns green or red before the answer is scored.
                    if (mGame.isExpectingAnswer() && !mYou.getHasAnswered()) {
                        if (mGame.getCorrectAnswerIndex() == finalI) {
                            mButtonAnswers[finalI].setCardBackgroundColor(ContextCompat.getColor(GameActivity.this, R.color.correct_button));
                            answerSelected(true, finalI);
                        } else {
                            mButtonAnswers[finalI].setCardBackgroundColor(ContextCompat.getColor(GameActivity.this, R.color.wrong_button));
                            answerSelected(false, finalI);
                        }
                    }
                }
            });
        }

        // 50:50 draws random slots without repeating and blanks each wrong one until two are
        // blanked. With the correct answer at 2, draws of 2, 0, 3 blank slots 0 and 3 and leave
        // slots 1 and 2.
        mFab50.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGame.isExpectingAnswer()) {
                    ArrayList<Integer> options = new ArrayList<>();
                    options.add(0);
                    options.add(1);
                    options.add(2);
                    options.add(3);
                    int remaining = 2;
                    while (remaining > 0) {
                        int option = options.get(new Random().nextInt(options.size()));
                        if (mGame.getCorrectAnswerIndex() != option) {
                            mAnswers[option].setText("");
                            remaining--;
                        }
                        options.remove(Integer.valueOf(option));
                    }
                    // Each lifeline is disabled once used, and nothing here turns it back on, so
                    // it works once per game.
                    mFab50.setEnabled(false);
                    mFab50.setAlpha(0.5f);
                }
            }
        });

        mFabTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Time bonus restarts the clock at full question time. It also caps this
                // question's score at 10 through hasUsedTimeBonusThisQuestion.
                if (mGame.isExpectingAnswer()) {
                    stopTimer();
                    startTimer(Constants.TIME_PER_QUESTION);
                    mFabTime.setEnabled(false);
                    mFabTime.setAlpha(0.5f);
                    hasUsedTimeBonusThisQuestion = true;
                }
            }
        });

        mFabAudience.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Audience poll: the correct slot gets 20 to 99 percent, and the rest is shared
                // out so the total is 100. The last wrong slot (3, or 2 when 3 is correct) takes
                // whatever remains.
                if (mGame.isExpectingAnswer()) {
                    int[] values = new int[]{0, 0, 0, 0};
                    values[mGame.getCorrectAnswerIndex()] = Utils.randInt(20, 99);
                    int remaining = 100 - values[mGame.getCorrectAnswerIndex()];
                    for (int i = 0; i < 4; i++) {
                        if (i != mGame.getCorrectAnswerIndex()) {
                            String answerText = mAnswers[i].getText().toString();
                            if (i == 3 || (i == 2 && mGame.getCorrectAnswerIndex() == 3)) {
                                values[i] = remaining;
                            } else if (remaining > 50) {
                                values[i] = Utils.randInt(0, 40);
                            } else {
                                values[i] = Utils.randInt(0, remaining);
                            }

                            // A blanked (50:50) or "-" slot shows 0 percent, and its share is
                            // added to the correct answer, so the total stays 100.
                            if (answerText.isEmpty() || answerText.equals("-")) {
                                values[mGame.getCorrectAnswerIndex()] += values[i];
                                remaining -= values[i];
                                values[i] = 0;
                            }

                            remaining -= values[i];
                        }
                    }
                    for (int j = 0; j < mPercentIndicators.length; j++) {
                        mPercentIndicators[j].setText(values[j] + "%");
                        mPercentIndicators[j].setVisibility(View.VISIBLE);
                    }
                    mFabAudience.setEnabled(false);
                    mFabAudience.setAlpha(0.5f);
                }
            }
        });
    }

    /**
     * Starts play after the countdown. A game that is not ready, or that has no questions, closes
     * instead. In the no-questions case the result is marked saved, so nothing is recorded.
     */
    private void startGame() {
        if (!mGame.isReadyToStart()) {
            finish();
            return;
        }
        mCategoryIcon.setVisibility(View.INVISIBLE);
        mBarTimer.setVisibility(View.VISIBLE);

        if (mGame.getQuestions() == null || mGame.getQuestions().length == 0) {
            mGame.setGameResultSaved(true);
            resetGameValues();
            finish();
            return;
        }
        // A new game may be offered one survival continue again.
        mGameResumed = false;
        mGame.setStarted(true);
        setupFirstQuestion();
    }

    /**
     * Shows the first question without the slide animation that later questions use.
     */
    private void setupFirstQuestion() {
        if (mGame == null) {
            finish();
            return;
        }
        if (mGame.isSurvival()) {
            setTitle("Question 1");
        } else {
            setTitle("Question 1/" + mGame.getQuestions().length);
        }
        // setQuestion shuffles the answers in place, so the correct index must be looked up after
        // it. Swapping the two lines would mark the wrong slot as correct.
        setQuestion(mGame.getQuestions()[mGame.getCurrentQuestionIndex()]);
        mGame.setCorrectAnswerIndex(getAnswerIndex(mGame.getQuestions()[mGame.getCurrentQuestionIndex()]));
        mYou.setHasAnswered(false);
        startTimer(Constants.TIME_PER_QUESTION);
        if (mGame.isMulti() || mGame.isFriends()) {
            mOpponent.setHasAnswered(false);
            mOpponent.setAnswerDisplayed(false);
            mOpponent.setLastAnswer(-1);
            mWheelYou.setInstantProgress(0);
            mWheelOpponent.setInstantProgress(0);
            if (mGame.isMulti() && !mGame.isOnline()) {
                // The simulated opponent answers when the time left falls to this value. For
                // example, a random answer time of 6 means it answers 6 s into the question.
                mOpponentAnswerTime = Constants.TIME_PER_QUESTION - mOpponent.getRandomTimeToAnswer();
            }
        }
        // Answers are accepted only from this point. Online, an opponent answer that arrived early
        // and was buffered is applied right away.
        mGame.setExpectingAnswer(true);
        if (mGame.isOnline())
            opponentAnswerReceived(true);
    }

    /**
     * Moves to the next question, or to the end of the game. With includeAd, an ad may be shown
     * first; its callback then calls back here with false, so the move is not repeated.
     */
    private void setupNextQuestion(boolean includeAd) {
        if (mGame == null) {
            finish();
            return;
        }
        if (includeAd && showAd())
            return;
        // The index is moved forward before the survival checks, and the continue flow in
        // resumeGame relies on that.
        mGame.setCurrentQuestionIndex(mGame.getCurrentQuestionIndex() + 1);

        if (mGame.isSurvival()) {
            // Survival ends at a fixed number of questions.
            if (mGame.getCurrentQuestionIndex() >= Constants.MAX_SURVIVAL_QUESTIONS) {
                endGame("game_over");
                return;
            }
            // After a wrong survival answer the game ends, unless the continue dialog is offered.
            // The dialog's buttons decide what happens next.
            if (mYou.getWrongCount() > 0) {
                if (!showRewardedVideoDialog()) {
                    endGame("game_over");
                }
                return;
            }
            // Survival has used every loaded question, so the index is stepped back and more are
            // fetched; moreQuestionsLoadedTask calls back here afterwards.
            if (mGame.getCurrentQuestionIndex() >= mGame.getQuestions().length) {
                mGame.setCurrentQuestionIndex(mGame.getCurrentQuestionIndex() - 1);
                if (mLoadingMoreQuestionsDialog == null) {
                    mLoadingMoreQuestionsDialog = new ProgressDialog(this);
                    mLoadingMoreQuestionsDialog.setTitle("");
                    mLoadingMoreQuestionsDialog.setMessage("Loading more questions...");
                    mLoadingMoreQuestionsDialog.setCancelable(false);
                }
                mLoadingMoreQuestionsDialog.show();
                loadQuestions(true);
                return;
            }
        } else if (mGame.getCurrentQuestionIndex() >= mGame.getQuestions().length) {
            endGame("game_over");
            return;
        }

        // The question slides off to the left by the screen width, and each answer card follows 50
        // ms after the one before.
        float translationX = -mMain.getWidth();
        mQuestionContainer.animate().translationX(translationX).setDuration(500);
        long delay = 0;
        for (int i = 0; i < mLayoutAnswers.length; i++) {
            final int finalI = i;
            delay += 50;
            mLayoutAnswers[i].animate().translationX(translationX).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500).setStartDelay(delay).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The last card has the longest delay, so its end means every card is off
                    // screen. Only then is the content swapped, in the same order as in
                    // setupFirstQuestion.
                    if (finalI == mLayoutAnswers.length - 1) {
                        if (mGame == null) {
                            return;
                        }
                        if (mGame.isSurvival()) {
                            setTitle("Question " + mGame.getQuestionNumber());
                        } else {
                            setTitle("Question " + mGame.getQuestionNumber() + "/" + mGame.getQuestions().length);
                        }
                        setQuestion(mGame.getQuestions()[mGame.getCurrentQuestionIndex()]);
                        mGame.setCorrectAnswerIndex(getAnswerIndex(mGame.getQuestions()[mGame.getCurrentQuestionIndex()]));
                        mYou.setHasAnswered(false);
                        startTimer(Constants.TIME_PER_QUESTION);
                        if (mGame.isMulti() || mGame.isFriends()) {
                            mOpponent.setHasAnswered(false);
                            mOpponent.setAnswerDisplayed(false);
                            mOpponent.setLastAnswer(-1);
                            mWheelYou.setInstantProgress(0);
                            mWheelOpponent.setInstantProgress(0);
                            mScoreYou.setTextColor(ContextCompat.getColor(GameActivity.this, R.color.default_text));
                            mScoreOpponent.setTextColor(ContextCompat.getColor(GameActivity.this, R.color.default_text));
                            if (mGame.isMulti() && !mGame.isOnline()) {
                                mOpponentAnswerTime = Constants.TIME_PER_QUESTION - mOpponent.getRandomTimeToAnswer();
                            }
                        } else {
                            // The time-bonus flag is cleared only in single-player games; in
                            // head-to-head games it is never set.
                            hasUsedTimeBonusThisQuestion = false;
                        }
                        hideOpponentAnswerIndicators();

                        long delay = 0;
                        // The cards are moved to the right-hand side and slide back in with the
                        // same 50 ms stagger.
                        mQuestionContainer.setTranslationX(translationX * -1);
                        mQuestionContainer.animate().translationX(0).setDuration(500);
                        for (int j = 0; j < mLayoutAnswers.length; j++) {
                            final int finalJ = j;
                            mLayoutAnswers[j].setTranslationX(translationX * -1);
                            delay += 50;
                            mLayoutAnswers[j].animate().translationX(0).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500).setStartDelay(delay).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    if (finalJ == mLayoutAnswers.length - 1) {
                                        if (mGame == null) {
                                            return;
                                        }
                                        // Answers open only when the last card has finished
                                        // sliding in, so taps during the animation are ignored.
                                        mGame.setExpectingAnswer(true);
                                        if (mGame.isOnline())
                                            opponentAnswerReceived(true);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Replays the failed survival question after a rewarded continue. setupNextQuestion had
     * already moved past failed question k to k+1, so subtracting 2 and letting setupNextQuestion
     * add 1 lands back on k.
     */
    private void resumeGame() {
        mGameResumed = true;
        mGame.setCurrentQuestionIndex(mGame.getCurrentQuestionIndex() - 2);
        // Clearing the wrong count lets setupNextQuestion get past its game-over check.
        mYou.setWrongCount(0);
        setupNextQuestion(false);
    }

    /**
     * Frees the question images; the views are cleared before this is called.
     */
    private void recycleBitmaps() {
        if (mGame == null || mGame.getQuestions() == null)
            return;
        for (int i = 0; i < mGame.getQuestions().length; i++) {
            if (mGame.getQuestions()[i].getImage() != null) {
                if (!mGame.getQuestions()[i].getImage().isRecycled())
                    mGame.getQuestions()[i].getImage().recycle();
            }
        }
    }

    /**
     * Records stats, tells the server, reports the game, and then shows the summary, after an
     * interstitial when one qualifies.
     */
    private void endGame(String gameEndReason) {
        if (isFinishing() || mGame == null) {
            return;
        }

        // Stored before anything else, so that a game_ended event or onResume arriving meanwhile
        // sees the game as over.
        mGameEndReason = gameEndReason;
        String result = null;

        //stats & rank
        if (mGame.isNormal()) {
            // The normal-mode rank rises only if correct answers are at least the wrong ones and
            // more than the current rank. For example, 7 right, 3 wrong with rank 5 rises, and
            // with rank 7 it falls.
            if (mYou.getCorrectCount() >= mYou.getWrongCount() && mYou.getCorrectCount() > mSkillRank) {
                PrefUtils.incrementSkillRank(this, mGame.getCategory());
            } else {
                PrefUtils.decrementSkillRank(this, mGame.getCategory());
            }
        } else if (mGame.isMulti() || mGame.isFriends()) {
            int yourTotalAnswers = mYou.getCorrectCount() + mYou.getWrongCount();
            int opponentTotalAnswers = mOpponent.getCorrectCount() + mOpponent.getWrongCount();
            // A win, loss or tie is counted only if both sides answered every question; otherwise
            // the result stays null.
            if (yourTotalAnswers == mGame.getQuestionCount() && opponentTotalAnswers == mGame.getQuestionCount()) {
                if (mYou.getScore() > mOpponent.getScore()) {
                    PrefUtils.incrementWinCount(this, mGame.getCategory());
                    PrefUtils.incrementSkillRank(this, mGame.getCategory());
                    result = "W";
                } else if (mYou.getScore() < mOpponent.getScore()) {
                    PrefUtils.incrementLossCount(this, mGame.getCategory());
                    PrefUtils.decrementSkillRank(this, mGame.getCategory());
                    result = "L";
                } else {
                    PrefUtils.incrementTieCount(this, mGame.getCategory());
                    result = "T";
                }
            }
            // Online, any reason other than game_over is sent to the server. A forced end is sent
            // as "disconnect" and then treated locally as game_over.
            if (mGame.isOnline() && !mGameEndReason.equals("game_over")) {
                if (mGameEndReason.equals("disconnect_forced")) {
                    mSocket.emit("end_game", "disconnect");
                    mGameEndReason = "game_over";
                } else {
                    mSocket.emit("end_game", mGameEndReason);
                }
            }
        }
        sendGameInfo(result);
        mGame.setGameResultSaved(true);

        // An interstitial is shown only on a natural game_over, and in survival only with 1 to 9
        // correct answers. Whether it is shown, fails or is dismissed, the summary follows.
        if (mDisplayAds && mInterstitialAd != null && mGameEndReason.equals("game_over") && (!mGame.isSurvival() || (mGame.isSurvival() && mYou.getCorrectCount() > 0 && mYou.getCorrectCount() < 10))) {
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    Log.d(TAG, "The ad was shown.");
                    mInterstitialAd = null;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when fullscreen content failed to show.
                    Log.d(TAG, "The ad failed to show.");
                    showGameSummary();
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    Log.d(TAG, "The ad was dismissed.");
                    showGameSummary();
                }
            });
            mInterstitialAd.show(this);
        } else {
            showGameSummary();
        }
    }

    /**
     * Hands the models and end reason to the summary screen. In friends games the invite code and
     * creator flag go too, so a rematch can reuse them.
     */
    private void showGameSummary() {
        if (mGame == null) {
            finish();
            return;
        }
        Intent i = new Intent(this, SummaryActivity.class);
        // CLEAR_TOP, plus finish() below, stops this screen from being kept underneath the
        // summary.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("game", mGame);
        i.putExtra("you", mYou);
        i.putExtra("reason", mGameEndReason);
        if (mGame.isMulti() || mGame.isFriends()) {
            i.putExtra("opponent", mOpponent);
        }
        if (mGame.isFriends()) {
            if (mInviteCode != null) {
                i.putExtra("inviteCode", mInviteCode);
            }
            i.putExtra("isCreator", mIsCreator);
        }
        resetGameValues();
        startActivity(i);
        finish();
    }

    /**
     * Shows the question as text, or as an image with a caption, then shuffles the answers and
     * fills the four slots.
     */
    private void setQuestion(Question question) {
        mResultLabel.setVisibility(View.INVISIBLE);

        if (question.hasImage()) {
            mQuestionView.setText("");
            mImageQuestion.setVisibility(View.VISIBLE);
            mImageQuestion.setText(question.getQuestionText());
            // Removes the dimming filter that answerSelected applied to the previous image.
            mQuestionImage.clearColorFilter();
            mQuestionImage.setImageBitmap(question.getImage());
            mQuestionImage.setVisibility(View.VISIBLE);
        } else {
            mQuestionView.setText(question.getQuestionText());
            mImageQuestion.setVisibility(View.INVISIBLE);
            mQuestionImage.setVisibility(View.INVISIBLE);
        }

        Answer[] answers = question.getAnswers();
        // The shuffle reorders the question's own answer array, which `answers` points to. The
        // slots therefore show the shuffled order, and getAnswerIndex later searches that same
        // order.
        shuffleArray(question.getAnswers());
        for (int i = 0; i < answers.length; i++) {
            mAnswers[i].setText(answers[i].getAnswerText());
            // Resets each card to white after the previous question's green and red.
            mButtonAnswers[i].setCardBackgroundColor(ContextCompat.getColor(this, R.color.white));
        }
    }

    /**
     * Finds the slot holding the correct answer id, or -1 if no answer matches.
     */
    private int getAnswerIndex(Question question) {
        int index = -1;
        for (int i = 0; i < question.getAnswers().length; i++) {
            if (question.getAnswers()[i].getAnswerId() == question.getAnswerId()) {
                index = i;
                break;
            }
        }
        return index;
    }

    private void answerSelected(Boolean correctAnswer, int selectedIndex) {
        mYou.setHasAnswered(true);

        // In head-to-head games the question stays open until both sides have answered, or until
        // the clock runs out.
        if (mGame.isMulti() || mGame.isFriends()) {
            if (mOpponent.getHasAnswered()) {
                mGame.setExpectingAnswer(false);
            }
        } else {
            mGame.setExpectingAnswer(false);
        }

        // Stores the chosen slot. A timeout passes 999, which lies outside the answers array.
        mGame.getQuestions()[mGame.getCurrentQuestionIndex()].setAnsweredIndex(selectedIndex);
        playAnswerSound(correctAnswer);

        if (correctAnswer) {
            correctAnswer();
        } else {
            wrongAnswer();
        }

        // The result label always shows. The question advances from here only if the opponent
        // answered first; otherwise opponentAnswerSelected or the timer's end moves it on.
        if (mGame.isMulti() || mGame.isFriends()) {
            mResultLabel.setVisibility(View.VISIBLE);
            if (mOpponent.getHasAnswered() && !mOpponent.getAnswerDisplayed()) {
                stopTimer();
                setOpponentAnswerIndicator();
                mHandler.postDelayed(nextQuestionTask, Constants.SWITCH_QUESTION_DELAY_MULTI);
            }
        } else {
            stopTimer();
            mResultLabel.setVisibility(View.VISIBLE);
            mHandler.postDelayed(nextQuestionTask, Constants.SWITCH_QUESTION_DELAY_SINGLE);
        }

        // After an image question is answered, the caption shows the attribution and the image is
        // dimmed.
        if (mGame.getQuestions()[mGame.getCurrentQuestionIndex()].hasImage()) {
            if (mGame.getCurrentQuestion().getImageAttribution() != null && !mGame.getCurrentQuestion().getImageAttribution().isEmpty())
                mImageQuestion.setText("\u00A9 " + mGame.getCurrentQuestion().getImageAttribution());
            mQuestionImage.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Adds the time-based score and updates the stats. Normal mode counts the running total up on
     * the result label, head-to-head counts up the player's score with a wheel, and survival just
     * says correct.
     */
    private void correctAnswer() {
        PrefUtils.incrementCorrectAnswerCount(this, mGame.getCategory());
        int questionScore = getQuestionScore(mGame.getTimeLeft());
        mYou.setCorrectCount(mYou.getCorrectCount() + 1);
        int previousScore = mYou.getScore();
        mYou.setScore(mYou.getScore() + questionScore);
        mResultLabel.setTextColor(ContextCompat.getColor(this, R.color.correct_label));
        if (mGame.isNormal()) {
            animateIncrement(previousScore, mYou.getScore(), mResultLabel, null);
        } else if (mGame.isMulti() || mGame.isFriends()) {
            mResultLabel.setText(getResources().getText(R.string.correct));
            mScoreYou.setTextColor(ContextCompat.getColor(this, R.color.correct_label));
            animateIncrement(previousScore, mYou.getScore(), mScoreYou, mWheelYou);
        } else {
            mResultLabel.setText(getResources().getText(R.string.correct));
        }

        submitAnsweredQuestion(true, questionScore);
    }

    /**
     * Reads "time's up" when the clock reached 0, otherwise "wrong". The correct card is
     * highlighted green either way.
     */
    private void wrongAnswer() {
        if (mGame.getTimeLeft() > 0) {
            mResultLabel.setText(getResources().getText(R.string.wrong));
        } else {
            mResultLabel.setText(getResources().getText(R.string.times_up));
        }
        mResultLabel.setTextColor(ContextCompat.getColor(this, R.color.wrong_label));
        mButtonAnswers[mGame.getCorrectAnswerIndex()].setCardBackgroundColor(ContextCompat.getColor(this, R.color.correct_button));
        PrefUtils.incrementWrongAnswerCount(this, mGame.getCategory());
        mYou.setWrongCount(mYou.getWrongCount() + 1);
        if (mGame.isMulti() || mGame.isFriends()) {
            animateText(mScoreYou, false);
            mWheelYou.setAlpha(0);
            mWheelYou.setInstantProgress(1);
            mWheelYou.setBarColor(ContextCompat.getColor(GameActivity.this, R.color.wrong_label));
            mWheelYou.animate().alpha(1).setDuration(500);
        }

        submitAnsweredQuestion(false, 0);
    }

    /**
     * Online, stores the answer for the opponent, and resends it until acked. Every answer given
     * before the clock runs out is also reported to the API.
     */
    private void submitAnsweredQuestion(boolean correctAnswer, int questionScore) {
        if (mGame.isOnline()) {
            mYouAnswerJson = new JSONObject();
            try {
                mYouAnswerJson.put("questionIndex", mGame.getCurrentQuestionIndex());
                int youAnsweredId = -1;
                // A timeout's 999 index falls outside the answers, so the server receives
                // answeredId -1.
                if (mGame.getCurrentQuestion().getAnsweredIndex() >= 0 && mGame.getCurrentQuestion().getAnsweredIndex() < mGame.getCurrentQuestion().getAnswers().length) {
                    youAnsweredId = mGame.getCurrentQuestion().getAnswers()[mGame.getCurrentQuestion().getAnsweredIndex()].getAnswerId();
                }
                mYouAnswerJson.put("answeredId", youAnsweredId);
                mYouAnswerJson.put("questionScore", questionScore);
                emitAnsweredQuestion();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        // Timed-out questions are not reported to the answered-questions endpoint.
        if (mGame.getTimeLeft() <= 0)
            return;

        JsonObject answeredQuestion = new JsonObject();
        answeredQuestion.addProperty("questionId", mGame.getQuestions()[mGame.getCurrentQuestionIndex()].getQuestionId());
        answeredQuestion.addProperty("correct", correctAnswer);

        String url = mApiUrl + "/v1/answeredQuestions?deviceId=" + mYou.getDeviceId() + "&token=" + mYou.getToken();
        // A POST with no callback; the response is ignored.
        Ion.with(this)
                .load(url)
                .setJsonObjectBody(answeredQuestion)
                .asJsonObject();
    }

    /**
     * Records the opponent's answer. If the player has already answered, it closes the question,
     * shows the opponent's pick and schedules the next question.
     */
    private void opponentAnswerSelected(int opponentAnswerIndex, int questionScore) {
        mOpponent.setHasAnswered(true);
        mOpponent.setLastAnswer(opponentAnswerIndex);
        if (mYou.getHasAnswered()) {
            mGame.setExpectingAnswer(false);
            setOpponentAnswerIndicator();
            stopTimer();
            mHandler.postDelayed(nextQuestionTask, Constants.SWITCH_QUESTION_DELAY_MULTI);
        }
        if (mGame.getCorrectAnswerIndex() == opponentAnswerIndex) {
            mOpponent.setCorrectCount(mOpponent.getCorrectCount() + 1);
            int previousScore = mOpponent.getScore();
            // An offline simulated answer is scored from the seconds left when it answered.
            // Online, the score comes from the opponent's payload.
            if (mGame.isMulti() && !mGame.isOnline()) {
                questionScore = getQuestionScore((int) mOpponentAnswerTime);
            }
            mOpponent.setScore(questionScore + previousScore);
            mScoreOpponent.setTextColor(ContextCompat.getColor(this, R.color.correct_label));
            animateIncrement(previousScore, mOpponent.getScore(), mScoreOpponent, mWheelOpponent);
        } else {
            mOpponent.setWrongCount(mOpponent.getWrongCount() + 1);
            animateText(mScoreOpponent, false);
            mWheelOpponent.setAlpha(0);
            mWheelOpponent.setInstantProgress(1);
            mWheelOpponent.setBarColor(ContextCompat.getColor(GameActivity.this, R.color.wrong_label));
            mWheelOpponent.animate().alpha(1).setDuration(500);
        }
    }


    /**
     * Starts a question clock of `time` seconds and the matching bar animation. While the screen
     * is hidden it only records the time, and onResume starts the clock later.
     */
    private void startTimer(int time) {
        if (!mVisible) {
            mBackgroundTime = System.currentTimeMillis();
            mGame.setTimeLeft(time);
            return;
        }
        mGame.setTimeLeft(time);
        mTimeLeft.setTextColor(ContextCompat.getColor(this, R.color.white));
        mTimeLeft.setText(String.valueOf(time) + "'");

        mBarTimer.clearAnimation();
        // One second longer than the question time. The extra first tick is clamped below, so the
        // label starts at the full time and reaches 0 when the timer finishes.
        mCountDownTimer = new MoreAccurateTimer((time + 1) * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (mGame == null) {
                    finish();
                    return;
                }
                int toSeconds = (int) Math.ceil((double) millisUntilFinished / 1000);
                if (toSeconds >= Constants.TIME_PER_QUESTION)
                    toSeconds = Constants.TIME_PER_QUESTION;
                mGame.setTimeLeft(toSeconds);
                mTimeLeft.setText(String.valueOf(toSeconds) + "'");
                if (mGame.isMulti() && !mGame.isOnline()) {
                    // Each tick checks whether the simulated opponent's answer time has come.
                    if (!mOpponent.getHasAnswered() && mOpponentAnswerTime >= mGame.getTimeLeft()) {
                        opponentSelectAnswerTask.run();
                    }
                }
                // In the last 5 seconds the label pulses each second until the player answers.
                if (toSeconds <= 5) {
                    if (!mYou.getHasAnswered()) {
                        mTimeLeft.animate().scaleX(1.2f).scaleY(1.2f).setDuration(250).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                mTimeLeft.animate().scaleX(1).scaleY(1).setDuration(250);
                            }
                        });
                    }
                }
            }

            @Override
            public void onFinish() {
                // At time-up the bar is frozen at 0 and an unanswered question counts as wrong
                // (index 999).
                mProgressAnimator.pause();
                mTimeLeft.setText("0'");
                mBarTimer.setProgress(0);
                if (mGame == null || isFinishing()) {
                    return;
                }
                mGame.setTimeLeft(0);
                if (!mYou.getHasAnswered()) {
                    answerSelected(false, 999);
                }
                // Online, the game advances if the opponent has answered; otherwise the no-answer
                // check is armed. The stored answer is sent again in case the socket dropped it.
                if (mGame.isOnline()) {
                    if (mOpponent.getHasAnswered()) {
                        mHandler.postDelayed(nextQuestionTask, Constants.SWITCH_QUESTION_DELAY_MULTI);
                    } else if (mVisible) {
                        mHandler.postDelayed(opponentNoAnswerTask, Constants.MULTIPLAYER_MAX_ANSWER_DELAY);
                    }
                    emitAnsweredQuestion();
                }
            }
        };
        // The bar's start is the remaining share of 400. For example, 10 s left out of 20 gives
        // 200.
        int progress = (int) (400 * ((double) time / Constants.TIME_PER_QUESTION));
        mProgressAnimator = new ProgressBarAnimation(mBarTimer, progress, 0);
        mProgressAnimator.setDuration(time * 1000);
        mProgressAnimator.setInterpolator(new LinearInterpolator());
        // If the bar is lower than the start value, it refills to 400 over 500 ms, and the drain
        // then starts 500 ms later.
        if (mBarTimer.getProgress() < progress) {
            mProgressAnimatorReverse = new ProgressBarAnimation(mBarTimer, mBarTimer.getProgress(), 400);
            mProgressAnimatorReverse.setDuration(500);
            mProgressAnimatorReverse.setInterpolator(new LinearInterpolator());
            mProgressAnimatorReverse.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mBarTimer.setProgress(400);
                    mProgressAnimator.setStartOffset(500);
                    mBarTimer.startAnimation(mProgressAnimator);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mBarTimer.startAnimation(mProgressAnimatorReverse);
        } else {
            // Otherwise the drain waits 1000 ms. The 1000 ms wait plus time × 1000 ms of drain
            // equals the timer's (time + 1) × 1000 ms, so the bar and the timer end together.
            mProgressAnimator.setStartOffset(1000);
            mBarTimer.startAnimation(mProgressAnimator);
        }
        mCountDownTimer.start();
    }

    /**
     * Freezes the bar where it is and cancels the countdown. It is safe to call before any timer
     * exists.
     */
    private void stopTimer() {
        if (mBarTimer.getAnimation() != null) {
            if (mProgressAnimator != null && mProgressAnimator.hasStarted()) {
                mProgressAnimator.pause();
            }
            if (mProgressAnimatorReverse != null && mProgressAnimatorReverse.hasStarted()) {
                mProgressAnimatorReverse.pause();
            }
        }
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    /**
     * Shows the opponent's avatar on the slot they picked. -1 means no answer yet. A 999 (no
     * matching answer) shows nothing but still counts as displayed.
     */
    private void setOpponentAnswerIndicator() {
        if (mOpponent.getLastAnswer() == -1) {
            return;
        }
        if (mOpponent.getLastAnswer() < mOpponentIndicators.length) {
            mOpponentIndicators[mOpponent.getLastAnswer()].setVisibility(View.VISIBLE);
        }
        mOpponent.setAnswerDisplayed(true);
    }

    private void hideOpponentAnswerIndicators() {
        if (mGame.isMulti() || mGame.isFriends()) {
            for (int i = 0; i < mOpponentIndicators.length; i++) {
                mOpponentIndicators[i].setVisibility(View.INVISIBLE);
            }
        } else {
            for (int i = 0; i < mPercentIndicators.length; i++) {
                mPercentIndicators[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Cancels the countdown and every runnable this screen posts, so nothing fires after the
     * screen is left or a game is restarted.
     */
    private void resetGameValues() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(counterTask);
            mHandler.removeCallbacks(nextQuestionTask);
            mHandler.removeCallbacks(moreQuestionsLoadedTask);
            mHandler.removeCallbacks(opponentSelectAnswerTask);
            mHandler.removeCallbacks(opponentNoAnswerTask);
            mHandler.removeCallbacks(opponentNotFoundTask);
            mHandler.removeMessages(0);
        }
    }

    // Implementing Fisher–Yates shuffle
    private void shuffleArray(Answer[] ar) {
        Random rnd = new Random();
        for (int i = ar.length - 1; i > 0; i--) {
            int index = rnd.nextInt(i + 1);
            // Simple swap
            Answer a = ar[index];
            ar[index] = ar[i];
            ar[i] = a;
        }
    }

    /**
     * Fades a label's text colour from its current colour to green or red over 200 ms.
     */
    private void animateText(final TextView tv, final Boolean correct) {
        Integer colorFrom = tv.getCurrentTextColor();
        Integer colorTo = ContextCompat.getColor(this, correct ? R.color.correct_label : R.color.wrong_label);
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(200);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                tv.setTextColor((Integer) animator.getAnimatedValue());
            }

        });
        colorAnimation.start();
    }

    /**
     * Shows "+score" on the label, then after a delay counts from the old total to the new one. In
     * head-to-head games the player's wheel fills to match.
     */
    private void animateIncrement(int start, int finish, final TextView view, final ProgressWheel wheel) {
        final int questionScore = finish - start;
        ValueAnimator animator = new ValueAnimator();
        animator.setObjectValues(start, finish);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setText(String.valueOf(animation.getAnimatedValue()));
            }
        });
        // Rounds each frame to a whole number, so the label only ever shows integers.
        animator.setEvaluator(new TypeEvaluator<Integer>() {
            @Override
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                return Math.round(startValue + (endValue - startValue) * fraction);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (mGame != null && (mGame.isMulti() || mGame.isFriends())) {
                    wheel.setBarColor(ContextCompat.getColor(GameActivity.this, R.color.correct_label));
                    // Wheel fill for a score from 10 to 15: 10 gives 0.5, 13 gives 0.8 and 15
                    // gives 1.0. The spin speed is 1.25 times the fill.
                    float progress = (((questionScore - 10) * 0.5f) / 5) + 0.5f;
                    wheel.setSpinSpeed((float) (progress * 1.25));
                    wheel.setProgress(progress);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        view.setText("+" + questionScore);
        animator.setInterpolator(new LinearInterpolator());
        animator.setStartDelay((mGame.isMulti() || mGame.isFriends()) ? 1000 : 750);
        animator.setDuration((mGame.isMulti() || mGame.isFriends()) ? 750 : 500);
        animator.start();
    }

    /**
     * The score is the seconds left minus 10, plus 10, within 10 to 15. For example, 13 s left
     * scores 13, 8 s left scores 10 and 18 s left scores 15. After the time bonus the score is
     * always 10.
     */
    private int getQuestionScore(int timeLeft) {
        int multiPlayerTime = 15 - (15 - timeLeft);
        int maxTime = multiPlayerTime - 10;
        if (hasUsedTimeBonusThisQuestion) {
            maxTime = 0;
        }
        return maxTime <= 5 ? (maxTime > 0 ? maxTime + 10 : 10) : 15;
    }

    /**
     * Answer sounds play only while the screen is visible and sound is on.
     */
    private void playAnswerSound(boolean isCorrect) {
        if (!mVisible) {
            return;
        }
        int sound = isCorrect ? mSoundCorrectId : mSoundWrongId;
        if (mSoundEnabled) {
            mSound.play(sound, 1, 1, 1, 0, 1f);
        }
    }

    /**
     * Posts the game summary to the API. Survival reports the questions actually answered and no
     * score; the opponent's score is sent only in head-to-head games.
     */
    private void sendGameInfo(String result) {
        JsonObject gameInfo = new JsonObject();
        gameInfo.addProperty("type", mGame.getGameType().toShortString());
        gameInfo.addProperty("categoryId", mGame.getCategory().getId());
        gameInfo.addProperty("questionCount", mGame.isSurvival() ? mYou.getCorrectCount() + mYou.getWrongCount() : mGame.getQuestionCount());
        gameInfo.addProperty("correctCount", mYou.getCorrectCount());
        gameInfo.addProperty("wrongCount", mYou.getWrongCount());
        gameInfo.addProperty("score", mGame.isSurvival() ? null : mYou.getScore());
        gameInfo.addProperty("scoreOpponent", (mGame.isMulti() || mGame.isFriends()) ? mOpponent.getScore() : null);
        gameInfo.addProperty("result", result);
        gameInfo.addProperty("isOnline", mGame.isOnline());
        String url = mApiUrl + "/v1/games?deviceId=" + mYou.getDeviceId() + "&token=" + mYou.getToken();

        Ion.with(this)
                .load(url)
                .setJsonObjectBody(gameInfo)
                .asJsonObject();
    }

    /**
     * Loads an interstitial for later use in showAd or endGame; when ads are off, nothing is
     * loaded.
     */
    private void loadInterstitialAd() {
        if (!mDisplayAds) {
            return;
        }
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, getAdsBundle())
                .build();
        InterstitialAd.load(this, getString(R.string.interstitial_ad_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                Log.i(TAG, "Interstitial ad loaded");
                mInterstitialAd = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError e) {
                Log.i(TAG, e.getMessage());
                mInterstitialAd = null;
            }
        });
    }

    /**
     * Keeps an already loaded rewarded ad instead of requesting another.
     */
    private void loadRewardedAd() {
        if (mRewardedAd != null) {
            return;
        }
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, getAdsBundle())
                .build();
        RewardedAd.load(this, getString(R.string.rewarded_ad_id), adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                Log.d(TAG, "Rewarded ad was loaded.");
                mRewardedAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError e) {
                Log.d(TAG, e.getMessage());
                mRewardedAd = null;
            }
        });
    }

    /**
     * Ad request extras. "npa" = "1" asks AdMob for non-personalized ads whenever consent is not
     * PERSONALIZED.
     */
    public Bundle getAdsBundle() {
        Bundle extras = new Bundle();
        if (mConsentStatus != ConsentStatus.PERSONALIZED) {
            extras.putString("npa", "1");
            Log.d(TAG, "Will show non-personalized ads");
        }
        return extras;
    }

    /**
     * Shows a mid-game interstitial only offline, either at the halfway question of a fixed game
     * (5 of 10) or at every tenth survival question while no answer has been wrong. Both callbacks
     * continue with setupNextQuestion(false) and load the next ad.
     */
    private boolean showAd() {
        if (mDisplayAds && mInterstitialAd != null && !mGame.isOnline() && ((!mGame.isSurvival() && mGame.getQuestionNumber() == (mGame.getQuestionCount() / 2)) || (mGame.isSurvival() && mYou.getWrongCount() == 0 && mGame.getQuestionNumber() % 10 == 0))) {
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    Log.d(TAG, "The ad was shown.");
                    mInterstitialAd = null;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when fullscreen content failed to show.
                    Log.d(TAG, "The ad failed to show.");
                    mInterstitialAd = null;
                    setupNextQuestion(false);
                    loadInterstitialAd();
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    Log.d(TAG, "The ad was dismissed.");
                    setupNextQuestion(false);
                    loadInterstitialAd();
                }
            });
            mInterstitialAd.show(this);
            return true;
        }
        return false;
    }

    /**
     * Offers one survival continue, and only after at least 4 correct answers. It returns false
     * when no offer is made, and setupNextQuestion then ends the game. With ads on, an ad must
     * already be loaded.
     */
    private boolean showRewardedVideoDialog() {
        if (!mGame.isSurvival() || mGameResumed || mYou.getCorrectCount() < 4) {
            return false;
        }
        if (mDisplayAds && mRewardedAd == null) {
            return false;
        }

        new AlertDialog.Builder(this)
                .setTitle("Keep Playing?")
                .setMessage("Try this question again and continue your game by watching a video advertisement!")
                .setPositiveButton("Play Video", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With ads off, "Play Video" resumes at once.
                        if (!mDisplayAds) {
                            resumeGame();
                        } else if (mRewardedAd != null) {
                            mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // Called when ad is shown.
                                    Log.d(TAG, "Ad was shown.");
                                    mRewardedAd = null;
                                    mRewardedVideoAdFinished = false;
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    // Called when ad fails to show.
                                    Log.d(TAG, "Ad failed to show.");
                                    endGame("game_over");
                                }

                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Called when ad is dismissed.
                                    Log.d(TAG, "Ad was dismissed.");
                                    // Only a completed reward, set by the earned-reward callback,
                                    // resumes the game; closing the ad early ends it.
                                    if (mRewardedVideoAdFinished)
                                        resumeGame();
                                    else
                                        endGame("game_over");
                                }
                            });
                            mRewardedAd.show(GameActivity.this, new OnUserEarnedRewardListener() {
                                @Override
                                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                    Log.d(TAG, "The user earned the reward.");
                                    mRewardedVideoAdFinished = true;
                                }
                            });
                        } else {
                            endGame("game_over");
                        }
                    }
                })
                .setNeutralButton("Quit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        endGame("game_over");
                    }
                })
                .setCancelable(false)
                .show();
        return true;
    }

    /**
     * Loads the player's all-time wins from the leaderboard into the application object. A cached
     * count of 0 or more means it is already loaded, so it loads only while the count is negative.
     */
    public void setPlayWins() {
        if (((QuizApplication) getApplication()).getPlayWinCount() >= 0)
            return;

        if (!isSignedIn()) {
            return;
        }

        Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this))
                .loadCurrentPlayerLeaderboardScore(getString(R.string.leaderboard_wins), LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC)
                .addOnSuccessListener(this, new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                    @Override
                    public void onSuccess(AnnotatedData<LeaderboardScore> leaderboardScoreAnnotatedData) {
                        if (Utils.isScoreResultValid(leaderboardScoreAnnotatedData)) {
                            ((QuizApplication) getApplication()).setPlayWinCount((int) leaderboardScoreAnnotatedData.get().getRawScore());
                        }
                    }
                });
    }

    /**
     * Connects the socket for heads-up or friends play and registers every server event. Until the
     * game starts, events drive matchmaking or the lobby; afterwards they carry answers,
     * reconnects and the end of the game.
     */
    private void createOnlineGame() {
        mGame.setOnline(true);
        // The lobby views are looked up here because only online modes use them.
        mLobbyMessage = findViewById(R.id.lblLobbyMessage);
        mYouNameLobby = findViewById(R.id.name_you_lobby);
        mOpponentNameLobby = findViewById(R.id.name_opponent_lobby);
        mInviteCodeLabel = findViewById(R.id.lblInviteCode);
        mInviteCodeSubtitleLabel = findViewById(R.id.lblInviteCodeSubtitle);
        mButtonLobby = findViewById(R.id.btnLobby);
        mProgressWheelLobby = findViewById(R.id.progress_wheel_lobby);
        mCardViewLobby = findViewById(R.id.card_view_lobby);
        String name = NamesHelper.cleanName(mYou.getName());
        mYouName.setText(name);
        mYouNameLobby.setText(name);
        setupAvatars(false);

        if (mGame.isFriends()) {
            changeLobbyState(LOBBY_STATE.CONNECTING);
        } else if (mGame.isMulti()) {
            // If matchmaking finds no one in time, opponentNotFoundTask turns this into an offline
            // game.
            mHandler.removeCallbacks(opponentNotFoundTask);
            mHandler.postDelayed(opponentNotFoundTask, Constants.FIND_OPPONENT_MAX_WAIT);
        }

        try {
            IO.Options options = new IO.Options();
            // Automatic reconnection is off and only websocket is used. Reconnects come from
            // onResume, the TRY AGAIN action and emitAnsweredQuestion.
            options.reconnection = false;
            options.transports = new String[]{"websocket"};
            options.upgrade = false;

            mSocket = IO.socket(PrefUtils.getMultiplayerUrl(this), options);
        } catch (URISyntaxException e) {
            showCantConnectMessage(false);
            if (!mGame.isStarted()) {
                changeLobbyState(LOBBY_STATE.DISCONNECTED);
            }
            e.printStackTrace();
            return;
        }

        mButtonLobby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String categoryName;
                // The lobby button's action depends on the lobby state: share the invite, enter a
                // code, or ask the server for questions.
                switch (mLobbyState) {
                    case WAITING_FOR_OTHER:
                        // The invite text uses a fixed category name when the category is "All".
                        if (mGame.getCategory().getName().equals("All")) {
                            categoryName = "Sports";
                        } else {
                            categoryName = mGame.getCategory().getName();
                        }
                        // The short link is built the first time and cached. The share sheet opens
                        // whether or not the link was created, and falls back to the download URL.
                        if (mDynamicLink == null && mInviteCode != null) {
                            final String finalCategoryName = categoryName;
                            FirebaseDynamicLinks.getInstance().createDynamicLink()
                                    .setLink(Uri.parse("https://quizapp.example/invite/?code=" + mInviteCode))
                                    .setDomainUriPrefix(getString(R.string.dynamic_link_url))
                                    .setAndroidParameters(
                                            new DynamicLink.AndroidParameters.Builder("com.nbafanquiz.nbafanquiz")
                                                    .setMinimumVersion(getResources().getInteger(R.integer.android_minimum_version))
                                                    .build())
                                    .setIosParameters(
                                            new DynamicLink.IosParameters.Builder(getString(R.string.ios_app_id))
                                                    .setAppStoreId(getString(R.string.ios_app_store_id))
                                                    .setMinimumVersion(getString(R.string.ios_minimum_version))
                                                    .build())
                                    .setSocialMetaTagParameters(new DynamicLink.SocialMetaTagParameters.Builder()
                                            .setTitle(getString(R.string.app_name) + " Invite")
                                            .setDescription("Want to play me in a quiz about " + categoryName + "?")
                                            .build())
                                    .buildShortDynamicLink()
                                    .addOnCompleteListener(GameActivity.this, new OnCompleteListener<ShortDynamicLink>() {
                                        @Override
                                        public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                                            if (task.isSuccessful() && task.getResult() != null && task.getResult().getShortLink() != null) {
                                                mDynamicLink = task.getResult().getShortLink().toString();
                                            }
                                            showShareIntent(finalCategoryName);
                                        }
                                    });
                        } else if (mInviteCode != null) {
                            showShareIntent(categoryName);
                        }
                        break;
                    case INPUT_INVITE_CODE:
                        showInviteCodeDialog();
                        break;
                    case READY_TO_START:
                        mSocket.emit("get_questions");
                        changeLobbyState(LOBBY_STATE.LOADING_QUESTIONS);
                        break;
                }
            }
        });

        mSocket.on("connect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Before the game starts, a connect begins matchmaking, creates a room, or joins
                // one. After it starts, a connect rejoins the room that is in progress.
                if (!mGame.isStarted()) {
                    if (mGame.isMulti()) {
                        JSONObject object = new JSONObject();
                        try {
                            object.put("deviceId", mYou.getDeviceId());
                            object.put("token", mYou.getToken());
                            object.put("name", mYou.getName());
                            object.put("googlePlayerId", mYou.getGooglePlayerId());
                            object.put("avatar", getAvatarName());
                            object.put("categoryId", mGame.getCategory().getId());
                            object.put("skillRank", mSkillRank);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Matchmaking sends the skill rank with the player's details; the server
                        // answers through questions_received or game_not_started.
                        mSocket.emit("find_opponent", object);
                    } else if (mIsCreator) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                changeLobbyState(LOBBY_STATE.CREATING);
                            }
                        });
                        JSONObject object = new JSONObject();
                        try {
                            object.put("deviceId", mYou.getDeviceId());
                            object.put("token", mYou.getToken());
                            object.put("name", mYou.getName());
                            object.put("googlePlayerId", mYou.getGooglePlayerId());
                            object.put("avatar", getAvatarName());
                            object.put("categoryId", mGame.getCategory().getId());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mSocket.emit("create_game", object, new Ack() {
                            @Override
                            public void call(final Object... args) {
                                // The create_game ack's arguments are: [0] a status, [1] the
                                // invite code or opponent data, and [2] an error. Any error puts
                                // the lobby into DISCONNECTED.
                                if (args[2] != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            changeLobbyState(LOBBY_STATE.DISCONNECTED);
                                        }
                                    });

                                    // On an authentication error, new credentials are fetched and
                                    // stored, but the room is not created again here.
                                    if (((String) args[2]).equals("authentication_error")) {
                                        String googlePlayerId = mGooglePlayer != null ? mGooglePlayer.getPlayerId() : null;
                                        getDevice(googlePlayerId, true, new Runnable() {
                                            @Override
                                            public void run() {
                                                mYou.setDeviceId(PrefUtils.getDeviceId(GameActivity.this));
                                                mYou.setToken(PrefUtils.getToken(GameActivity.this));
                                            }
                                        }, null);
                                    }
                                } else if (args[0] != null) {
                                    final String status = (String) args[0];
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // "waiting" means the room exists with no guest yet.
                                            // "ready" means a guest is already in, so the lobby
                                            // can start.
                                            if (status.equals("waiting")) {
                                                if (args[1] != null) {
                                                    mInviteCode = (String) args[1];
                                                }
                                                changeLobbyState(LOBBY_STATE.WAITING_FOR_OTHER);
                                            } else if (status.equals("ready")) {
                                                JSONObject data = (JSONObject) args[1];
                                                if (data.has("inviteCode")) {
                                                    try {
                                                        mInviteCode = data.getString("inviteCode");
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                if (opponentLoaded(data)) {
                                                    changeLobbyState(LOBBY_STATE.READY_TO_START);
                                                    mOpponent.setConnected(true);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        // A guest without a code is prompted for one; a guest with a code, such as
                        // from an invite link or rematch, joins straight away.
                        if (mInviteCode == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showInviteCodeDialog();
                                    changeLobbyState(LOBBY_STATE.INPUT_INVITE_CODE);
                                }
                            });
                        } else {
                            requestJoinGame();
                        }
                    }
                } else {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("deviceId", mYou.getDeviceId());
                        object.put("token", mYou.getToken());
                        object.put("name", mYou.getName());
                        object.put("googlePlayerId", mYou.getGooglePlayerId());
                        object.put("avatar", getAvatarName());
                        object.put("categoryId", mGame.getCategory().getId());
                        object.put("roomId", mInviteCode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Rejoin ack: [0] the opponent's answer received while away, [1] whether the
                    // opponent is connected, and [2] an error.
                    mSocket.emit("join_game_in_progress", object, new Ack() {
                        @Override
                        public void call(final Object... args) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (args[2] != null) {
                                        // If the room ended after both sides had answered the last
                                        // question, it is a normal finish; otherwise it counts as
                                        // a disconnect.
                                        if (((String) args[2]).equals("game_ended") && mGame.getQuestionNumber() == Constants.QUESTION_COUNT && mYou.getHasAnswered() && mOpponent.getHasAnswered()) {
                                            endGame("game_over");
                                        } else {
                                            endGame("disconnect");
                                        }
                                    } else {
                                        if (args[0] != null) {
                                            mOpponentAnswerJson = (JSONObject) args[0];
                                            opponentAnswerReceived(true);
                                        }
                                        if (args[1] != null)
                                            mOpponent.setConnected((Boolean) args[1]);
                                        // Resends the player's own answer, which may not have
                                        // reached the server before the drop.
                                        emitAnsweredQuestion();
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }).on("join_game_requested", new Emitter.Listener() {

            @Override
            public void call(final Object... args) {
                // Before the creator is prompted, a join request is checked for a valid name and a
                // positive device id; a bad request is dropped.
                if (args[0] != null) {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        String name = data.getString("name");
                        if (!NamesHelper.isValidName(name)) throw new Exception();
                        final int deviceId = data.getInt("deviceId");
                        if (deviceId <= 0) throw new Exception();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
                                builder.setTitle("Join Request");
                                SpannableString message = new SpannableString(getString(R.string.request_join_game_message, NamesHelper.cleanName(name)));
                                message.setSpan(new StyleSpan(Typeface.ITALIC), 0, name.length(), 0);
                                builder.setMessage(message);
                                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mSocket.emit("request_join_game_accepted", deviceId, new Ack() {
                                            @Override
                                            public void call(Object... args) {
                                                // The accept ack puts an error in [1] and the
                                                // guest's data in [0].
                                                if (args[1] != null) {
                                                    Snackbar.make(findViewById(R.id.layoutContainer), "Opponent could not join the game.", Snackbar.LENGTH_LONG).show();
                                                } else if (args[0] != null) {
                                                    final JSONObject data = (JSONObject) args[0];
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (opponentLoaded(data)) {
                                                                changeLobbyState(LOBBY_STATE.READY_TO_START);
                                                                mOpponent.setConnected(true);
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mSocket.emit("request_join_game_rejected", deviceId);
                                    }
                                });
                                builder.setCancelable(false);
                                builder.show();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).on("opponent_joined", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                if (args[0] != null) {
                    final JSONObject data = (JSONObject) args[0];
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The creator becomes ready to start; a guest waits for the creator to
                            // start.
                            if (opponentLoaded(data)) {
                                changeLobbyState(mIsCreator ? LOBBY_STATE.READY_TO_START : LOBBY_STATE.WAITING_FOR_START);
                                mOpponent.setConnected(true);
                            }
                            // A room whose category this app does not know is abandoned: the
                            // socket is closed and the code is dropped.
                            if (data.has("categoryId")) {
                                try {
                                    if (Category.getCategory(data.getInt("categoryId")) == null) {
                                        mSocket.disconnect();
                                        mInviteCode = null;
                                    } else {
                                        setCategory(data.getInt("categoryId"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        }).on("request_join_game_rejected", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A rejection matters only while waiting for acceptance; the lobby then
                        // returns to code entry.
                        if (mLobbyState == LOBBY_STATE.WAITING_FOR_ACCEPT) {
                            Snackbar.make(findViewById(R.id.layoutContainer), "Request to join the game has been denied.", Snackbar.LENGTH_LONG).show();
                            changeLobbyState(LOBBY_STATE.INPUT_INVITE_CODE);
                            mInviteCode = null;
                        }
                    }
                });
            }
        }).on("questions_received", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                // Ignored after an offline fallback, such as a late match after the matchmaking
                // timeout.
                if (!mGame.isOnline()) {
                    return;
                }
                if (mGame.isMulti()) {
                    mHandler.removeCallbacks(opponentNotFoundTask);
                }
                if (args[0] != null) {
                    String response = args[0].toString();
                    // Parsed with Gson, because questionsReceived takes a Gson array, as in the
                    // HTTP path.
                    JsonParser parser = new JsonParser();
                    final JsonArray questions = (JsonArray) parser.parse(response);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            questionsReceived(questions);
                        }
                    });
                }
                // The optional second argument carries the room id, used for rejoining, and the
                // opponent's details.
                if (args.length > 1 && args[1] != null) {
                    final JSONObject data = (JSONObject) args[1];
                    if (data.has("roomId")) {
                        try {
                            mInviteCode = data.getString("roomId");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (opponentLoaded(data)) {
                                mOpponent.setConnected(true);
                            }
                        }
                    });
                }
            }
        }).on("game_started", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (!mGame.isOnline()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The server has confirmed the start, so the countdown runs now, and the
                        // friends lobby fades out first.
                        mOpponent.setConnected(true);
                        mGame.setReadyToStart(true);
                        mLoading.setVisibility(View.VISIBLE);
                        if (mGame.isFriends()) {
                            mLobby.animate().alpha(0).setDuration(500).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    mLobby.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                        counterTask.run();
                    }
                });
            }
        }).on("game_not_started", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (!mGame.isOnline()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // In friends games the lobby goes back to ready so the creator can retry.
                        // In heads-up games the game falls back to a simulated opponent.
                        if (mGame.isFriends()) {
                            if (mLobbyState == LOBBY_STATE.LOADING_QUESTIONS) {
                                changeLobbyState(LOBBY_STATE.READY_TO_START);
                            }
                            String message;
                            if (args[0] != null && ((String) args[0]).equals("room_not_full")) {
                                message = "Game could not be started.";
                            } else {
                                message = "Questions could not be loaded.";
                            }
                            Snackbar.make(findViewById(R.id.layoutContainer), message, Snackbar.LENGTH_LONG).show();
                        } else if (mGame.isMulti()) {
                            mOpponent = null;
                            opponentNotFoundTask.run();
                        }
                    }
                });
            }
        }).on("opponent_answered", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (args[0] != null) {
                            mOpponent.setConnected(true);
                            if (mWaitingForOpponentDialog != null) {
                                mWaitingForOpponentDialog.dismiss();
                            }
                            mOpponentAnswerJson = (JSONObject) args[0];
                            // A live event can refer to the next question, so it is checked with
                            // currentQuestion false.
                            opponentAnswerReceived(false);
                        }
                    }
                });
            }
        }).on("request_answer", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The server asks for the player's answer again, and the stored one is resent if
                // it is still unacked.
                emitAnsweredQuestion();
            }
        }).on("opponent_joined_game_in_progress", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                if (mOpponent == null) {
                    return;
                }
                mOpponent.setConnected(true);
                if (mWaitingForOpponentDialog != null) {
                    mWaitingForOpponentDialog.dismiss();
                }
                // If both sides had already answered when the opponent dropped, the move to the
                // next question is scheduled again.
                if (mYou.getHasAnswered() && mOpponent.getHasAnswered()) {
                    mHandler.postDelayed(nextQuestionTask, Constants.SWITCH_QUESTION_DELAY_MULTI);
                }
            }
        }).on("opponent_disconnected", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mOpponent != null) {
                            mOpponent.setConnected(false);
                        }
                        // In a lobby that has not started, the creator goes back to waiting for a
                        // guest. A guest waits for the creator, unless the guest is still waiting
                        // for acceptance.
                        if (!mGame.isStarted() && mGame.isFriends()) {
                            if (mIsCreator) {
                                changeLobbyState(LOBBY_STATE.WAITING_FOR_OTHER);
                            } else {
                                if (mLobbyState != LOBBY_STATE.WAITING_FOR_ACCEPT) {
                                    changeLobbyState(LOBBY_STATE.WAITING_FOR_CREATOR);
                                }
                            }
                        }
                    }
                });
            }
        }).on("game_ended", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mGame.isStarted()) {
                            return;
                        }
                        // Only the first end counts; endGame has already run if a reason is
                        // stored.
                        if (mGameEndReason == null) {
                            String reason;
                            if (args[0] != null) {
                                reason = (String) args[0];
                            } else {
                                reason = "disconnect";
                            }
                            endGame(reason);
                        }
                    }
                });
            }
        }).on("connecting", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (mVisible) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!mGame.isStarted() && mGame.isFriends()) {
                                changeLobbyState(LOBBY_STATE.CONNECTING);
                            }
                        }
                    });
                }
            }
        }).on("disconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The three connection-error events share this handling. Hidden or offline
                        // screens ignore them, matchmaking relies on its timeout, and a friends
                        // lobby shows DISCONNECTED before the retry message.
                        if (!mVisible || !mGame.isOnline()) {
                            return;
                        }
                        if (!mGame.isStarted()) {
                            if (mGame.isMulti()) {
                                return;
                            } else if (mGame.isFriends()) {
                                changeLobbyState(LOBBY_STATE.DISCONNECTED);
                            }
                        }
                        showCantConnectMessage(true);
                    }
                });
            }
        }).on("connect_error", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mVisible || !mGame.isOnline()) {
                            return;
                        }
                        if (!mGame.isStarted()) {
                            if (mGame.isMulti()) {
                                return;
                            } else if (mGame.isFriends()) {
                                changeLobbyState(LOBBY_STATE.DISCONNECTED);
                            }
                        }
                        showCantConnectMessage(true);
                    }
                });
            }
        }).on("connect_timeout", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mVisible || !mGame.isOnline()) {
                            return;
                        }
                        if (!mGame.isStarted()) {
                            if (mGame.isMulti()) {
                                return;
                            } else if (mGame.isFriends()) {
                                changeLobbyState(LOBBY_STATE.DISCONNECTED);
                            }
                        }
                        showCantConnectMessage(true);
                    }
                });

            }
        });

        // Every listener is registered before connecting, so the connect event cannot be missed.
        mSocket.connect();
    }

    /**
     * Avatar name sent to the server: null when the Play Games icon is used, otherwise the
     * drawable's entry name with "avatar_" removed. opponentLoaded reverses this by adding the
     * prefix back.
     */
    private String getAvatarName() {
        if (mGooglePlayer != null && mGooglePlayer.hasIconImage()) {
            return null;
        }
        return getResources().getResourceEntryName(mYou.getAvatarResourceId()).replace("avatar_", "");
    }

    /**
     * Asks for a four-character code made of letters and digits, shown in capitals, and then tries
     * to join.
     */
    private void showInviteCodeDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Invite Code:");
        FrameLayout container = new FrameLayout(this);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setSingleLine();
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Any pasted or typed chunk that contains a character other than a letter or digit
                // is rejected whole.
                for (int i = start; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4), new InputFilter.AllCaps(), filter});
        if (mInviteCode != null) {
            input.setText(mInviteCode);
        } else {
            input.setSelection(input.getText().length());
        }
        input.setSelectAllOnFocus(true);
        input.requestFocus();
        final int MARGIN = (int) Utils.convertDpToPixel(24, this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = MARGIN;
        params.rightMargin = MARGIN;
        input.setLayoutParams(params);
        container.addView(input);
        builder.setView(container);
        builder.setPositiveButton("Join", null);

        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
        // The button's listener is set after show() because getButton returns the button only once
        // the dialog is shown. The code is checked again before joining.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInviteCode = input.getText().toString().trim().toUpperCase();
                if (mInviteCode.length() == 4 && mInviteCode.matches("[a-zA-Z0-9]*")) {
                    requestJoinGame();
                } else {
                    Snackbar.make(findViewById(R.id.layoutContainer), "Invalid invite code.", Snackbar.LENGTH_LONG).show();
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Asks to join the room named by mInviteCode, and shows WAITING_FOR_ACCEPT while the server
     * answers.
     */
    private void requestJoinGame() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                changeLobbyState(LOBBY_STATE.WAITING_FOR_ACCEPT);
            }
        });
        JSONObject object = new JSONObject();
        try {
            object.put("deviceId", mYou.getDeviceId());
            object.put("token", mYou.getToken());
            object.put("name", mYou.getName());
            object.put("googlePlayerId", mYou.getGooglePlayerId());
            object.put("avatar", getAvatarName());
            object.put("roomId", mInviteCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSocket.emit("request_join_game", object, new Ack() {
            @Override
            public void call(final Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each error code becomes a message, and the lobby returns to code entry.
                        // An authentication error also renews the stored credentials.
                        if (args[2] != null) {
                            String message;
                            switch ((String) args[2]) {
                                case "waiting_room_full":
                                    message = "Lobby is full.";
                                    break;
                                case "game_in_progress":
                                    message = "Game already in progress.";
                                    break;
                                case "data_error":
                                    message = "Something went wrong, please try again later.";
                                    break;
                                case "authentication_error": {
                                    String googlePlayerId = mGooglePlayer != null ? mGooglePlayer.getPlayerId() : null;
                                    getDevice(googlePlayerId, true, new Runnable() {
                                        @Override
                                        public void run() {
                                            mYou.setDeviceId(PrefUtils.getDeviceId(GameActivity.this));
                                            mYou.setToken(PrefUtils.getToken(GameActivity.this));
                                        }
                                    }, null);
                                    message = "Something went wrong, please try again.";
                                    break;
                                }
                                default:
                                    message = "Game doesn't exist.";
                                    break;
                            }
                            Snackbar.make(findViewById(R.id.layoutContainer), message, Snackbar.LENGTH_LONG).show();
                            changeLobbyState(LOBBY_STATE.INPUT_INVITE_CODE);
                            return;
                        }
                        if (args[0] != null) {
                            String status = (String) args[0];
                            JSONObject data = null;
                            if (args[1] != null) {
                                data = (JSONObject) args[1];
                            }
                            if (data != null && data.has("categoryId")) {
                                try {
                                    if (Category.getCategory(data.getInt("categoryId")) == null) {
                                        mSocket.disconnect();
                                        mInviteCode = null;
                                    } else {
                                        setCategory(data.getInt("categoryId"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The server's status can make this device the creator. That happens
                            // with "waiting_for_other" and "ready_creator", so mIsCreator is set
                            // from the reply and not kept from before.
                            if (status.equals("waiting_for_accept")) {
                                mIsCreator = false;
                                changeLobbyState(LOBBY_STATE.WAITING_FOR_ACCEPT);
                            } else if (status.equals("waiting_for_creator")) {
                                mIsCreator = false;
                                changeLobbyState(LOBBY_STATE.WAITING_FOR_CREATOR);
                            } else if (status.equals("ready_other")) {
                                mIsCreator = false;
                                if (opponentLoaded(data)) {
                                    changeLobbyState(LOBBY_STATE.WAITING_FOR_START);
                                    mOpponent.setConnected(true);
                                }
                            } else if (status.equals("waiting_for_other")) {
                                mIsCreator = true;
                                if (data != null && data.has("inviteCode")) {
                                    try {
                                        mInviteCode = data.getString("inviteCode");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                changeLobbyState(LOBBY_STATE.WAITING_FOR_OTHER);
                            } else if (status.equals("ready_creator")) {
                                mIsCreator = true;
                                if (opponentLoaded(data)) {
                                    changeLobbyState(LOBBY_STATE.READY_TO_START);
                                    mOpponent.setConnected(true);
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Shares the invite text with the dynamic link, or the download link when no dynamic link
     * exists, through the system chooser.
     */
    private void showShareIntent(String category) {
        String urlToShare = mDynamicLink;
        if (urlToShare == null) {
            urlToShare = getString(R.string.dynamic_link_download_url);
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Want to play me in a quiz about " + category + "? Download " + getString(R.string.app_name) + ", then join my game using invite code " + mInviteCode + ". " + urlToShare);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, null));
    }

    /**
     * Applies a lobby state to the lobby views. It does nothing if the state is unchanged or once
     * the game has started. The card fades in only from fully hidden, so repeated states do not
     * restart the fade.
     */
    private void changeLobbyState(LOBBY_STATE state) {
        if (mLobbyState == state) {
            return;
        }
        if (mGame.isStarted()) {
            return;
        }
        mLobbyState = state;
        switch (mLobbyState) {
            case CONNECTING:
                mLobbyMessage.setText("Connecting to server...");
                mInviteCodeLabel.setVisibility(View.INVISIBLE);
                mInviteCodeSubtitleLabel.setVisibility(View.INVISIBLE);
                mButtonLobby.setVisibility(View.INVISIBLE);
                mProgressWheelLobby.setVisibility(View.VISIBLE);
                mAvatarImageOpponentLobby.setVisibility(View.INVISIBLE);
                mOpponentNameLobby.setText("Waiting...");
                TextViewCompat.setTextAppearance(mOpponentNameLobby, R.style.TextStyleLight);
                mCardViewLobby.animate().cancel();
                mCardViewLobby.setAlpha(0);
                if (mProgressWheelLobby.isSpinning())
                    mProgressWheelLobby.stopSpinning();
                break;
            case DISCONNECTED:
                mLobbyMessage.setText("Can't connect to server.");
                mInviteCodeLabel.setVisibility(View.INVISIBLE);
                mInviteCodeSubtitleLabel.setVisibility(View.INVISIBLE);
                mButtonLobby.setVisibility(View.INVISIBLE);
                mProgressWheelLobby.setVisibility(View.INVISIBLE);
                mAvatarImageOpponentLobby.setVisibility(View.INVISIBLE);
                mCardViewLobby.animate().cancel();
                mCardViewLobby.setAlpha(0);
                if (mProgressWheelLobby.isSpinning())
                    mProgressWheelLobby.stopSpinning();
                break;
            case CREATING:
                mLobbyMessage.setText("Generating invite code...");
                mInviteCodeLabel.setVisibility(View.INVISIBLE);
                mInviteCodeSubtitleLabel.setVisibility(View.INVISIBLE);
                mButtonLobby.setVisibility(View.INVISIBLE);
                mProgressWheelLobby.setVisibility(View.VISIBLE);
                if (!mProgressWheelLobby.isSpinning())
                    mProgressWheelLobby.spin();
                mAvatarImageOpponentLobby.setVisibility(View.INVISIBLE);
                mOpponentNameLobby.setText("Waiting...");
                TextViewCompat.setTextAppearance(mOpponentNameLobby, R.style.TextStyleLight);
                if (mCardViewLobby.getAlpha() == 0)
                    mCardViewLobby.animate().alpha(1).setDuration(400);
                break;
            case WAITING_FOR_OTHER:
                mLobbyMessage.setText("Waiting for someone to join...");
                mInviteCodeLabel.setText(mInviteCode);
                mInviteCodeLabel.setVisibility(View.VISIBLE);
                mInviteCodeSubtitleLabel.setVisibility(View.VISIBLE);
                mButtonLobby.setText("Share Invite Code");
                mButtonLobby.setVisibility(View.VISIBLE);
                mProgressWheelLobby.setVisibility(View.VISIBLE);
                if (!mProgressWheelLobby.isSpinning())
                    mProgressWheelLobby.spin();
                mAvatarImageOpponentLobby.setVisibility(View.INVISIBLE);
                mOpponentNameLobby.setText("Waiting...");
                TextViewCompat.setTextAppearance(mOpponentNameLobby, R.style.TextStyleLight);
                if (mCardViewLobby.getAlpha() == 0)
                    mCardViewLobby.animate().alpha(1).setDuration(400);
                break;
            case INPUT_INVITE_CODE:
                mLobbyMessage.setText("Enter an invite code to join a game!");
                mInviteCodeLabel.setVisibility(View.INVISIBLE);
                mInviteCodeSubtitleLabel.setVisibility(View.INVISIBLE);
                mButtonLobby.setText("Enter Invite Code");
                mButtonLobby.setVisibility(View.VISIBLE);
                mCardViewLobby.animate().cancel();
                mCardViewLobby.setAlpha(0);
                if (mProgressWheelLobby.isSpinning())
                    mProgressWheelLobby.stopSpinning();
                break;
            case READY_TO_START:
                mLobbyMessage.setText("Start the game when you're ready!");
                mInviteCodeLabel.setText("READY");
                mInviteCodeLabel.setVisibility(View.VISIBLE);
                mInviteCodeSubtitleLabel.setVisibility(View.INVISIBLE);
                mButtonLobby.setText("Start Game");
                mButtonLobby.setVisibility(View.VISIBLE);
                mProgressWheelLobby.setVisibility(View.INVISIBLE);
                if (mProgressWheelLobby.isSpinning())
                    mProgressWheelLobby.stopSpinning();
                if (mCardViewLobby.getAlpha() == 0)
                    mCardViewLobby.animate().alpha(1).setDuration(400);
                break;
            case LOADING_QUESTIONS:
                mLobbyMessage.setText("Loading questions...");
                mInviteCodeLabel.setText("STARTING");
                mInviteCodeLabel.setVisibility(View.VISIBLE);
                mInviteCodeSubtitleLabel.setVisibility(View.INVISIBLE);
                mButtonLobby.setVisibility(View.INVISIBLE);
                mProgressWheelLobby.setVisibility(View.INVISIBLE);
                if (mProgressWheelLobby.isSpinning())
                    mProgressWheelLobby.stopSpinning();
                if (mCardViewLobby.getAlpha() == 0)
                    mCardViewLobby.animate().alpha(1).setDuration(400);
                break;
            case WAITING_FOR_ACCEPT:
                mLobbyMessage.setText("Waiting for the game creator to let you in...");
                mInviteCodeLabel.setVisibility(View.INVISIBLE);
                mInviteCodeSubtitleLabel.setVisibility(View.INVISIBLE);
                mButtonLobby.setVisibility(View.INVISIBLE);
                mProgressWheelLobby.setVisibility(View.VISIBLE);
                if (!mProgressWheelLobby.isSpinning())
                    mProgressWheelLobby.spin();
                mAvatarImageOpponentLobby.setVisibility(View.INVISIBLE);
                mOpponentNameLobby.setText("Waiting...");
                TextViewCompat.setTextAppearance(mOpponentNameLobby, R.style.TextStyleLight);
                if (mCardViewLobby.getAlpha() == 0)
                    mCardViewLobby.animate().alpha(1).setDuration(400);
                break;
            case WAITING_FOR_CREATOR:
                mLobbyMessage.setText("Waiting for the game creator to join...");
                mInviteCodeLabel.setVisibility(View.INVISIBLE);
                mInviteCodeSubtitleLabel.setVisibility(View.INVISIBLE);
                mButtonLobby.setVisibility(View.INVISIBLE);
                mProgressWheelLobby.setVisibility(View.VISIBLE);
                if (!mProgressWheelLobby.isSpinning())
                    mProgressWheelLobby.spin();
                mAvatarImageOpponentLobby.setVisibility(View.INVISIBLE);
                mOpponentNameLobby.setText("Waiting...");
                TextViewCompat.setTextAppearance(mOpponentNameLobby, R.style.TextStyleLight);
                if (mCardViewLobby.getAlpha() == 0)
                    mCardViewLobby.animate().alpha(1).setDuration(400);
                break;
            case WAITING_FOR_START:
                mLobbyMessage.setText("Waiting for the creator to start the game...");
                mInviteCodeLabel.setText("READY");
                mInviteCodeLabel.setVisibility(View.VISIBLE);
                mInviteCodeSubtitleLabel.setVisibility(View.INVISIBLE);
                mButtonLobby.setVisibility(View.INVISIBLE);
                mProgressWheelLobby.setVisibility(View.INVISIBLE);
                if (mProgressWheelLobby.isSpinning())
                    mProgressWheelLobby.stopSpinning();
                if (mCardViewLobby.getAlpha() == 0)
                    mCardViewLobby.animate().alpha(1).setDuration(400);
        }
    }

    /**
     * Builds mOpponent from server data. An invalid or missing name becomes "Unknown", and an
     * unknown avatar becomes the default drawable. It returns false if reading the data throws,
     * and callers then leave the lobby state unchanged.
     */
    private boolean opponentLoaded(JSONObject data) {
        try {
            String name = "Unknown";
            if (data.has("name")) {
                String opponentName = data.getString("name");
                if (NamesHelper.isValidName(opponentName)) {
                    name = opponentName;
                }
            }
            int deviceId = -1;
            if (data.has("deviceId")) {
                deviceId = data.getInt("deviceId");
            }
            String opponentGoogleId = null;
            if (data.has("googlePlayerId"))
                opponentGoogleId = data.getString("googlePlayerId");
            String avatar = null;
            if (data.has("avatar"))
                avatar = data.getString("avatar");
            int avatarResourceId = -1;
            if (avatar != null && !avatar.isEmpty()) {
                String avatarName = "avatar_" + avatar;
                try {
                    avatarResourceId = getResources().getIdentifier(avatarName, "drawable", getPackageName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // getIdentifier returns 0 when no such drawable exists
            if (avatarResourceId <= 0) {
                avatarResourceId = R.drawable.avatar_default;
            }
            mOpponent = new Opponent(name, deviceId, opponentGoogleId, avatarResourceId);
            name = NamesHelper.cleanName(name);
            mOpponentName.setText(name);
            mOpponentLoadingName.setText(name);
            setupAvatars(true);
            if (mGame.isFriends()) {
                mOpponentNameLobby.setText(name);
                TextViewCompat.setTextAppearance(mOpponentNameLobby, R.style.TextStyleNormal);
                mProgressWheelLobby.stopSpinning();
                mProgressWheelLobby.setVisibility(View.INVISIBLE);
                mAvatarImageOpponentLobby.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Sends the stored answer and keeps it until the server acks it. If the socket is down it only
     * reconnects, and the rejoin ack in the connect handler calls this method again.
     */
    private void emitAnsweredQuestion() {
        if (mYouAnswerJson == null) return;
        if (!mSocket.connected()) {
            mSocket.connect();
            return;
        }
        final JSONObject sentAnswerJson = mYouAnswerJson;
        mSocket.emit("answer_question", mYouAnswerJson, new Ack() {

            @Override
            public void call(Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the answer that was actually sent is cleared, so an ack for an
                        // older answer cannot drop a newer one.
                        if (mYouAnswerJson == sentAnswerJson)
                            mYouAnswerJson = null;
                    }
                });
            }
        });
    }

    /**
     * Applies a buffered opponent answer once a question is open and the opponent has not yet
     * answered. With currentQuestion, an answer for another question is left buffered.
     */
    private void opponentAnswerReceived(boolean currentQuestion) {
        if (mGame.isExpectingAnswer() && mOpponent != null && !mOpponent.getHasAnswered()) {
            if (mOpponentAnswerJson != null && mOpponentAnswerJson.has("questionIndex") && mOpponentAnswerJson.has("answeredId") && mOpponentAnswerJson.has("questionScore")) {
                mHandler.removeCallbacks(opponentNoAnswerTask);
                if (mWaitingForOpponentDialog != null) {
                    mWaitingForOpponentDialog.dismiss();
                }

                try {
                    int answeredQuestionIndex = mOpponentAnswerJson.getInt("questionIndex");
                    if (currentQuestion) {
                        if (answeredQuestionIndex != mGame.getCurrentQuestionIndex()) {
                            return;
                        }
                    } else {
                        //Opponent answered next question before current question timer finished
                        if (answeredQuestionIndex == mGame.getCurrentQuestionIndex() + 1) {
                            if (mYou.getHasAnswered() && mOpponent.getHasAnswered()) {
                                mHandler.postDelayed(nextQuestionTask, Constants.SWITCH_QUESTION_DELAY_MULTI);
                            }
                            return;
                        } else if (answeredQuestionIndex != mGame.getCurrentQuestionIndex()) {
                            endGame("disconnect");
                            return;
                        }
                    }
                    int answeredAnswerId = mOpponentAnswerJson.getInt("answeredId");
                    int questionScore = mOpponentAnswerJson.getInt("questionScore");
                    // Scores outside 0 to 15, the range that getQuestionScore produces, are
                    // treated as 0.
                    if (questionScore < 0 || questionScore > 15) {
                        questionScore = 0;
                    }
                    // 999 stays if the answer id matches no slot, for example -1 for a timeout; it
                    // is then counted as wrong and shown on no slot.
                    int opponentAnswerIndex = 999;
                    for (int i = 0; i < mGame.getCurrentQuestion().getAnswers().length; i++) {
                        if (mGame.getCurrentQuestion().getAnswers()[i].getAnswerId() == answeredAnswerId) {
                            opponentAnswerIndex = i;
                            break;
                        }
                    }
                    opponentAnswerSelected(opponentAnswerIndex, questionScore);
                    mOpponentAnswerJson = null;
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the toolbar shows no menu.
        return true;
    }
}
