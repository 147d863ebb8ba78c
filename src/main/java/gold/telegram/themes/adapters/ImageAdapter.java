/*
 * Binds a list of themes to cards in a RecyclerView. Each card shows a title, a date, a download
 * counter, a rating, three preview thumbnails, a favourite toggle and action buttons. The
 * constructor reads the saved sort mode "menuSort" from the default shared preferences. That
 * number decides which view gets the accent colour, whether titles carry a rank and what the
 * counter shows. ValueFilter replaces filteredList, which binding and item counting read, and its
 * query drives the highlighting of matches in titles. Taps open DetailsActivity with the theme's
 * data as extras, or start downloads, dialogs and favourite changes, reporting through optional
 * delegates.
 */
package gold.telegram.themes.adapters;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;

import gold.telegram.themes.Globals;
import gold.telegram.themes.R;
import gold.telegram.themes.UITheme;
import gold.telegram.themes.Utility;
import gold.telegram.themes.activities.DetailsActivity;
import gold.telegram.themes.activities.ImagePagerActivity;
import gold.telegram.themes.interfaces.SearchDelegate;
import gold.telegram.themes.interfaces.ShowSnackBarDelegate;
import gold.telegram.themes.objects.DownloadTheme;
import gold.telegram.themes.objects.Favourite;
import gold.telegram.themes.objects.OnOverflowSelectedListener;
import gold.telegram.themes.objects.RateDialog;
import gold.telegram.themes.objects.ShowOkAlertDialog;
import gold.telegram.themes.objects.Theme;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * list holds the full data set and filteredList the subset shown. Both start as the same object,
 * so until a filter pass replaces filteredList, both names refer to one list.
 */
