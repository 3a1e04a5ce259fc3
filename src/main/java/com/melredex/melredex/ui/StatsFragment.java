/*
 * Shows the statistics screen as a tab strip over a pager of five stat pages, and loads a page's
 * data by calling its `selected()` method whenever that page becomes current. Page loading also
 * runs once after the first layout and again on every resume. `mActivity` must be set by
 * `onAttach` before `onCreateView` runs. `onCreateView` in turn creates `mPager` and the
 * page-change listener that `onResume` and the delete handler reuse. The options menu shows delete
 * and new-game actions. After the user confirms, delete wipes all stored stats, pauses each page
 * and reloads the current one.
 */
package com.melredex.melredex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.melredex.melredex.R;
import com.melredex.melredex.utils.PrefUtils;

public class StatsFragment extends Fragment {

  private ViewPager mPager;

  /**
   * Set in `onAttach` only when the context is an Activity; used as the context for the title,
   * colors, menu invalidation and the delete dialog.
   */
  protected Activity mActivity;

  /**
   * Kept as a field so the deferred first load, `onResume` and the delete handler can all re-run
   * the same per-page loading.
   */
  private ViewPager.OnPageChangeListener mOnPageChangeListener;

  public StatsFragment() {
  }

  public static StatsFragment newInstance() {
    StatsFragment fragment = new StatsFragment();
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A retained instance survives configuration changes; the options-menu flag makes the
    // framework call `onPrepareOptionsMenu` and `onOptionsItemSelected` here.
    setRetainInstance(true);
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_stats, container, false);
    mActivity.setTitle(getString(R.string.statistics_title));

    // Tabs and ViewPager
    mPager = rootView.findViewById(R.id.pagerStats);
    PagerSlidingTabStrip tabs = rootView.findViewById(R.id.tabsStats);
    // With five pages, a limit of four lets every page stay instantiated once created, so the
    // `FRAGMENTS` entries keep live views.
    mPager.setOffscreenPageLimit(4);
    mPager.setAdapter(buildAdapter());
    // Forces `onPrepareOptionsMenu` to run so this screen's menu items are shown.
    mActivity.invalidateOptionsMenu();
    tabs.setViewPager(mPager);
    tabs.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.primary));

    // Load the stats of a page when it gets selected
    mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrollStateChanged(int state) {
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        // Re-invoke the onPrepareOptionsMenu method so that we can control the visibility
        mActivity.invalidateOptionsMenu();

        StatsFragment.StatsPagerAdapter adapter = (StatsPagerAdapter) mPager.getAdapter();
        if (adapter != null) {
          // Indices match the order of `FRAGMENTS`; position 4 has no case, so selecting that page
          // loads nothing here.
          switch (position) {
            case 0:
              ((StatsAnswersFragment) adapter.FRAGMENTS[0]).selected();
              break;

            case 1:
              ((StatsRecordFragment) adapter.FRAGMENTS[1]).selected();
              break;

            case 2:
              ((StatsScoresFragment) adapter.FRAGMENTS[2]).selected();
              break;

            case 3:
              ((StatsSurvivalFragment) adapter.FRAGMENTS[3]).selected();
              break;
          }
        }
      }
    };
    mPager.addOnPageChangeListener(mOnPageChangeListener);
    // Posted to the view's queue so the first load runs after this method returns and the pager
    // has had a chance to create its pages.
    mPager.post(new Runnable() {
      @Override
      public void run() {
        // Load the stats of the initially shown page
        mOnPageChangeListener.onPageSelected(mPager.getCurrentItem());
      }
    });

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
  public void onResume() {
    super.onResume();
    // Asks the current page to load again; the page's `selected()` decides whether anything is
    // rebuilt, and the record page rebuilds because its `onPause` reset its loaded flag.
    mOnPageChangeListener.onPageSelected(mPager.getCurrentItem());
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // Both items are made visible every time this fragment prepares the menu.
    menu.findItem(R.id.action_delete).setVisible(true);
    menu.findItem(R.id.action_new_game).setVisible(true);
    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {

      case R.id.action_delete:
        new AlertDialog.Builder(mActivity)
            .setTitle("Delete Stats")
            .setMessage("Are you sure you want to permanently delete all of your stats? " +
                "Note that this will NOT delete your leaderboard entries or achievements on " +
                "Google Play Games.")
            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Wipe out everything!
                PrefUtils.deleteAllStats(mActivity);

                StatsPagerAdapter adapter = (StatsPagerAdapter) mPager.getAdapter();
                if (adapter != null) {
                  for (int i = 0; i < adapter.FRAGMENTS.length; i++) {
                    adapter.FRAGMENTS[i].onPause();
                    mOnPageChangeListener.onPageSelected(mPager.getCurrentItem());
                  }
                }
              }
            })
            .setNegativeButton("No", null)
            .show();
        // Returning true marks the delete action as handled so it is not passed on.
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private StatsFragment.StatsPagerAdapter buildAdapter() {
    // The child manager makes the pages nested fragments owned by this fragment.
    return new StatsPagerAdapter(getChildFragmentManager());
  }

  public class StatsPagerAdapter extends FragmentPagerAdapter {

    /**
     * `TITLES.length` sets the page count, so `FRAGMENTS` must have the same length and the same
     * order.
     */
    private final String[] TITLES = {"Answers", "Record", "High Scores", "Survival", "Google Play"};
    /**
     * Built when the adapter is constructed and public so the listener and the delete handler can
     * reach the page instances.
     */
    public final Fragment[] FRAGMENTS = {
        StatsAnswersFragment.newInstance(),
        StatsRecordFragment.newInstance(),
        StatsScoresFragment.newInstance(),
        StatsSurvivalFragment.newInstance(),
        StatsGooglePlayFragment.newInstance()
    };

    StatsPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return TITLES[position];
    }

    @Override
    public int getCount() {
      return TITLES.length;
    }

    @Override
    public Fragment getItem(int position) {
      return FRAGMENTS[position];
    }

    /**
     * Writing the returned fragment back keeps the casts and `selected()` calls in
     * `onPageSelected` aimed at the page actually on screen.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // Keep the page the pager shows: once the view is rebuilt, it reuses the one it holds, not getItem's
      FRAGMENTS[position] = (Fragment) super.instantiateItem(container, position);
      return FRAGMENTS[position];
    }
  }
}
