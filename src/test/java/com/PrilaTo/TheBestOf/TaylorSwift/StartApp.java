/*
 * Launches one screen under Robolectric, chosen by the system property screen with Activity000 as
 * the default, drains the AppHost, and can then tap a row or the Play button. describe walks the
 * view tree from the decor view and prints one line for each visible widget it recognizes. draw
 * renders the same tree into a PNG file. The order is fixed: setup, then host.run(), then an
 * optional tap followed by a one-second looper advance, and only then are the screen described and
 * drawn.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host: opens the launcher, or the screen named by
 * -Dscreen (and with -Dplay=N taps track N, with -Dplay=play the Play button), prints what the
 * screen shows and draws it to target/SCREEN.png. Run by the README's start command, not with the
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The name is looked up in this class's own package, so it has to be a simple class name
        // such as Activity000.
        String screen = System.getProperty("screen", "Activity000");
        AppHost host = new AppHost();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        host.run();
        String play = System.getProperty("play");
        // An empty -Dplay= counts as not set, so nothing is tapped.
        if (play != null && !play.isEmpty()) {
            RecyclerView list = activity.findViewById(R.id.recycler);
            if (play.equals("play")) activity.findViewById(R.id.play).performClick();
            else list.findViewHolderForAdapterPosition(Integer.parseInt(play)).itemView.performClick();
            host.run();
            // One second of main-looper time lets playback start and the views update before they
            // are printed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            host.run();
        }
        System.out.println(describe(activity));
        draw(activity, new File("target", screen + ".png"));
    }

    /**
     * Prints a header with the title and class name, adds an Up line only for AndromoActivity
     * screens, then appends the view walk.
     */
    static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("Screen: " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")\n");
        if (activity instanceof AndromoActivity)
            out.append("Up: ").append(((AndromoActivity) activity).isParentReachable() ? "shown" : "hidden").append('\n');
        describeViews(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describeViews(View view, StringBuilder out) {
        // Views that are not visible are skipped together with their children, except
        // ImageButtons, so a hidden button is still reported as hidden.
        if (view.getVisibility() != View.VISIBLE && !(view instanceof ImageButton)) return;
        // A ListView prints one line per adapter entry using the entry's toString, and its child
        // views are not walked.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                out.append("Entry ").append(i).append(": ").append(list.getAdapter().getItem(i)).append('\n');
            return;
        }
        if (view instanceof RecyclerView) {
            PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) view).getAdapter();
            // An adapter that is still null prints Rows: 0 and no rows. A row with no view holder,
            // for example one scrolled off screen, is never shown as current.
            out.append("Rows: ").append(adapter == null ? 0 : adapter.getItemCount()).append('\n');
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                AudioItem item = adapter.getItem(i);
                RecyclerView.ViewHolder row = ((RecyclerView) view).findViewHolderForAdapterPosition(i);
                boolean current = row != null && row.itemView.isActivated();
                // The activated row, the one the screen marks as current, gets a "  > " prefix;
                // every other row is indented by four spaces.
                out.append(current ? "  > " : "    ").append(i).append(". ").append(item.title)
                        .append(" — ").append(item.description).append('\n');
            }
            return;
        }
        // Action-bar items are printed by their resource entry name, which is the menu item's id.
        if (view instanceof android.support.v7.view.menu.ActionMenuItemView) {
            out.append("Action ").append(view.getResources().getResourceEntryName(view.getId())).append('\n');
        } else if (view instanceof ImageButton && view.getId() != View.NO_ID) {
            String name = view.getResources().getResourceEntryName(view.getId());
            out.append("Button ").append(name).append(": ").append(view.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                    .append(view.isEnabled() ? "" : ", disabled").append('\n');
        } else if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            out.append("Seek bar: ").append(bar.getProgress()).append('/').append(bar.getMax())
                    .append(bar.isEnabled() ? "" : ", disabled").append('\n');
        } else if (view instanceof TextView && view.getId() != View.NO_ID && view.getId() != android.R.id.title) {
            out.append("Text ").append(view.getResources().getResourceEntryName(view.getId())).append(": ")
                    .append(((TextView) view).getText()).append('\n');
        }
        // Groups are walked after their own line. ListView and RecyclerView returned earlier, so
        // their rows are never printed twice.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describeViews(((ViewGroup) view).getChildAt(i), out);
    }

    static void draw(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Before layout the decor view can measure 0 by 0, and createBitmap rejects zero sizes, so
        // each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, or opening the stream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file);
    }
}
