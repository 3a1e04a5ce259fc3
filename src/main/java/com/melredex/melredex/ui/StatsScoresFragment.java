/*
 * Shows one card for each category whose stored high score is above zero, ordered from the highest
 * score down. onAttach keeps the host activity, and onCreateView builds a RecyclerView around a
 * list that the fragment and the adapter share. The list stays empty until selected() runs
 * prepareStats, which reads the scores through PrefUtils, sorts them and refreshes the adapter.
 * onPause empties the shared list and clears mIsLoaded, so the next selected() rebuilds the list
 * and replays the entry animations. The adapter slides each card in once per load and picks the
 * direction from the last position it animated.
 */
package com.melredex.melredex.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melredex.melredex.R;
import com.melredex.melredex.model.Category;
import com.melredex.melredex.utils.PrefUtils;
import com.melredex.melredex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class StatsScoresFragment extends Fragment
{
    /**
     * Host activity captured in onAttach. It is the context for the adapter, the layout manager,
     * the preference reads and the dp conversion, so it must be set before onCreateView, and the
     * fragment lifecycle runs onAttach first.
     */
    protected Activity mActivity;

    private RecyclerView mRecyclerView;
    private List<CategoryScoresStats> mStatsList;
    private CategoryStatsScoresAdapter mAdapter;
    private TextView mEmptyMessage;
    /**
     * True once prepareStats has filled the list, which stops selected() from loading again.
     * onCreateView and onPause set it back to false.
     */
    private boolean mIsLoaded;

    public static StatsScoresFragment newInstance()
    {
        StatsScoresFragment fragment = new StatsScoresFragment();

        return fragment;
    }
    // Required empty public constructor
    public StatsScoresFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_stats_page, container, false);
        mRecyclerView = view.findViewById(R.id.recycler_view_highscores);
        mStatsList = new ArrayList<>();
        // The adapter receives this same list instance, so whatever prepareStats adds or clears is
        // what the adapter shows. Assigning a new list to mStatsList would leave the adapter on
        // the old one.
        mAdapter = new CategoryStatsScoresAdapter(mActivity, mStatsList);
        mEmptyMessage = view.findViewById(R.id.lblEmpty);

        mIsLoaded = false;

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mActivity);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof Activity)
        {
            mActivity =(Activity) context;
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * Empties the list through the adapter so that removal notifications are sent. Dropping the
     * loaded flag makes the next selected() read the scores again and replay the animations.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        mIsLoaded = false;
        mAdapter.clear();
    }

    /**
     * Called by the host to start loading. Further calls do nothing until onPause resets
     * mIsLoaded.
     */
    public void selected()
    {
        if (! mIsLoaded)
        {
            // delay stats load until fragment selected
            prepareStats();
        }
    }
    private void prepareStats()
    {
        // The list exists only after onCreateView, so a call made before the view is built does
        // nothing.
        if (mStatsList == null)
            return;

        // With -1, the first card bound at position 0 counts as moving forward (0 > -1), so it
        // slides up from the bottom.
        mAdapter.lastPosition = -1;
        for (CategoryScoresStats stat : mStatsList)
        {
            stat.setAnimated(false);
        }

        mStatsList.clear();

        CategoryScoresStats stats;

        // Categories are visited in enum order, and a score of zero or less gets no card.
        for (Category category: Category.values())
        {
            int highScore = PrefUtils.getHighScore(mActivity, category);

            if (highScore > 0)
            {
                stats = new CategoryScoresStats(
                        category.getName(),
                        highScore,
                        category.getImage(),
                        category.getBackgroundColor(),
                        category.getTextColor());

                // keep the list sorted by high score, highest first
                boolean inserted = false;
                // Each new entry goes before the first entry with a strictly lower score, which
                // keeps the list descending and leaves equal scores in enum order. Example: scores
                // 40, 70, 40 arrive in that order. The first gives [40], 70 > 40 inserts at 0 to
                // give [70, 40], and the second 40 beats neither entry, so it is appended to give
                // [70, 40, 40].
                for (int i = 0; i < mStatsList.size(); i++)
                {
                    if (stats.getHighscore() > mStatsList.get(i).getHighscore())
                    {
                        inserted = true;
                        mStatsList.add(i, stats);
                        break;
                    }
                }

                // Reached when the list is empty or the new score beats no entry, so the entry
                // goes at the end.
                if (!inserted)
                    mStatsList.add(stats);
            }
        }

        // With no positive scores, the list is hidden and the empty message is shown in its place.
        if (mStatsList.isEmpty())
        {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyMessage.setVisibility(View.VISIBLE);
        }
        else
        {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyMessage.setVisibility(View.GONE);
        }

        // The whole list was rebuilt, so a full refresh is used instead of per-item notifications.
        mAdapter.notifyDataSetChanged();
        mIsLoaded = true;
    }

    public class CategoryStatsScoresAdapter extends RecyclerView.Adapter<CategoryStatsScoresAdapter.ViewHolder> {



        /**
         * Position of the last card that ran its entry animation. It is compared with the position
         * being bound to choose the slide direction.
         */
        private int lastPosition = -1;

        private Context mContext;
        private List<CategoryScoresStats> categoryStatsList;

        public class ViewHolder extends RecyclerView.ViewHolder {

            TextView categoryName;
            TextView highscore;
            TextView winPct;
            public ImageView categoryImage;
            RelativeLayout header;
            LinearLayout layoutScoreFillContainer;
            LinearLayout layoutScoreFill;

            ViewHolder(View view) {
                super(view);
                categoryName = view.findViewById(R.id.lblCategoryName);
                highscore = view.findViewById(R.id.lblScore);
                winPct = view.findViewById(R.id.lblWinPct);
                categoryImage = view.findViewById(R.id.imgCategory);
                header = view.findViewById(R.id.layout_stats_header);
                layoutScoreFillContainer = view.findViewById(R.id.layout_score_fill_container);
                layoutScoreFill = view.findViewById(R.id.layout_score_fill);
            }
        }

        CategoryStatsScoresAdapter(Context context, List<CategoryScoresStats> categoryList) {
            this.mContext = context;
            this.categoryStatsList = categoryList;
        }

        @Override
        public CategoryStatsScoresAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.stats_scores_card, parent, false);

            return new CategoryStatsScoresAdapter.ViewHolder(itemView);
        }

        @Override
        public void onViewDetachedFromWindow(CategoryStatsScoresAdapter.ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            // Stops any running entry animation when a card leaves the window, so a recycled view
            // does not carry it into its next binding.
            holder.itemView.clearAnimation();
        }

        @Override
        public void onBindViewHolder(CategoryStatsScoresAdapter.ViewHolder holder, int position) {
            CategoryScoresStats stats = categoryStatsList.get(position);
            holder.categoryName.setText(stats.getCategoryName());
            // getResources() resolves to the enclosing fragment's method because this adapter is a
            // non-static inner class.
            holder.categoryName.setTextColor(ResourcesCompat.getColor(getResources(), stats.getHeaderTextColor(), null));
            holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(mContext, stats.getCategoryImage()));
            holder.highscore.setText(String.valueOf(stats.getHighscore()));
            holder.header.setBackgroundColor(ResourcesCompat.getColor(getResources(), stats.getHeaderBackgroundColor(), null));
            holder.layoutScoreFill.setBackgroundColor(Utils.lightenColor(ResourcesCompat.getColor(getResources(), stats.getHeaderBackgroundColor(), null), 0.5f));

            // mutate() gives this card its own copy of the background drawable, so changing the
            // stroke leaves other views that share the drawable state untouched. The cast requires
            // the container background to be a GradientDrawable.
            GradientDrawable drawable = (GradientDrawable) holder.layoutScoreFillContainer.getBackground().mutate();
            drawable.setStroke((int) Utils.convertDpToPixel(1, mActivity), Utils.lightenColor(ResourcesCompat.getColor(getResources(), stats.getHeaderBackgroundColor(), null), 0.20f));

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.layoutScoreFill.getLayoutParams();
            // The layout weight of the fill is the raw score, so a higher score gives a larger
            // weight.
            params.weight = stats.getHighscore();
            holder.layoutScoreFill.setLayoutParams(params);


            // Each entry animates once per load, and scrolling back to it binds it again without
            // replaying. A position after lastPosition slides up from the bottom, and an earlier
            // one slides down from the top.
            if (!stats.isAnimated()) {
                Animation animation = AnimationUtils.loadAnimation(mContext, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
                holder.itemView.startAnimation(animation);
                lastPosition = position;
                stats.setAnimated(true);
            }

        }

        @Override
        public int getItemCount() {
            return categoryStatsList.size();
        }

        /**
         * The size is read before clearing so the removal notice covers every row that was there.
         * For example, three cards give notifyItemRangeRemoved(0, 3).
         */
        void clear() {
            int size = categoryStatsList.size();
            categoryStatsList.clear();
            notifyItemRangeRemoved(0, size);
        }
    }


    /**
     * Data for one card: the category name, its high score, image and color resource ids, and
     * whether its entry animation has played in the current load.
     */
    public class CategoryScoresStats {

        private String categoryName;
        private int highscore;
        private int categoryImage;
        private int headerBackgroundColor;
        private int headerTextColor;
        private boolean animated;


        CategoryScoresStats(String categoryName, int highscore, int categoryImage, int headerBackgroundColor, int headerTextColor) {
            this.categoryName = categoryName;
            this.highscore = highscore;
            this.categoryImage = categoryImage;
            this.headerBackgroundColor = headerBackgroundColor;
            this.headerTextColor = headerTextColor;
            this.animated = false;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public void setCategoryName(String categoryName) {
            this.categoryName = categoryName;
        }

        public int getHighscore() {
            return highscore;
        }

        public void setHighscore(int highscore) {
            this.highscore = highscore;
        }

        public int getCategoryImage() {
            return categoryImage;
        }

        public void setCategoryImage(int categoryImage) {
            this.categoryImage = categoryImage;
        }

        public int getHeaderBackgroundColor() {
            return headerBackgroundColor;
        }

        public void setHeaderBackgroundColor(int headerBackgroundColor) {
            this.headerBackgroundColor = headerBackgroundColor;
        }

        public int getHeaderTextColor() {
            return headerTextColor;
        }

        public void setHeaderTextColor(int headerTextColor) {
            this.headerTextColor = headerTextColor;
        }

        public boolean isAnimated() {
            return animated;
        }

        public void setAnimated(boolean animated) {
            this.animated = animated;
        }
    }
}
