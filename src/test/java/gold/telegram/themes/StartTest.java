/*
 * Checks that the splash screen opens the main screen, whose first page lists the server's five
 * themes newest first.
 */
package gold.telegram.themes;

import static org.junit.Assert.assertEquals;

import gold.telegram.themes.activities.MainActivity;

import java.util.Arrays;

import org.junit.Test;

public class StartTest extends AppTestCase {

    @Test
    public void splashOpensMainScreenListingTheServersThemesNewestFirst() {
        MainActivity main = startApp();
        // startApp returns once any title shows, so this waits for the expected first title before
        // comparing the whole list.
        waitFor(() -> titles(main).get(0).equals("carol.Candy"));
        assertEquals(Arrays.asList("carol.Candy", "alice.Sunset", "bob.Night", "alice.Ocean", "bob.Forest"), titles(main));
    }
}
