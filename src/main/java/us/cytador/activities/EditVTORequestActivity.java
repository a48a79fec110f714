package us.cytador.activities;

import app.screen.ScreenRegistry;

import android.os.Bundle;

/**
 * Same screen as EditPastCommitmentActivity, under a different screen id.
 */
public class EditVTORequestActivity extends EditPastCommitmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned only after super.onCreate returns, so code run during that call does not see
        // this value.
        theme = ScreenRegistry.ScreenId.RequestPersonalVTOActivity;
    }
}
