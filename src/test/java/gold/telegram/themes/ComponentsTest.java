/*
 * Exercises features around the main lists: timed dialogs and preferences on the main screen, a
 * custom preference row, the coordinator behaviour that moves a floating menu above a snackbar,
 * and the update list's sort order. Timed events are reached by moving the main looper's virtual
 * clock, not by waiting in real time. Values the app stores for itself are read from the "prefs"
 * file, separate from the default preferences.
 */
package gold.telegram.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.talnonor.telegold.StringManager;

import gold.telegram.themes.activities.MainActivity;
import gold.telegram.themes.adapters.ImageAdapter;
import gold.telegram.themes.fragments.UpdateImageListFragment;
import gold.telegram.themes.objects.MoreLinesSwitchPreference;
import gold.telegram.themes.objects.Theme;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.i2p.android.ext.floatingactionbutton.FloatingActionsMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ComponentsTest extends AppTestCase {

    private static SharedPreferences helperPrefs(Context context) {
        // The "prefs" file holds install_time and the follow flags, apart from the default
        // preferences that AppTestCase.prefs returns.
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    private static void idleHours(int hours) {
        // Runs every main-looper message due within that virtual time, such as something posted
        // with a delay of one hour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(hours));
    }

    @Test
    public void followPopupShowsAnHourAfterInstallUntilFollowedOrDisabled() {
        // The default locale is JVM-wide, so it is saved here and restored in finally; otherwise
        // later tests would run in French.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRENCH); // strings.json has only English
        try {
            long before = System.currentTimeMillis();
            MainActivity main = startApp();
            // The first start stores the install time, so it must lie between the time taken
            // before startApp and now.
            long installed = helperPrefs(main).getLong("install_time", 0);
            assertTrue(installed >= before && installed <= System.currentTimeMillis());
            // Before any virtual time has passed, no dialog exists yet.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            idleHours(1);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(dialog);
            ShadowAlertDialog shown = shadowOf(dialog);
            assertEquals("\ud83d\udca1 Developer channel", shown.getTitle().toString());
            assertEquals("Follow the developer's Telegram channel for news and new themes.", shown.getMessage().toString());
            assertEquals("Developer channel", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            // A key with no string gives back the key itself.
            assertEquals("no_such_key", new StringManager(main).get("no_such_key"));

            // The positive button both stores the followed flag and starts a view intent for the
            // channel.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(helperPrefs(main).getBoolean("followed_dev", false));
            Intent link = nextStarted();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals("https://t.me/SampleDevChannel", link.getDataString());

            // Followed: a later start keeps the install time and shows nothing.
            Robolectric.buildActivity(MainActivity.class).setup();
            // A later start keeps the install time from the first start, so the hour counts from
            // the first install.
            assertEquals(installed, helperPrefs(main).getLong("install_time", 0));
            idleHours(1);
            // assertSame, not assertNull, because the latest dialog stays the first one unless a
            // new one is created.
            assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

            // Not followed but the popup disabled: nothing either.
            helperPrefs(main).edit().putBoolean("followed_dev", false).putBoolean("enable_follow_popup", false).commit();
            Robolectric.buildActivity(MainActivity.class).setup();
            idleHours(1);
            assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

            // Enabled, but the screen closed within the hour of a new install: nothing on it.
            helperPrefs(main).edit().putBoolean("enable_follow_popup", true).remove("install_time").commit();
            // With install_time removed, this start counts as a new install; the screen is
            // destroyed before the hour passes, and the assertion below requires that no popup
            // follows.
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
            idleHours(1);
            assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void updateCheckEndsWithoutAddressAndItsDialogLayoutHasTheFourViews() {
        // The update checker's failure is only printed to System.err, so stderr is captured to see
        // it and restored in finally even if startApp fails.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        MainActivity main;
        System.setErr(new PrintStream(printed, true));
        try {
            main = startApp();
            // The stack frame in the output shows that the check ran and failed.
            waitFor(() -> printed.toString().contains("at com.talnonor.telegold.UpdateChecker"));
        } finally {
            System.setErr(err);
        }
        // Passing the output as the message shows the captured trace if the exception is missing.
        assertTrue(printed.toString(), printed.toString().contains("java.net.MalformedURLException"));
        assertNull(ShadowDialog.getLatestDialog());
        // A preference file holding only install_time shows that the failed check stored nothing.
        assertEquals(Collections.singleton("install_time"), helperPrefs(main).getAll().keySet());

        // What the check would show: the layout and ids it finds by name.
        String pkg = main.getPackageName();
        Dialog dialog = new Dialog(main);
        // getIdentifier returns 0 for a name that does not exist, and setContentView then throws
        // Resources.NotFoundException, so a renamed layout fails here.
        dialog.setContentView(main.getResources().getIdentifier("talnonor_update_dialog", "layout", pkg));
        for (String id : new String[]{"updateTitle", "updateMessage", "btnUpdateNow", "btnLater"}) {
            View view = dialog.findViewById(main.getResources().getIdentifier(id, "id", pkg));
            // Ids starting with "btn" must be Buttons and the rest TextViews; a Button is also a
            // TextView, so only the button check is strict.
            assertTrue(id, id.startsWith("btn") ? view instanceof Button : view instanceof TextView);
        }
    }

    @Test
    public void moreLinesSwitchPreferenceWrapsItsTitleAndShowsThreeSummaryLines() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        MoreLinesSwitchPreference pref = new MoreLinesSwitchPreference(activity, null);
        pref.setTitle("A long title");
        pref.setSummary("A long summary");

        // A null convertView makes the preference inflate a fresh row into the list's layout
        // parameters.
        View row = pref.getView(null, list);
        TextView title = row.findViewById(android.R.id.title);
        TextView summary = row.findViewById(android.R.id.summary);
        assertEquals("A long title", title.getText().toString());
        // Integer.MAX_VALUE means no line limit, so a long title wraps instead of being cut.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
        assertEquals("A long summary", summary.getText().toString());
        assertEquals(3, summary.getMaxLines());
    }

    @Test
    public void snackBarBehaviorLiftsTheMenuWhileASnackbarShows() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        Activity activity = controller.get();
        // The theme must be set before setup, so the views created then and the Snackbar made
        // later resolve the app's theme attributes.
        activity.setTheme(R.style.MyTheme);
        controller.setup();
        CoordinatorLayout layout = new CoordinatorLayout(activity);
        FloatingActionsMenu menu = new FloatingActionsMenu(activity);
        // -2 is WRAP_CONTENT for both width and height.
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(-2, -2);
        // The behaviour is attached through the menu's layout params, which is how
        // CoordinatorLayout finds it.
        params.setBehavior(new SnackBarBehavior());
        layout.addView(menu, params);
        activity.setContentView(layout);
        shadowOf(Looper.getMainLooper()).idle();

        Snackbar snackbar = Snackbar.make(layout, "Saved", Snackbar.LENGTH_SHORT);
        // MyTheme's Material snackbar fades, which the behaviour does not follow; it follows a slide.
        snackbar.setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE);
        snackbar.show();
        // 1000 ms of virtual time covers the slide-in animation, so the snackbar has its final
        // height.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(snackbar.getView().getHeight() > 0);
        // The menu is moved up by exactly the snackbar's height, within half a pixel.
        assertEquals(-snackbar.getView().getHeight(), menu.getTranslationY(), 0.5f);

        snackbar.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // A null parent shows the snackbar has been removed, after which the menu must be back at
        // 0.
        assertNull(snackbar.getView().getParent());
        assertEquals(0f, menu.getTranslationY(), 0.5f);
    }

    @Test
    public void updateListListsTheThemesNewestFirst() {
        MainActivity main = startApp();
        // startApp has filled Globals.THEMES; reversing it in place means the fragment's list is
        // newest first only if the fragment sorts it.
        Collections.reverse(Globals.THEMES); // the sort has work to do
        UpdateImageListFragment fragment = UpdateImageListFragment.newInstance();
        // commitNow adds the fragment at once, so its view exists on the next line.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerList);
        // The adapter is set later, once the fragment's list is ready.
        waitFor(() -> list.getAdapter() != null);

        List<String> titles = new ArrayList<>();
        for (Theme theme : ((ImageAdapter) list.getAdapter()).getList()) titles.add(theme.title);
        assertEquals(Arrays.asList("carol.Candy", "alice.Sunset", "bob.Night", "alice.Ocean", "bob.Forest"), titles);
        assertEquals(View.VISIBLE, list.getVisibility());
    }
}
