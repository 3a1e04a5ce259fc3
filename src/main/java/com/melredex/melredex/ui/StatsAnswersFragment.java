/*
 * Shows per-category answer statistics read from PrefUtils in a RecyclerView, sorted by correct
 * count, with a combined-totals row on top when more than one category has data. The fragment and
 * its inner adapter share one list. prepareStats fills it and notifies the adapter; onPause
 * empties it through the adapter's clear and marks the data unloaded; selected rebuilds it only
 * when it is not loaded. Each row shows correct and wrong counts, a rounded percentage correct and
 * a letter grade derived from that percentage, and it animates in once per built list.
 */
package com.melredex.melredex.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melredex.melredex.R;
import com.melredex.melredex.model.Category;
import com.melredex.melredex.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class displays stats for correct and wrong answers
 * <ul>
 * <li> Correct answers per category
 * <li> Wrong answers per category
 * <li> Total combined correct and wrong answers
 * </ul>
 */
public class StatsAnswersFragment extends Fragment {
    /**
     * The same list object is handed to the adapter, so changes made here are what the adapter
     * shows.
     */
    private List<CategoryAnswersStats> mStatsList;
    private CategoryStatsAnswersAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private TextView mEmptyMessage;
    /**
     * False after the view is created and after onPause, and set true once prepareStats has built
     * the list, so selected skips a rebuild while the data is loaded.
     */
    private boolean mIsLoaded;
    protected Activity mActivity;

    public StatsAnswersFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment StatsAnswersFragment.
     */

