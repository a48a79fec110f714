package us.cytador.activities;

import app.screen.ScreenRegistry;

import android.os.Bundle;

/**
 * Same screen as EditPastCommitmentActivity, under a different screen id.
 */
public class EditVTORequestActivity extends EditPastCommitmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the settings request goes out for this screen.
        screenId = ScreenRegistry.ScreenId.RequestPersonalVTOActivity;
        super.onCreate(savedInstanceState);
    }
}
