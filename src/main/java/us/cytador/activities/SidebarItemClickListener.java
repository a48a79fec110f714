/*
 * Maps a tapped sidebar row, through the key NavigationAdapter gives for its position, to a
 * destination. "home" opens Home with CLEAR_TOP, and "logout" sends the logout request and opens
 * nothing. Every other known key is not started directly: Home is started with CLEAR_TOP and
 * SINGLE_TOP, and the target class travels as the launchActivity and activityClass extras.
 */
package us.cytador.activities;

import android.content.Intent;

import adapters.NavigationAdapter;

class SidebarItemClickListener extends DrawerBaseActivity.PositionItemClickListener {
    final DrawerBaseActivity activity;
    final NavigationAdapter adapter;

    SidebarItemClickListener(DrawerBaseActivity activity, NavigationAdapter adapter) {
        // activity.super() supplies the enclosing instance that the inner
        // PositionItemClickListener needs.
        activity.super();
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void onItemPicked(int position) {
        Intent activityIntent = null;
        Class activityClass = null;
        String itemKey = adapter.getItemKey(position);
        // A key that matches no case leaves both values null, so nothing starts.
        switch (itemKey) {
            case "home":
                activityIntent = new Intent(activity.context, HomeActivity.class);
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            case "impact":
                activityClass = TeamImpactOverviewActivity.class;
                break;
            case "stats":
                activityClass = StatsOverviewActivity.class;
                break;
            case "settings":
                activityClass = SettingsActivity.class;
                break;
            case "tutorial":
                activityClass = TutorialActivity.class;
                break;
            case "privacy":
                activityClass = PrivacyActivity.class;
                break;
            case "about":
                activityClass = AboutActivity.class;
                break;
            case "opps":
                activityClass = FindOpportunitiesActivity.class;
                break;
            case "requestvto":
                activityClass = EditVTORequestActivity.class;
                break;
            case "commits":
                activityClass = CommitmentsActivity.class;
                break;
            case "addpast":
                activityClass = AddPastCommitmentActivity.class;
                break;
            case "surveys":
                activityClass = FormsAndSurveysActivity.class;
                break;
            case "logout":
                activity.logout();
                break;
        }

        // Only the class cases reach this, since "home" already built its intent and "logout"
        // leaves both values null.
        if (activityClass != null & activityIntent == null) {
            activityIntent = new Intent(activity.context, HomeActivity.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activityIntent.putExtra("launchActivity", true);
            activityIntent.putExtra("activityClass", activityClass);
        }

        if (activityIntent != null) {
            // The current screen is finished unless it is Home, so Home stays under the new
            // screen.
            activity.startActivityAnimated(activityIntent, !(activity.context instanceof HomeActivity));
        }
    }
}
