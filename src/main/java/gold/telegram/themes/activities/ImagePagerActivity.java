/*
 * Shows full-screen previews of one theme as swipeable pages, deriving every page's image URL from
 * a single URL passed in the launching intent. onCreate builds the adapter, moves to the requested
 * page and splits the file name into the toolbar title and subtitle. Tapping any image toggles
 * between immersive mode with the toolbar hidden and a layout-stable mode with the toolbar shown;
 * hideUI records which mode is active. The options menu derives the theme name and code from the
 * same URL in order to fetch a text file, open a report dialog or copy a share link to the
 * clipboard.
 */
package gold.telegram.themes.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import gold.telegram.themes.Globals;
import gold.telegram.themes.R;
import gold.telegram.themes.ReportRadioDialog;
import gold.telegram.themes.TouchImageView;
import gold.telegram.themes.tasks.ReadTextFileAsync;

@SuppressWarnings({"StaticFieldLeak", "deprecation"})
public class ImagePagerActivity extends AppCompatActivity {
    private static final String TAG = "ImagePagerActivity";
    // Static, so it holds the title from whichever instance ran onCreate last; it is the file name
    // with the part from the last underscore removed.
    private static String sTitle;
    private ImagePagerAdapter adapter;
    private FloatingActionButton fab;
    // Read from the intent; getCount uses it with Globals.SHOW_TELEGRAM_THEMES to decide whether a
    // fourth wallpaper page exists.
    private boolean hasWallpaper;
    // True while immersive mode is on; the image click listener reads it to switch to the other
    // mode.
    private boolean hideUI;
    private int initialPage;
    private ViewPager pager;
    private Toolbar toolbar;

    private void hideSystemUI() {
        hideUI = true;
        // SYSTEM_UI_FLAG_IMMERSIVE keeps the bars hidden until the user swipes from an edge, and
        // the LAYOUT flags lay content out as if the bars were absent, so the image does not shift
        // when they toggle.
        getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    private void showSystemUI() {
        hideUI = false;
        // Dropping the HIDE and FULLSCREEN flags brings the bars back, while the LAYOUT flags keep
        // content drawing beneath them.
        getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Window bar colours can only be set from API 21, so older devices keep their default
        // bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Translucent black navigation bar
            getWindow().setNavigationBarColor(0x5F000000);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_pager);

        pager = findViewById(R.id.pager);
        // View state saving is off, so after recreation the page comes from the intent extra and
        // not from saved pager state.
        pager.setSaveEnabled(false);

        String imageUrl = getIntent().getStringExtra("com.nostra13.example.universalimageloader.IMAGE_URL");
        hasWallpaper = getIntent().getBooleanExtra("gold.telegram.themes.WALLPAPER", false);
        String date = getIntent().getStringExtra("date");
        adapter = new ImagePagerAdapter(this, imageUrl, date);
        pager.setAdapter(adapter);
        initialPage = getIntent().getIntExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0);
        pager.setCurrentItem(initialPage);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Worked example: for a URL ending in /abc.Night_main.png, name drops everything from the
        // last underscore, sTitle becomes abc.Night, split[1] (Night) becomes the title and
        // split[0] (abc) the subtitle.
        String name = imageUrl.substring(0, imageUrl.lastIndexOf("_"));
        sTitle = name.substring(name.lastIndexOf("/") + 1, name.length());
        String[] split = sTitle.split("\\.");
        setTitle(split[1]);
        getSupportActionBar().setSubtitle(split[0]);

