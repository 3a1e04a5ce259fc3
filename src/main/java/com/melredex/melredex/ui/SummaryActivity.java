/*
 * Shows the end-of-game screen for a quiz: the score breakdown, a win or loss row against an
 * opponent, a review of each question, an optional native ad, and a highscore table kept on a
 * server. onCreate binds the views and reads the game, player and opponent from the intent extras.
 * It then loads the stored local best, wires the review and highscore lists, fills the labels for
 * the game type and finally calls displayActions. displayActions sets the result row and the
 * personal-best prompts, and runs the Play Games achievement and leaderboard work once through a
 * flag. It then either posts the score to the highscores endpoint or only fetches the table. Every
 * highscore request fills mHighscoresList, which HighscoresAdapter shares, and pending Ion
 * requests are cancelled in onStop.
 */
package com.melredex.melredex.ui;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.makeramen.roundedimageview.RoundedImageView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.melredex.melredex.R;
import com.melredex.melredex.model.Category;
import com.melredex.melredex.model.Constants;
import com.melredex.melredex.model.Game;
import com.melredex.melredex.model.Opponent;
import com.melredex.melredex.model.Question;
import com.melredex.melredex.utils.NamesHelper;
import com.melredex.melredex.utils.PrefUtils;
import com.melredex.melredex.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Implements RematchDialog.RematchListener so the dialog opened by requestRematch reports back
 * through onFinishRematchRequest; the screen switches between a single-player breakdown and a
 * two-column player-versus-opponent table depending on the game type.
 */
public class SummaryActivity extends ToolbarActivity implements RematchDialog.RematchListener {

	//Views
	private TextView mQuestionCountLabel;
	private TextView mCorrectCountLabel;
	private TextView mBaseScoreLabel;
	private TextView mTimeBonusLabel;
	private TextView mFinalScoreLabel;
	private TextView mFinalScoreSub;
	private TextView mYouLabel;
	private TextView mOpponentLabel;
	private TextView mYouCorrectLabel;
	private TextView mOpponentCorrectLabel;
	private TextView mYouScoreLabel;
	private TextView mOpponentScoreLabel;
	private TextView mYouBonusLabel;
	private TextView mOpponentBonusLabel;
	private TextView mYouFinalScoreLabel;
	private TextView mOpponentFinalScoreLabel;
	private RoundedImageView mAvatarImageYou;
	private RoundedImageView mAvatarImageOpponent;
	private LinearLayout mLayoutSingle1;
	private RelativeLayout mLayoutSingle2;
	private TableLayout mLayoutMulti;
	private TableRow mRowResultMulti;
	private TextView mResultYou;
	private TextView mResultOpponent;
	private TextView mResultTie;
	private CardView mLayoutReview;
	private LinearLayout mLayoutReviewInner;
	private CardView mLayoutAd;
	private FancyButton mBtnShowQuestions;
	private TextView mYourScore;
	private TextView mRank;
	private TextView mHighscoresNotLoadedMessage;
	private ProgressWheel mWheelHighscores;
	private FancyButton mBtnLoadMoreHighscores;
	private FancyButton mBtnSubmitHighscore;
	private CardView mLayoutHighscores;
	private LinearLayout mLayoutHighscoresInner;
	private RecyclerView mRecyclerViewReview;
	private RecyclerView mRecyclerViewHighscores;
	/**
	 * Backs the highscore RecyclerView and wraps mHighscoresList itself, so the network callbacks
	 * change that list and then notify this adapter rather than handing it new data.
	 */
	private HighscoresAdapter mHighscoresAdapter;
	private ReviewAdapter mReviewAdapter;
	private LinearLayout mLayoutGamesButtons;
	private RelativeLayout mLayoutSummaryActions;
	private FancyButton mBtnSecondary;

	//Data
	private com.melredex.melredex.model.Player mYou;
	private Opponent mOpponent;
	private Game mGame;
	private int mQuestionCount;
	private Category mCategory;
	/**
	 * Ordinal of the opponent's difficulty enum, passed on to RematchDialog; it stays 0 when the
	 * opponent carries no difficulty.
	 */
	private int mOpponentDifficulty = 0;
	private String mInviteCode;
	private boolean mIsCreator;
	/**
	 * Created in setupHighscores and shared by reference with mHighscoresAdapter; first-page loads
	 * clear it, load-more appends to it, and its size is the offset of the next page.
	 */
	private List<Highscore> mHighscoresList;
	private ArrayList<ValueAnimator> mValueAnimators;
	private int mDeviceId;
	private String mToken;
	private String mApiUrl;
	/**
	 * Stored local best for this category: the survival streak for survival games, the score
	 * otherwise; -1 until loadCurrentHighScore assigns it.
	 */
	private long mCurrentHighscoreLocal = -1L;
	/**
	 * Set once a personal best has been announced, either by the local check in displayActions or
	 * by an all-time leaderboard result, and read by showHighscores to hold back its own 'New High
	 * Score!' prompt.
	 */
	private boolean mPersonalBest;
	/**
	 * Guards handlePlayGamesStuff so achievements, local best writes and leaderboard submissions
	 * happen at most once per activity instance, however many times displayActions runs.
	 */
	private boolean mPlayGamesHandled = false;
	/**
	 * The native ad currently bound to the template view; it is destroyed when a newer ad replaces
	 * it and in onDestroy.
	 */
	private NativeAd mNativeAd;

	/**
	 * Play Games players cached on the application object; either may be null. Their icon images
	 * are preferred over bundled avatars in setAvatars, and a non-null mPlayer also enables
	 * automatic highscore submission under its display name.
	 */
	Player mPlayer;
	Player mOpponentPlayer;
	private Menu mMenu;
	/**
	 * Consent status read once in onCreate; any value other than PERSONALIZED makes getAdsBundle
	 * ask for non-personalized ads.
	 */
	private ConsentStatus mConsentStatus;
	private boolean mDisplayAds;


