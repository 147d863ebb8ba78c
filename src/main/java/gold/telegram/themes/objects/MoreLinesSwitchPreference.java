/*
 * Switch preference whose bound row lets the title wrap over several lines and caps the summary at
 * three lines.
 */
package gold.telegram.themes.objects;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class MoreLinesSwitchPreference extends SwitchPreference {

    public MoreLinesSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MoreLinesSwitchPreference(Context      context, AttributeSet attrs,
                                     int          defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onBindView(View view) {
        // super binds the standard title and summary views first; the null checks skip layouts
        // that lack those ids.
        super.onBindView(view);
        TextView title = view.findViewById(android.R.id.title);
        if (title != null) {
            title.setSingleLine(false);
        }

        TextView summary = view.findViewById(android.R.id.summary);
        if (summary != null) {
            summary.setMaxLines(3);
        }
    }
}
