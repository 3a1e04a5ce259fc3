/*
 * Shows each category's win, loss and tie record as a list of cards, sorted by wins. A
 * combined-totals card comes first whenever more than one category has games. Loading is lazy: the
 * host pager calls `selected()`, which rebuilds the list from stored counts only when it is not
 * already loaded. `onPause` empties the list and resets the loaded flag, so the next selection
 * rebuilds it. The fragment and its adapter share one list object, which `prepareStats` edits in
 * place before notifying the adapter. The win percentage counts a tie as half a win, rounded half
 * away from zero.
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

public class StatsRecordFragment extends Fragment {

  private RecyclerView mRecyclerView;
  private TextView mEmptyMessage;
  /**
   * Same list instance the adapter reads; it is mutated in place, never replaced, after
   * `onCreateView`.
   */
  private List<CategoryRecordStats> mStatsList;
  private CategoryStatsRecordAdapter mAdapter;
  /**
   * True after `prepareStats` has filled the list; cleared by `onPause` so the next `selected()`
   * reloads.
   */
  private boolean mIsLoaded;

  /**
   * Set in `onAttach`; used as the context for stored counts, the adapter and the layout manager.
   */
  protected Activity mActivity;

  public StatsRecordFragment() {

  }

  public static StatsRecordFragment newInstance() {
    StatsRecordFragment fragment = new StatsRecordFragment();
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_stats_page, container, false);
    mRecyclerView = rootView.findViewById(R.id.recycler_view_highscores);
    // Null until this runs, which is why `prepareStats` returns early when called before the view
    // exists.
    mStatsList = new ArrayList<CategoryRecordStats>();
    mAdapter = new CategoryStatsRecordAdapter(mActivity, mStatsList);
    mEmptyMessage = rootView.findViewById(R.id.lblEmpty);
    mIsLoaded = false;

    LinearLayoutManager manager = new LinearLayoutManager(mActivity);
    mRecyclerView.setLayoutManager(manager);
    mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    mRecyclerView.setAdapter(mAdapter);

    return rootView;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof Activity) {
      mActivity = (Activity) context;
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Dropping the data here makes the next `selected()` read fresh counts, which the delete
    // action in the host relies on.
    mIsLoaded = false;
    mAdapter.clear();
  }

  /**
   * Called by the host pager when this page becomes current; does nothing while data is already
   * loaded.
   */
  public void selected() {
    if (!mIsLoaded) {
      prepareStats();
    }
  }

  private void prepareStats() {
    if (mStatsList == null) {
      return;
    }
    // With -1, the first bind after a reload counts as moving down, so cards slide up from the
    // bottom.
    mAdapter.lastPosition = -1;

    for (CategoryRecordStats item : mStatsList) {
      item.setAnimated(false);
    }

    mStatsList.clear();

    int totalWins = 0;
    int totalLosses = 0;
    int totalTies = 0;

    for (Category category : Category.values()) {
      int wins = PrefUtils.getWinCount(mActivity, category);
      int losses = PrefUtils.getLossCount(mActivity, category);
      int ties = PrefUtils.getTieCount(mActivity, category);

      // Categories with no games at all get no card and do not add to the totals.
      if (wins + losses + ties > 0) {
        totalWins += wins;
        totalLosses += losses;
        totalTies += ties;

        // Keep the list sorted by descending win total while inserting.
        CategoryRecordStats temp = new CategoryRecordStats(category.getName(), wins, losses,
            ties, category.getImage(), category.getBackgroundColor(), category.getTextColor());

        // Insertion before the first entry with strictly fewer wins keeps equal win counts in
        // category order. For example, [5,3] plus 3 becomes [5,3,3], and [5,3] plus 4 becomes
        // [5,4,3].
        boolean inserted = false;
        for (int i = 0; i < mStatsList.size(); i++) {
          if (temp.getWins() > mStatsList.get(i).getWins()) {
            mStatsList.add(i, temp);
            inserted = true;
            break;
          }
        }

        if (!inserted) {
          mStatsList.add(temp);
        }
      }
    }

    int totalGames = totalWins + totalLosses + totalTies;
    // Totals are shown only for two or more categories, since with one they would repeat its card;
    // image -1 marks the card as having no picture.
    if (totalGames > 0 && mStatsList.size() > 1) {
      CategoryRecordStats temp = new CategoryRecordStats(
          getString(R.string.combined_totals), totalWins, totalLosses, totalTies, -1,
          R.color.stats_header, R.color.white);
      mStatsList.add(0, temp);
    }

    // An empty list hides the list view and shows the empty message instead.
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
   * Returns `points / total` as a whole percentage, or 0 when `total` is 0 to avoid dividing by
   * zero. For example, 3 wins, 2 losses and 1 tie give 3.5 / 6 * 100 = 58.33, which becomes 58.
   */
  private int getPercentage(double points, int total) {
    int result;

    if (total > 0) {
      double number = (points / total) * 100;
      result = round(number);
    }
    else {
      result = 0;
    }

    return result;
  }

  /**
   * Rounds half away from zero on the absolute value, so 2.5 gives 3, -2.5 gives -3 and 58.33
   * gives 58.
   */
  private int round(double number) {
    int result;
    double abs = Math.abs(number);
    int asInt = (int) abs;
    double remainder = abs - asInt;

    if (remainder < 0.5) {
      result = (number < 0.0) ? -asInt : asInt;
    }
    else {
      result = (number < 0.0) ? -(asInt + 1) : asInt + 1;
    }
    return result;
  }

  public class CategoryStatsRecordAdapter
      extends RecyclerView.Adapter<CategoryStatsRecordAdapter.ViewHolder> {
    private Context mContext;
    private List<CategoryRecordStats> categoryStatsList;
    /**
     * Position of the last animated bind; a higher new position slides up from the bottom,
     * otherwise the card slides down from the top.
     */
    private int lastPosition = -1;

    CategoryStatsRecordAdapter(Context context, List<CategoryRecordStats> list) {
      mContext = context;
      categoryStatsList = list;
    }

    @Override
    public CategoryStatsRecordAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
        int viewType) {
      View itemView = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.stats_record_card, parent, false);
      return new CategoryStatsRecordAdapter.ViewHolder(itemView);
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
      super.onViewDetachedFromWindow(holder);
      // Stops a running animation so a recycled view does not carry it into its next bind.
      holder.itemView.clearAnimation();
    }

    @Override
    public void onBindViewHolder(CategoryStatsRecordAdapter.ViewHolder holder, int position) {
      CategoryRecordStats item = categoryStatsList.get(position);
      int winPct = getPercentage(item.getWins() + 0.5 * item.getTies(),
          item.getWins() + item.getLosses() + item.getTies());
      holder.categoryName.setText(item.getCategoryName());
      holder.categoryName
          .setTextColor(ResourcesCompat.getColor(getResources(), item.getHeaderTextColor(), null));
      // A negative image id, as on the totals card, clears the image rather than loading a
      // drawable.
      if (item.getCategoryImage() >= 0) {
        holder.categoryImage.setImageDrawable(
            ContextCompat.getDrawable(mContext, item.getCategoryImage()));
      }
      else {
        holder.categoryImage.setImageResource(0);
      }
      holder.wins.setText(String.valueOf(item.getWins()));
      holder.losses.setText(String.valueOf(item.getLosses()));
      holder.ties.setText(String.valueOf(item.getTies()));
      holder.winPct.setText(winPct + "%");
      holder.header.setBackgroundColor(
          ResourcesCompat.getColor(getResources(), item.getHeaderBackgroundColor(), null));
      // The divider shows only under the first card and only with more than two entries, which in
      // `prepareStats`'s output means the first card is the combined totals.
      holder.divider.setVisibility(position == 0 && categoryStatsList.size() > 2 ?
          View.VISIBLE : View.GONE);

      // Only animate each item once
      if (!item.isAnimated()) {
        Animation animation = AnimationUtils.loadAnimation(mContext,
            (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        holder.itemView.startAnimation(animation);
        // Only animated binds move `lastPosition`, so rebinding an already animated card does not
        // change the direction for later cards.
        lastPosition = position;
        item.setAnimated(true);
      }
    }

    @Override
    public int getItemCount() {
      return categoryStatsList.size();
    }

    void clear() {
      // The size is captured before clearing so the removal notice covers every row that was
      // shown.
      int size = this.categoryStatsList.size();
      this.categoryStatsList.clear();
      notifyItemRangeRemoved(0, size);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
      TextView categoryName;
      TextView wins;
      TextView losses;
      TextView ties;
      TextView winPct;
      public ImageView categoryImage;
      RelativeLayout header;
      public View divider;

      ViewHolder(View view) {
        super(view);
        categoryName = view.findViewById(R.id.lblCategoryName);
        wins = view.findViewById(R.id.lblWinCount);
        losses = view.findViewById(R.id.lblLossCount);
        ties = view.findViewById(R.id.lblTieCount);
        winPct = view.findViewById(R.id.lblWinPct);
        categoryImage = view.findViewById(R.id.imgCategory);
        header = view.findViewById(R.id.layout_stats_header);
        divider = view.findViewById(R.id.divider);
      }
    }
  }

  /**
   * Data for one card: counts, name, a drawable id or -1, color resource ids resolved at bind
   * time, and whether its entry animation has already run.
   */
  public class CategoryRecordStats {
    private int wins;
    private int losses;
    private int ties;
    private String categoryName;
    private int categoryImage;
    private boolean animated;
    private int headerBackgroundColor;
    private int headerTextColor;

    CategoryRecordStats(String categoryName, int wins, int losses, int ties, int categoryImage,
        int backgroundColor, int textColor) {
      this.categoryName = categoryName;
      this.wins = wins;
      this.losses = losses;
      this.ties = ties;
      this.categoryImage = categoryImage;
      this.headerBackgroundColor = backgroundColor;
      this.headerTextColor = textColor;
      this.animated = false;
    }

    public String getCategoryName() {
      return categoryName;
    }

    public void setCategoryName(String categoryName) {
      this.categoryName = categoryName;
    }

    public int getWins() {
      return wins;
    }

    public void setWins(int wins) {
      this.wins = wins;
    }

    public int getLosses() {
      return losses;
    }

    public void setLosses(int losses) {
      this.losses = losses;
    }

    public int getTies() {
      return ties;
    }

    public void setTies(int ties) {
      this.ties = ties;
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
