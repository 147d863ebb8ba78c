package gold.telegram.themes;

import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import gold.telegram.themes.activities.MainActivity;

import org.junit.Test;

/**
 * The README's start command: starts the app against the stub themes server, follows it to the
 * main screen and prints what the screen shows. Surefire runs it only when named (-Dtest).
 */
public class AppLauncher extends AppTestCase {

    @Test
    public void run() {
        System.out.println("Themes server: " + Constants.PATHS.BASE);
        MainActivity main = startApp();
        waitFor(() -> snackbar(main) != null);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        StringBuilder screen = new StringBuilder("\n=== " + main.getClass().getSimpleName() + " ===\n");
        screen.append("Toolbar: ").append(main.getSupportActionBar().getTitle()).append('\n');
        screen.append("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            screen.append(i == tabs.getSelectedTabPosition() ? " [" : " ").append(tabs.getTabAt(i).getText())
                    .append(i == tabs.getSelectedTabPosition() ? "]" : "");
        }
        screen.append("\nThemes on this page:\n");
        for (String title : titles(main)) screen.append("  ").append(title).append('\n');
        screen.append("Snackbar: ").append(snackbar(main)).append('\n');
        System.out.println(screen);
    }

    private static CharSequence snackbar(MainActivity main) {
        TextView text = main.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText();
    }
}
