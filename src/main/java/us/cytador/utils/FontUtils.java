package us.cytador.utils;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import us.cytador.activities.BaseActivity;

/**
 * FontUtils class:
 *
 * This class provides some basic functionality for application specific fonts. These
 * helper methods can be safely used in any Activity with a specified activity root
 * tag or a specific View object.
 */
public class FontUtils {
    /**
     * The cache is keyed by fontType, not fontName. The first font loaded for a type is reused by
     * every later call with that type, even if a different fontName is passed. It lives as long as
     * the process.
     */
    private static HashMap<String, Typeface> tfCache = new HashMap<String, Typeface>();

    /**
     * Sets the font to the given TextView
     * @param activity the current Activity
     * @param fontName tf to use
     * @param somePart the TextView to set the font on
     */
    public static void setSingleCustomFont(BaseActivity activity, String fontName, View somePart, String fontType) {

        if (!tfCache.containsKey(fontType)) {
            Typeface tf = Typeface.createFromAsset(activity.getAssets(), fontName);
            tfCache.put(fontType, tf);
        }
        ArrayList<View> allViews = new ArrayList<View>();
        allViews.add(somePart);
        applyFontToViews(tfCache.get(fontType), allViews);

    }

    public static void setCustomFont(BaseActivity activity, String fontName, String rootTag,
                                      String fontType) {
        // The tagged view must be a ViewGroup, or the cast throws outside the try. If no view has
        // the tag, nothing changes.
        View v = activity.getWindow().getDecorView().findViewWithTag(rootTag);
        setCustomFontFromRootView(activity, fontName, (ViewGroup) v, fontType);
    }

    private static void setCustomFontFromRootView(BaseActivity activity, String fontName, ViewGroup rootView, String fontType) {
        try {
            ArrayList<View> allViews = BaseUtils.getViewsByTag(rootView, fontType);
            // The font asset is loaded only when at least one view carries the tag. Failures such
            // as a missing asset are printed and swallowed.
            if (allViews.size() > 0) {
                if (!tfCache.containsKey(fontType)) {
                    Typeface tf = Typeface.createFromAsset(activity.getAssets(), fontName);
                    tfCache.put(fontType, tf);
                }
                applyFontToViews(tfCache.get(fontType), allViews);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void applyFontToViews(Typeface tf, ArrayList<View> allViews) {
        for (View someView : allViews) {
            if (someView instanceof TextView)
                ((TextView)someView).setTypeface(tf);
            if (someView instanceof EditText)
                ((EditText)someView).setTypeface(tf);
            if (someView instanceof Button)
                ((Button)someView).setTypeface(tf);
        }
    }

    /**
     * The text is replaced by an upper-case plain copy in the US locale, so any styling spans are
     * dropped. Views that are not TextViews are ignored.
     */
    public static void allCaps(View someView) {
        if (someView instanceof TextView)
            ((TextView)someView).setText(((TextView)someView).getText().toString().toUpperCase(Locale.US));
        if (someView instanceof EditText)
            ((EditText)someView).setText(((TextView)someView).getText().toString().toUpperCase(Locale.US));
        if (someView instanceof Button)
            ((Button)someView).setText(((TextView)someView).getText().toString().toUpperCase(Locale.US));
    }
}
