/*
 * Shows the play-with-friends screen, with buttons to create or join a friends game and a profile
 * area for the player. Creating opens NewGameDialog in friends mode so a category can be chosen,
 * or launches GameActivity directly when only one category exists; joining launches GameActivity
 * as a non-creator, passing on an invite code from the launching intent. The profile comes from
 * the signed-in Google Play Games player when there is one, cached on QuizApplication, and
 * otherwise from a locally stored avatar and name. AvatarDialog edits the local profile, and
 * dismissal callbacks reaching this activity redraw the profile.
 */
package com.melredex.melredex.ui;

import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.makeramen.roundedimageview.RoundedImageView;
import com.melredex.melredex.R;
import com.melredex.melredex.model.Category;
import com.melredex.melredex.model.GameType;
import com.melredex.melredex.utils.PrefUtils;
import com.melredex.melredex.utils.Utils;

import mehdi.sakout.fancybuttons.FancyButton;

public class PlayWithFriendsActivity extends ToolbarActivity implements DialogInterface.OnDismissListener {
    private FancyButton mCreateGameButton, mJoinGameButton;
    private Button mEditProfileButton;
    /**
     * Read once from the launch extras in onCreate; null when the screen was opened without one.
     */
    private String mInviteCode;
    private TextView mName;
    private RoundedImageView mAvatarImage;
    /**
     * Null while signed out or while the player is still loading; setPlayerInfo picks the profile
     * source from it.
     */
    private Player mPlayer;
    /**
     * Keeps repeated taps from stacking AvatarDialogs; cleared in onDismiss.
     */
    private boolean mDialogOpen = false;


