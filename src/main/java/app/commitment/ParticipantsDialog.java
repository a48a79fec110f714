/*
 * Shows participant names as a bulleted block of text in a bottom sheet, inflating its layout once
 * and reusing it on later calls.
 */
package app.commitment;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import java.util.Arrays;

import us.cytador.R;
import us.cytador.activities.DrawerBaseActivity;

public class ParticipantsDialog extends SheetDialog {

    View contentView;

    public ParticipantsDialog(DrawerBaseActivity activity) {
        super(activity);
        setHeaderText("Committed Participants");
    }

    private void inflateContent() {
        if(this.contentView != null) return;

        NestedScrollView scrollView = contentLayout.findViewById(R.id.content_scrollview);
        this.contentView = getLayoutInflater().inflate(R.layout.view_participants, scrollView, true);
    }

    public void showParticipants(String[] participants) {
        // A null or empty array leaves the dialog unshown.
        if(participants == null || participants.length <= 0) return;

        inflateContent();

        TextView participantsTextView = contentView.findViewById(R.id.participants_textview);
        // Each name gets its own line with a bullet, so names x and y become "• x\n• y".
        participantsTextView.setText("\u2022 " + TextUtils.join("\n\u2022 ", Arrays.asList(participants)));

        TextView closeTextView = contentLayout.findViewById(R.id.modal_header_close_textview);
        closeTextView.setText("DONE");

        super.show();
    }
}
