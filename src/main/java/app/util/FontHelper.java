/*
 * Uppercases view text and applies typefaces loaded from asset files. Each loaded Typeface is
 * cached in a static map keyed by the caller's tag string, not by the file name. applyFontByTag
 * finds a parent view by tag in the activity's decor view. It then collects the descendants
 * carrying the target tag through AppUtils.findViewsByTag and gives each the cached or newly
 * loaded typeface.
 */
package app.util;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import us.cytador.activities.DrawerBaseActivity;

public abstract class FontHelper {
    /**
     * Because the key is the tag, a later call with the same tag but a different file name keeps
     * the first font. The map lasts as long as the class is loaded.
     */
    private static HashMap typefaceCache = new HashMap();

    /**
     * Uses Locale.US so the result does not depend on device language, where for example Turkish
     * would map "i" to a dotted capital. Views that are not TextViews are left alone.
     */
    public static void uppercaseText(View view) {
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            tv.setText(tv.getText().toString().toUpperCase(Locale.US));
        }

        if (view instanceof EditText) {
            ((EditText) view).setText(((TextView) view).getText().toString().toUpperCase(Locale.US));
        }

        if (view instanceof Button) {
            ((Button) view).setText(((TextView) view).getText().toString().toUpperCase(Locale.US));
        }
    }

    private static void applyTypeface(Typeface typeface, ArrayList views) {
        for (Object obj : views) {
            View view = (View) obj;
            if (view instanceof TextView) { ((TextView) view).setTypeface(typeface); }
            if (view instanceof EditText) { ((EditText) view).setTypeface(typeface); }
            if (view instanceof Button) { ((Button) view).setTypeface(typeface); }
        }
    }

    /**
     * A missing parent tag gives a null root, which findViewsByTag treats as empty, so no font is
     * loaded. A parent that is not a ViewGroup makes the cast here throw, outside
     * applyFontToGroup's try.
     */
    public static void applyFontByTag(DrawerBaseActivity activity, String fileName, String tagParent, String tagTarget) {
        applyFontToGroup(activity, fileName, ((ViewGroup) activity.getWindow().getDecorView().findViewWithTag(tagParent)), tagTarget);
    }

    private static void applyFontToGroup(DrawerBaseActivity activity, String fileName, ViewGroup root, String tag) {
        try {
            // Find and change text style for all views with a given tag
            ArrayList foundViews = AppUtils.findViewsByTag(root, tag);

            if (foundViews.size() > 0) {
                if (!typefaceCache.containsKey(tag)) {
                    // The font is loaded only when at least one view matched. Failures, such as a
                    // missing asset, are printed and then swallowed.
                    Typeface fontUsed = Typeface.createFromAsset(activity.getAssets(), fileName);
                    typefaceCache.put(tag, fontUsed);
                }

                Typeface tf = (Typeface) typefaceCache.get(tag);

                applyTypeface(tf, foundViews);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void applyFontToView(DrawerBaseActivity activity, String fileName, View view, String tag) {
        // Create tag if not exists
        if (!typefaceCache.containsKey(tag)) {
            // Unlike applyFontToGroup, errors from loading the asset here reach the caller.
            Typeface fontUsed = Typeface.createFromAsset(activity.getAssets(), fileName);
            typefaceCache.put(tag, fontUsed);
        }

        ArrayList foundViews = new ArrayList();
        foundViews.add(view);
        Typeface tf = (Typeface) typefaceCache.get(tag);

        applyTypeface(tf, foundViews);
    }
}
