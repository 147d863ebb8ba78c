package gold.telegram.themes.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Parent of the theme screens.
 */
public class BaseActivity extends AppCompatActivity {
}
