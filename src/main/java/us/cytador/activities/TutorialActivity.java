/*
 * Shows three tutorial images in a pager; the Done button leaves the same way as Back.
 */
package us.cytador.activities;

import app.screen.ScreenRegistry;

import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;

import us.cytador.R;
import us.cytador.adapters.TutorialPagerAdapter;

/**
 * The tutorial pages. Leaving goes to Home when opened after the first login (fromLogin), else back.
 */
public class TutorialActivity extends DrawerBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        screenId = ScreenRegistry.ScreenId.TutorialActivity;
        super.onCreate(savedInstanceState);
        setContentView(screenId.getLayoutId());

        ViewPager pager = findViewById(R.id.tutorialPager);
        pager.setAdapter(new TutorialPagerAdapter(new ArrayList<>(Arrays.asList(
                R.drawable.tutorial_page1, R.drawable.tutorial_page2, R.drawable.tutorial_page3))));
        // Done goes through onBackPressed, so it follows the same fromLogin rule.
        findViewById(R.id.btnTutorialDone).setOnClickListener(v -> onBackPressed());
    }

    @Override
    public void onBackPressed()
    {
        // A missing extra counts as false, so Back behaves normally.
        if (getIntent().getBooleanExtra("fromLogin", false)) {
            Intent intent = new Intent(this, HomeActivity.class);
            // The existing task is cleared, so Home becomes the only screen and Back cannot return
            // to the tutorial.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivityAnimated(intent, true);
        } else {
            super.onBackPressed();
        }
    }
}