    /**
     * Applies a loaded Play Games icon; a null drawable leaves the current avatar in place.
     */
    private ImageManager.OnImageLoadedListener mAvatarImageListener = new ImageManager.OnImageLoadedListener() {
        @Override
        public void onImageLoaded(Uri uri, Drawable drawable, boolean b) {
            if (drawable != null) {
                mAvatarImage.setImageDrawable(drawable);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Lock to portrait where the resources ask for it
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_with_friends);
        initializeToolbar(false);
        showBackButton();
        setTitle(getString(R.string.play_with_friends_title));

        mCreateGameButton = findViewById(R.id.btnCreateGame);
        mJoinGameButton = findViewById(R.id.btnJoinGame);
        mAvatarImage = findViewById(R.id.avatar);
        mName = findViewById(R.id.name);
        mEditProfileButton = findViewById(R.id.btnEditProfile);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mInviteCode = extras.getString("inviteCode", null);
        }

        mCreateGameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With several categories the dialog picks one and launches the game itself; with
                // one, the same extras NewGameDialog.startGame would send are built here.
                if (Category.values().length > 1) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    NewGameDialog dialog = NewGameDialog.newInstance(GameType.FRIENDS);
                    ft.add(dialog, "dialog");
                    // commitAllowingStateLoss avoids the exception a plain commit throws once the
                    // activity's state is saved, though such a commit can be lost on restore.
                    ft.commitAllowingStateLoss();
                } else {
                    Intent i = new Intent(PlayWithFriendsActivity.this, GameActivity.class);
                    i.putExtra("gameType", GameType.FRIENDS.name());
                    i.putExtra("categoryId", Category.values()[0].getId());
                    i.putExtra("isCreator", true);

                    ActivityOptions options = ActivityOptions.makeCustomAnimation(PlayWithFriendsActivity.this, R.anim.slide_in_up, R.anim.hold);
                    startActivity(i, options.toBundle());
                }
            }
        });

        mJoinGameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(PlayWithFriendsActivity.this, GameActivity.class);
                i.putExtra("gameType", GameType.FRIENDS.name());
                // The category is only sent when there is no choice to make; with several
                // categories GameActivity gets no categoryId from here.
                if (Category.values().length == 1) {
                    i.putExtra("categoryId", Category.values()[0].getId());
                }
                if (mInviteCode != null) {
                    i.putExtra("inviteCode", mInviteCode);
                }
                i.putExtra("isCreator", false);

                ActivityOptions options = ActivityOptions.makeCustomAnimation(PlayWithFriendsActivity.this, R.anim.slide_in_up, R.anim.hold);
                startActivity(i, options.toBundle());
            }
        });

        mEditProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a loaded player the profile lives in Google Play Games, so that app is
                // opened; signed out, the local avatar dialog is shown. Signed in but with the
                // player not yet loaded, a tap does nothing.
                if (mPlayer != null) {
                    openGooglePlayGames();
                } else if (!isSignedIn() && !mDialogOpen) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    AvatarDialog dialog = AvatarDialog.newInstance(true);
                    dialog.show(ft,"dialog");
                    mDialogOpen = true;
                }
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();

        // The player cached on the application spares a Play Games request on each resume; only an
        // empty cache triggers loadPlayer.
        if (isSignedIn()) {
            Player player = ((QuizApplication) getApplication()).getPlayer();
            if (player != null) {
                mPlayer = player;
                setPlayerInfo();
            } else {
                loadPlayer();
            }
        } else {
            // Clearing mPlayer makes setPlayerInfo fall back to the local profile after a
            // sign-out.
            mPlayer = null;
            setPlayerInfo();
        }
    }

    /**
     * Fetches the current player asynchronously for the last signed-in account, caches it on the
     * application and redraws; on failure mPlayer keeps its old value and the view is redrawn from
     * that.
     */
    private void loadPlayer() {
        Games.getPlayersClient(this, GoogleSignIn.getLastSignedInAccount(this))
                .getCurrentPlayer()
                .addOnCompleteListener(new OnCompleteListener<Player>() {
                    @Override
                    public void onComplete(@NonNull Task<Player> task) {
                        if (task.isSuccessful()) {
                            Player player = task.getResult();
                            ((QuizApplication) getApplication()).setPlayer(player);
                            mPlayer = player;
                            setPlayerInfo();
                        } else {
                            setPlayerInfo();
                        }
                    }
                });
    }

    /**
     * Fills avatar, name and button text from mPlayer when set, else from preferences; the Play
     * Games icon arrives later through mAvatarImageListener, so the old avatar shows until then.
     */
    private void setPlayerInfo() {
        if (mPlayer != null) {
            if (mPlayer.hasIconImage()) {
                ImageManager.create(this).loadImage(mAvatarImageListener, mPlayer.getIconImageUri());
            }
            mName.setText(mPlayer.getDisplayName());

            mEditProfileButton.setText(getString(R.string.google_play_games));
        } else {
            int resourceId = PrefUtils.getAvatarResourceId(this);

            // A negative stored id falls back to the bundled default image; otherwise the resource
            // is decoded and scaled to 150 by 150 pixels.
            if (resourceId >= 0) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
                Bitmap avatarBitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
                mAvatarImage.setImageBitmap(avatarBitmap);
            } else {
                mAvatarImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.avatar_default));
            }
            String name = PrefUtils.getLastNameUsed(this);
            // A random name such as Player4821 is made up the first time and saved, so later
            // visits show the same name.
            if (name == null) {
                name = "Player" + Utils.randInt(1, 99999);
                PrefUtils.setLastNameUsed(this, name);
            }
            mName.setText(name);

            mEditProfileButton.setText(getString(R.string.edit_profile));
        }
    }

    private void openGooglePlayGames() {
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.google.android.play.games");
        if (intent != null) {
            startActivity(intent);
            // After handing off to Play Games, finishAffinity closes this activity and those below
            // it in the task with the same affinity.
            finishAffinity();
        } else {
            Toast.makeText(this, "Google Play Games not installed", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dialog may have changed the stored avatar or name, so the profile is redrawn and the
        // edit button may open a dialog again.
        setPlayerInfo();
        mDialogOpen = false;
    }
}
