package com.garlabex.rahayauchungumarioonyimbompya;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app with Robolectric as its host: the manifest's launcher activity is opened as a
 * device would open it, and what its screen shows is printed. Run with {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        AppHost.install();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the launcher named in the manifest is not an
        // Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The playlist manager expands the list on its own thread; wait for its broadcast.
        AppHost.runUntil(() -> rows(activity).getChildCount() > 5, 10000);
        System.out.println("Screen: " + activity.getTitle());
        ViewGroup rows = rows(activity);
        for (int i = 0; i < rows.getChildCount(); i++)
            System.out.println("  row " + i + ": " + texts(rows.getChildAt(i)));
        System.out.println("Track: " + text(activity, R.id.track_title)
                + "  [" + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total) + "]"
                + "  seek bar max " + ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        System.out.println("Controls: shuffle" + shown(activity, R.id.indicator_shuffle)
                + " prev" + shown(activity, R.id.prev) + " play" + shown(activity, R.id.play)
                + " pause" + shown(activity, R.id.pause) + " next" + shown(activity, R.id.next)
                + " repeat" + shown(activity, R.id.indicator_repeat));
    }

    private static ViewGroup rows(Activity activity)
    {
        // Child 0 of the RecyclerView is its vertical LinearLayout, which holds one view per row.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static String text(Activity activity, int id)
    {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private static String shown(Activity activity, int id)
    {
        View view = activity.findViewById(id);
        // A missing view, one not VISIBLE, or an ImageView without a drawable all print
        // "(hidden)"; the cast assumes any found view is an ImageView.
        return view != null && view.getVisibility() == View.VISIBLE
                && ((ImageView) view).getDrawable() != null ? "(shown)" : "(hidden)";
    }

    private static String texts(View view)
    {
        // Collects a row's text depth-first: a TextView gives its text, and a group joins its
        // non-empty children with " | ". For example, children "Song", "" and "3:20" give "Song |
        // 3:20", and any other view gives "".
        if (view instanceof TextView)
            return String.valueOf(((TextView) view).getText());
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty())
                    out.append(out.length() > 0 ? " | " : "").append(text);
            }
        return out.toString();
    }
}