        toolbar.setVisibility(View.VISIBLE);
        showSystemUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pager, menu);

        MenuItem rate = menu.findItem(R.id.item_rate);
        if (rate != null)
            rate.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The theme name is recomputed from the intent URL on every selection, the same way
        // onCreate does it; themeCode is the part before the first dot, for example abc in
        // abc.Night.
        String imageUrl = getIntent().getStringExtra("com.nostra13.example.universalimageloader.IMAGE_URL");
        String name = imageUrl.substring(0, imageUrl.lastIndexOf("_"));
        String theme = name.substring(name.lastIndexOf("/") + 1, name.length());
        String themeCode = theme.substring(0, theme.indexOf("."));
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            supportFinishAfterTransition();
            return true;
        } else if (itemId == R.id.item_contact) {
            // The text file is named by the theme code and fetched on the shared thread pool
            // rather than AsyncTask's default serial executor.
            new ReadTextFileAsync(this)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            Globals.SERVER + "uploads/themers/" + themeCode + ".txt");
            return true;
        } else if (itemId == R.id.item_report) {
            // Only the constructor is called here; the dialog object is not kept.
            new ReportRadioDialog(this, theme);
            return true;
        } else if (itemId == R.id.item_copy_link) {
            try {
                // Spaces are the only characters escaped, each as %20; the link prefix changes
                // when Globals.SHOW_TELEGRAM_THEMES is set.
                String copiedString = "https://themes.example/theme/" + theme.replace(" ", "%20");
                if (Globals.SHOW_TELEGRAM_THEMES)
                    copiedString = "https://themes.example/attheme/" +
                            theme.replace(" ", "%20");
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", copiedString);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(this, getString(R.string.Copied, theme), Toast.LENGTH_SHORT)
                        .show();
                return true;
            } catch (Exception e) {
                Log.e("Copying: ", e.toString());
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // Builds one page per theme screenshot; pages are created fresh in instantiateItem and removed
    // in destroyItem, and no adapter state is saved.
    private class ImagePagerAdapter extends PagerAdapter {

        private Context mContext;
        private String imageUri;
        /**
         * Used as the Glide cache signature, so a different date makes Glide load the same URL
         * again instead of reusing the cached copy.
         */
        private String date;
        private LayoutInflater inflater;

        ImagePagerAdapter(Context context, String imageUri) {
            mContext = context;
            this.imageUri = imageUri;
        }

        ImagePagerAdapter(Context context, String imageUri, String date) {
            mContext = context;
            this.imageUri = imageUri;
            this.date = date;
        }

        /**
         * Replaces everything from the last underscore with a page suffix and keeps the original
         * extension, except the wallpaper page, which is always .jpg. Example:
         * .../abc.Night_main.png gives .../abc.Night_chat.png at position 1 and
         * .../abc.Night_wallpaper.jpg at position 3; any other position returns the URL unchanged.
         */
        private String getUrl(int position) {
            String extension = imageUri
                    .substring(imageUri.lastIndexOf("."), imageUri.length());
            String name = imageUri.substring(0, imageUri.lastIndexOf("_"));
            if (position == 0)
                return (name + "_main" + extension);
            else if (position == 1)
                return (name + "_chat" + extension);
            else if (position == 2)
                return (name + "_contacts" + extension);
            else if (position == 3)
                return (name + "_wallpaper.jpg");
            else
                return imageUri;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Four pages only when the theme has a wallpaper and the Globals flag is off;
            // otherwise position 3, the wallpaper page, is never requested.
            return (hasWallpaper && !Globals.SHOW_TELEGRAM_THEMES) ? 4 : 3;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup view, int position) {

            inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            String imageUrl = getUrl(position);
            View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
            TouchImageView imageView = imageLayout.findViewById(R.id.image);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Each page gets a distinct shared-element transition name by position, from
                // thumbnail1 at 0 to thumbnail4 at 3; later positions get none.
                if (position == 0)
                    imageView.setTransitionName("thumbnail1");
                else if (position == 1)
                    imageView.setTransitionName("thumbnail2");
                else if (position == 2)
                    imageView.setTransitionName("thumbnail3");
                else if (position == 3)
                    imageView.setTransitionName("thumbnail4");
            }
            final ProgressBar spinner = imageLayout.findViewById(R.id.loading);

            // Tag the page with its image URL so it can be identified later.
            imageLayout.setTag(imageUrl);

            // The spinner is hidden only in onResourceReady, so it stays visible after a failed
            // load.
            spinner.setVisibility(View.VISIBLE);

            try {
                Glide.with(imageView.getContext()).load(imageUrl)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .signature(new ObjectKey(date))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object object,
                                                        Target<Drawable> target,
                                                        boolean isFirstResource) {
                                // Returning false lets Glide carry on with its normal failure
                                // handling.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model,
                                                           Target<Drawable> target,
                                                           DataSource dataSource,
                                                           boolean isFirstResource) {
                                spinner.setVisibility(View.GONE);
                                imageView.setZoom(1);

                                // Returning false lets Glide still set the drawable on the target
                                // itself.
                                return false;
                            }
                        }).into(imageView);
            } catch (Exception e) {
                Log.e("ImagePagerActivity", e.getMessage());
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Each tap switches to the other mode; hideSystemUI and showSystemUI set
                        // hideUI themselves, so the next tap reverses this one.
                        if (!hideUI) {
                            toolbar.setVisibility(View.GONE);
                            hideSystemUI();
                        } else {
                            toolbar.setVisibility(View.VISIBLE);
                            showSystemUI();
                        }
                    } catch (NullPointerException e) {
                        Log.e("imagePager", e.toString());
                    }
                }
            });

            // The inflated layout is both the child added to the container and the key object
            // returned, which isViewFromObject compares against.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page's root view is its own key, so an equals check on the view identifies it.
            return view.equals(object);
        }

        /**
         * Left empty, and saveState returns null, so the adapter keeps nothing across recreation,
         * matching setSaveEnabled(false) on the pager.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }
}
