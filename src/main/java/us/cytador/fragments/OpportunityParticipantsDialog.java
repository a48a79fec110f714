/*
 * Bottom sheet that lists participant names as bullets. show ignores a null or empty array,
 * inflates the participants layout into the scroller once, rewrites the text on every call and
 * sets the title button to "DONE". For example, {"A","B"} is shown as "• A\n• B".
 */
package us.cytador.fragments;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import java.util.Arrays;

import us.cytador.R;
import us.cytador.activities.BaseActivity;

public class OpportunityParticipantsDialog extends HHBottomSheetDialog {

    public OpportunityParticipantsDialog(BaseActivity activity) {
        super(activity);
        setTitle("Committed Participants");
    }

    private void _inflate() {
        if (participantsView != null) {
            return;
        }
        NestedScrollView participantsScroller = (NestedScrollView)hhBottomSheetView.findViewById(R.id.hhBottomDialogScroller);
        // With attachToRoot true, inflate returns the scroller itself, so participantsView is the
        // scroller; findViewById still reaches the inflated text view inside it.
        participantsView = getLayoutInflater().inflate(R.layout.dialog_opportunity_participants, participantsScroller, true);
    }

    public void show(String[] participants) {
        if (participants == null || participants.length <= 0) {
            return;
        }

        _inflate();

        ((TextView)participantsView.findViewById(R.id.participantsTextView)).setText(
                "• " + TextUtils.join("\n• ", Arrays.asList(participants)));
        ((TextView)hhBottomSheetView.findViewById(R.id.hhBottomDialogTitleButton)).setText("DONE");

        super.show();
    }

    View participantsView;
}
