/*
 * Shows the details screen for one theme: a swipeable pager of preview images, its date,
 * downloads, rating, likes and categories, the author's profile and channel, and rows of related
 * themes. onCreate takes the image URL from the launching intent and splits it into the author and
 * title that every server URL here is built from. It then posts setCounters to run after onCreate
 * returns, which fills the counters and sets category before reading the likes file. Either
 * outcome of that read calls setTexts, which reads the author's file and fetches profile pages;
 * those paths end in loadMore, which starts a chain of FilterListAsync lookups for the author's
 * other themes and each category. The hasContacts field is shared with the pager adapter, whose
 * page count follows it, and a URL check or a failed thumbnail can flip it.
 */
package gold.telegram.themes.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import gold.telegram.themes.Constants;
import gold.telegram.themes.Globals;
import gold.telegram.themes.R;
import gold.telegram.themes.UITheme;
import gold.telegram.themes.Utility;
import gold.telegram.themes.objects.DownloadTheme;
import gold.telegram.themes.objects.Theme;
import gold.telegram.themes.tasks.FetchWebsiteDataAsync;
import gold.telegram.themes.tasks.FilterListAsync;
import gold.telegram.themes.tasks.ReadTextFileAsync;
import gold.telegram.themes.util.Security;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DetailsActivity extends BaseActivity {
    private CoordinatorLayout mCoordinatorLayout;
    private AppBarLayout mAppBarLayout;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private FloatingActionButton fab;
    private Toolbar toolbar;
    private ViewPager pager;
    private ImagePagerAdapter adapter;
    private ImageView imageView;
    /**
     * Page the pager opens on, read from the intent; defaults to 0 when absent.
     */
    private int initialPage;
    /**
     * Theme timestamp in seconds as a string, optionally followed by a trailing "N" that
     * setCounters shows as the "new" label; getDate and setCounters both strip that last character
     * before parsing.
     */
    private String date;
    private boolean hasWallpaper;
    /**
     * Starts from the intent (true when absent) so the pager first shows three pages;
     * CheckURLAsync and the contacts thumbnail listener can later set it false, which shrinks the
     * adapter count from 3 to 2.
     */
    private boolean hasContacts;
    private TextView tvLikes;
    private TextView tvRating;
    /**
     * Category ids as strings, up to three; set by setCounters before the likes read so loadMore
     * can always read category[0], which defaults to "13" when the intent gives no categories.
     */
    private String[] category;
    private String themeTitle;
    private String themeUser;
    /**
     * The "user.Title" part of the image file name, used as the key for rating, likes and category
     * lookups and for DownloadTheme.
     */
    private String fullThemeTitle;
    private boolean hideUI;
    private TextView tvName;
    private TextView tvUser;
    private TextView tvUserChannel;
    private String imageUri;
    /**
     * Gate checked by loadMore; while true the related-theme rows may load.
     */
    private boolean LOAD_MORE_THEMES = true;
    /**
     * Set by the first loadMore that passes its check, so later calls from other callbacks do
     * nothing.
     */
    private boolean loadMoreLoaded;
    private boolean has3rdImage;

    /**
     * Read from default shared preferences in onCreate, both defaulting to true; false hides the
     * author profile or channel section.
     */
    private boolean SHOW_CHANNEL_INFO, SHOW_USER_INFO;
    private String username;
    private static final String TAG = "DetailsActivity";
    /**
     * Built when the activity object is created on the main thread, so runnables posted through it
     * run on the main looper after the current message, here after onCreate returns.
     */
    private Handler handler = new Handler();
    /**
     * When false the expanded title is transparent and the title only appears in the collapsed
     * toolbar, set by the offset listener.
     */
    private boolean showTitleAndSubtitle = false;
    private static String sTitle;
    /**
     * Index at which loadCategoryImages stops; because the check comes after adding the view, a
     * row holds at most LOAD_IMAGES_LIMIT + 1 images, so 13 with the value 12.
     */
    private int LOAD_IMAGES_LIMIT = 12;

    /**
     * Fills a profile or channel block from a fetched page: data[0] is the display name, data[1] a
     * user status, data[2] the photo URL and data[3] the subscriber text. Every path calls
     * loadMore once, either from a Glide listener after the photo loads or fails, or at once when
     * there is no usable photo, so the related rows start after the avatar settles.
     */
    private void fetchWebData(final String[] data, final String alias, int nameID, int imageID, boolean isUser, int infoID) {
        String name = data[0];
        // The generic contact page title means the page had no real name, so the name from the
        // server file is kept.
        if (name != null && !name.isEmpty() && !name.contains("Telegram: Contact")) {
            // The user name also feeds tvUserChannel, which is only non-null once readChannel has
            // run; if the user page comes back first the channel caption keeps the raw themeUser.
            if (nameID == R.id.tvUser) {
                tvUser.setText(name);
                if (tvUserChannel != null)
                    tvUserChannel.setText(getString(R.string.UserChannel, name));
            } else {
                TextView tv = findViewById(nameID);
                tv.setText(name);
            }
        }
        String photoUrl = data[2];
        // A URL containing the generic logo is treated as no photo, so the image view stays hidden
        // and the else branch starts loadMore.
        if (photoUrl != null && !photoUrl.isEmpty() && !photoUrl.contains("/t_logo.png")) {
            ImageView imageView = findViewById(imageID);
            imageView.setVisibility(View.VISIBLE);
            if (!isFinishing()) {
                try {
                    Glide.with(imageView.getContext()).load(photoUrl).transition(DrawableTransitionOptions.withCrossFade())
                            .circleCrop().listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false lets Glide still apply its own error handling;
                            // loadMore runs whether or not the avatar loaded.
                            loadMore();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            loadMore();
                            return false;
                        }
                    }).into(imageView);
                } catch (Exception e) {
                    Log.e("fetchWebData Exception", e.getMessage());
                }
            }
            // Tapping the avatar opens the public profile page for the alias in any app that
            // handles the view intent.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = "https://telegram.me/" + alias;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });
        } else {
            // no photo to wait for
            loadMore();
        }
        // Users show their status line in infoID; channels show the subscriber count instead.
        if (isUser) {
            String status = data[1];
            if (status != null && !status.isEmpty()) {
                TextView tv = findViewById(infoID);
                tv.setVisibility(View.VISIBLE);
                tv.setText(status);
            }
        } else {
            String subscribers = data[3];
            if (subscribers != null && !subscribers.isEmpty()) {
                TextView tv = findViewById(infoID);
                tv.setVisibility(View.VISIBLE);
                int subs = 0;
                try {
                    // Strips " members" and all spaces before parsing; for "1 234 members" this
                    // gives "1234" and subs 1234, which is shown through the plural
                    // Subscribers_many string. Text such as "12.5K members" fails to parse, leaves
                    // subs at 0 and shows the raw text.
                    String[] s = subscribers.replace(" members", "").replace(" ", "").split(" ");
                    subs = Integer.parseInt(s[0]);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }

                tv.setText(subs > 0 ? getString(R.string.Subscribers_many, subs) : subscribers);
            }
        }
    }

    /**
     * Converts the stored seconds into a "dd/MM/yyyy HH:mm" string in the device's default time
     * zone; a trailing "N" is dropped first, so "1600000000N" parses as 1600000000 and is
     * multiplied by 1000 to get milliseconds.
     */
    private String getDate() {
        long milliSeconds = 0;
        if (date.contains("N")) {
            milliSeconds = Long.parseLong(date.substring(0, date.length() - 1));
        } else milliSeconds = Long.parseLong(date);
        milliSeconds = milliSeconds * 1000;
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        return formatter.format(new Date(milliSeconds));
    }

    /**
     * Shows the second category row and, when a third id exists, starts the lookup whose non-empty
     * result fills the third row; an empty result leaves that row hidden.
     */
    private void loadCategory2Themes(List<Theme> themes) {
        RelativeLayout layoutCategory2 = findViewById(R.id.layoutCategory2);
        layoutCategory2.setVisibility(View.VISIBLE);

        LinearLayout linearScrollCategory2 = findViewById(R.id.linearScrollCategory2);
        TextView tvCategory2 = findViewById(R.id.tvCategory2);
        // Heading is "#" plus the category title plus the list size, for example "#Title (8)".
        String title = Utility.getCatTitle(DetailsActivity.this, Integer.parseInt(category[1]));
        String cSize = " (" + themes.size() + ")";
        tvCategory2.setText("#" + title + cSize);

        loadCategoryImages(linearScrollCategory2, themes);

        if (category.length > 2) {
            FilterListAsync filterListAsync = new FilterListAsync(new FilterListAsync.FilterListListener() {
                @Override
                public void nullList() {

                }

                @Override
                public void completed(List<Theme> themes) {
                    if (themes.size() > 0) {
                        loadCategory3Themes(themes);
                    }
                }

                @Override
                public void cancelled(String msg) {

                }
            }, FilterListAsync.BY_CATEGORIES);
            // Runs on the thread pool so the filter over Globals.TELEGRAM_THEMES stays off the
            // main thread; the listener callbacks then update views.
            filterListAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Globals.TELEGRAM_THEMES, fullThemeTitle, category[2]);
        }
    }

    /**
     * Last link of the chain: fills the third category row and starts nothing further.
     */
    private void loadCategory3Themes(List<Theme> themes) {
        RelativeLayout layoutCategory3 = findViewById(R.id.layoutCategory3);
        layoutCategory3.setVisibility(View.VISIBLE);

        LinearLayout linearScrollCategory3 = findViewById(R.id.linearScrollCategory3);
        TextView tvCategory3 = findViewById(R.id.tvCategory3);
        String title = Utility.getCatTitle(DetailsActivity.this, Integer.parseInt(category[2]));
        String cSize = " (" + themes.size() + ")";
        tvCategory3.setText("#" + title + cSize);

        loadCategoryImages(linearScrollCategory3, themes);
    }

    /**
     * Appends one thumbnail per theme to the given horizontal row; each tap reopens this activity
     * for that theme through openDetails. It returns early when the activity is finishing, since
     * Glide cannot load into a finishing activity's views.
     */
    private void loadCategoryImages(LinearLayout row, List<Theme> themes) {
        if (isFinishing()) {
            return;
        }

        // One params object is shared by all images in the row, so all get the same margins.
        LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Margins are in dp converted to pixels: with density 3 the 2, 5 and 10 dp values become
        // 6, 15 and 30 px.
        float scale = DetailsActivity.this.getResources().getDisplayMetrics().density;
        int toEdge = (int) (2 * scale);
        int top = (int) (5 * scale);
        int right = (int) (10 * scale);
        imageLayout.setMargins(toEdge, top, right, toEdge);

        for (int i = 0; i < themes.size(); i++) {
            ImageView imageView = new ImageView(DetailsActivity.this);
            // Ids restart at 0 in each row, so they only tell images apart within one row.
            imageView.setId(i);
            imageView.setLayoutParams(imageLayout);
            imageView.setAdjustViewBounds(true);

            String themeTitle = themes.get(i).getTitle();
            String imgUrlTn = Globals.SERVER + "themes/thumbs/" + themeTitle + "_chat_thumb.jpg";
            // The tap opens the full "_chat.jpg" image of the theme while the row shows its
            // smaller thumbnail.
            final String url = Globals.SERVER + "themes/" + themeTitle + "_chat.jpg";

            if (!isFinishing()) {
                try {
                    Glide.with(imageView.getContext()).load(imgUrlTn).into(imageView);
                } catch (Exception e) {
                    Log.e("loadImages Exception", e.getMessage());
                }
            }

            // Copied into finals because the click listener runs later and must capture this
            // theme's values, not the loop variable.
            final boolean hasWallpaper = themes.get(i).hasWallpaper();
            final String sDate = themes.get(i).getDate();
            final float rating = themes.get(i).getRating();
            final String total = themes.get(i).getTotal();
            final String today = themes.get(i).getToday();
            final String categories = themes.get(i).getCategories();

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Always opens on page 0, and passes this screen's hasContacts rather than a
                    // value of the tapped theme.
                    openDetails(url, 0, hasWallpaper, sDate, rating, total, today, categories, hasContacts);
                }
            });
            row.addView(imageView);

            // Checked after addView, so index LOAD_IMAGES_LIMIT is still added before the loop
            // stops.
            if (i >= LOAD_IMAGES_LIMIT) break;
        }
    }

    /**
     * Fills the first category row and, when a second id exists, starts the lookup for the second
     * row, which in turn may start the third.
     */
    private void loadCategoryThemes(List<Theme> themes) {
        RelativeLayout layoutCategory = findViewById(R.id.layoutCategory);
        layoutCategory.setVisibility(View.VISIBLE);

        LinearLayout linearScrollCategory = findViewById(R.id.linearScrollCategory);
        TextView tvCategory = findViewById(R.id.tvCategory);
        String title = Utility.getCatTitle(DetailsActivity.this, Integer.parseInt(category[0]));
        String cSize = " (" + themes.size() + ")";
        tvCategory.setText("#" + title + cSize);

        loadCategoryImages(linearScrollCategory, themes);

        // A single category leaves category.length at 1, so the chain ends after this row.
        if (category.length > 1) {
            FilterListAsync filterListAsync = new FilterListAsync(new FilterListAsync.FilterListListener() {
                @Override
                public void nullList() {

                }

                @Override
                public void completed(List<Theme> themes) {
                    if (themes.size() > 0) {
                        loadCategory2Themes(themes);
                    }
                }

                @Override
                public void cancelled(String msg) {

                }
            }, FilterListAsync.BY_CATEGORIES);
            filterListAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Globals.TELEGRAM_THEMES, fullThemeTitle, category[1]);
        }
    }

    /**
     * Several callers reach this: fetchWebData (its Glide listeners, or at once without a photo)
     * and the outcomes of the themer file read. loadMoreLoaded makes only the first call start the
     * chain. The chain is the user's other themes, then category[0], category[1] and category[2],
     * each started only after the previous list arrives non-empty.
     */
    private void loadMore() {
        // Requires the theme list to be loaded already; when it is null nothing is shown and
        // loadMoreLoaded stays false, so a later call can still start the chain.
        if (Globals.TELEGRAM_THEMES != null && LOAD_MORE_THEMES && !loadMoreLoaded) {
            // Set before starting the task so overlapping callers, such as both the user and
            // channel avatar listeners, cannot start a second chain.
            loadMoreLoaded = true;

            FilterListAsync filterListAsync = new FilterListAsync(new FilterListAsync.FilterListListener() {
                @Override
                public void nullList() {

                }

                @Override
                public void completed(List<Theme> themes) {
                    // The author's row only appears when the list is non-empty, but the first
                    // category lookup below starts either way.
                    if (themes.size() > 0) {
                        loadMoreThemes(themes);
                    }

                    // Started from inside completed so the category row is requested only after
                    // the author's list has been returned.
                    FilterListAsync filterListAsync = new FilterListAsync(new FilterListAsync.FilterListListener() {
                        @Override
                        public void nullList() {

                        }

                        @Override
                        public void completed(List<Theme> themes) {
                            if (themes.size() > 0) {
                                loadCategoryThemes(themes);
                            }
                        }

                        @Override
                        public void cancelled(String msg) {

                        }
                    }, FilterListAsync.BY_CATEGORIES);
                    filterListAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Globals.TELEGRAM_THEMES, fullThemeTitle, category[0]);
                }

                @Override
                public void cancelled(String msg) {

                }
            });
            // The first lookup passes the author and title rather than a category; its result is
            // shown under the "more from user" heading.
            filterListAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Globals.TELEGRAM_THEMES, themeUser, themeTitle);
        }
    }

    /**
     * Shows the author's other themes with a heading like "More from user (5)" built from the
     * MoreFromUser string.
     */
    private void loadMoreThemes(List<Theme> themes) {
        RelativeLayout layoutMore = findViewById(R.id.layoutMore);
        layoutMore.setVisibility(View.VISIBLE);

        LinearLayout linearScrollMore = findViewById(R.id.linearScrollMore);
        TextView tvMore = findViewById(R.id.tvMore);
        String title = getString(R.string.MoreFromUser, themeUser);
        String cSize = " (" + themes.size() + ")";
        tvMore.setText(title + cSize);

        loadCategoryImages(linearScrollMore, themes);
    }

    /**
     * Packs the theme's fields into the same extras onCreate and setCounters read, then replaces
     * this screen with a new one.
     */
    private void openDetails(String url, int position, boolean hasWallpaper, String date, float rating, String total, String today, String categories, boolean hasContacts) {
        Intent detailsIntent = new Intent(DetailsActivity.this, DetailsActivity.class);
        detailsIntent.putExtra("com.nostra13.example.universalimageloader.IMAGE_URL", url);
        detailsIntent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
        detailsIntent.putExtra("gold.telegram.themes.WALLPAPER", hasWallpaper);
        detailsIntent.putExtra("gold.telegram.themes.CONTACTS", hasContacts);
        detailsIntent.putExtra("gold.telegram.themes.DATE", date);
        detailsIntent.putExtra("gold.telegram.themes.DOWNLOADS", total);
        detailsIntent.putExtra("gold.telegram.themes.DOWNLOADS_TODAY", today);
        detailsIntent.putExtra("gold.telegram.themes.CATEGORIES", categories);
        detailsIntent.putExtra("gold.telegram.themes.RATING", rating);
        // Finishing first keeps the back stack from growing as the user hops between related
        // themes.
        finish();
        startActivity(detailsIntent);
    }

    /**
     * Posts to the handler rather than running at once, so the runnable executes after onCreate
     * completes.
     */
    private void runOnUIThread(Runnable runnable) {
        handler.post(runnable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        // The enter transition waits on Lollipop and later; the shared element images are not
        // ready when the layout is first set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            postponeEnterTransition();
        }

        mCoordinatorLayout = findViewById(R.id.coordinator);

        mAppBarLayout = findViewById(R.id.app_bar);
        mCollapsingToolbarLayout = findViewById(R.id.toolbar_layout);

        // With the expanded title transparent, only the collapsed toolbar shows the theme title
        // once the offset listener sets it.
        if (!showTitleAndSubtitle) {
            mCollapsingToolbarLayout.setExpandedTitleColor(Color.TRANSPARENT);
            mCollapsingToolbarLayout.setCollapsedTitleTextColor(Color.WHITE);
        }
        // Partly collapses the app bar once it is laid out; see setOffset.
        setOffset();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pager = findViewById(R.id.pager);
        // The pager does not save or restore its own state, so the page always comes from the
        // intent extra.
        pager.setSaveEnabled(false);

        //Call intent and read wallpaper information
        imageUri = getIntent().getStringExtra("com.nostra13.example.universalimageloader.IMAGE_URL");
        hasWallpaper = getIntent().getBooleanExtra("gold.telegram.themes.WALLPAPER", false);
        // Defaults to true, so the pager starts with three pages until the contacts image check
        // says otherwise.
        hasContacts = getIntent().getBooleanExtra("gold.telegram.themes.CONTACTS", true);
        date = getIntent().getStringExtra("gold.telegram.themes.DATE");

        // The adapter reads this activity's hasContacts and hasWallpaper fields directly, so
        // changes to them affect the page count and the extras sent to the full-screen viewer.
        adapter = new ImagePagerAdapter(DetailsActivity.this, imageUri, date);
        pager.setAdapter(adapter);

        // Set after the adapter so the pager has pages to move to.
        initialPage = getIntent().getIntExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0);
        pager.setCurrentItem(initialPage);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(pager, true);

        // Derives the author and title from the image file name: for
        // ".../themes/user.Night_chat.jpg" the text before the last "_" ends in "user.Night",
        // which becomes fullThemeTitle, themeUser "user" and themeTitle "Night". The URL must
        // contain "_" and the name a "." or this throws.
        int index = imageUri.lastIndexOf("_");
        String name = imageUri.substring(0, index);
        int lastIndex = name.lastIndexOf("/");
        fullThemeTitle = name.substring(lastIndex + 1, name.length());
        String[] details = fullThemeTitle.split("\\.");
        themeUser = details[0];
        themeTitle = details[1];

        tvName = findViewById(R.id.tvName);
        tvName.setText(themeTitle);
        tvUser = findViewById(R.id.tvUser);
        tvUser.setText(themeUser);

        // With showTitleAndSubtitle false both are blank and getDate is not called.
        toolbar.setTitle(showTitleAndSubtitle ? themeTitle : "");
        toolbar.setSubtitle(showTitleAndSubtitle ? getDate() : "");

        // Read once here; changing the preferences takes effect on the next opening of this
        // screen.
        SHOW_USER_INFO = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SHOW_USER_INFO", true);
        SHOW_CHANNEL_INFO = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SHOW_CHANNEL_INFO", true);

        // Shows the title in the collapsed toolbar only when the bar is fully collapsed and hides
        // the large tvName then, reversing both when the bar opens again.
        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The scroll range is cached from the first callback, assuming it does not change
                // later.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // verticalOffset runs from 0 (expanded) to minus the scroll range; a sum of zero
                // means fully collapsed.
                if (scrollRange + verticalOffset == 0) {
                    if (!showTitleAndSubtitle) {
                        mCollapsingToolbarLayout.setTitle(themeTitle);
                    }
                    isShow = true;
                    if (tvName != null) {
                        tvName.setVisibility(View.GONE);
                    }
                } else if (isShow) {
                    if (!showTitleAndSubtitle) {
                        // A single space rather than empty text is set while expanded.
                        mCollapsingToolbarLayout.setTitle(" ");
                    }
                    isShow = false;
                    if (tvName != null) {
                        tvName.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tap and long press both start DownloadTheme for this theme and date, differing
                // only in the boolean flag.
                new DownloadTheme(view.getContext(), fullThemeTitle, date, true);
            }
        });
        fab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                new DownloadTheme(view.getContext(), fullThemeTitle, date, false);
                return true;
            }
        });

        // Deferred through the handler and wrapped so that a failure filling the counters is
        // logged and does not abort the screen.
        runOnUIThread(new Runnable() {
            public void run() {
                try {
                    setCounters();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Moves the app bar by feeding a fake nested pre-scroll of offsetPx pixels to its behavior, as
     * if the user had scrolled that far; the cast assumes the layout gives the app bar an
     * AppBarLayout.Behavior.
     */
    private void setAppBarOffset(int offsetPx) {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();
        behavior.onNestedPreScroll(mCoordinatorLayout, mAppBarLayout, null, 0, offsetPx, new int[]{0, 0});
    }

    /**
     * Fills the counters from intent extras and two server files. It must set category before the
     * likes read starts, because the likes callbacks lead to setTexts and then loadMore, which
     * reads category[0].
     */
    private void setCounters() {
        if (date != null) {
            try {
                TextView tvLabel = findViewById(R.id.tvLabel);
                long milliSeconds;

                // A trailing "N" shows the "new" label and is stripped before parsing; without it
                // the label is hidden. A parse failure is swallowed and leaves the date view
                // unchanged.
                if (date.contains("N")) {
                    tvLabel.setText(getString(R.string.newTheme));
                    milliSeconds = Long.parseLong(date.substring(0, date.length() - 1));
                } else {
                    tvLabel.setVisibility(View.GONE);
                    milliSeconds = Long.parseLong(date);
                }

                milliSeconds = milliSeconds * 1000;
                TextView tvDate = findViewById(R.id.tvDate);
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                tvDate.setText(formatter.format(new Date(milliSeconds)));
            } catch (Exception e) {
            }
        }

        // The download count is shown as the raw string from the intent.
        String totalDownloads = getIntent().getStringExtra("gold.telegram.themes.DOWNLOADS");
        if (totalDownloads != null) {
            TextView tvDownloads = findViewById(R.id.tvDownloads);
            tvDownloads.setText(totalDownloads);
        }

        // Shows the intent's rating at once; the server rating file below overwrites it when read.
        float rating = getIntent().getFloatExtra("gold.telegram.themes.RATING", 0f);
        tvRating = findViewById(R.id.tvRating);
        tvRating.setText(String.valueOf(rating));

        new ReadTextFileAsync(new ReadTextFileAsync.AsyncReadTextFileListener() {
            @Override
            public void readFirstLine(String result) {
                try {
                    // Uses the text before the first ":" of the rating file's first line; "4.5:12"
                    // gives "4.5".
                    String[] r = result.split(":");
                    String strRat = r[0];
                    // Values of up to three characters are reformatted to one decimal, so "4"
                    // becomes "4.0" with the default locale; longer text such as "4.567" is shown
                    // as is.
                    if (strRat.length() <= 3) {
                        strRat = String.format("%.1f", Float.parseFloat(strRat));
                    }
                    tvRating.setText(strRat);
                } catch (Exception e) {
                }
            }

            @Override
            public void readNull(String message) {
                // A missing or unreadable rating file shows 0, replacing the intent's rating.
                tvRating.setText("0");
            }

            @Override
            public void readAlias(String result) {
            }

            @Override
            public void readChannel(String result) {

            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Globals.SERVER + "logs/ratings/" + fullThemeTitle + ".rate.txt");

        // Accepts one id or a comma list; "3,7,12" gives three ids and titles joined by ", ". A
        // list with a comma must have at least two entries and every entry must be a number, or
        // the parse throws.
        String categories = getIntent().getStringExtra("gold.telegram.themes.CATEGORIES");
        if (categories != null) {
            String catTitles = " ";
            TextView tvCategory = findViewById(R.id.tvCategories);

            if (categories.contains(",")) {
                category = categories.split(",");
                catTitles = Utility.getCatTitle(DetailsActivity.this, Integer.parseInt(category[0]));
                catTitles += ", " + Utility.getCatTitle(DetailsActivity.this, Integer.parseInt(category[1]));
                if (category.length > 2) catTitles += ", " + Utility.getCatTitle(DetailsActivity.this, Integer.parseInt(category[2]));
            } else {
                catTitles = Utility.getCatTitle(DetailsActivity.this, Integer.parseInt(categories));
                category = new String[1];
                category[0] = categories;
            }
            tvCategory.setText(catTitles);
        }
        // Covers a missing categories extra so later code can always index category[0].
        if (category == null) {
            category = new String[1];
            category[0] = "13";
        }

        tvLikes = findViewById(R.id.tvLikes);

        // The likes text is shown as read; whether the file exists or not, setTexts runs next, so
        // the author section always starts after this read returns.
        new ReadTextFileAsync(new ReadTextFileAsync.AsyncReadTextFileListener() {
            @Override
            public void readFirstLine(String result) {
                tvLikes.setText(result);

                setTexts();
            }

            @Override
            public void readNull(String message) {
                setTexts();
            }

            @Override
            public void readAlias(String result) {
            }

            @Override
            public void readChannel(String result) {

            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Globals.SERVER + Security.getLikes1Url() + fullThemeTitle + ".likes.txt");
    }

    /**
     * Posted to the app bar so it runs after layout, when the behavior can scroll it; the offset
     * is a sixth of the display height, so 320 px on a 1920 px tall screen.
     */
    private void setOffset() {
        mAppBarLayout.post(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int height = displayMetrics.heightPixels;
                setAppBarOffset(height / 6);
            }
        });
    }

    /**
     * Reads the author's file on the server and fills the profile and channel sections from what
     * it reports, each reported alias or channel fetching its page through FetchWebsiteDataAsync.
     */
    private void setTexts() {
        // Theme user details
        TextView tvUserName = findViewById(R.id.tvUserName);
        // The themer file can report an alias, a channel or only a first line. readFirstLine,
        // readNull and an alias that is not shown call loadMore directly. The alias path reaches it
        // through fetchWebData: the profile photo listeners, or at once when there is no photo.
        new ReadTextFileAsync(new ReadTextFileAsync.AsyncReadTextFileListener() {
            @Override
            public void readFirstLine(String result) {
                loadMore();
            }

            @Override
            public void readNull(String message) {
                // No author file hides the username line; loadMore still runs so the related rows
                // appear.
                tvUserName.setVisibility(View.GONE);
                loadMore();
            }

            @Override
            public void readAlias(String alias) {
                // With user info turned off the alias is ignored and the related rows are started
                // directly.
                if (!SHOW_USER_INFO) {
                    tvUserName.setVisibility(View.GONE);
                    loadMore();
                    return;
                }

                // The tap target opens the public profile page, while the page fetched for name,
                // status and photo goes through Constants.PATHS.onServer.
                username = alias;
                tvUserName.setVisibility(View.VISIBLE);
                tvUserName.setText("@" + alias);
                final String url = "https://t.me/" + alias;
                final String[] urls = {Constants.PATHS.onServer(url)};
                tvUserName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                });

                FetchWebsiteDataAsync userPageFetch = new FetchWebsiteDataAsync(new FetchWebsiteDataAsync.AsyncFetchWebsiteDataListener() {
                    @Override
                    public void fetchWebsiteCompleted(String[] result) {
                        // The user page fills tvUser, the tgProfile image and tvBio, with the
                        // status shown because isUser is true.
                        fetchWebData(result, alias, R.id.tvUser, R.id.tgProfile, true, R.id.tvBio);
                    }
                });
                userPageFetch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
            }

            @Override
            public void readChannel(String channel) {
                RelativeLayout layoutChannel = findViewById(R.id.layoutChannel);
                // Assigned here so a later user page fetch can update the channel caption through
                // fetchWebData.
                tvUserChannel = findViewById(R.id.tvUserChannel);
                // When channel info is turned off the section is hidden and this path does not
                // call loadMore.
                if (!SHOW_CHANNEL_INFO) {
                    layoutChannel.setVisibility(View.GONE);
                    tvUserChannel.setVisibility(View.GONE);
                    return;
                }

                final String url = "https://t.me/" + channel;
                final String[] urls = {Constants.PATHS.onServer(url)};
                layoutChannel.setVisibility(View.VISIBLE);
                // Starts with the raw author name; fetchWebData replaces it with the display name
                // if the user page arrives afterwards.
                tvUserChannel.setText(getString(R.string.UserChannel, themeUser));
                TextView tvChannelAlias = findViewById(R.id.tvChannelAlias);
                tvChannelAlias.setText("@" + channel);
                tvChannelAlias.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                });

                FetchWebsiteDataAsync channelPageFetch = new FetchWebsiteDataAsync(new FetchWebsiteDataAsync.AsyncFetchWebsiteDataListener() {
                    @Override
                    public void fetchWebsiteCompleted(String[] result) {
                        // The channel page fills tvChannelName, the channelPic image and
                        // tvChannelInfo with the subscriber count, since isUser is false.
                        fetchWebData(result, channel, R.id.tvChannelName, R.id.channelPic, false, R.id.tvChannelInfo);
                    }
                });
                channelPageFetch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Globals.SERVER + "uploads/themers/" + themeUser + ".txt");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Closes with the reverse shared element transition where supported, instead of a
                // plain finish.
                ActivityCompat.finishAfterTransition(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Supplies the preview pages: 0 is the main screen, 1 the chat screen and 2 the contacts
     * screen, present only while hasContacts is true. Each page loads a full image with a smaller
     * thumbnail as placeholder, both URLs derived from the single imageUri.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;
        private Context mContext;
        private String imageUri;
        private String date;
        /**
         * contactsChecked stops further contacts checks after one result; checking stops a second
         * request while one is still running.
         */
        private boolean contactsChecked, checking;

        /**
         * This constructor leaves date null; onCreate uses the three-argument one.
         */
        ImagePagerAdapter(Context context, String imageUri) {
            this.mContext = context;
            this.imageUri = imageUri;
        }

        ImagePagerAdapter(Context context, String imageUri, String date) {
            this.mContext = context;
            this.imageUri = imageUri;
            this.date = date;
        }

        /**
         * Starts at most one request at a time for the contacts thumbnail; its result sets
         * hasContacts.
         */
        private void checkIfContactsExists(String url) {
            if (checking) return;
            checking = true;
            new CheckURLAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }

        /**
         * Requests the URL with 3 s read and 5 s connect timeouts and returns the HTTP status, or
         * -1 when the URL is malformed or the connection fails.
         */
        private class CheckURLAsync extends AsyncTask<String, Void, Integer> {
            long processTime;

            @Override
            protected Integer doInBackground(final String... args) {
                processTime = System.currentTimeMillis();
                final String url = args[0];

                // Stays -1 if the request throws, which onPostExecute treats like any non-OK
                // status and drops the contacts page.
                int resCode = -1;
                HttpURLConnection urlc = null;

                try {
                    urlc = (HttpURLConnection) new URL(url).openConnection();
                    urlc.setReadTimeout(3000);
                    urlc.setConnectTimeout(5000);
                    // Only the status code is needed, so the body is never read and the connection
                    // is closed in finally.
                    resCode = urlc.getResponseCode();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                } finally {
                    if (urlc != null) urlc.disconnect();
                }
                return resCode;
            }

            @Override
            protected void onPostExecute(final Integer resCode) {
                // Runs on the main thread, so the shared flags and the page count change together
                // with notifyDataSetChanged.
                contactsChecked = true;
                checking = false;

                // The data set is only refreshed when hasContacts actually changes, so a confirmed
                // page count causes no redraw.
                if (resCode == HttpURLConnection.HTTP_OK) {//OK
                    if (!hasContacts) {
                        hasContacts = true;
                        notifyDataSetChanged();
                    }
                } else {
                    if (hasContacts) {
                        hasContacts = false;
                        notifyDataSetChanged();
                    }
                }
            }

        }

        /**
         * Builds a thumbnail URL from imageUri: for ".../themes/user.Night_chat.jpg" and id 2 it
         * gives ".../themes/thumbs/user.Night_contacts_thumb.jpg", keeping the original extension.
         * Other ids fall back to imageUri itself.
         */
        private String getThumbnailUrl(int thumbId) {
            String ext = imageUri.substring(imageUri.lastIndexOf("."), imageUri.length());
            // Every "themes/" in the URL is turned into "themes/thumbs/".
            String url = imageUri.substring(0, imageUri.lastIndexOf("_")).replace("themes/", "themes/thumbs/");
            switch (thumbId) {
                case 0:
                    url += "_main_thumb" + ext;
                    break;
                case 1:
                    url += "_chat_thumb" + ext;
                    break;
                case 2:
                    url += "_contacts_thumb" + ext;
                    break;
                case 3:
                    // The wallpaper thumbnail always uses ".jpg" regardless of the image's
                    // extension.
                    url += "_wallpaper_bak_thumb.jpg";
                    break;
                default:
                    url = imageUri;
            }
            return url;
        }

        /**
         * Same naming as getThumbnailUrl without the thumbs folder and suffix: id 0 gives "_main",
         * 1 "_chat", 2 "_contacts" with the original extension and 3 "_wallpaper.jpg"; any other
         * id returns imageUri.
         */
        private String getUrl(int id) {
            String ext = imageUri.substring(imageUri.lastIndexOf("."), imageUri.length());
            String url = imageUri.substring(0, imageUri.lastIndexOf("_"));
            if (id == 0) {
                url += "_main" + ext;
            } else if (id == 1) {
                url += "_chat" + ext;
            } else if (id == 2) {
                url += "_contacts" + ext;
            } else if (id == 3) {
                url += "_wallpaper.jpg";
            } else {
                url = imageUri;
            }
            return url;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Reads the activity's hasContacts, so a change followed by notifyDataSetChanged adds
            // or removes the contacts page.
            return hasContacts ? 3 : 2;
        }

        @Override
        public Object instantiateItem(final ViewGroup view, final int position) {
            // Builds one page: it inflates the layout, starts the contacts check if none has
            // finished, loads the image and wires a tap to the full-screen viewer. The inflated
            // view is both added to the container and returned as the page key.
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final String imageUrl = getUrl(position);
            final String thumbnailUrl = getThumbnailUrl(position);

            final View imageLayout = inflater.inflate(R.layout.details_pager_image, view, false);
            ImageView imageView = imageLayout.findViewById(R.id.image);
            // The check runs from whichever page is created first, so the contacts page can
            // disappear shortly after the pager opens.
            if (!contactsChecked) {
                checkIfContactsExists(getThumbnailUrl(2));
            }

            // Transition names must match the ones the viewer activity uses for the shared element
            // animation; with at most three pages the fourth name is never set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (position == 0) {
                    imageView.setTransitionName("thumbnail1");
                } else if (position == 1) {
                    imageView.setTransitionName("thumbnail2");
                } else if (position == 2) {
                    imageView.setTransitionName("thumbnail3");
                } else if (position == 3) {
                    imageView.setTransitionName("thumbnail4");
                }
            }

            final ProgressBar spinner = imageLayout.findViewById(R.id.loading);

            // The tag holds the full image URL for this page view.
            imageLayout.setTag(imageUrl);
            spinner.setVisibility(View.VISIBLE);
            try {
                // The thumbnail request shows first while the full image loads. The date is the
                // cache signature, so a theme with a new date is fetched again instead of served
                // from disk cache. Both the thumbnail's success and the full image's outcome hide
                // the spinner.
                Glide.with(imageView.getContext())
                        .load(imageUrl)
                        .thumbnail(
                                Glide.with(imageView.getContext())
                                        .load(thumbnailUrl)
                                        .listener(new RequestListener<Drawable>() {
                                            @Override
                                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                                // A failed thumbnail on the contacts page is taken
                                                // as proof the contacts image is missing, and the
                                                // page is removed.
                                                if (DetailsActivity.this.hasContacts && position >= 2) {
                                                    DetailsActivity.this.hasContacts = false;
                                                    notifyDataSetChanged();
                                                }
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                                // The spinner is hidden as soon as the thumbnail is
                                                // ready, while the full image may still be loading.
                                                spinner.setVisibility(View.GONE);
                                                return false;
                                            }
                                        })
                        )
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .signature(new ObjectKey(date))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                spinner.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                spinner.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(imageView);
            } catch (Exception exception) {
                Log.e("instantiateIt Exception", exception.getMessage());
            }

            // Opens the tapped image full-screen with a shared element animation that uses the
            // transition name set above.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, ImagePagerActivity.class);
                    intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_URL", imageUrl);
                    intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
                    intent.putExtra("gold.telegram.themes.WALLPAPER", hasWallpaper);
                    intent.putExtra("date", date);
                    startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(DetailsActivity.this, view, view.getTransitionName()).toBundle());
                }
            });

            // Inserted at index 0 of the container; the pager positions pages itself.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        /**
         * The page view is its own key object, so identity with the returned view matches the
         * page.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * Empty together with saveState returning null, so no adapter state survives recreation.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        /**
         * Resumes the postponed enter transition just before the shared element is first drawn,
         * removing its listener so it fires once.
         */
        private void scheduleStartPostponedTransition(final View sharedElement) {
            sharedElement.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            sharedElement.getViewTreeObserver().removeOnPreDrawListener(this);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                startPostponedEnterTransition();
                            }
                            return true;
                        }
                    });
        }
    }

    /**
     * Plain message with no action button.
     */
    public void showSnackMsg(String msg) {
        showSnackMsg(msg, null, false, false);
    }

    /**
     * Shows a short centered message over the fab in the theme's primary color. When open is true
     * the action launches the app named by the package below, and when only share is true it
     * shares fileName.
     */
    public void showSnackMsg(String msg, final String fileName, final boolean open, final boolean share) {
        Snackbar snackbar = Snackbar
                .make(fab, msg, Snackbar.LENGTH_SHORT);

        // Styling uses the Material snackbar's own text view id, so it depends on that library's
        // layout.
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        textView.setTextSize(17);
        sbView.setBackgroundColor(UITheme.getPrimary());
        textView.setTextColor(Color.WHITE);

        // open wins when both flags are set; the button label follows the same choice.
        if (open || share) {
            snackbar.setAction(open ? R.string.open_plus : R.string.menu_item_share_file, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (open) {
                        // If the package is not installed its launch intent is null and the store
                        // listing for it is opened through a market URI instead.
                        String packageName = "org.telegram.gold";
                        PackageManager manager = view.getContext().getPackageManager();
                        Intent goTelegram = manager.getLaunchIntentForPackage(packageName);
                        if (goTelegram != null) {
                            goTelegram.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            view.getContext().startActivity(goTelegram);
                        } else {
                            Intent openMarket = new Intent(Intent.ACTION_VIEW);
                            openMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            openMarket.setData(Uri.parse("market://details?id=" + packageName));
                            view.getContext().startActivity(openMarket);
                        }
                    } else {
                        // Shares the named file through Utility.shareFile with its flag set to
                        // true.
                        Utility.shareFile(view.getContext(), fileName, true);
                    }

                }

            });
        }
        snackbar.show();
    }
}
