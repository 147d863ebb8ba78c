/*
 * Supplies three tab pages (recent, popular and rating lists), each built as a new fragment from
 * the current category and the shared argument bundle; only the recent page also gets the type
 * value. updateCategory and changeType store a new value and notify only when it differs from the
 * current one. Because getItemPosition reports every page as gone, that notification makes the
 * pager rebuild all pages with the new values.
 */
package gold.telegram.themes.adapters;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import gold.telegram.themes.R;
import gold.telegram.themes.fragments.PopularListFragment;
import gold.telegram.themes.fragments.RatingListFragment;
import gold.telegram.themes.fragments.RecentListFragment;

public class MainPagerAdapter extends FragmentStatePagerAdapter {
  private static final String TAG = "MainPagerAdapter";
  private Context mContext;
  private Bundle args;
  private int NUM_ITEMS = 3;

  private int mCategory = 0;

  private int type;

  public MainPagerAdapter(FragmentManager fm, Context mContext, Bundle args) {
    super(fm);
    this.mContext = mContext;
    this.args = args;
    type = 0;
  }

  public MainPagerAdapter(FragmentManager fm, Context mContext, Bundle args, int type) {
    super(fm);
    this.mContext = mContext;
    this.args = args;
    this.type = type;
  }

  @Override
  public int getItemPosition(Object object) {
    // Reporting POSITION_NONE for every page makes notifyDataSetChanged destroy and recreate each
    // fragment, which is how a new category or type reaches the pages; a fixed position would keep
    // the old fragments.
    return POSITION_NONE;
  }

  public void updateCategory(int category) {
    if (mCategory != category) {
      mCategory = category;
      notifyDataSetChanged();
    }
  }

  @Override
  public int getCount() {
    return NUM_ITEMS;
  }

  @Override
  public Fragment getItem(int position) {
    // Position 0 is recent, 1 popular and 2 rating, matching getPageTitle; getCount is 3, so the
    // null return is reached only for positions outside that range.
    switch (position) {
      case 0:
        return RecentListFragment.newInstance(mCategory, args, type);
      case 1:
        return PopularListFragment.newInstance(mCategory, args);
      case 2:
        return RatingListFragment.newInstance(mCategory, args);
    }
    return null;
  }

  public int getCurrentType() {
    return type;
  }

  public void changeType(int selectedType) {
    if (type != selectedType) {
      this.type = selectedType;
      notifyDataSetChanged();
    }
  }

  @Override
  public CharSequence getPageTitle(int position) {
    switch (position) {
      case 0:
        return mContext.getString(R.string.Recent);
      case 1:
        return mContext.getString(R.string.Popular);
      case 2:
        return mContext.getString(R.string.action_sort_by_rating);
    }
    return "#" + position;
  }
}
