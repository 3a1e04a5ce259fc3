/*
 * Runs a two-step dialog for starting a game: the player picks a category from a grid of all
 * categories or from a short grid of recently used ones, then picks one of three game types and
 * presses play. With only one category the grid step is skipped, and in friends mode picking a
 * category starts the game at once with no type step. The chosen type lives in mGameType, taken
 * first from the fragment arguments and then from the last type saved in preferences, and the
 * chosen category lives in mCategory. startGame saves both to preferences, launches GameActivity
 * with them as extras, and marks the dialog as starting a game so that dismissal skips the host's
 * confetti.
 */
package com.melredex.melredex.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.melredex.melredex.R;
import com.melredex.melredex.model.Category;
import com.melredex.melredex.model.GameType;
import com.melredex.melredex.utils.PrefUtils;
import com.melredex.melredex.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

import mehdi.sakout.fancybuttons.FancyButton;

public class NewGameDialog extends DialogFragment {
    private GridView mCategoryGridview, mCategoryGridviewRecent;
    private TextView mGameDescLabel, mCategoryName;
    private FancyButton mBtnNormal, mBtnHeadsUp, mBtnSurvival, mBtnPlay, mBtnRemoveAds;
    private RelativeLayout mCategoryLayout, mGameLayout, mCategoryHeader, mCategoryRecentLayout;
    private ImageView mCheckHeadsUp, mCheckNormal, mCheckSurvival, mCategoryImage;
    /**
     * Stays MULTI when no type arrives in the arguments; onCreate may replace it from the
     * arguments and onViewCreated from the last saved type.
     */
    private GameType mGameType = GameType.MULTI;
    private Category mCategory;
    /**
     * Set false when the view is built and true in startGame; onDismiss reads it to tell a game
     * launch from a plain close.
     */
    private Boolean mStartingGame;

    /**
     * Captured in onAttach, which runs before onViewCreated, so the view setup can use it; it
     * stays null if the context is not an Activity.
     */
    private Activity mActivity;
    /**
     * Four recent-category slots read from preferences in order; any slot can be null, and
     * startGame moves the chosen category to the front.
     */
    private ArrayList<Category> mRecentCategories;


    static NewGameDialog newInstance() {
        return new NewGameDialog();
    }

