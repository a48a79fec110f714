/*
 * Shows the app version and the current institution's about text on a drawer screen. onCreate sets
 * the screen id and inflates the layout from it. onResume rebuilds the text each time, so the
 * current institution is read again whenever the screen returns. When there is no institution, or
 * its title or content is empty, built-in defaults are filled in.
 */
package us.cytador.activities;

import app.data.SessionStore;

import app.screen.ScreenRegistry;

import app.util.AppUtils;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import us.cytador.BuildConfig;
import us.cytador.R;
import us.cytador.models.HHInstitutionAbout;
import us.cytador.models.Institution;

public class AboutActivity extends DrawerBaseActivity
{
    private void showAboutInfo()
    {
        // Get app version
        String versionName = BuildConfig.VERSION_NAME;
        TextView txtVersion = findViewById(R.id.txtVersion);
        txtVersion.setText("version " + versionName);

        // Get about info
        Institution institution = SessionStore.instance.getCurrentInstitution(context.getApplicationContext());
        // A missing institution is replaced by an empty one with a fresh about object, so the
        // checks below only need to test the two fields.
        if (institution == null)
        {
            institution = new Institution();
            institution.about = new HHInstitutionAbout();
        }
        if (AppUtils.isNullOrEmpty(institution.about.title)) institution.about.title = "About ServeLink";
        if (AppUtils.isNullOrEmpty(institution.about.content)) institution.about.content = "ServeLink is a community service app and platform that connects students to meaningful volunteer opportunities in their communities." +
                "<br><br>The ServeLink app gives students the ability to view volunteer opportunities and independently commit to events. " +
                "Through the ServeLink app, students can also track their individual and team volunteering progress.";

        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(institution.about.title);
        TextView txtMessage = findViewById(R.id.txtMessage);
        // The content goes through nl2br before HTML parsing, so plain newlines render as breaks,
        // as the br tags in the default text do.
        txtMessage.setText(Html.fromHtml(AppUtils.nl2br(institution.about.content)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The screen id must be set before setContentView, which takes its layout id from it.
        screenId = ScreenRegistry.ScreenId.AboutActivity;
        super.onCreate(savedInstanceState);
        setContentView(screenId.getLayoutId());
        this.highlightViewId = R.id.txtTitle;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        showAboutInfo();
    }
}
