/*
 * Builds the home screen as a vertical stack of item views taken from the current institution, or
 * a default set when there is none, and rebuilds it on each resume and header refresh. On resume
 * it also asks for notification permission when the session flags the push token for refresh and a
 * session exists. The token is updated once permission is granted or when no runtime grant
 * applies. onNewIntent forwards to another screen and sets skipResume so the next onResume skips
 * the rebuild.
 */
package us.cytador.activities;

import app.data.SessionStore;

import app.screen.ScreenRegistry;
import app.util.DimenUtils;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import us.cytador.R;
import us.cytador.models.Institution;
import us.cytador.models.InstitutionHomeItem;

public class HomeActivity extends DrawerBaseActivity {
    /**
     * Kept so banner images that load later can be handed to the items.
     */
    InstitutionHomeItem[] homeItems;
    private boolean askNotificationsPending = true;
    /**
     * Registered in a field initializer, before the activity starts, as activity-result launchers
     * require; the callback gets whether the user granted.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            granted -> onNotificationPermissionResult(granted)
    );
    /**
     * Only a grant updates the token; a denial does nothing more.
     */
    private void onNotificationPermissionResult(Boolean granted) {
        if (granted) {
            SessionStore.instance.updatePushToken(context);
        }
    }
    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS became a runtime permission with Android 13 (TIRAMISU).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            SessionStore.instance.updatePushToken(context); // no runtime permission needed
            return;
        }
        boolean granted = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            SessionStore.instance.updatePushToken(context); // already granted
            return;
        }
        // Only prompt once per activity instance
        if (askNotificationsPending) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            askNotificationsPending = false;
        }
    }

    /**
     * Clears the container and rebuilds every view from the current item array.
     */
    private void buildHomeItems () {
        Institution institution = SessionStore.instance.getCurrentInstitution(context.getApplicationContext());

        if (institution != null) {
            homeItems = institution.homeitems;
        } else {
            homeItems = InstitutionHomeItem.homeItemsForNoInstitution();
        }

        LinearLayout scrollLayout = (LinearLayout) findViewById(R.id.scrollLayout);
        scrollLayout.removeAllViews();
        InstitutionHomeItem prevItem = null;
        View lastView = null;

        for (InstitutionHomeItem item : homeItems) {
            View view = item.getView(this, scrollLayout);
            if (view == null) continue;

            // A returned view still attached to a parent is detached first, since addView throws
            // for a child that already has one.
            if (view.getParent() != null) {
                ((LinearLayout)view.getParent()).removeView(view);
            }

            scrollLayout.addView(view);

            if (prevItem != null) {
                // Adjacent margins are not added together; the larger one wins. For example, a
                // previous bottom of 8 and a next top of 12 give a 12dp gap. The first item keeps
                // its own top margin.
                int margin = Math.max(prevItem.marginBottom(), item.marginTop());
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();
                layoutParams.topMargin = DimenUtils.dpToPx(margin, context);
            }

            lastView = view;
            prevItem = item;
        }

        if (lastView != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)lastView.getLayoutParams();
            // Only the last item gets a fixed 10dp bottom margin.
            layoutParams.bottomMargin = DimenUtils.dpToPx(10, context);
        }
    }

    private void refreshHomeItems () {
        buildHomeItems();
    }

    @Override
    public void onImageLoaded(Bitmap image, String tag) {
        // The image and its tag are offered to every item.
        if (tag.startsWith("homeItemBanner-")) {
            // An image can arrive before the first build, when homeItems is still null.
            if (homeItems == null) return;

            for (InstitutionHomeItem item : homeItems) {
                item.setBannerImage(image, tag);
            }

        } else {
            super.onImageLoaded(image, tag);
        }
    }


    @Override
    protected void refreshHeader() {
        super.refreshHeader();
        buildHomeItems();
    }

    @Override
    protected Boolean updateInstitutionName() {
        // Hides the institution bar first, then shows it with the header gradient-end color only
        // when the base class returns true.
        LinearLayout institutionLayout = (LinearLayout)findViewById(R.id.institutionLayout);

        if (institutionLayout == null) {
            return false;
        }

        institutionLayout.setVisibility(View.GONE);

        if (super.updateInstitutionName()) {
            institutionLayout.setVisibility(View.VISIBLE);
            institutionLayout.setBackgroundColor(getResources().getColor(R.color.header_gradient_end));

            return true;
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        screenId = ScreenRegistry.ScreenId.HomeActivity;
        super.onCreate(savedInstanceState);
        setContentView(screenId.getLayoutId());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set by onNewIntent after it forwards to another screen; one rebuild is skipped.
        if (skipResume) {
            skipResume = false;
            return;
        }

        refreshHomeItems();

        if (SessionStore.instance.fcmDeviceTokenNeedsRefresh && SessionStore.instance.hasSession()) {
            requestNotificationPermission();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras == null) return;

        // A commitment opens opportunity details, defaulting the ids to an empty string and 0. A
        // launchActivity extra opens the serialized activity class. Any other intent returns early
        // and leaves skipResume unchanged.
        if (intent.hasExtra("showCommitment")) {
            Intent newIntent = new Intent(context, OpportunityDetailsActivity.class);
            newIntent.putExtra("opportunityid", extras.getString("opportunityid", ""));
            newIntent.putExtra("commitmentid", extras.getInt("commitmentid", 0));
            startActivityAnimated(newIntent, false);

        } else if (intent.hasExtra("launchActivity")) {
            Class cls = (Class) extras.getSerializable("activityClass");
            if (cls == null) return;

            Intent newIntent = new Intent(context, cls);
            startActivityAnimated(newIntent, false);
        } else {
            return;
        }

        skipResume = true;
    }

}