    /**
     * Passes the requested type by its enum name under the "gameType" key, which onCreate turns
     * back into a GameType.
     */
    static NewGameDialog newInstance(GameType requestedGameType) {
        NewGameDialog dialog = new NewGameDialog();

        Bundle args = new Bundle();
        String gameType = requestedGameType.name();
        args.putString("gameType", gameType);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog made with the no-argument newInstance has no arguments and keeps the MULTI
        // default.
        if (getArguments() == null) {
            return;
        }
        String gameType = getArguments().getString("gameType", null);
        if (gameType != null) {
            mGameType = GameType.getGameTypeFromString(gameType);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_game_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCategoryLayout = view.findViewById(R.id.layoutCategory);
        mCategoryGridview = view.findViewById(R.id.gvCategoryList);
        mCategoryRecentLayout = view.findViewById(R.id.layoutRecentContainer);
        mCategoryGridviewRecent = view.findViewById(R.id.gvCategoryListRecent);
        mGameLayout = view.findViewById(R.id.layoutGame);
        mCategoryHeader = view.findViewById(R.id.layoutCategoryHeader);
        mCategoryName = view.findViewById(R.id.lblCategoryName);
        mCategoryImage = view.findViewById(R.id.imgCategory);
        mGameDescLabel = view.findViewById(R.id.lblGameDesc);
        mBtnNormal = view.findViewById(R.id.btnNormal);
        mBtnSurvival = view.findViewById(R.id.btnSurvival);
        mBtnHeadsUp = view.findViewById(R.id.btnHeadsUp);
        mBtnPlay = view.findViewById(R.id.btnPlay);
        mBtnRemoveAds = view.findViewById(R.id.btnRemoveAds);
        // The remove-ads button stays visible unless the host is a MainActivity that reports it
        // should be hidden.
        if (mActivity instanceof MainActivity && !((MainActivity) mActivity).getRemoveAdsVisible()) {
            mBtnRemoveAds.setVisibility(View.GONE);
        }

        mCheckHeadsUp = view.findViewById(R.id.imgCheck1);
        mCheckNormal = view.findViewById(R.id.imgCheck2);
        mCheckSurvival = view.findViewById(R.id.imgCheck3);

        // Raises the check marks above the overlapping buttons, using elevation on API 21 and
        // later and child reordering before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mCheckHeadsUp.setZ(99f);
            mCheckNormal.setZ(99f);
            mCheckSurvival.setZ(99f);
        } else {
            mCheckHeadsUp.bringToFront();
            mCheckNormal.bringToFront();
            mCheckSurvival.bringToFront();
        }

        // Slots 0 to 3 must be loaded before showCategories, which filters them for the recent
        // grid, and before startGame, which reorders them.
        mRecentCategories = new ArrayList<>();
        mRecentCategories.add(PrefUtils.getRecentCategory(mActivity, 0));
        mRecentCategories.add(PrefUtils.getRecentCategory(mActivity, 1));
        mRecentCategories.add(PrefUtils.getRecentCategory(mActivity, 2));
        mRecentCategories.add(PrefUtils.getRecentCategory(mActivity, 3));

        mStartingGame = false;

        // With a single category there is nothing to choose, so it is selected directly; in
        // friends mode that call starts the game before the listeners below are even set.
        if (Category.values().length > 1) {
            showCategories();
        } else {
            selectCategory(Category.values()[0]);
        }
        // Listeners must be attached before the auto-select below, because callOnClick only runs a
        // listener that is already set.
        setButtonListeners();

        // Auto-select game type
        if (mGameType != GameType.FRIENDS) {
            // Clicking the matching button sets mGameType, its check mark and the description
            // together; a saved value that maps to none of the three types leaves no button
            // checked and mGameType unchanged. Friends mode has no type choice, so the type from
            // the arguments is kept.
            String lastGameType = PrefUtils.getLastGameType(getContext());

            GameType gameType = GameType.getGameTypeFromString(lastGameType);
            if (gameType == GameType.MULTI) {
                mBtnHeadsUp.callOnClick();
            } else if (gameType == GameType.NORMAL) {
                mBtnNormal.callOnClick();
            } else if (gameType == GameType.SURVIVAL) {
                mBtnSurvival.callOnClick();
            }
        }


    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The title is turned off here because requestFeature only works before the dialog's
        // content is set, and onCreateDialog runs before the view from onCreateView is added.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // request a window without the title
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        if (activity != null && activity instanceof MainActivity) {
            // Only a dismissal that did not launch a game, such as back or remove ads, starts the
            // host's confetti.
            if (!mStartingGame) {
                ((MainActivity) activity).startConfetti();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            mActivity = (Activity) context;
        }
    }


    /**
     * Records the chosen category, then either goes straight to startGame in friends mode or hides
     * the category panel and themes the game panel in the category's colours before showing it.
     * Borders, check mark tints and the play button's focus use a darker shade of the category
     * background, and the type buttons' focus uses a lighter one, both derived with a 0.6 factor.
     */
    private void selectCategory(Category category) {
        mCategory = category;

        if (mGameType == GameType.FRIENDS) {
            startGame();
        } else {
            mCategoryLayout.setVisibility(View.GONE);

            int category_text_color = ResourcesCompat.getColor(getResources(), category.getTextColor(), null);
            int category_bg_color = ResourcesCompat.getColor(getResources(), category.getBackgroundColor(), null);

            int lighter_bg_color = Utils.lightenColor(category_bg_color, 0.6f);
            int darker_bg_color = Utils.darkenColor(category_bg_color, 0.6f);

            mCategoryHeader.setBackgroundColor(category_bg_color);

            // With a single category its own name adds nothing, so the header shows the generic
            // new game title instead.
            if (Category.values().length > 1) {
                mCategoryName.setText(category.getName());
            } else {
                mCategoryName.setText(getString(R.string.new_game));
            }
            mCategoryName.setTextColor(category_text_color);
            mCategoryImage.setImageDrawable(ContextCompat.getDrawable(mActivity, category.getImage()));

            mBtnHeadsUp.setBorderColor(darker_bg_color);
            mBtnHeadsUp.setFocusBackgroundColor(lighter_bg_color);

            mBtnNormal.setBorderColor(darker_bg_color);
            mBtnNormal.setFocusBackgroundColor(lighter_bg_color);

            mBtnSurvival.setBorderColor(darker_bg_color);
            mBtnSurvival.setFocusBackgroundColor(lighter_bg_color);

            mBtnPlay.setBackgroundColor(category_bg_color);
            mBtnPlay.setFocusBackgroundColor(darker_bg_color);
            mBtnPlay.setTextColor(category_text_color);

            mCheckHeadsUp.setColorFilter(darker_bg_color, PorterDuff.Mode.SRC_ATOP);
            mCheckNormal.setColorFilter(darker_bg_color, PorterDuff.Mode.SRC_ATOP);
            mCheckSurvival.setColorFilter(darker_bg_color, PorterDuff.Mode.SRC_ATOP);

            mGameLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Wires the three type buttons as a radio group: each shows only its own check mark, sets
     * mGameType and swaps in its description. Play starts the game with whatever category and type
     * are current.
     */
    private void setButtonListeners() {

        mBtnHeadsUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCheckHeadsUp.setVisibility(View.VISIBLE);
                mCheckNormal.setVisibility(View.INVISIBLE);
                mCheckSurvival.setVisibility(View.INVISIBLE);

                mGameType = GameType.MULTI;
                mGameDescLabel.setText(getResources().getString(R.string.game_desc_heads_up));
            }
        });

        mBtnNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCheckHeadsUp.setVisibility(View.INVISIBLE);
                mCheckNormal.setVisibility(View.VISIBLE);
                mCheckSurvival.setVisibility(View.INVISIBLE);

                mGameType = GameType.NORMAL;
                mGameDescLabel.setText(getResources().getString(R.string.game_desc_normal));
            }
        });

        mBtnSurvival.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCheckHeadsUp.setVisibility(View.INVISIBLE);
                mCheckNormal.setVisibility(View.INVISIBLE);
                mCheckSurvival.setVisibility(View.VISIBLE);

                mGameType = GameType.SURVIVAL;
                mGameDescLabel.setText(getResources().getString(R.string.game_desc_survival));
            }
        });

        mBtnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGame();
            }
        });

        mBtnRemoveAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses before asking the host to remove ads; since mStartingGame is still
                // false, onDismiss also calls startConfetti on the host.
                dismiss();
                if (mActivity instanceof MainActivity) {
                    ((MainActivity) mActivity).removeAds();
                }
            }
        });
    }


    /**
     * Fills the full grid with every category in enum order and the recent grid with the stored
     * recents, installs the back-key handling, then shows the category panel.
     */
    private void showCategories() {
        final ArrayList<Category> categories = new ArrayList<>(Arrays.asList(Category.values()));
        CategoryList adapter = new CategoryList(mActivity, categories);
        mCategoryGridview.setAdapter(adapter);
        mCategoryGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The adapter list was built from Category.values() in the same order, so the
                // position maps straight back to the enum.
                selectCategory(Category.values()[position]);
            }
        });

        final ArrayList<Category> recentCategoriesFiltered = new ArrayList<>();
        // Null slots are skipped without stopping the loop, but on a phone the first non-null slot
        // past index 1 ends it. For example slots [A, null, B, C] give [A] on a phone and [A, B,
        // C] on a tablet.
        for (int i = 0; i < mRecentCategories.size(); i++) {
            if (mRecentCategories.get(i) != null) {
                // show at most 2 on phones
                if (i <= 1 || getResources().getBoolean(R.bool.is_tablet)) {
                    recentCategoriesFiltered.add(mRecentCategories.get(i));
                } else {
                    break;
                }
            }
        }

        // With no non-null recents the whole recent section is hidden and its grid gets no
        // adapter.
        if (recentCategoriesFiltered.isEmpty()) {
            mCategoryRecentLayout.setVisibility(View.GONE);
        } else {
            CategoryList recentAdapter = new CategoryList(mActivity, recentCategoriesFiltered);
            mCategoryGridviewRecent.setAdapter(recentAdapter);
            mCategoryGridviewRecent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Indexes the filtered list, not mRecentCategories, because dropped null slots
                    // mean positions no longer line up.
                    selectCategory(recentCategoriesFiltered.get(position));
                }
            });
        }


        // Handle back button
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back on key-up steps from the game panel to the category panel and only
                // dismisses from the category panel; this handler is installed only here, so with
                // a single category the dialog keeps its default back behaviour.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (mGameLayout.getVisibility() == View.VISIBLE) {
                        mGameLayout.setVisibility(View.GONE);
                        mCategoryLayout.setVisibility(View.VISIBLE);
                    } else {
                        dismiss();
                    }
                }
                // Returning true for every key, not just back, keeps the dialog from running its
                // own key handling.
                return true;
            }
        });

        mCategoryLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Reached from the play button or, in friends mode, from selectCategory; mCategory must
     * already be set.
     */
    private void startGame() {
        getDialog().dismiss();
        // Marks this dismissal as a launch so onDismiss skips the confetti.
        mStartingGame = true;
        updateRecentCategories(mCategory);

        // Saved so the next dialog's auto-select can preselect this type.
        PrefUtils.setLastGameType(getContext(), mGameType.name());

        Intent i = new Intent(mActivity, GameActivity.class);
        // GameActivity receives the type by enum name and the category by id; only the friends
        // flow adds isCreator.
        i.putExtra("gameType", mGameType.name());
        i.putExtra("categoryId", mCategory.getId());
        if (mGameType == GameType.FRIENDS) {
            i.putExtra("isCreator", true);
        }

        // Slides the game screen up while the current screen holds still.
        ActivityOptions options = ActivityOptions.makeCustomAnimation(getContext(), R.anim.slide_in_up, R.anim.hold);
        mActivity.startActivity(i, options.toBundle());
    }


    /**
     * Moves the category to the front of the recent list and writes back the first four slots.
     * Picking a new E from [A, B, C, D] gives [E, A, B, C, D] and saves E, A, B, C, so D drops
     * out; picking C from [A, B, C, D] gives [C, A, B, D].
     */
    private void updateRecentCategories(Category category) {
        // Removing the existing entry first makes a re-picked category move forward instead of
        // appearing twice.
        mRecentCategories.remove(category);
        mRecentCategories.add(0, category);

        for (int i = 0; i < mRecentCategories.size() && i <= 3; i++) {
            // Null entries are not written, so that slot's stored value is left as it was.
            if (mRecentCategories.get(i) != null) {
                PrefUtils.setRecentCategory(mActivity, i, mRecentCategories.get(i));
            }
        }
    }


}
