/*
 * Boots the app on the Robolectric host through Host.device and Host.launch, then prints the class
 * name of the launched activity and one line for each view that shows something. describe walks
 * the decor view tree depth first and adds each line behind a sort key and a '|'. start sorts the
 * lines and strips the key, so the output reads top to bottom and then left to right. name turns a
 * view id into its resource entry name without the app's package prefix.
 */
package com.meltadex.note.sss.splus;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The start: runs the app on the host and prints the screen that is up (README). */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host.device();
        Activity activity = Host.launch().get();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        List<String> lines = new ArrayList<>();
        describe(activity.getWindow().getDecorView(), lines);
        // The key is top/20 followed by left, each padded to five digits, so views whose tops fall
        // in the same 20-pixel band (for example 45 and 58) sort by their left edge.
        lines.sort(null);
        // Drops everything up to and including the '|', which leaves only the formatted
        // description.
        for (String line : lines) System.out.println(line.substring(line.indexOf('|') + 1));
    }

    /** Each visible view of the app's own with an id and something to show, keyed top to bottom. */
    private static void describe(View view, List<String> lines) {
        Rect box = new Rect();
        // Returning here also skips the children, so a hidden or fully clipped group hides its
        // whole subtree.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(box)) return;
        String what = "";
        if (view instanceof TextView && ((TextView) view).length() > 0) what = "\"" + ((TextView) view).getText() + "\"";
        // Checked after the TextView case, so an ImageView with a drawable is described by its
        // image.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            // A drawable that did not come from a resource gives an id of 0 or less and is printed
            // as a bitmap.
            what = image > 0 ? "image " + view.getResources().getResourceEntryName(image) : "image (bitmap)";
        }
        // Keeps views that have an id and something to show, and drops framework ids, whose names
        // keep the "android:" prefix.
        if (view.getId() != View.NO_ID && !what.isEmpty() && !name(view).startsWith("android:")) {
            // Prints left and top after the '|' in fixed-width columns.
            lines.add(String.format("%05d%05d|%4d,%-4d %-28s %s", box.top / 20, box.left, box.left, box.top, name(view), what));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), lines);
        }
    }

    private static String name(View view) {
        try {
            return view.getResources().getResourceName(view.getId()).replace(view.getContext().getPackageName() + ":id/", "");
        } catch (Resources.NotFoundException e) {
            return "#" + view.getId();
        }
    }
}