@SuppressWarnings("FieldCanBeLocal")
public class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private static final String TAG = "ImageAdapter";

    /**
     * runEnterAnimation returns when position >= ANIMATED_ITEMS_COUNT - 1, so with 4 only
     * positions 0, 1 and 2 animate.
     */
    private static final int ANIMATED_ITEMS_COUNT = 4;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private Context mContext;
    /**
     * Read for the sort mode and, in binding, for a locally stored per-title rating under the key
     * title + ".rate".
     */
    private SharedPreferences preferences;

    @SuppressWarnings("ConstantConditions")
    private final int fav_on_color = 0xffd32f2f;
    /**
     * Tint for the favourite icon when the theme is not a favourite. The favourite state is tinted
     * with the current accent colour instead.
     */
    private final int fav_off_color = 0xffbcbcbc;
    /**
     * Applied with MULTIPLY onto the label background for themes newer than the last visit.
     * new_label_color replaces it when the theme is also marked new.
     */
    private final int update_label_color = 0xddfb8c00;
    private final int new_label_color = 0xdde53935;

    private List<Theme> list;
    private List<Theme> filteredList;
    /**
     * Sort mode, read once in the constructor. 0 or below accents the date; 1, 11, 12 and 13 rank
     * titles and bold the counter; 12 and 13 show today's downloads; 2 and 21 accent the title; 3
     * and 31 accent the version; 4 and 41 show the rate in the counter.
     */
    private int menuSort;
    /**
     * Set through setCompactList and read only while binding, so it affects rows bound after it is
     * set.
     */
    private boolean mCompact;

    /**
     * -1 means no row has animated yet. It only grows, so each position animates at most once for
     * the adapter's lifetime.
     */
    private int lastAnimatedPosition = -1;

    private SearchDelegate delegate;
    private ShowSnackBarDelegate showSnackBarDelegate;

    /**
     * Day/month/two-digit-year pattern in the default locale. It is shared, and used only from
     * onBindViewHolder.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");

    private ValueFilter valueFilter = new ValueFilter();

    /**
     * Null until the first publishResults, then the lower-cased query of the latest filter pass.
     */
    private String filterString;

    /**
     * Takes the application context for preferences, so that lookup is not tied to the activity. A
     * missing "menuSort" key gives mode 0, the date sort.
     */
    public ImageAdapter(Context mContext, List<Theme> list) {
        this.mContext = mContext;
        this.list = list;
        this.filteredList = list;

        final Context context = mContext.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        menuSort = preferences.getInt("menuSort", 0);

    }

    /**
     * Tells whether a date header belongs above this row. This happens only in date sort (menuSort
     * 0 or below), always at position 0, and otherwise when the formatted date differs from the
     * previous row's. For example, dates "01/02", "01/02", "31/01" give a header at rows 0 and 2
     * only.
     */
    private boolean needsSection(Theme theme, int position) {
        if (menuSort > 0) return false;
        if (position == 0) return true;
        // Keeps position - 1 inside the list before reading the previous theme.
        if (filteredList.size() >= position) {
            Theme previousTheme = filteredList.get(position - 1);
            String previousDateFormatted = previousTheme.getDateFormatted();
            String currentDateFormatted = theme.getDateFormatted();
            return !currentDateFormatted.equals(previousDateFormatted);
        }
        return false;
    }

    /**
     * Packs the theme's image URL, screenshot index, wallpaper and contacts flags, date, download
     * counts, categories and rating into extras for DetailsActivity. Binding passes index 0 for
     * the main screenshot, 1 for chat and 2 for contacts.
     */
    private void openDetails(String imageUrl, int imageIndex, ImageView imageView,
                             boolean hasWallpaper, String date, float rating,
                             String downloads, String downloads_today, String categories,
                             boolean hasContacts) {

        Intent intent = new Intent(mContext, DetailsActivity.class);
        intent.putExtra("com.nostra13.example.universalimageloader.FRAGMENT_INDEX", 2);
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_URL", imageUrl);
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", imageIndex);
        intent.putExtra("gold.telegram.themes.WALLPAPER", hasWallpaper);
        intent.putExtra("gold.telegram.themes.CONTACTS", hasContacts);
        intent.putExtra("gold.telegram.themes.DATE", date);
        intent.putExtra("gold.telegram.themes.DOWNLOADS", downloads);
        intent.putExtra("gold.telegram.themes.DOWNLOADS_TODAY", downloads_today);
        intent.putExtra("gold.telegram.themes.CATEGORIES", categories);
        intent.putExtra("gold.telegram.themes.RATING", rating);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mContext.startActivity(intent);

        } else {
            mContext.startActivity(intent);

        }

    }

    /**
     * Uses "0" as the date extra when the caller has none.
     */
    private void openPager(String imageUrl, int imageIndex, ImageView imageView, boolean hasWallpaper) {
        openPager(imageUrl, imageIndex, imageView, hasWallpaper, "0");
    }

    /**
     * Opens ImagePagerActivity for one screenshot with the same URL, index, wallpaper and date
     * extras used by openDetails.
     */
    private void openPager(String imageUrl, int imageIndex, ImageView imageView, boolean hasWallpaper, String date) {

        Intent intent = new Intent(mContext, ImagePagerActivity.class);
        intent.putExtra("com.nostra13.example.universalimageloader.FRAGMENT_INDEX", 2);
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_URL", imageUrl);
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", imageIndex);
        intent.putExtra("gold.telegram.themes.WALLPAPER", hasWallpaper);
        intent.putExtra("gold.telegram.themes.DATE", date);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The shared-element transition uses the thumbnail's transition name and casts
            // mContext to Activity. On Lollipop and later, the adapter therefore needs an Activity
            // context here.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) mContext, imageView, imageView.getTransitionName());
            mContext.startActivity(intent, options.toBundle());

        } else {
            mContext.startActivity(intent);

        }

    }

    /**
     * Slides a row up from one screen height below to its place over 700 ms, easing out with a
     * decelerate factor of 3. When the slide ends, it asks the snackbar delegate to show the theme
     * total.
     */
    private void runEnterAnimation(View view, int position) {

        if (position >= ANIMATED_ITEMS_COUNT - 1) return;

        // Only positions beyond the highest one already animated run, so scrolling back does not
        // replay the slide.
        if (position > lastAnimatedPosition) {
            lastAnimatedPosition = position;
            view.setTranslationY(Utility.getScreenHeight(view.getContext()));
            view.animate()
                    .translationY(0)
                    .setInterpolator(new DecelerateInterpolator(3.f))
                    .setDuration(700)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                            // Handler() binds to the looper of the thread running the animation
                            // callback, so showTotalThemes runs 5 ms later on that same thread.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (showSnackBarDelegate != null) {
                                        showSnackBarDelegate.showTotalThemes();
                                    }
                                }
                            }, 5);

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    })
                    .start();
        }
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public Filter getFilter() {
        // Recreates the filter lazily if the field has been cleared.
        if (valueFilter == null) {
            valueFilter = new ValueFilter();
        }
        return valueFilter;

    }

    /**
     * Can return null before any filter pass. onBindViewHolder checks for that before
     * highlighting.
     */
    public String getFilterValue() {
        if (valueFilter == null) {
            return "";
        }
        return filterString;
    }

    @Override
    public int getItemCount() {

        // A null list counts as zero rows instead of throwing.
        return filteredList != null ? filteredList.size() : 0;

    }

    @SuppressWarnings("unused")
    @Override
    public long getItemId(int position) {
        // Gives the index of the first element equal to the row's theme. With duplicates it
        // repeats an earlier index: for [A, B, A], position 2 yields 0.
        return filteredList.indexOf(filteredList.get(position));
    }

    /**
     * Keeps the default view type, so all rows share one type and onCreateViewHolder inflates one
     * layout.
     */
    @SuppressWarnings({"unused", "EmptyMethod"})
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);

    }

    /**
     * Returns the list the adapter reads, so changes through it show up on the next bind.
     */
    public List<Theme> getList() {
        return filteredList;
    }

    /**
     * Styles the recycled holder, formats the theme's fields according to menuSort, wires every
     * button to the bound theme and loads three thumbnails. Views shown or hidden conditionally
     * are set on each bind, because a holder keeps the state of its last theme.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The cast holds because onCreateViewHolder always returns an ItemViewHolder.
        final ItemViewHolder viewHolder = (ItemViewHolder) holder;

        // card
        if (mCompact) {
            // Compact mode drops the card margins, compat padding and corner radius, so cards sit
            // edge to edge.
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) viewHolder.cardView.getLayoutParams();
            marginLayoutParams.setMargins(0, 0, 0, 0);
            viewHolder.cardView.setUseCompatPadding(false);
            viewHolder.cardView.setRadius(0);
        }

        // Reset on every bind, because recycled holders keep their old visibility.
        viewHolder.section.setVisibility(View.GONE);

        int color = UITheme.getAccent();

        viewHolder.version.setVisibility(View.GONE);
        viewHolder.apply.setVisibility(View.GONE);

        // The accent marks the field the current sort is based on.
        if (menuSort < 1) {
            viewHolder.date.setTextColor(color);
        } else if (menuSort == 3 || menuSort == 31) {
            viewHolder.version.setTextColor(color);
        } else if (menuSort == 1 || menuSort == 11 || menuSort == 12 || menuSort == 13) {
            viewHolder.counter.setTypeface(null, Typeface.BOLD);
        }

        if (menuSort == 2 || menuSort == 21) {
            viewHolder.title.setTextColor(color);
        }

        // Globals.lastTime of 0 is taken as a first use of the app.
        boolean firstTimeUse = Globals.lastTime == 0;

        // With nothing to show, the row keeps only the styling above.
        if (filteredList == null || filteredList.size() <= 0)
            return;

        final Theme theme = filteredList.get(position);
        String title = theme.title;

        String title_fixed = title;
        // Modes 1 and 12 count up from 1: position 0 becomes "1. Name". Modes 11 and 13 count down
        // from the item count: with 20 rows, position 0 becomes "20. Name". Every other mode keeps
        // the bare title.
        switch (menuSort) {
            case 1:
            case 12: {
                title_fixed = (position + 1) + ". " + title;
                break;
            }
            case 2: {
                title_fixed = title;
                break;
            }
            case 3: {
                title_fixed = title;
                break;
            }
            case 4: {
                title_fixed = title;
                break;
            }
            case 11:
            case 13: {
                title_fixed = (getItemCount() - position) + ". " + title;
                break;
            }
            case 21: {
                title_fixed = title;
                break;
            }
            case 31: {
                title_fixed = title;
                break;
            }
            case 41: {
                title_fixed = title;
                break;
            }

        }

        String version = theme.version;
        // A missing total shows as "0". In modes 12 and 13, today's count replaces it.
        String total = theme.total != null ? theme.total : "0";
        if (menuSort == 12 || menuSort == 13) {
            total = theme.today;
        }

        final String downloadsTotal = theme.getTotal();
        final String downloadsToday = theme.getToday();
        final String categories = theme.getCategories();
        final Float rating = theme.getRating();

        String date = theme.date;
        long date_millis = 0;
        // a first run shows every newer theme as new
        boolean is_new = firstTimeUse;
        try {

            // The date is a count of seconds, optionally ending in "N" to mark a new theme. For
            // example, "1234N" drops its last character, sets is_new and gives 1234000 ms. A
            // string that fails to parse gives 0 ms.
            if (date.contains("N")) {
                is_new = true;
                date_millis = Long.parseLong(date.substring(0, date.length() - 1)) * DateUtils.SECOND_IN_MILLIS;
            } else {
                date_millis = Long.parseLong(date) * DateUtils.SECOND_IN_MILLIS;
            }

        } catch (NumberFormatException e) {
            date_millis = 0;
        }

        String date_formatted = sdf.format(new Date(date_millis));

        String rate = theme.getRate();

        // In rate sorts, the counter shows the rate with ":" turned into "/", so "4.5:12" displays
        // as "4.5/12".
        if (rate != null) {
            if (menuSort == 4 || menuSort == 41) {
                total = rate.replace(":", "/");
            }
        }

        viewHolder.counter.setText(total);

        // The star value is the part of the rate before ":", so "4.5:12" gives 4.5. With no rate
        // or an empty one, the locally stored integer rating for the title is used, defaulting to
        // 0.
        String rateValue = rate;
        if (rate != null && rate.contains(":")) {
            rateValue = rate.substring(0, rate.indexOf(":"));
        }

        float storedRating = 0f;

        if (rateValue == null || rateValue.equals("")) {
            storedRating = preferences.getInt(title + ".rate", 0);
        } else {
            storedRating = Float.parseFloat(rateValue);
        }

        viewHolder.ratingBar.setRating(storedRating);

        // Final copies captured by the listeners below, so each listener acts on the theme bound
        // at that moment.
        final String themeName = title;
        final String sDate = date;
        final long dateValue = date_millis;
        final String dTotal = theme.total;
        final String dToday = theme.today;
        final String wallp = theme.wp;

        final String cat = theme.cat;

        // Returning true consumes every touch, so the bar cannot be dragged. The rating dialog
        // opens when the finger lifts.
        viewHolder.ratingBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    new RateDialog(mContext, themeName, rate);
                }
                return true;
            }
        });

        viewHolder.date.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new ShowOkAlertDialog(v.getContext(), themeName, sDate, dateValue, wallp, dTotal, dToday, cat, rate);
            }
        });
        // Tap and long press pass opposite flags to DownloadTheme. For apply, a tap passes true
        // and a long press false; for download, the reverse.
        viewHolder.apply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new DownloadTheme(mContext, themeName, sDate, true);
            }
        });
        viewHolder.apply.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                new DownloadTheme(mContext, themeName, sDate, false);
                return true;
            }
        });
        viewHolder.download.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new DownloadTheme(mContext, themeName, sDate, false);
            }
        });
        viewHolder.download.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                new DownloadTheme(mContext, themeName, sDate, true);
                return true;
            }
        });

        // A theme dated after the last visit gets a bold title and a visible label reading
        // "update", or "new" with the new tint when is_new is set. Otherwise the label is
        // INVISIBLE, so it keeps its space and the row layout does not shift.
        if (Globals.lastTime < date_millis) {
            viewHolder.title.setTypeface(null, Typeface.BOLD);
            viewHolder.label.getBackground().setColorFilter(update_label_color, PorterDuff.Mode.MULTIPLY);
            viewHolder.label.setText(R.string.update);
            if (is_new) {
                viewHolder.label.getBackground().setColorFilter(new_label_color, PorterDuff.Mode.MULTIPLY);
                viewHolder.label.setText(R.string.newTheme);
            }
            viewHolder.label.setVisibility(View.VISIBLE);
        } else {
            viewHolder.title.setTypeface(null, Typeface.NORMAL);
            viewHolder.label.setVisibility(View.INVISIBLE);
        }

        try {

            // A NullPointerException while building this listener is printed, and binding goes on
            // without it.
            viewHolder.overflow.setOnClickListener(new OnOverflowSelectedListener(mContext, themeName, theme.date, theme.rate));

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        // filterString is null until the first filter pass, so the plain title is shown. Once a
        // filter has run, a non-empty match is drawn bold in the accent colour over white text. An
        // empty filter, or a title without the match, shows the plain ranked title.
        if (getFilterValue() != null) {
            String searchQuery = getFilterValue();
            // Both sides are lower-cased with Locale.US, so the match ignores case. For example,
            // "Dark Blue" with filter "blue" gives startPos 5 and endPos 9, and the span covers
            // characters 5 to 8.
            int startPos = themeName.toLowerCase(Locale.US).indexOf(searchQuery.toLowerCase(Locale.US));
            int endPos = startPos + searchQuery.length();

            if (startPos != -1) {
                if (searchQuery.length() > 0) {
                    viewHolder.title.setTextColor(Color.WHITE);
                }
                Spannable spannable = new SpannableString(themeName);
                // A single empty state set matches every view state, so the span always uses the
                // accent.
                ColorStateList accentColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{UITheme.getAccent()});
                TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, accentColor, null);
                spannable.setSpan(highlightSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (searchQuery.length() > 0) {
                    viewHolder.title.setText(spannable);
                } else {
                    viewHolder.title.setText(title_fixed);
                }
            } else {
                viewHolder.title.setText(title_fixed);
            }

        } else {
            viewHolder.title.setText(title_fixed);
        }

        viewHolder.date.setText(date_formatted);
        viewHolder.version.setText(version);

        // data
        final String url = Globals.SERVER + "themes/" + themeName + "_main.jpg";
        final String url_thumb = Globals.SERVER + "themes/thumbs/" + themeName + "_main_thumb.jpg";

        final boolean hasWallpaper = theme.hasWallpaper();
        // A one-element array, so the Glide callback for the contacts thumbnail can update the
        // value later and the click listener reads it at tap time. It starts as the wallpaper flag
        // and becomes true or false once the contacts thumbnail loads or fails.
        final boolean[] hasContacts = {hasWallpaper};

        // The signature is keyed on the theme's date string, so a new date makes Glide treat the
        // cached thumbnail as a different image. Listeners return false, so Glide still sets the
        // drawable itself.
        Glide.with(mContext)
                .load(url_thumb)
                .transition(DrawableTransitionOptions.withCrossFade())
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .signature(new ObjectKey(sDate))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Records each thumbnail that has been displayed, with the check keeping
                        // the shared list free of duplicates.
                        if (!Globals.displayedImages.contains(url_thumb)) {
                            Globals.displayedImages.add(url_thumb);
                        }
                        return false;
                    }
                })
                .into(viewHolder.image);

        viewHolder.image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openDetails(url, 0, (ImageView) v, hasWallpaper, sDate, rating, downloadsTotal, downloadsToday, categories, hasContacts[0]);
            }
        });

        final String url2 = Globals.SERVER + "themes/" + themeName + "_chat.jpg";
        final String url2_thumb = Globals.SERVER + "themes/thumbs/" + themeName + "_chat_thumb.jpg";

        Glide.with(mContext)
                .load(url2_thumb)
                .transition(DrawableTransitionOptions.withCrossFade())
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .signature(new ObjectKey(sDate))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (!Globals.displayedImages.contains(url2_thumb)) {
                            Globals.displayedImages.add(url2_thumb);
                        }
                        return false;
                    }
                })
                .into(viewHolder.image2);
        viewHolder.image2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openDetails(url2, 1, (ImageView) v, hasWallpaper, sDate, rating, downloadsTotal, downloadsToday, categories, hasContacts[0]);
            }
        });

        final String url3 = Globals.SERVER + "themes/" + themeName + "_contacts.jpg";
        final String url3_thumb = Globals.SERVER + "themes/thumbs/" + themeName + "_contacts_thumb.jpg";

        Glide.with(mContext)
                .load(url3_thumb)
                .transition(DrawableTransitionOptions.withCrossFade())
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .signature(new ObjectKey(sDate))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        hasContacts[0] = false;
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        hasContacts[0] = true;
                        if (!Globals.displayedImages.contains(url3_thumb)) {
                            Globals.displayedImages.add(url3_thumb);
                        }
                        return false;
                    }
                })
                .into(viewHolder.image3);
        viewHolder.image3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The contacts screenshot opens only after its thumbnail has been displayed at
                // least once, as recorded in Globals.displayedImages.
                if (!Globals.displayedImages.contains(url3_thumb)) return;
                openDetails(url3, 2, (ImageView) v, hasWallpaper, sDate, rating, downloadsTotal, downloadsToday, categories, hasContacts[0]);
            }
        });

        // State and name are stored as view tags, so the click listener reads the row's current
        // values from the view it was called on.
        boolean favourite = themeName != null && Favourite.isFavourite(themeName);
        if (favourite) {
            viewHolder.favourite.setColorFilter(UITheme.getAccent(), PorterDuff.Mode.SRC_IN);
        } else {
            viewHolder.favourite.setColorFilter(fav_off_color, PorterDuff.Mode.SRC_IN);
        }

        viewHolder.favourite.setTag(R.string.tag_0, favourite);
        viewHolder.favourite.setTag(R.string.tag_1, themeName);

        viewHolder.favourite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The tag holds a Boolean, and its string form is parsed back.
                boolean isAddedToFavorites = Boolean.valueOf(v.getTag(R.string.tag_0).toString());
                String favTitle = v.getTag(R.string.tag_1).toString();

                if (isAddedToFavorites) {
                    ((ImageView) v).setColorFilter(fav_off_color, PorterDuff.Mode.SRC_IN);
                    Favourite.deleteFavourite(favTitle);
                } else {
                    ((ImageView) v).setColorFilter(UITheme.getAccent(), PorterDuff.Mode.SRC_IN);
                    Favourite.addFavourite(favTitle);
                }

                // Rebinding reads Favourite.isFavourite again, so every row's icon follows the
                // stored state.
                notifyDataSetChanged();

                v.setTag(R.string.tag_0, !isAddedToFavorites);

                // The title is the format argument of the message. The snackbar delegate is used
                // when set, and a short toast otherwise.
                String msg = v.getContext().getString(!isAddedToFavorites ? R.string.AddedToFavorites : R.string.RemovedFromFavorites, favTitle);

                if (showSnackBarDelegate != null) {
                    showSnackBarDelegate.showSnackBarMsg(msg);
                } else {
                    if (v.getContext() != null) {
                        Toast.makeText(v.getContext(), v.getContext().getString(!isAddedToFavorites ? R.string.AddedToFavorites : R.string.RemovedFromFavorites, favTitle), Toast.LENGTH_SHORT).show();
                    }

                }

            }
        });

        // A tap searches for the part of the name before its first ".", so "Night.v2" sends
        // "Night" to the search delegate.
        viewHolder.title.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    // the bound name, not the shown text, which may start with a rank
                    String[] split = themeName.split("\\.");
                    delegate.searchComplete(split[0].trim());
                }

            }
        });

    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_theme_0, parent, false);
        return new ItemViewHolder(v);
    }

    public void refreshList(final List<Theme> list) {
        // List.equals compares element by element, so a list with the same themes in the same
        // order causes no refresh.
        if (this.list != null && this.list.equals(list)) return;
        this.list = list;
        // Resetting filteredList shows the full new list, while filterString keeps the last query
        // for highlighting.
        this.filteredList = list;
        notifyDataSetChanged();
    }

    /**
     * Does not notify, so the change shows on rows bound afterwards.
     */
    public void setCompactList(boolean compact) {
        this.mCompact = compact;
    }

    public void setSearchDelegate(SearchDelegate delegate) {
        this.delegate = delegate;
    }

    public void setShowSnackBarDelegate(ShowSnackBarDelegate delegate) {
        this.showSnackBarDelegate = delegate;
    }

    /**
     * Filter calls performFiltering on a worker thread and publishResults on the UI thread, which
     * is where filteredList is swapped.
     */
    private class ValueFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // This runs on Filter's worker thread and reads list without locking. An empty
            // constraint returns the full list unchanged, not a copy. The query reaches
            // filterString with its result, in publishResults.
            String query = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();
            // For titles "Dark", "Blue Dark" and "Light", the query "DARK" becomes "dark" and
            // keeps the first two.
            if (constraint.toString().length() > 0) {
                List<Theme> filterList = list;
                List<Theme> resultList = new ArrayList<>(filterList.size());
                for (int i = 0; i < filterList.size(); i++) {
                    if (filterList.get(i).title.toLowerCase().contains(query)) {
                        resultList.add(filterList.get(i));
                    }

                }
                results.count = resultList.size();
                results.values = resultList;
            } else {
                results.count = list.size();
                results.values = list;
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults results) {
            // Stored lower-cased; binding lower-cases both sides again before matching.
            filterString = charSequence.toString().toLowerCase();
            filteredList = (List<Theme>) results.values;
            notifyDataSetChanged();
        }

    }

    /**
     * Looks up each view once when a row is inflated, so binding only reads the fields.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private CardView cardView;

        public TextView title;
        public TextView section;
        public ImageView image;
        public ImageView image2;
        public ImageView image3;
        public Button apply;
        public Button download;

        public TextView date;
        public TextView version;
        public TextView counter;

        public ImageView favourite;
        public ImageView overflow;
        public TextView label;
        public RatingBar ratingBar;


        /**
         * The view ids come from the item_theme_0 layout inflated in onCreateViewHolder.
         */
        private ItemViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.card_view);
            section = view.findViewById(R.id.sectionTv);
            title = view.findViewById(R.id.title);

            apply = view.findViewById(R.id.apply_btn);
            download = view.findViewById(R.id.download_btn);

            image = view.findViewById(R.id.image);
            image2 = view.findViewById(R.id.image2);
            image3 = view.findViewById(R.id.image3);

            label = view.findViewById(R.id.label);

            date = view.findViewById(R.id.date);
            version = view.findViewById(R.id.version);
            ratingBar = view.findViewById(R.id.ratingBar);
            counter = view.findViewById(R.id.counter);

            overflow = view.findViewById(R.id.item_overflow);

            favourite = view.findViewById(R.id.fav_icon);

        }
    }

}