    public static StatsAnswersFragment newInstance() {
        return new StatsAnswersFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_stats_page, container, false);
        mRecyclerView = rootView.findViewById(R.id.recycler_view_highscores);
        mStatsList = new ArrayList<>();
        mAdapter = new CategoryStatsAnswersAdapter(mActivity, mStatsList);
        mEmptyMessage = rootView.findViewById(R.id.lblEmpty);
        mIsLoaded = false;
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);
        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Dropping the rows and the loaded flag here makes the next selected call read the counts
     * again from PrefUtils.
     */
    @Override
    public void onPause() {
        super.onPause();
        mIsLoaded = false;
        mAdapter.clear();
    }

    /**
     * Builds the list on demand when it is not already loaded; while it is loaded the call does
     * nothing.
     */
    public void selected() {
        if (!mIsLoaded) {
            prepareStats();
        }
    }

    private void prepareStats() {
        // The list is created in onCreateView, so a call before the view exists returns without
        // doing anything.
        if (mStatsList == null) {
            return;
        }
        // Resetting to -1 makes every row of the new list count as moving forward, so each one
        // animates up from the bottom the first time it is bound.
        mAdapter.lastPosition = -1;
        mStatsList.clear();
        int allCorrectCount = 0;
        int allWrongCount = 0;
        int startIndex = 0;
        int correctAnswerCount;
        int wrongAnswerCount;
        CategoryAnswersStats categoryStat;
        for (Category categoryValue : Category.values()) {
            // Get user correct count from shared preferences
            correctAnswerCount = PrefUtils.getCorrectAnswerCount(mActivity, categoryValue);
            wrongAnswerCount = PrefUtils.getWrongAnswerCount(mActivity, categoryValue);
            // Show only if there is data, hide others
            if (correctAnswerCount + wrongAnswerCount > 0) {
                allCorrectCount = allCorrectCount + correctAnswerCount;
                allWrongCount = allWrongCount + wrongAnswerCount;
                categoryStat = new CategoryAnswersStats(categoryValue.getName(), correctAnswerCount, wrongAnswerCount,
                        categoryValue.getImage(), categoryValue.getBackgroundColor(), categoryValue.getTextColor());
                boolean inserted = false;
                // Insertion sort by descending correct count: the new row goes before the first
                // row with fewer correct answers. Because the test is strict, ties keep
                // Category.values order; for example, rows with 5 and 3 correct plus a new row
                // with 3 give 5, 3, 3 with the new row last.
                for (int topStatIndex = 0; topStatIndex < mStatsList.size(); topStatIndex++) {
                    if (categoryStat.getCorrectCount() > mStatsList.get(topStatIndex).getCorrectCount()) {
                        mStatsList.add(topStatIndex, categoryStat);
                        inserted = true;
                        break;
                    }
                }
                if (!inserted) {
                    mStatsList.add(categoryStat);
                }
            }
        }
        // The combined row is added only when at least two categories have data, because with one
        // category it would repeat that row. It goes at index 0 with image -1, which the adapter
        // turns into an empty image.
        if (allCorrectCount + allWrongCount > 0 && mStatsList.size() > 1) {
            categoryStat = new CategoryAnswersStats(getString(R.string.combined_totals), allCorrectCount, allWrongCount,
                    -1, R.color.stats_header, R.color.white);
            mStatsList.add(startIndex, categoryStat);
        }
        // Shows the empty message in place of the list when no category has any answers.
        if (mStatsList.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyMessage.setVisibility(View.VISIBLE);
        }
        else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyMessage.setVisibility(View.GONE);
        }
        mAdapter.notifyDataSetChanged();
        mIsLoaded = true;
    }

    /**
     * Maps a percentage to a letter in bands of 20. For example, 80 and up is A, 45 is C, 1 to 19
     * is E, and only 0 or less is F.
     */
    private String getGrade(int rate) {
        String grade;
        if (rate >= 80) {
            grade = "A";
        }
        else if (rate >= 60) {
            grade = "B";
        }
        else if (rate >= 40) {
            grade = "C";
        }
        else if (rate >= 20) {
            grade = "D";
        }
        else if (rate > 0) {
            grade = "E";
        }
        else {
            grade = "F";
        }
        return grade;
    }

    /**
     * One row of the list. The colors are resource ids resolved at bind time, and categoryImage is
     * a drawable id, or -1 for no image.
     */
    public class CategoryAnswersStats {
        private String categoryName;
        private int wrongCount;
        private int correctCount;
        private int categoryImage;
        private int headerBackgroundColor;
        private int headerTextColor;
        /**
         * Set true once the row's entry animation starts, so scrolling the row back into view does
         * not replay it. prepareStats builds new objects each time, so a rebuilt list animates
         * again.
         */
        private boolean animated;

        CategoryAnswersStats(String categoryName, int correctCount, int wrongCount, int categoryImage,
                int headerBackgroundColor, int headerTextColor) {
            this.categoryName = categoryName;
            this.correctCount = correctCount;
            this.wrongCount = wrongCount;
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

        public int getCorrectCount() {
            return correctCount;
        }

        public void setCorrectCount(int correctCount) {
            this.correctCount = correctCount;
        }

        public int getWrongCount() {
            return wrongCount;
        }

        public void setWrongCount(int wrongCount) {
            this.wrongCount = wrongCount;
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

    /**
     * Binds CategoryAnswersStats rows to the stats_answers_card layout, reading the same list the
     * fragment builds.
     */
    public class CategoryStatsAnswersAdapter extends RecyclerView.Adapter<CategoryStatsAnswersAdapter.ViewHolder> {
        private List<CategoryAnswersStats> categoryStatsList;
        private Context mContext;
        /**
         * Position of the last row that was animated, used to choose the animation direction; -1
         * means none yet.
         */
        private int lastPosition;

        CategoryStatsAnswersAdapter(Context context, List<CategoryAnswersStats> categoryStatsList) {
            this.lastPosition = -1;
            this.mContext = context;
            this.categoryStatsList = categoryStatsList;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView categoryName;
            TextView correctCount;
            TextView wrongCount;
            TextView grade;
            TextView rate;
            public ImageView categoryImage;
            RelativeLayout header;
            public View divider;

            ViewHolder(View view) {
                super(view);
                categoryName = view.findViewById(R.id.lblCategoryName);
                correctCount = view.findViewById(R.id.lblCorrectCount);
                wrongCount = view.findViewById(R.id.lblWrongCount);
                grade = view.findViewById(R.id.lblGrade);
                rate = view.findViewById(R.id.lblRate);
                categoryImage = view.findViewById(R.id.imgCategory);
                header = view.findViewById(R.id.layout_stats_header);
                divider = view.findViewById(R.id.divider);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.stats_answers_card, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            // Stops any running entry animation, so a view that is reused is not still partway
            // through an animation.
            holder.itemView.clearAnimation();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            CategoryAnswersStats categoryStat = categoryStatsList.get(position);
            // The rate is correct answers over correct plus wrong, rounded. For example, 2 correct
            // and 1 wrong give 66.67, shown as 67% and graded B.
            int rate = getPercentage(categoryStat.getCorrectCount(),
                    categoryStat.getCorrectCount() + categoryStat.getWrongCount());
            // A dash replaces the grade when there are no answers, where the rate would be 0 and
            // the grade F.
            String userGrade = categoryStat.getCorrectCount() + categoryStat.getWrongCount() > 0 ? getGrade(rate) : "-";
            holder.categoryName.setText(categoryStat.getCategoryName());
            holder.categoryName.setTextColor(
                    ResourcesCompat.getColor(getResources(), categoryStat.getHeaderTextColor(), null));
            // Negative ids, as used by the combined row, clear the image with resource 0 instead
            // of loading a drawable, which also removes an image left over from a reused view.
            if (categoryStat.getCategoryImage() >= 0) {
                holder.categoryImage
                        .setImageDrawable(ContextCompat.getDrawable(mContext, categoryStat.getCategoryImage()));
            }
            else {
                holder.categoryImage.setImageResource(0);
            }
            holder.rate.setText(rate + "%");
            holder.correctCount.setText(String.valueOf(categoryStat.getCorrectCount()));
            holder.wrongCount.setText(String.valueOf(categoryStat.getWrongCount()));
            holder.grade.setText(userGrade);
            holder.header.setBackgroundColor(
                    ResourcesCompat.getColor(getResources(), categoryStat.getHeaderBackgroundColor(), null));
            // A list of more than two rows always has the combined row at position 0, so the
            // divider shows only under that row. Other positions hide it, resetting any state left
            // on a reused view.
            holder.divider.setVisibility(position == 0 && categoryStatsList.size() > 2 ? View.VISIBLE : View.GONE);
            // Rows beyond lastPosition slide up from the bottom and others drop down from the top.
            // For example, after the reset to -1, row 0 comes up from the bottom, while a row 3
            // bound just after row 7 drops down from the top.
            if (!categoryStat.isAnimated()) {
                // Animate in according to the scroll direction
                Animation animation = AnimationUtils.loadAnimation(mContext,
                        (position > lastPosition) ? R.anim.up_from_bottom
                                : R.anim.down_from_top);
                holder.itemView.startAnimation(animation);
                lastPosition = position;
                categoryStat.setAnimated(true);
            }
        }

        @Override
        public int getItemCount() {
            return categoryStatsList.size();
        }

        /**
         * The size is read before clearing so the removal notice covers every row that was shown.
         * Because the list is shared, this also empties the fragment's list.
         */
        void clear() {
            int size = categoryStatsList.size();
            categoryStatsList.clear();
            notifyItemRangeRemoved(0, size);
        }
    }

    /**
     * Returns 0 for a zero total instead of dividing by zero.
     */
    private int getPercentage(int correctCount, int totalCount) {
        int percentage = 0;
        if (totalCount > 0) {
            double rate = correctCount / (double) totalCount * 100.0;
            percentage = round(rate);
        }
        return percentage;
    }

    /**
     * Rounds halves away from zero: 12.5 gives 13, 12.49 gives 12, and -12.5 gives -13.
     */
    private int round(double d) {
        double dAbs = Math.abs(d);
        int i = (int) dAbs;
        double remainder = dAbs - i;
        if (remainder < 0.5) {
            return d < 0 ? -i : i;
        }
        else {
            return d < 0 ? -(i + 1) : i + 1;
        }
    }
}
