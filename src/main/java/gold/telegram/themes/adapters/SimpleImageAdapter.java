/*
 * Binds theme entries to card rows in a RecyclerView, each with two thumbnails, a new or updated
 * label, a title split into user and theme parts, and buttons for favourites, sharing, rating and
 * an overflow menu. The full list and the shown list start as the same object; the nested filter
 * replaces the shown list and stores the query, which onBindViewHolder then uses to highlight the
 * match in the title. Image URLs are built from the server base and the theme title, and Glide's
 * cache for them is keyed on the theme date. Compact mode and sort type are read on each bind, so
 * they take effect for rows bound after they are set.
 */
package gold.telegram.themes.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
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
import gold.telegram.themes.firebase.FirebaseController;
import gold.telegram.themes.interfaces.SearchDelegate;
import gold.telegram.themes.interfaces.ShowSnackBarDelegate;
import gold.telegram.themes.objects.Favourite;
import gold.telegram.themes.objects.OnOverflowSelectedListener;
import gold.telegram.themes.objects.OnShareSelectedListener;
import gold.telegram.themes.objects.RateDialog;
import gold.telegram.themes.objects.Theme;
import gold.telegram.themes.tasks.SendLikesAsync;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SimpleImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

  private static final String TAG = "SimpleImageAdapter";

  /**
   * Colours are ARGB ints; the label colours are applied with MULTIPLY onto the label background,
   * and the favourite colours onto the heart icon.
   */
  private final int THEME_TITLE_DAY_COLOR = 0xff555555;
  private final int fav_on_color = 0xffd32f2f;
  private final int fav_off_color = 0xffbcbcbc;
  private final int update_label_color = 0xDDFB8C00;
  private final int new_label_color = 0xDDE53935;

  private Context mContext;
  private List<Theme> list;
  /**
   * Holds the entries shown and counted by the adapter; it is the same object as list until the
   * filter publishes a subset.
   */
  private List<Theme> filteredList;
  private ShowSnackBarDelegate showSnackBarDelegate;
  private SearchDelegate delegate;
  private ValueFilter valueFilter = new ValueFilter();
  /**
   * Lowercased query from the last published filter; it stays null until a filter has run, and
   * while it is null no highlighting happens in onBindViewHolder.
   */
  private String filterString;

  /**
   * Chooses what the data text shows: 0 or below gives the creation date, 1 the total downloads
   * and 4 the rating.
   */
  private int mSortBy;

  public SimpleImageAdapter(Context ctx, List<Theme> list) {
    // Stable ids let RecyclerView match rows across notifyDataSetChanged using getItemId.
    setHasStableIds(true);
    mContext = ctx;
    this.list = this.filteredList = list;
  }

  public void refreshList(List<Theme> mList) {
    // An equal list skips the rebind; otherwise both references point to the new list, so a subset
    // from an earlier filter is dropped while filterString keeps the old query.
    if (list != null && list.equals(mList)) {
      return;
    }
    this.list = this.filteredList = mList;
    notifyDataSetChanged();
  }

  /**
   * Starts the details screen, passing the image URL, which of the two images was tapped (0 main,
   * 1 chat) and the theme's metadata as extras.
   */
  private void openDetails(final String path, final int pos, final ImageView imageView,
                           final boolean hasWallpaper, final String date, final float rating,
                           final String downloadsTotal, final String downloadsToday, final String tags,
                           final boolean hasContacts) {
    Intent intent = new Intent(mContext, DetailsActivity.class);
    intent.putExtra("com.nostra13.example.universalimageloader.FRAGMENT_INDEX", 2);
    intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_URL", path);
    intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", pos);
    intent.putExtra("gold.telegram.themes.WALLPAPER", hasWallpaper);
    intent.putExtra("gold.telegram.themes.CONTACTS", hasContacts);
    intent.putExtra("gold.telegram.themes.DATE", date);
    intent.putExtra("gold.telegram.themes.DOWNLOADS", downloadsTotal);
    intent.putExtra("gold.telegram.themes.DOWNLOADS_TODAY", downloadsToday);
    intent.putExtra("gold.telegram.themes.CATEGORIES", tags);
    intent.putExtra("gold.telegram.themes.RATING", rating);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      mContext.startActivity(intent);
    } else {
      mContext.startActivity(intent);
    }
  }

  /**
   * Uses "0" as the date extra when none is given.
   */
  private void openPager(final String path, final int pos, final ImageView imageView,
                         final boolean hasWallpaper) {
    openPager(path, pos, imageView, hasWallpaper, "0");
  }

  /**
   * On Lollipop and later the tapped image becomes a shared element in the transition, so mContext
   * must be an Activity there; earlier versions start the activity without options.
   */
  private void openPager(final String path, final int pos, final ImageView imageView,
                         final boolean hasWallpaper, final String date) {
    Intent intent = new Intent(mContext, ImagePagerActivity.class);
    intent.putExtra("com.nostra13.example.universalimageloader.FRAGMENT_INDEX", 2);
    intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_URL", path);
    intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", pos);
    intent.putExtra("gold.telegram.themes.WALLPAPER", hasWallpaper);
    intent.putExtra("date", date);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) mContext, imageView, imageView.getTransitionName())
              .toBundle();
      mContext.startActivity(intent, options);
    } else {
      mContext.startActivity(intent);
    }
  }

  /**
   * Caches the row's views, looked up once per inflated item_theme_simple layout.
   */
  private class ItemViewHolder extends RecyclerView.ViewHolder {
    private CardView cardView;
    private TextView label;
    private TextView theme_title;
    private TextView user_title;
    private TextView data;
    private ImageView image;
    private ImageView image2;
    private ImageView overflow;
    private ImageView share;
    private ImageView like;
    private ImageView rate;


    private ItemViewHolder(View itemView) {
      super(itemView);
      cardView = itemView.findViewById(R.id.card_view);
      label = itemView.findViewById(R.id.label);
      theme_title = itemView.findViewById(R.id.theme_title);
      user_title = itemView.findViewById(R.id.user_title);
      data = itemView.findViewById(R.id.data);
      overflow = itemView.findViewById(R.id.item_overflow);
      share = itemView.findViewById(R.id.ivShare);
      like = itemView.findViewById(R.id.ivLike);
      rate = itemView.findViewById(R.id.ivRate);
      image = itemView.findViewById(R.id.image);
      image2 = itemView.findViewById(R.id.image2);
    }
  }

  /**
   * Records a like or unlike in two places: an async task on the shared thread pool gets the key
   * author plus ".likes" and the device id, and Firestore gets a map holding the new state.
   */
  private void sendLikes(String author, boolean like) {
    new SendLikesAsync(like).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, author + ".likes", Utility.getID(mContext));

    Map<String, Object> likesData = new HashMap<>();
    likesData.put("like", like);
    FirebaseController.getInstance().setFirestoreThemesLikesData(author, Utility.getID(mContext), like, likesData);
  }

  private boolean mCompact;
  /**
   * Formats creation dates as day/month/two-digit year in the default locale.
   */
  private SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());

  public List<Theme> getList() {
    return filteredList;
  }

  public void setSearchDelegate(SearchDelegate delegate) {
    this.delegate = delegate;
  }

  public void setShowSnackBarDelegate(ShowSnackBarDelegate showSnackBarDelegate) {
    this.showSnackBarDelegate = showSnackBarDelegate;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_theme_simple, viewGroup, false);
    return new ItemViewHolder(v);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    final ItemViewHolder holder = (ItemViewHolder) viewHolder;
    // Compact mode strips card margins, compat padding and corner radius so rows sit edge to edge.
    if (mCompact) {
      ((ViewGroup.MarginLayoutParams) holder.cardView.getLayoutParams()).setMargins(0, 0, 0, 0);
      holder.cardView.setUseCompatPadding(false);
      holder.cardView.setRadius(0f);
    }

    // Night mode 2 gives a white title and 1 a grey one; any other value leaves the colour as the
    // layout or an earlier bind set it.
    if (UITheme.getNightMode(mContext) == 2) {
      holder.theme_title.setTextColor(Color.WHITE);
    } else if (UITheme.getNightMode(mContext) == 1) {
      holder.theme_title.setTextColor(THEME_TITLE_DAY_COLOR);
    }

    // A zero lastTime means no earlier visit is recorded, so every theme newer than it gets the
    // new label instead of the update label.
    boolean firstTime = Globals.lastTime == 0L;

    // Nothing is bound when the shown list is empty.
    if (filteredList != null && filteredList.size() > 0) {

      Theme item = filteredList.get(position);

      final String downloadsTotal = item.getTotal();
      final String downloadsToday = item.getToday();
      final String theme_title = item.getThemeName();
      final String user_title = item.getThemeUser();
      final String title = item.title;
      final String tags = item.getCategories();
      final Float rating = item.getRating();
      final String date = item.date;

      long dateMillis = 0L;

      try {
        // A trailing "N" marks the theme as new
        if (date.contains("N")) {
          firstTime = true;
          // Dates are in seconds; for example "12N" drops the N, parses 12 and gives 12000 ms, and
          // also forces the new label.
          dateMillis = Long.parseLong(date.substring(0, date.length() - 1)) * DateUtils.SECOND_IN_MILLIS;
        } else {
          dateMillis = Long.parseLong(date) * DateUtils.SECOND_IN_MILLIS;
        }
      } catch (NumberFormatException e) {
        // unparsable date falls back to the epoch
      }

      final String item_created = formatter.format(new Date(dateMillis));

      // Themes dated after Globals.lastTime get a visible label, orange "update" by default and
      // red "new" when firstTime; older ones use INVISIBLE so the label keeps its space and the
      // layout does not shift.
      if (Globals.lastTime < dateMillis) {
        holder.label.getBackground().setColorFilter(update_label_color, PorterDuff.Mode.MULTIPLY);
        holder.label.setText(R.string.update);
        if (firstTime) {
          holder.label.getBackground().setColorFilter(new_label_color, PorterDuff.Mode.MULTIPLY);
          holder.label.setText(R.string.newTheme);
        }
        holder.label.setVisibility(View.VISIBLE);
      } else {
        holder.label.setVisibility(View.INVISIBLE);
      }

      // The title is split at its first dot, with the part before it going to the user line and
      // the part after to the theme line. For title "alice.Blue" and query "blu", startPos is 6,
      // endPos 9 and dotPos 5, so the theme line shows "Blue" with "Blu" bold in the accent colour
      // and the user line shows "alice".
      if (getFilterValue() != null) {
        final String searchQuery = this.getFilterValue();
        int startPos = title.toLowerCase(Locale.US).indexOf(searchQuery.toLowerCase(Locale.US));
        int dotPos = title.toLowerCase(Locale.US).indexOf('.');
        int endPos = startPos + searchQuery.length();

        if (startPos != -1) {

          if (searchQuery.length() > 0 && UITheme.getNightMode(mContext) == 2) {
            holder.theme_title.setTextColor(Color.WHITE);
          } else if (searchQuery.length() > 0 && UITheme.getNightMode(mContext) == 1) {
            holder.theme_title.setTextColor(THEME_TITLE_DAY_COLOR);
          }

          Spannable spanRange = new SpannableString(title);

          // A single empty state set makes the accent colour apply in every view state.
          int[][] states = new int[][]{new int[0]};
          int[] colors = new int[]{UITheme.getAccent()};
          ColorStateList accentColor = new ColorStateList(states, colors);

          spanRange.setSpan(
                  new TextAppearanceSpan(null, Typeface.BOLD, -1, accentColor, null),
                  startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          // An empty query matches at 0 with a zero-length span, so the plain theme and user names
          // are shown instead.
          if (searchQuery.length() > 0) {
            holder.theme_title.setText(spanRange.subSequence(dotPos + 1, title.length()));
            holder.user_title.setText(spanRange.subSequence(0, dotPos));
          } else {
            holder.theme_title.setText(theme_title);
            holder.user_title.setText(user_title);
          }
        } else {
          holder.theme_title.setText(theme_title);
          holder.user_title.setText(user_title);
        }
      } else {
        holder.theme_title.setText(theme_title);
        holder.user_title.setText(user_title);
      }

      if (mSortBy <= 0) {
        holder.data.setText(item_created);
      } else if (mSortBy == 1) {
        holder.data.setText(item.total);
      } else if (mSortBy == 4) {
        holder.data.setText(rating + "");
      }

      // All image URLs derive from the title under Globals.SERVER; title T gives themes/T_main.jpg
      // for the full image and themes/thumbs/T_main_thumb.jpg for its thumbnail.
      final String url = Globals.SERVER + "themes/" + title + "_main.jpg";
      final String url_thumb = Globals.SERVER + "themes/thumbs/" + title + "_main_thumb.jpg";
      final boolean hasWallpaper = item.hasWallpaper();
      // Updated once the contacts thumbnail has loaded or failed
      final boolean[] hasContacts = {hasWallpaper};
      final String url_contacts_thumb = Globals.SERVER + "themes/thumbs/" + title + "_contacts_thumb.jpg";

      // Keying the cache on the theme date makes a changed date fetch fresh images instead of
      // reusing cached ones. The contacts thumbnail is only preloaded: image2 shows the chat one,
      // and a second load into it would cancel this one.
      Glide.with(mContext)
              .load(url_contacts_thumb)
              .transition(DrawableTransitionOptions.withCrossFade())
              .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
              .signature(new ObjectKey(date))
              .listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                  // A failed contacts thumbnail marks the theme as having no contacts image;
                  // returning false lets Glide go on with its own failure handling.
                  hasContacts[0] = false;
                  return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                  hasContacts[0] = true;
                  return false;
                }
              })
              .preload();

      Glide.with(holder.image.getContext())
              .load(url_thumb)
              .transition(DrawableTransitionOptions.withCrossFade())
              .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
              .signature(new ObjectKey(date))
              .listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                  return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                  // Records each thumbnail URL once in the shared Globals.displayedImages after it
                  // is shown.
                  if (!Globals.displayedImages.contains(url_thumb)) {
                    Globals.displayedImages.add(url_thumb);
                  }
                  return false;
                }
              })
              .into(holder.image);

      holder.image.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // hasContacts is read at click time, so it holds the preload result once that has
          // finished and the hasWallpaper starting value before then.
          openDetails(url, 0, (ImageView) view, hasWallpaper, date, rating, downloadsTotal, downloadsToday, tags, hasContacts[0]);
        }
      });

      final String url2Chat = Globals.SERVER + "themes/" + title + "_chat.jpg";
      final String url_thumb2 = Globals.SERVER + "themes/thumbs/" + title + "_chat_thumb.jpg";

      // The chat thumbnail uses the same date signature and is recorded in displayedImages the
      // same way as the main one.
      Glide.with(holder.image2.getContext())
              .load(url_thumb2)
              .transition(DrawableTransitionOptions.withCrossFade())
              .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
              .signature(new ObjectKey(date))
              .listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                  return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                  if (!Globals.displayedImages.contains(url_thumb2)) {
                    Globals.displayedImages.add(url_thumb2);
                  }
                  return false;
                }
              })
              .into(holder.image2);

      holder.image2.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Tapping the chat image opens details at position 1, while the main image uses 0.
          openDetails(url2Chat, 1, (ImageView) view, hasWallpaper, date, rating, downloadsTotal, downloadsToday, tags, hasContacts[0]);
        }
      });

      holder.overflow.setOnClickListener(new OnOverflowSelectedListener(mContext, title, item.date, item.rate, true, true));

      // The favourite state is kept in the view tag so the click handler can toggle it without
      // asking Favourite again.
      boolean isFavourite = title != null && Favourite.isFavourite(title);

      if (isFavourite) {
        holder.like.setColorFilter(UITheme.getAccent(), PorterDuff.Mode.MULTIPLY);
      } else {
        holder.like.setColorFilter(fav_off_color, PorterDuff.Mode.MULTIPLY);
      }

      holder.like.setTag(R.string.tag_0, isFavourite);

      holder.like.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The tag holds a Boolean, so reading it through toString and Boolean.valueOf gives back
          // the current state.
          boolean isMyFav = Boolean.valueOf(v.getTag(R.string.tag_0).toString());

          if (isMyFav) {
            ((ImageView) v).setColorFilter(fav_off_color, PorterDuff.Mode.MULTIPLY);
            Favourite.deleteFavourite(title);
          } else {
            ((ImageView) v).setColorFilter(UITheme.getAccent(), PorterDuff.Mode.MULTIPLY);
            Favourite.addFavourite(title);
          }

          // The tag, icon colour and stored favourite change together, so a second tap reverses
          // the first.
          v.setTag(R.string.tag_0, !isMyFav);

          String msg = v.getContext().getString(!isMyFav ? R.string.AddedToFavorites : R.string.RemovedFromFavorites, title);

          // A snackbar delegate, when set, takes the message; otherwise a short toast shows the
          // same text.
          if (showSnackBarDelegate != null) {
            showSnackBarDelegate.showSnackBarMsg(msg);
          } else {
            if (v.getContext() != null) {
              Toast.makeText(v.getContext(), v.getContext().getString(!isMyFav ? R.string.AddedToFavorites : R.string.RemovedFromFavorites, title), Toast.LENGTH_SHORT).show();
            }
          }
          // The new state, not the old one, is sent as the like value.
          sendLikes(title, !isMyFav);
        }
      });

      holder.share.setOnClickListener(new OnShareSelectedListener(mContext, title));
      // A long press shares a link to the theme through Utility instead of running the share
      // listener; returning true consumes the press.
      holder.share.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          Utility.shareLink(mContext, title);
          return true;
        }
      });

      final String rate = item.getRate();

      holder.rate.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Creating a RateDialog with the title and the current rate string is all the click
          // does; nothing is kept.
          new RateDialog(mContext, title, rate);
        }
      });

      // Tapping the user line passes its visible text to the search delegate, if one is set.
      holder.user_title.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (delegate != null) {
            delegate.searchComplete(((TextView) view).getText().toString());
          }
        }
      });
    }
  }

  /**
   * Returns the lowercased query stored by the last published filter, or null before any filter
   * has run.
   */
  public String getFilterValue() {
    if (valueFilter == null) return "";
    return this.filterString;
  }

  @Override
  public int getItemCount() {
    return (filteredList != null) ? filteredList.size() : 0;
  }

  public Context getContext() {
    return mContext;
  }

  public void setCompactList(boolean mCompact) {
    this.mCompact = mCompact;
  }

  public void setListType(int mSortBy) {
    this.mSortBy = mSortBy;
  }

  @Override
  public Filter getFilter() {
    // Returns the one filter instance, creating it only when the field is null.
    if (valueFilter == null) {
      valueFilter = new ValueFilter();
    }
    return valueFilter;
  }

  @Override
  public long getItemId(int position) {
    // The id is the index of the first element equal to the one at position, so distinct entries
    // get their own position as id.
    return filteredList.indexOf(filteredList.get(position));
  }

  private class ValueFilter extends Filter {

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      // Filter runs this method on a worker thread. The query is stored for onBindViewHolder to
      // highlight the match together with its result, in publishResults.
      String query = constraint.toString()
              .toLowerCase();

      FilterResults results = new FilterResults();
      // An empty query returns the whole list; otherwise titles are matched case-insensitively as
      // substrings, so query "blu" keeps "alice.Blue" but not "bob.Red".
      if (constraint.toString()
              .length() > 0) {

        List<Theme> filterList = new ArrayList<>(list.size());

        for (int i = 0; i < list.size(); i++) {
          if (list.get(i).title.toLowerCase()
                  .contains(query)) {
            filterList.add(list.get(i));
          }
        }

        results.count = filterList.size();
        results.values = filterList;
      } else {
        results.count = list.size();
        results.values = list;
      }
      return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      // The query is lowercased here as in performFiltering, and results.values is either the full
      // list or a new subset list.
      filterString = constraint.toString().toLowerCase();
      filteredList = (List<Theme>) results.values;
      notifyDataSetChanged();
    }
  }
}
