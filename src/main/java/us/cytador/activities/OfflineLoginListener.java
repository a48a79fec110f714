/*
 * Handles the offline alert from ensureLoggedIn by opening login with hasNetwork set to false,
 * leaving the current screen on the back stack.
 */
package us.cytador.activities;

import android.content.DialogInterface;
import android.content.Intent;

class OfflineLoginListener implements DialogInterface.OnClickListener {
    final DrawerBaseActivity activity;

    OfflineLoginListener(DrawerBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Kept in the activity's pendingIntent, like the profile redirect built in onResume.
        activity.pendingIntent = new Intent(activity.context, LoginActivity.class);
        activity.pendingIntent.putExtra("hasNetwork", false);
        activity.startActivityAnimated(activity.pendingIntent, Boolean.FALSE);
    }
}