	@Override
	public void onCreate(Bundle icicle){
		// Applied before the layout is inflated, and only when the boolean resource for the
		// current configuration asks for portrait.
		if (getResources().getBoolean(R.bool.portrait_only)) setRequestedOrientation(
			ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(icicle);
		setContentView(R.layout.activity_summary);
		initializeToolbar(false);
		showCloseButton();
		setTitle(getString(R.string.game_summary_title));

		//Get views
		mQuestionCountLabel = findViewById(R.id.questionCount);
		ImageView categoryImage = findViewById(R.id.categoryImage);
		RelativeLayout gameTypeLayout = findViewById(R.id.gameType);
		ImageView gameTypeImage = findViewById(R.id.gameTypeImage);
		TextView categorySubLabel = findViewById(R.id.categorySub);
		TextView gameTypeLabel = findViewById(R.id.gameTypeLabel);
		mCorrectCountLabel = findViewById(R.id.correctCount);
		mBaseScoreLabel = findViewById(R.id.baseScore);
		mTimeBonusLabel = findViewById(R.id.timeBonus);
		mFinalScoreLabel = findViewById(R.id.finalScore);
		mFinalScoreSub = findViewById(R.id.finalScoreLabel);
		mLayoutSingle1 = findViewById(R.id.layoutSummarySingle1);
		mLayoutSingle2 = findViewById(R.id.layoutSummarySingle2);
		mLayoutMulti = findViewById(R.id.layoutSummaryMulti);
		mRowResultMulti = findViewById(R.id.rowResultMulti);
		mResultYou = findViewById(R.id.lblResultYou);
		mResultOpponent = findViewById(R.id.lblResultOpponent);
		mResultTie = findViewById(R.id.lblResultTie);
		mLayoutReview = findViewById(R.id.layout_review);
		mLayoutReviewInner = findViewById(R.id.layout_review_inner);
		mBtnShowQuestions = findViewById(R.id.btnShowQuestions);
		mLayoutAd = findViewById(R.id.layout_ad);
		mYourScore = findViewById(R.id.yourScore);
		mRank = findViewById(R.id.rank);
		mBtnSubmitHighscore = findViewById(R.id.btnSubmitHighscore);
		mBtnLoadMoreHighscores = findViewById(R.id.btnLoadMoreHighscores);
		mWheelHighscores = findViewById(R.id.progress_wheel_highscores);
		mHighscoresNotLoadedMessage = findViewById(R.id.highscores_not_loaded_message);
		mLayoutHighscores = findViewById(R.id.layout_highscores);
		mLayoutHighscoresInner = findViewById(R.id.layout_highscores_inner);
		mLayoutGamesButtons = findViewById(R.id.layoutGamesButtons);
		FancyButton btnAchievements = findViewById(R.id.btnAchievements);
		FancyButton btnLeaderboards = findViewById(R.id.btnLeaderboards);

		//Set colors
		setColor(mQuestionCountLabel, "#fb8c00");
		// setColor mutates each background before tinting it, so these colours stay on these views
		// and do not reach others built from the same drawable resource.
		setColor(gameTypeLayout, "#3949ab");
		setColor(mCorrectCountLabel, "#43A047");
		setColor(mBaseScoreLabel, "#6d4c41");
		setColor(mTimeBonusLabel, "#006064");

		mYouLabel = findViewById(R.id.lblYou);
		mOpponentLabel = findViewById(R.id.lblOpponent);
		mYouCorrectLabel = findViewById(R.id.lblYouCorrect);
		mOpponentCorrectLabel = findViewById(R.id.lblOpponentCorrect);
		mYouScoreLabel = findViewById(R.id.lblYouScore);
		mOpponentScoreLabel = findViewById(R.id.lblOpponentScore);
		mYouBonusLabel = findViewById(R.id.lblYouBonus);
		mOpponentBonusLabel = findViewById(R.id.lblOpponentBonus);
		mYouFinalScoreLabel = findViewById(R.id.lblYouFinalScore);
		mOpponentFinalScoreLabel = findViewById(R.id.lblOpponentFinalScore);

		mLayoutSummaryActions = findViewById(R.id.layoutSummaryActions);
		FancyButton btnDone = findViewById(R.id.btnDone);
		mBtnSecondary = findViewById(R.id.btnSecondary);

		mValueAnimators = new ArrayList<ValueAnimator>();
		mPersonalBest = false;

		mPlayer = ((QuizApplication) getApplication()).getPlayer();
		mOpponentPlayer = ((QuizApplication) getApplication()).getOpponentPlayer();

		mYou = new com.melredex.melredex.model.Player();
		mOpponent = new Opponent();
		mDeviceId = PrefUtils.getDeviceId(this);
		mToken = PrefUtils.getToken(this);
		mApiUrl = PrefUtils.getApiUrl(this);
		// Must be set before setupNativeAd runs, because that method returns at once when ads are
		// off.
		mDisplayAds = ((QuizApplication) getApplication()).displayAds();
		mConsentStatus = ConsentInformation.getInstance(this).getConsentStatus();

		//Native ads
		setupNativeAd();

		// The order matters. getData needs the labels found above and mPlayer/mOpponentPlayer for
		// the avatars, loadCurrentHighScore needs mGame and mCategory from getData, and
		// setupReview needs mQuestionCount. setupHighscores must create the adapter before
		// displayActions at the end loads or submits highscores.
		getData();
		loadCurrentHighScore();
		setupReview();
		setupHighscores();

		//Set visible labels
		mQuestionCountLabel.setText(String.valueOf(mQuestionCount));
		// The count is the number of questions actually answered, correct plus wrong, which is
		// also the number of rows the review list will show.
		mBtnShowQuestions.setText("SHOW (" + mQuestionCount + ")");
		categorySubLabel.setText(mCategory.getName());
		categoryImage.setImageResource(mCategory.getImage());

		// The game type picks the icon and label; every type not matched by the first three checks
		// is labelled HEADS UP.
		if(mGame.isNormal()){
			gameTypeImage.setImageResource(R.drawable.ic_person_white_36dp);
			gameTypeLabel.setText("NORMAL");
		}else if(mGame.isSurvival()){
			gameTypeImage.setImageResource(R.drawable.ic_infinity_white_36dp);
			gameTypeLabel.setText("SURVIVAL");
			mFinalScoreSub.setText("ANSWER STREAK");
			// For survival the final figure is the answer streak, the number of correct answers;
			// the breakdown code below only fills the final score for normal games, so this value
			// stays.
			mFinalScoreLabel.setText(String.valueOf(mYou.getCorrectCount()));
			mLayoutSingle2.setVisibility(View.VISIBLE);
		}else if(mGame.isFriends()){
			gameTypeImage.setImageResource(R.drawable.ic_group_white_36dp);
			gameTypeLabel.setText("FRIENDS");
		}else{
			gameTypeImage.setImageResource(R.drawable.ic_group_white_36dp);
			gameTypeLabel.setText("HEADS UP");
			// Only offline games of this type relabel the secondary button; the click handler
			// below sends the same case to requestRematch.
			if(!mGame.isOnline()) mBtnSecondary.setText("REMATCH");
		}

		btnDone.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				finish();
			}
		});
		// Offline multiplayer opens the rematch dialog. Every other case starts a fresh
		// GameActivity with the same game type and category, flagged as a replay, and friends
		// games also carry the invite code, when there is one, and the creator flag.
		mBtnSecondary.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(mGame.isMulti() && !mGame.isOnline()){
					requestRematch();
					return;
				}
				Intent intent = new Intent(SummaryActivity.this, GameActivity.class);
				intent.putExtra("gameType", mGame.getGameType().name());
				intent.putExtra("playingAgain", true);
				intent.putExtra("categoryId", mCategory.getId());
				if(mGame.isFriends()){
					if(mInviteCode != null) intent.putExtra("inviteCode", mInviteCode);
					intent.putExtra("isCreator", mIsCreator);
				}
				// Slides the new game up over this screen; finish() then removes the summary from
				// the back stack, so Back from the new game does not return here.
				Bundle bndlanimation = ActivityOptions.makeCustomAnimation(SummaryActivity.this, R.anim.slide_in_up,
					R.anim.hold).toBundle();
				startActivity(intent, bndlanimation);
				finish();
			}
		});
		btnAchievements.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				showAchievements();
			}
		});
		btnLeaderboards.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				showLeaderboards();
			}
		});

		//Build summary data
		int timeBonus = mYou.getScore() - mYou.getCorrectCount() * Constants.SCORE_PER_QUESTION;
		// The time bonus is whatever the score exceeds the flat per-question points, so baseScore
		// always works out to correctCount times SCORE_PER_QUESTION. For example, 7 correct
		// answers worth 10 each and a score of 87 give a bonus of 17 and a base of 70.
		int baseScore = mYou.getScore() - timeBonus;

		if(mGame.isNormal()){
			mLayoutSingle1.setVisibility(View.VISIBLE);
			mCorrectCountLabel.setText(String.valueOf(mYou.getCorrectCount()));
			mBaseScoreLabel.setText(String.valueOf(baseScore));
			mTimeBonusLabel.setText(String.valueOf(timeBonus));
			mFinalScoreLabel.setText(String.valueOf(mYou.getScore()));
			mLayoutSingle2.setVisibility(View.VISIBLE);
		}else if(mGame.isMulti() || mGame.isFriends()){
			mLayoutMulti.setVisibility(View.VISIBLE);

			int opponentTimeBonus = mOpponent.getScore() - mOpponent.getCorrectCount() * Constants.SCORE_PER_QUESTION;
			int opponentBaseScore = mOpponent.getScore() - opponentTimeBonus;

			mYouCorrectLabel.setText(String.valueOf(mYou.getCorrectCount()));
			mOpponentCorrectLabel.setText(String.valueOf(mOpponent.getCorrectCount()));
			mYouScoreLabel.setText(String.valueOf(baseScore));
			mOpponentScoreLabel.setText(String.valueOf(opponentBaseScore));
			mYouBonusLabel.setText(String.valueOf(timeBonus));
			mOpponentBonusLabel.setText(String.valueOf(opponentTimeBonus));
			mYouFinalScoreLabel.setText(String.valueOf(mYou.getScore()));
			mOpponentFinalScoreLabel.setText(String.valueOf(mOpponent.getScore()));
		}

		// displayActions builds the result row, prompts and highscore table right away. It also
		// runs when a count-up animation marked isLast ends, which is why handlePlayGamesStuff
		// guards itself against a second run.
		displayActions();
	}

	@Override
	protected void onStop(){
		// Cancels Ion requests started with this activity as their context, so highscore callbacks
		// do not run against a stopped screen; nothing here restarts them later.
		Ion.getDefault(this).cancelAll(this);
		super.onStop();
	}

	@Override
	public void onDestroy(){
		// The avatar fields are only assigned when setAvatars ran for a two-player game, hence the
		// null checks before clearing their drawables.
		if(mAvatarImageYou != null){
			mAvatarImageYou.setImageDrawable(null);
		}
		if(mAvatarImageOpponent != null){
			mAvatarImageOpponent.setImageDrawable(null);
		}
		if(mNativeAd != null){
			mNativeAd.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onFinishRematchRequest(Boolean rematchChallengeSent){
		// The secondary button is disabled whatever the outcome, so only one rematch can be
		// requested from this summary; a challenge that was sent also closes the screen.
		mBtnSecondary.setEnabled(false);
		mBtnSecondary.setTextColor(Color.parseColor("#b3b3b3"));
		if(rematchChallengeSent) finish();
	}


	private void getData(){
		// All game data comes from extras put by the caller; without extras the fields keep their
		// onCreate defaults.
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			mGame = getIntent().getParcelableExtra("game");
			mCategory = mGame.getCategory();
			mYou = getIntent().getParcelableExtra("you");
			// The question count is what the player actually answered, so a game ended early gives
			// fewer than Constants.QUESTION_COUNT, which isGameCompleted and the highscore rules
			// check.
			mQuestionCount = mYou.getCorrectCount() + mYou.getWrongCount();

			mInviteCode = extras.getString("inviteCode", null);
			mIsCreator = extras.getBoolean("isCreator", false);

			if(mGame.isMulti() || mGame.isFriends()){
				mOpponent = getIntent().getParcelableExtra("opponent");
				if(mOpponent.getDifficulty() != null) mOpponentDifficulty = mOpponent.getDifficulty().ordinal();
				mYouLabel.setText(NamesHelper.cleanName(mYou.getName()));
				mOpponentLabel.setText(NamesHelper.cleanName(mOpponent.getName()));
				setAvatars();
			}

			// A reason other than game_over explains an early end: "quit" gets its own dialog
			// text, and any other value is shown as a disconnection.
			String reason = extras.getString("reason", null);
			if(reason != null && !reason.equals("game_over")){
				String title;
				String message;

				if( reason.equals("quit") ){
					title = "Opponent Quit";
					message = "Your opponent quit the game.";
				}else{
					title = "Game Disconnected";
					message = "The game could not be completed, sorry about that. Please try again.";
				}

				new AlertDialog.Builder(this).setTitle(title).setMessage(message)
					.setPositiveButton("OK", null).show();
			}
		}
	}

	/**
	 * Each avatar prefers the Play Games icon, which ImageManager loads asynchronously, and
	 * otherwise uses a bundled resource; the listeners fall back again when the download gives no
	 * drawable.
	 */
	private void setAvatars(){
		mAvatarImageYou = findViewById(R.id.avatar_image_you);
		mAvatarImageOpponent = findViewById(R.id.avatar_image_opponent);

		ImageManager imageManager = ImageManager.create(this);

		if(mPlayer != null && mPlayer.hasIconImage()){
			imageManager.loadImage(avatarYouImageListener, mPlayer.getIconImageUri());
		}else{
			setAvatarFromResource(false, PrefUtils.getAvatarResourceId(this));
		}

		if(mOpponentPlayer != null && mOpponentPlayer.hasIconImage()){
			imageManager.loadImage(avatarOpponentImageListener, mOpponentPlayer.getIconImageUri());
		}else{
			// -1 tells setAvatarFromResource to use the default avatar.
			setAvatarFromResource(true, mOpponent == null ? -1 : mOpponent.getAvatarResourceId());
		}
	}

	/**
	 * Result for the player's own icon; a null drawable means the image could not be loaded, so
	 * the locally chosen avatar resource is used instead.
	 */
	private ImageManager.OnImageLoadedListener avatarYouImageListener
		= new ImageManager.OnImageLoadedListener(){
		@Override
		public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable){
			if(drawable != null){
				mAvatarImageYou.setImageDrawable(drawable);
			}else{
				setAvatarFromResource(false, PrefUtils.getAvatarResourceId(SummaryActivity.this));
			}
		}
	};

	private ImageManager.OnImageLoadedListener avatarOpponentImageListener
		= new ImageManager.OnImageLoadedListener(){
		@Override
		public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable){
			if(drawable != null){
				mAvatarImageOpponent.setImageDrawable(drawable);
			}else{
				setAvatarFromResource(true, mOpponent == null ? -1 : mOpponent.getAvatarResourceId());
			}
		}
	};

	private void setAvatarFromResource(boolean isOpponent, int avatarResourceId){
		// -1 is the "no avatar" value passed by the callers and maps to the default drawable.
		if(avatarResourceId == -1) avatarResourceId = R.drawable.avatar_default;

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), avatarResourceId);
		// Scaled to 150 by 150 pixels with filtering, whatever the size of the source resource.
		bitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
		if(isOpponent){
			mAvatarImageOpponent.setImageBitmap(bitmap);
		}else{
			mAvatarImageYou.setImageBitmap(bitmap);
		}
	}

	private void countUpTextView(final TextView view, final int duration, final int startDelay, final int total,
								 final char symbol, final boolean isLast){
		ValueAnimator valueAnimator = new ValueAnimator();
		valueAnimator.setObjectValues(0, total);
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
			@Override
			public void onAnimationUpdate(ValueAnimator animation){
				view.setText("" + animation.getAnimatedValue() + symbol);
			}
		});
		valueAnimator.setEvaluator(new TypeEvaluator<Integer>(){
			@Override
			public Integer evaluate(float fraction, Integer startValue, Integer endValue){
				return Math.round((endValue - startValue) * fraction);
			}
		});
		valueAnimator.addListener(new Animator.AnimatorListener(){
			@Override
			public void onAnimationStart(Animator animation){
				if(isLast && mGame.isNormal()){
					Animation anim = AnimationUtils.loadAnimation(SummaryActivity.this, R.anim.fade_in);
					mLayoutSingle2.setVisibility(View.VISIBLE);
					mLayoutSingle2.startAnimation(anim);
				}
			}

			@Override
			public void onAnimationEnd(Animator animation){
				if(isLast) displayActions();
			}

			@Override
			public void onAnimationCancel(Animator animation){
			}

			@Override
			public void onAnimationRepeat(Animator animation){
			}
		});
		valueAnimator.setStartDelay(startDelay);
		valueAnimator.setDuration(duration);
		valueAnimator.start();

		mValueAnimators.add(valueAnimator);
	}

	/**
	 * Fills the win or loss row for two-player games, then shows the Play Games buttons or a local
	 * personal-best prompt. It then runs handlePlayGamesStuff, and finally either submits the
	 * score automatically or only loads the highscore table.
	 */
	private void displayActions(){
		if(mGame.isMulti() || mGame.isFriends()){
			// The bounce repeats indefinitely, and when it does end the listener starts a fresh
			// bounce on mResultYou with itself as listener, so the highlighted result keeps
			// moving.
			final Animation animation = AnimationUtils.loadAnimation(this, R.anim.text_bounce);
			animation.setRepeatCount(Animation.INFINITE);
			animation.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationStart(Animation animation){
				}

				@Override
				public void onAnimationEnd(Animation animation){
					Animation nextAnim = AnimationUtils.loadAnimation(SummaryActivity.this, R.anim.text_bounce);
					nextAnim.setAnimationListener(this);
					mResultYou.startAnimation(nextAnim);
				}

				@Override
				public void onAnimationRepeat(Animation animation){
				}
			});

			// Win and loss depend on total score alone; equal scores show the tie label, and an
			// incomplete game shows N/A instead of any result.
			if(isGameCompleted()){
				if(mYou.getScore() > mOpponent.getScore()){
					mResultYou.setTextColor(ContextCompat.getColor(this, R.color.correct_label));
					mResultOpponent.setTextColor(ContextCompat.getColor(this, R.color.wrong_label));
					mResultYou.setText("WIN");
					mResultYou.setAnimation(animation);
					mResultOpponent.setText("LOSS");
				}else if(mYou.getScore() < mOpponent.getScore()){
					mResultYou.setTextColor(ContextCompat.getColor(this, R.color.wrong_label));
					mResultOpponent.setTextColor(ContextCompat.getColor(this, R.color.correct_label));
					mResultYou.setText("LOSS");
					mResultYou.setAnimation(animation);
					mResultOpponent.setText("WIN");
				}else{
					mResultYou.setVisibility(View.INVISIBLE);
					mResultOpponent.setVisibility(View.INVISIBLE);
					mResultTie.setVisibility(View.VISIBLE);
				}
			}else{
				mResultYou.setVisibility(View.INVISIBLE);
				mResultOpponent.setVisibility(View.INVISIBLE);
				mResultTie.setText("N/A");
				mResultTie.setVisibility(View.VISIBLE);
			}

			mRowResultMulti.setVisibility(View.VISIBLE);
		}

		// Signed-in players get the achievements and leaderboards buttons and get best-score
		// messages from the leaderboard result instead. Others are compared with the local best
		// (the streak for survival, the score otherwise): a stored best of 90 and a score of 95
		// prompts them to submit.
		if(isSignedIn()){
			mLayoutGamesButtons.setVisibility(View.VISIBLE);
		}else if((mGame.isSurvival() && mYou.getCorrectCount() > mCurrentHighscoreLocal)
			|| (!mGame.isSurvival() && mYou.getScore() > mCurrentHighscoreLocal)){
			mPersonalBest = true;
			Snackbar snackbar = Snackbar.make(findViewById(R.id.summaryContainer), "New Personal Best!",
				Snackbar.LENGTH_LONG).setAction("SUBMIT", new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// Reuses the submit button's click handler, so the snackbar action opens the
					// same name dialog.
					mBtnSubmitHighscore.callOnClick();
				}
			});
			snackbar.setDuration(5000);
			snackbar.show();
		}

		handlePlayGamesStuff();

		//Automatically load highscores if we can submit
		if(mYou.getCorrectCount() != 0 && mPlayer != null && (mGame.isSurvival() || mQuestionCount >= Constants.QUESTION_COUNT)){
			// Automatic submission needs at least one correct answer, a Play Games player to
			// supply the name, and either a survival game or a full-length game; otherwise the
			// table is fetched without posting anything.
			submitHighscore(mPlayer.getDisplayName(), false);
		}else{
			showHighscores();
		}
	}

	private void handlePlayGamesStuff(){
		//Since this method can be called more than once, we need to make sure we don't call it twice
		if(mPlayGamesHandled) return;
		mPlayGamesHandled = true;

		// A game with no correct answers records nothing, not even a local best.
		if(mYou.getCorrectCount() == 0) return;

		//Make sure local high score is updated before playing games stuff
		if(!mGame.isSurvival() && mYou.getScore() > mCurrentHighscoreLocal){
			PrefUtils.setHighScore(this, mYou.getScore(), mCategory);
		}else if(mGame.isSurvival() && mYou.getCorrectCount() > mCurrentHighscoreLocal){
			PrefUtils.setSurvivalStreak(this, mYou.getCorrectCount(), mCategory);
		}

		if(!isSignedIn()) return;

		//Incremental achievements
		incrementAchievement(getString(R.string.achievement_correct_10_questions), mYou.getCorrectCount());
		incrementAchievement(getString(R.string.achievement_correct_50_questions), mYou.getCorrectCount());
		incrementAchievement(getString(R.string.achievement_correct_100_questions), mYou.getCorrectCount());
		incrementAchievement(getString(R.string.achievement_correct_500_questions), mYou.getCorrectCount());

		//Survival game achievements
		if(mGame.isSurvival()){
			if(mYou.getCorrectCount() >= 5) unlockAchievement(getString(R.string.achievement_survival_5));
			if(mYou.getCorrectCount() >= 10) unlockAchievement(getString(R.string.achievement_survival_10));
			if(mYou.getCorrectCount() >= 25) unlockAchievement(getString(R.string.achievement_survival_25));
		}else{
			//Normal game achievements
			if(mYou.getCorrectCount() == Constants.QUESTION_COUNT) unlockAchievement(getString(R.string.achievement_perfect_game));
			if(mYou.getScore() == 150) unlockAchievement(getString(R.string.achievement_perfect_score));
		}

		//Submit highscore to leaderboards
		final String leaderboardId = getString(mGame.isSurvival() ?
			R.string.leaderboard_survival : R.string.leaderboard_highscore);
		// Survival streaks and normal scores go to separate leaderboards, and the value submitted
		// is the same figure the summary shows as final.
		final int scoreToSubmit = mGame.isSurvival() ? mYou.getCorrectCount() : mYou.getScore();
		// The task can be null, and then no best-score snackbar follows from this submission.
		Task<ScoreSubmissionData> task = submitScoreImmediate(leaderboardId, scoreToSubmit);

		if(task != null){
			task.addOnSuccessListener(new OnSuccessListener<ScoreSubmissionData>(){
				@Override
				public void onSuccess(ScoreSubmissionData scoreSubmissionData){
					if(scoreSubmissionData == null) return;

					String bestScoreMessage = null;
					// Spans are checked from the widest to the narrowest, and the first newBest
					// found decides both the message and the span that VIEW opens. For example, a
					// score that beats this week's best but not the all-time one gives "Weekly
					// Personal Best!" with TIME_SPAN_WEEKLY.
					int leaderboardSpan = LeaderboardVariant.TIME_SPAN_ALL_TIME;
					ScoreSubmissionData.Result result = scoreSubmissionData.getScoreResult(LeaderboardVariant.TIME_SPAN_ALL_TIME);
					if(result != null && result.newBest){
						mPersonalBest = true;

						// Beating one's own score needs a positive stored local best to compare
						// against, so a first recorded game never unlocks it.
						if(mCurrentHighscoreLocal > 0){
							if(result.rawScore > mCurrentHighscoreLocal
								&& isSignedIn()){
								unlockAchievement(getString(R.string.achievement_beat_own_score));
							}
						}

						bestScoreMessage = "New Personal Best!";
					}else{
						result = scoreSubmissionData.getScoreResult(LeaderboardVariant.TIME_SPAN_WEEKLY);
						if(result != null && result.newBest){
							bestScoreMessage = "Weekly Personal Best!";
							leaderboardSpan = LeaderboardVariant.TIME_SPAN_WEEKLY;
						}else{
							result = scoreSubmissionData.getScoreResult(LeaderboardVariant.TIME_SPAN_DAILY);
							if(result != null && result.newBest){
								bestScoreMessage = "Daily Personal Best!";
								leaderboardSpan = LeaderboardVariant.TIME_SPAN_DAILY;
							}
						}
					}

					if(bestScoreMessage != null){
						final int finalLeaderboardSpan = leaderboardSpan;
						Snackbar snackbar = Snackbar.make(findViewById(R.id.summaryContainer), bestScoreMessage,
							Snackbar.LENGTH_LONG).setAction("VIEW", new View.OnClickListener(){
							@Override
							public void onClick(View v){
								showLeaderboard(leaderboardId, finalLeaderboardSpan);
							}
						});
						snackbar.setDuration(5000);
						snackbar.show();
					}
				}
			});
		}

		//Multiplayer win achievements
		if((mGame.isMulti() || mGame.isFriends()) && isGameCompleted()
			&& mYou.getScore() > mOpponent.getScore()){
			// A win needs a completed game and a strictly higher score; ties, losses and
			// unfinished two-player games unlock nothing here, and only single-player games reach
			// the first-game branch below.
			unlockAchievement(getString(R.string.achievement_win_1_game));
			incrementAchievement(getString(R.string.achievement_win_10_games), 1);
			incrementAchievement(getString(R.string.achievement_win_25_games), 1);
			incrementAchievement(getString(R.string.achievement_win_100_games), 1);

			// The application caches the wins leaderboard value. A non-negative cache is
			// incremented and submitted directly (4 becomes 5); otherwise the current all-time
			// score is loaded from the leaderboard first.
			int cachedPlayWinCount = ((QuizApplication) getApplication()).getPlayWinCount();
			if(cachedPlayWinCount >= 0){
				submitScore(getString(R.string.leaderboard_wins), ++cachedPlayWinCount);
				((QuizApplication) getApplication()).setPlayWinCount(cachedPlayWinCount);
			}else{
				final Activity activity = this;
				Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this))
					.loadCurrentPlayerLeaderboardScore(getString(R.string.leaderboard_wins),
						LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC)
					.addOnSuccessListener(this, new OnSuccessListener<AnnotatedData<LeaderboardScore>>(){
						@Override
						public void onSuccess(AnnotatedData<LeaderboardScore> leaderboardScoreAnnotatedData){
							// Sign-in is checked again because the load completes later. A result
							// that fails the validity check counts as zero earlier wins, so 1 is
							// submitted and cached.
							if(!isSignedIn()) return;

							if(Utils.isScoreResultValid(leaderboardScoreAnnotatedData)){
								submitScore(getString(R.string.leaderboard_wins),
									(int) leaderboardScoreAnnotatedData.get().getRawScore() + 1);
								((QuizApplication) activity.getApplication()).setPlayWinCount(
									(int) leaderboardScoreAnnotatedData.get().getRawScore() + 1);
							}else{
								submitScore(getString(R.string.leaderboard_wins), 1);
								((QuizApplication) activity.getApplication()).setPlayWinCount(1);
							}
						}
					});
			}
		}else if(mGame.isNormal() || mGame.isSurvival()){
			unlockAchievement(getString(R.string.achievement_play_first_game_single));
		}
	}

	/**
	 * A game is complete when the player answered exactly QUESTION_COUNT questions and the
	 * opponent, if there is one, answered the same number; a null opponent passes the second
	 * check.
	 */
	private boolean isGameCompleted(){
		return(mYou != null
			&& mGame != null
			&& Constants.QUESTION_COUNT == mQuestionCount
			&& (mOpponent == null || Constants.QUESTION_COUNT == mOpponent.getCorrectCount() + mOpponent.getWrongCount()));
	}

	private void setColor(View view, String color){
		// mutate() gives this view its own drawable state before tinting. Backgrounds that are not
		// shape, gradient or colour drawables are left unchanged.
		Drawable background = view.getBackground().mutate();

		if(background instanceof ShapeDrawable){
			((ShapeDrawable) background).getPaint()
				.setColor(Color.parseColor(color));
		}else if(background instanceof GradientDrawable){
			((GradientDrawable) background)
				.setColor(Color.parseColor(color));
		}else if(background instanceof ColorDrawable){
			((ColorDrawable) background)
				.setColor(Color.parseColor(color));
		}
	}

	/**
	 * Opens the rematch dialog with the current opponent's name, avatar, difficulty ordinal and
	 * category; its outcome comes back through onFinishRematchRequest.
	 */
	private void requestRematch(){
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		RematchDialog rematchDialog = RematchDialog.newInstance(mOpponent.getName(),
			mOpponent.getAvatarResourceId(), mOpponentDifficulty, mCategory.getId());
		rematchDialog.show(ft, "dialog");
	}

	// HIGHSCORES

	private void loadCurrentHighScore(){
		// Runs before handlePlayGamesStuff writes any new best, so this holds only the best from
		// earlier games.
		if(mGame.isSurvival()){
			mCurrentHighscoreLocal = PrefUtils.getSurvivalStreak(this, mCategory);
		}else{
			mCurrentHighscoreLocal = PrefUtils.getHighScore(this, mCategory);
		}
	}

	/**
	 * Fetches the first 20 highscores for this game type and category; the spinner stands in for
	 * the list until the callback finishes.
	 */
	private void showHighscores(){
		mWheelHighscores.setVisibility(View.VISIBLE);
		mLayoutHighscoresInner.setVisibility(View.GONE);

		mLayoutHighscores.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		mLayoutHighscores.startAnimation(animation);

		final int score = mGame.isSurvival() ? mYou.getCorrectCount() : mYou.getScore();
		String gameType = mGame.getGameType().toShortString();
		String url = mApiUrl + "/v1/highscores?deviceId=" + mDeviceId + "&token=" + mToken
			+ "&gameType=" + gameType + "&categoryId=" + mCategory.getId() + "&count=20&offset=0";

		//If user scored high enough, add scoreToRank, otherwise leave it off
		if(score > 0 && (mGame.isSurvival() || mQuestionCount == Constants.QUESTION_COUNT)){
			// Only a rankable game sends scoreToRank and shows the submit button: survival with at
			// least one correct answer, or a positive score from a game of exactly QUESTION_COUNT
			// questions.
			url += "&scoreToRank=" + score;
			mBtnSubmitHighscore.setVisibility(View.VISIBLE);
		}

		Ion.with(this)
			.load(url)
			.asJsonObject()
			.setCallback(new FutureCallback<JsonObject>(){
				@Override
				public void onCompleted(Exception e, JsonObject response){
					if(e != null) e.printStackTrace();
					// A null response, such as after a network failure, is treated as the error
					// status.
					String status = response != null ? response.getAsJsonPrimitive("status").getAsString() : Constants.STATUS_ERROR;
					if(status.equals(Constants.STATUS_SUCCESS)){
						JsonObject data = response.getAsJsonObject("data");
						if(data != null){
							JsonArray highscores = data.getAsJsonArray("highscores");

							mYourScore.setText(String.valueOf(score));
							// The server's rank gets a leading "#", or the label shows "-" when
							// the response has no rank.
							mRank.setText(data.has("rank") ? "#" + data.getAsJsonPrimitive("rank").getAsInt() : "-");

							mHighscoresAdapter.clear();
							boolean highScore = false;
							for(int i = 0; i < highscores.size(); i++){
								JsonObject highscoreJson = highscores.get(i).getAsJsonObject();
								Highscore highscore = new Highscore(highscoreJson.getAsJsonPrimitive("highscoreId").getAsInt(),
									highscoreJson.getAsJsonPrimitive("deviceId").getAsInt(),
									highscoreJson.getAsJsonPrimitive("name").getAsString(),
									highscoreJson.getAsJsonPrimitive("score").getAsInt());

								// The score counts as a high score if it reaches any entry on this
								// first page; for example, 85 against a page ending at 80 sets the
								// flag.
								if(score >= highscore.getScore()) highScore = true;
								mHighscoresList.add(highscore);
							}

							// The prompt is held back when a personal-best snackbar has already
							// run and for signed-in players.
							if(highScore && !mPersonalBest && !isSignedIn()){
								Snackbar snackbar = Snackbar.make(findViewById(R.id.summaryContainer), "New High Score!",
									Snackbar.LENGTH_LONG).setAction("SUBMIT", new View.OnClickListener(){
									@Override
									public void onClick(View v){
										mBtnSubmitHighscore.callOnClick();
									}
								});
								snackbar.setDuration(5000);
								snackbar.show();
							}

							// A full page of 20 leaves Load More available until the list holds
							// 100 rows; after five full pages it is hidden.
							if(highscores.size() >= 20 && mHighscoresList.size() < 100)
								mBtnLoadMoreHighscores.setVisibility(View.VISIBLE);
							else mBtnLoadMoreHighscores.setVisibility(View.GONE);

							mHighscoresAdapter.notifyDataSetChanged();
							mWheelHighscores.setVisibility(View.GONE);
							mLayoutHighscoresInner.setVisibility(View.VISIBLE);
						}
					}else if(status.equals(Constants.STATUS_ERROR)){
						mWheelHighscores.setVisibility(View.GONE);
						mHighscoresNotLoadedMessage.setVisibility(View.VISIBLE);
					}
				}
			});
	}

	/**
	 * Posts this game's score under the given name and shows the table the server returns.
	 * manuallySubmitted is true only from the name dialog and controls the success and failure
	 * feedback.
	 */
	private void submitHighscore(final String name, final boolean manuallySubmitted){
		mWheelHighscores.setVisibility(View.VISIBLE);
		mLayoutHighscoresInner.setVisibility(View.GONE);

		mLayoutHighscores.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		mLayoutHighscores.startAnimation(animation);

		final int score = mGame.isSurvival() ? mYou.getCorrectCount() : mYou.getScore();
		String gameType = mGame.getGameType().toShortString();
		// The device id and token go in the query string, while the score travels as the JSON
		// body.
		String url = mApiUrl + "/v1/highscores?deviceId=" + mDeviceId + "&token=" + mToken;

		JsonObject highscore = new JsonObject();
		highscore.addProperty("type", gameType);
		highscore.addProperty("categoryId", mCategory.getId());
		highscore.addProperty("questionCount", mQuestionCount);
		// The name is cleaned before it is sent, but the uncleaned name is what gets saved as the
		// last name used.
		highscore.addProperty("name", NamesHelper.cleanName(name));
		highscore.addProperty("score", score);

		Ion.with(this)
			.load(url)
			.setJsonObjectBody(highscore)
			.asJsonObject()
			.setCallback(new FutureCallback<JsonObject>(){
				@Override
				public void onCompleted(Exception e, JsonObject response){
					if(e != null) e.printStackTrace();
					String status = response != null ? response.getAsJsonPrimitive("status").getAsString() : Constants.STATUS_ERROR;

					if(status.equals(Constants.STATUS_SUCCESS)){
						// Saved only after a successful submit, so the dialog only ever offers a
						// name the server accepted.
						PrefUtils.setLastNameUsed(SummaryActivity.this, name);

						JsonObject data = response.getAsJsonObject("data");
						if(data != null){
							// The returned highscoreId is stored on the adapter so that
							// onBindViewHolder colours the matching row when the list rebinds.
							JsonArray highscores = data.getAsJsonArray("highscores");

							//Mark the score row that was just posted
							mHighscoresAdapter.highscoreId = data.getAsJsonPrimitive("highscoreId").getAsInt();

							mYourScore.setText(String.valueOf(score));
							mRank.setText(data.has("rank") ? "#" + data.getAsJsonPrimitive("rank").getAsInt() : "-");

							mHighscoresAdapter.clear();
							for(int i = 0; i < highscores.size(); i++){
								JsonObject json = highscores.get(i).getAsJsonObject();
								Highscore highscore = new Highscore(json.getAsJsonPrimitive("highscoreId").getAsInt(),
									json.getAsJsonPrimitive("deviceId").getAsInt(),
									json.getAsJsonPrimitive("name").getAsString(),
									json.getAsJsonPrimitive("score").getAsInt());
								mHighscoresList.add(highscore);
							}

							if(highscores.size() >= 20 && mHighscoresList.size() < 100)
								mBtnLoadMoreHighscores.setVisibility(View.VISIBLE);
							else mBtnLoadMoreHighscores.setVisibility(View.GONE);

							if(manuallySubmitted){
								mBtnSubmitHighscore.setVisibility(View.GONE);
								Snackbar.make(findViewById(R.id.summaryContainer), "Your score was submitted!",
									Snackbar.LENGTH_LONG).show();
							}

							// clear() has already announced the removals; this full refresh covers
							// the rows just added and the new highlight.
							mHighscoresAdapter.notifyDataSetChanged();
							mWheelHighscores.setVisibility(View.GONE);
							mLayoutHighscoresInner.setVisibility(View.VISIBLE);
						}
					}else if(status.equals(Constants.STATUS_ERROR)){
						mWheelHighscores.setVisibility(View.GONE);
						// A failed manual submit brings the list back and enables the button the
						// dialog disabled; a failed automatic submit only shows the not-loaded
						// message.
						if(manuallySubmitted){
							mLayoutHighscoresInner.setVisibility(View.VISIBLE);
							mBtnSubmitHighscore.setEnabled(true);
							Snackbar.make(findViewById(R.id.summaryContainer), "Score could NOT be submitted.",
								Snackbar.LENGTH_LONG).show();
						}else{
							mHighscoresNotLoadedMessage.setVisibility(View.VISIBLE);
						}
					}
				}
			});
	}

	/**
	 * Creates the list and adapter shared by every highscore request, then wires the submit and
	 * load-more buttons.
	 */
	private void setupHighscores(){
		mRecyclerViewHighscores = findViewById(R.id.recycler_view_highscores);

		mHighscoresList = new ArrayList<Highscore>();

		mHighscoresAdapter = new HighscoresAdapter(mHighscoresList);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		mRecyclerViewHighscores.setLayoutManager(layoutManager);
		mRecyclerViewHighscores.setItemAnimator(new DefaultItemAnimator());
		mRecyclerViewHighscores.setAdapter(mHighscoresAdapter);
		// Turned off so the list does not scroll separately inside the scrolling summary.
		mRecyclerViewHighscores.setNestedScrollingEnabled(false);

		mBtnSubmitHighscore.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// The name dialog is prefilled with the last name that was submitted successfully,
				// with the cursor placed at its end.
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(SummaryActivity.this);
				builder.setTitle("Enter Name");

				final FrameLayout container = new FrameLayout(SummaryActivity.this);
				final EditText input = new EditText(SummaryActivity.this);
				input.setInputType(android.text.InputType.TYPE_CLASS_TEXT |
					android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				input.setSingleLine();

				//Limit the name to 60 bytes in UTF-8
				InputFilter filterForUTF8 = new InputFilter(){
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
											   int dstart, int dend) {
						try {
							// Only insertions are checked; when dstart differs from dend, existing
							// text is being replaced, and returning null accepts that change as
							// typed.
							if(dstart != dend) return null; //Replacing existing text

							byte[] sourceBytes = source.toString().getBytes("UTF-8");
							byte[] destBytes = dest.toString().getBytes("UTF-8");
							// Rejects the whole insertion when existing bytes plus new bytes pass
							// 60: 55 bytes in the field plus a 6-byte paste gives 61 and returns
							// an empty string, while returning null keeps the source.
							if(sourceBytes.length + destBytes.length > 60){
								return "";
							}
						} catch (UnsupportedEncodingException ex) {}
						return null;
					}
				};

				// Both limits apply: at most 20 characters and at most 60 UTF-8 bytes, and the
				// byte limit only bites with multi-byte characters.
				input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20), filterForUTF8});
				String lastNameUsed = PrefUtils.getLastNameUsed(SummaryActivity.this);
				if(lastNameUsed != null){
					input.setText(lastNameUsed);
					input.setSelection(input.getText().length());
				}
				input.setSelectAllOnFocus(true);
				input.requestFocus();

				//Fix margins
				int margin = (int) Utils.convertDpToPixel(24, SummaryActivity.this);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = margin;
				params.rightMargin = margin;
				input.setLayoutParams(params);

				container.addView(input);
				builder.setView(container);

				// The real listener is attached after show(), because getButton returns the button
				// only once the dialog is shown; this lets the click validate the name before
				// dismissing.
				builder.setPositiveButton("Submit", null);
				final androidx.appcompat.app.AlertDialog dialog = builder.create();
				if(dialog.getWindow() != null){
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				}
				dialog.show();

				Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				buttonPositive.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						String name = input.getText().toString().trim();
						// The dialog closes whether or not the name is valid; an invalid name only
						// produces a snackbar.
						if(NamesHelper.isValidName(name)){
							submitHighscore(name, true);
							// Disabled against repeat submissions; submitHighscore enables it
							// again only after a failed manual submit.
							mBtnSubmitHighscore.setEnabled(false);
						}else{
							Snackbar.make(findViewById(R.id.summaryContainer), "Invalid name.",
								Snackbar.LENGTH_LONG).show();
						}
						dialog.dismiss();
					}
				});
			}
		});

		mBtnLoadMoreHighscores.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// Disabled and greyed while a page loads, so taps cannot request the same offset
				// twice; the callback restores it whatever the result.
				mBtnLoadMoreHighscores.setEnabled(false);
				mBtnLoadMoreHighscores.setTextColor(Color.parseColor("#b3b3b3"));

				// The next page starts after the rows already shown, for example at 40 after two
				// full pages.
				final int offset = mHighscoresList.size();
				String gameType = mGame.getGameType().toShortString();
				String url = mApiUrl + "/v1/highscores?deviceId=" + mDeviceId + "&token=" + mToken
					+ "&gameType=" + gameType + "&categoryId=" + mCategory.getId()
					+ "&count=20&offset=" + offset;

				Ion.with(SummaryActivity.this)
					.load(url)
					.asJsonObject()
					.setCallback(new FutureCallback<JsonObject>(){
						@Override
						public void onCompleted(Exception e, JsonObject response){
							if(e != null) e.printStackTrace();
							String status = response != null ? response.getAsJsonPrimitive("status").getAsString() : Constants.STATUS_ERROR;
							mBtnLoadMoreHighscores.setEnabled(true);
							mBtnLoadMoreHighscores.setTextColor(ResourcesCompat.getColor(SummaryActivity.this.getResources(),
								R.color.secondary_button, null));

							if(status.equals(Constants.STATUS_SUCCESS)){
								JsonObject data = response.getAsJsonObject("data");
								if(data != null){
									JsonArray highscores = data.getAsJsonArray("highscores");

									for(int i = 0; i < highscores.size(); i++){
										JsonObject highscoreJson = highscores.get(i).getAsJsonObject();
										Highscore highscore = new Highscore(highscoreJson.getAsJsonPrimitive("highscoreId").getAsInt(),
											highscoreJson.getAsJsonPrimitive("deviceId").getAsInt(),
											highscoreJson.getAsJsonPrimitive("name").getAsString(),
											highscoreJson.getAsJsonPrimitive("score").getAsInt());
										mHighscoresList.add(highscore);
									}

									// A short page, or 100 rows in total, ends paging.
									if(highscores.size() < 20 || mHighscoresList.size() >= 100)
										mBtnLoadMoreHighscores.setVisibility(View.GONE);

									// Only the appended range is announced, so rows already shown
									// are not rebound.
									mHighscoresAdapter.notifyItemRangeInserted(offset, highscores.size());
								}
							}
						}
					});
			}
		});
	}

	/**
	 * Rows come straight from the shared list, and the displayed rank is the position plus one, so
	 * the order the server returns is the ranking shown.
	 */
	public class HighscoresAdapter extends RecyclerView.Adapter<HighscoresAdapter.ViewHolder> {

		private List<Highscore> highscoresList;
		/**
		 * Id of the row to highlight as the score just submitted; -1 matches no row until a submit
		 * succeeds.
		 */
		public int highscoreId;

		public class ViewHolder extends RecyclerView.ViewHolder {
			public TextView rank;
			public TextView name;
			public TextView score;

			ViewHolder(View view){
				super(view);
				rank = view.findViewById(R.id.rank);
				name = view.findViewById(R.id.name);
				score = view.findViewById(R.id.score);
			}
		}

		HighscoresAdapter(List<Highscore> highscoresList){
			this.highscoresList = highscoresList;
			this.highscoreId = -1;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
			View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.highscore_row, parent, false);
			return new ViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position){
			Highscore highscore = highscoresList.get(position);
			// Rank is recomputed from position on every bind rather than read from the server.
			holder.rank.setText(String.valueOf(position + 1));
			holder.name.setText(highscore.getName());
			holder.score.setText(String.valueOf(highscore.getScore()));

			//Style odd rows
			if(position % 2 == 0){
				// Position is zero-based, so this branch styles the 1st, 3rd, 5th and later rows
				// on screen; both branches set a colour because recycled views keep the previous
				// row's styling.
				holder.itemView.setBackgroundColor(ResourcesCompat.getColor(SummaryActivity.this.getResources(),
					R.color.highscore_row_odd_background, null));
			}else{
				holder.itemView.setBackgroundColor(ResourcesCompat.getColor(SummaryActivity.this.getResources(),
					R.color.white, null));
			}

			//Style row that was just posted
			if(highscore.getHighscoreId() == highscoreId){
				// Colours are set in both branches for the same recycling reason; otherwise the
				// highlight would carry over to unrelated rows.
				holder.rank.setTextColor(ResourcesCompat.getColor(SummaryActivity.this.getResources(), R.color.secondary_button, null));
				holder.name.setTextColor(ResourcesCompat.getColor(SummaryActivity.this.getResources(), R.color.secondary_button, null));
				holder.score.setTextColor(ResourcesCompat.getColor(SummaryActivity.this.getResources(), R.color.secondary_button, null));
			}else{
				holder.rank.setTextColor(ResourcesCompat.getColor(SummaryActivity.this.getResources(), R.color.default_text, null));
				holder.name.setTextColor(ResourcesCompat.getColor(SummaryActivity.this.getResources(), R.color.default_text, null));
				holder.score.setTextColor(ResourcesCompat.getColor(SummaryActivity.this.getResources(), R.color.default_text, null));
			}

			//Bold your score
			if(highscore.getDeviceId() == mDeviceId){
				// Every row posted from this device is bold, which can be several rows if it has
				// submitted several scores.
				holder.rank.setTypeface(holder.rank.getTypeface(), Typeface.BOLD);
				holder.name.setTypeface(holder.name.getTypeface(), Typeface.BOLD);
				holder.score.setTypeface(holder.score.getTypeface(), Typeface.BOLD);
			}else{
				holder.rank.setTypeface(holder.rank.getTypeface(), Typeface.NORMAL);
				holder.name.setTypeface(holder.name.getTypeface(), Typeface.NORMAL);
				holder.score.setTypeface(holder.score.getTypeface(), Typeface.NORMAL);
			}
		}

		@Override
		public int getItemCount(){
			return highscoresList.size();
		}

		/**
		 * Empties the shared list and announces the removal before the caller refills it.
		 */
		public void clear(){
			int size = highscoresList.size();
			highscoresList.clear();
			notifyItemRangeRemoved(0, size);
		}
	}


	// REVIEW

	private void setupReview(){
		// With no answered questions the whole review card is hidden and the show button gets no
		// listener.
		if(mQuestionCount == 0){
			mLayoutReview.setVisibility(View.GONE);
			return;
		}

		mRecyclerViewReview = findViewById(R.id.recycler_view_review);

		mBtnShowQuestions.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				mBtnShowQuestions.setVisibility(View.GONE);
				mLayoutReviewInner.setVisibility(View.VISIBLE);

				// The review list is built on the first tap, after which the button hides, so this
				// runs once; the array is cut to the first mQuestionCount questions.
				Question[] questions = Arrays.copyOf(mGame.getQuestions(), mQuestionCount);
				mReviewAdapter = new ReviewAdapter(questions);
				LinearLayoutManager layoutManager = new LinearLayoutManager(SummaryActivity.this);
				mRecyclerViewReview.setLayoutManager(layoutManager);
				mRecyclerViewReview.setItemAnimator(new DefaultItemAnimator());
				mRecyclerViewReview.setAdapter(mReviewAdapter);
				mRecyclerViewReview.setNestedScrollingEnabled(false);
			}
		});
	}

	/**
	 * Shows each reviewed question with the player's answer, the correct answer when it differs,
	 * and a button to report the question.
	 */
	public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ViewHolder> {

		private Question[] questions;

		public class ViewHolder extends RecyclerView.ViewHolder {
			public TextView questionNumber;
			public TextView question;
			public TextView yourAnswer;
			public TextView correctAnswerLabel;
			public TextView correctAnswer;
			public ImageView correctImage;
			public FancyButton btnReport;

			ViewHolder(View view){
				super(view);

				questionNumber = view.findViewById(R.id.questionNumber);
				question = view.findViewById(R.id.question);
				yourAnswer = view.findViewById(R.id.yourAnswer);
				correctAnswerLabel = view.findViewById(R.id.correctAnswerLabel);
				correctAnswer = view.findViewById(R.id.correctAnswer);
				correctImage = view.findViewById(R.id.correctImage);
				btnReport = view.findViewById(R.id.btnReport);
			}
		}

		ReviewAdapter(Question[] questions){
			this.questions = questions;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
			View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.review_question_row, parent, false);
			return new ViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, final int position){
			final Question question = questions[position];
			holder.questionNumber.setText("Question " + (position + 1) + ":");

			// Image questions appear as text only here, tagged so the reader knows an image
			// belonged to them.
			if(question.getImageUrl() != null){
				holder.question.setText(question.getQuestionText() + " (Image question)");
			}else{
				holder.question.setText(question.getQuestionText());
			}

			// The correct answer is found by matching answer ids; if several match the last one
			// wins, and -1 remains when none does.
			int correctIndex = -1;
			for(int i = 0; i < question.getAnswers().length; i++){
				if(question.getAnswers()[i].getAnswerId() == question.getAnswerId()){
					correctIndex = i;
				}
			}

			// An answered index outside the answer array, such as a negative value, is shown as
			// "No Answer" in italics.
			if(question.getAnsweredIndex() < 0 || question.getAnsweredIndex() >= question.getAnswers().length){
				holder.yourAnswer.setText("No Answer");
				holder.yourAnswer.setTypeface(holder.yourAnswer.getTypeface(), Typeface.ITALIC);
			}else{
				holder.yourAnswer.setText(question.getAnswers()[question.getAnsweredIndex()].getAnswerText());
				holder.yourAnswer.setTypeface(holder.yourAnswer.getTypeface(), Typeface.NORMAL);
			}

			boolean isCorrectAnswer = (correctIndex == question.getAnsweredIndex());

			if(isCorrectAnswer){
				holder.correctAnswerLabel.setVisibility(View.GONE);
				holder.correctAnswer.setVisibility(View.GONE);
				holder.correctImage.setImageResource(R.drawable.ic_checkmark_24dp);
			}else{
				holder.correctAnswerLabel.setVisibility(View.VISIBLE);
				holder.correctAnswer.setVisibility(View.VISIBLE);
				holder.correctAnswer.setText(question.getAnswers()[correctIndex].getAnswerText());
				holder.correctImage.setImageResource(R.drawable.ic_close_red_24dp);
			}

			//Style odd rows
			if(position % 2 == 0){
				holder.itemView.setBackgroundColor(ResourcesCompat.getColor(SummaryActivity.this.getResources(),
					R.color.highscore_row_odd_background, null));
			}else{
				holder.itemView.setBackgroundColor(ResourcesCompat.getColor(SummaryActivity.this.getResources(),
					R.color.white, null));
			}

			// Reporting posts the question id without reading the response; the button is disabled
			// and the confirmation shown at once, whatever the request's outcome.
			holder.btnReport.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					holder.btnReport.setEnabled(false);
					holder.btnReport.setTextColor(Color.parseColor("#b3b3b3"));

					JsonObject reportedQuestion = new JsonObject();
					reportedQuestion.addProperty("questionId", questions[position].getQuestionId());

					String url = mApiUrl + "/v1/reportedQuestions?deviceId=" + mDeviceId + "&token=" + mToken;
					Ion.with(SummaryActivity.this)
						.load(url)
						.setJsonObjectBody(reportedQuestion)
						.asJsonObject();

					// The confirmation does not wait for the request above.
					Snackbar.make(findViewById(R.id.summaryContainer), "Question reported, it will be reviewed shortly!",
						Snackbar.LENGTH_LONG).show();
				}
			});
		}

		@Override
		public int getItemCount(){
			return questions.length;
		}
	}

	/**
	 * Plain holder for one highscore row as parsed from the server JSON.
	 */
	public class Highscore {
		private int highscoreId;
		private int deviceId;
		private String name;
		private int score;

		Highscore(int highscoreId, int deviceId, String name, int score){
			this.highscoreId = highscoreId;
			this.deviceId = deviceId;
			this.name = name;
			this.score = score;
		}

		public int getHighscoreId(){
			return highscoreId;
		}

		public void setHighscoreId(int highscoreId){
			this.highscoreId = highscoreId;
		}

		public int getDeviceId(){
			return deviceId;
		}

		public void setDeviceId(int deviceId){
			this.deviceId = deviceId;
		}

		public String getName(){
			return name;
		}

		public void setName(String name){
			this.name = name;
		}

		public int getScore(){
			return score;
		}

		public void setScore(int score){
			this.score = score;
		}
	}

	/**
	 * Requests one native ad when ads are enabled; the card is shown only once an ad loads and is
	 * hidden if loading fails.
	 */
	private void setupNativeAd(){
		if(!mDisplayAds) return;

		AdLoader adLoader = new AdLoader.Builder(this, getString(R.string.native_ad_id))
			.forNativeAd(new NativeAd.OnNativeAdLoadedListener(){
				@Override
				public void onNativeAdLoaded(NativeAd nativeAd){
					// A newly loaded ad replaces any earlier one, which is destroyed first.
					if(mNativeAd != null){
						mNativeAd.destroy();
					}

					// The load can finish after the activity has been destroyed, and then the ad
					// is destroyed instead of being bound to views.
					if(isDestroyed()){
						nativeAd.destroy();
						return;
					}

					mNativeAd = nativeAd;
					NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
					TemplateView template = findViewById(R.id.my_native_ad_view);
					template.setStyles(styles);
					template.setNativeAd(mNativeAd);
					mLayoutAd.setVisibility(View.VISIBLE);
				}
			}).withAdListener(new AdListener(){
				@Override
				public void onAdFailedToLoad(LoadAdError adError){
					mLayoutAd.setVisibility(View.GONE);
				}
			}).build();

		adLoader.loadAd(new AdRequest.Builder()
			.addNetworkExtrasBundle(AdMobAdapter.class, getAdsBundle())
			.build());
	}

	/**
	 * "npa" set to "1" is the AdMob extra for non-personalized ads; it is added for every consent
	 * status other than PERSONALIZED, including an unknown one.
	 */
	public Bundle getAdsBundle(){
		Bundle extras = new Bundle();
		if(mConsentStatus != ConsentStatus.PERSONALIZED){
			extras.putString("npa", "1");
			Log.d(SummaryActivity.class.getSimpleName(), "Will show non-personalized ads");
		}
		return extras;
	}
}
