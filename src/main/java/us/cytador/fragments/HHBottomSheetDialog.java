/*
 * Base bottom sheet built from the shared layout_hh_bottomsheetdialog view: a title bar, a close
 * button and a scroller that subclasses fill. The constructor tints the view and its title bar
 * with the active institution's background color shaded by -0.15 via BaseUtils.shadeColor,
 * installs it, and makes the sheet non-cancelable so the back key does not close it. onCreate
 * wires the title button to dismiss only when canDismissDialog returns true, which subclasses
 * override to hold the sheet open.
 */
package us.cytador.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import us.cytador.R;
import us.cytador.activities.BaseActivity;
import us.cytador.authentication.AuthSessionManager;
import us.cytador.utils.BaseUtils;

public class HHBottomSheetDialog extends BottomSheetDialog
{
    public HHBottomSheetDialog(@NonNull BaseActivity activity) {
        super(activity);
        this.parent = activity;

        // Inflated with no parent before setContentView; subclasses read hhBottomSheetView to find
        // the scroller and title views.
        hhBottomSheetView = getLayoutInflater().inflate(R.layout.layout_hh_bottomsheetdialog, null);
        int bgColor = BaseUtils.shadeColor(
                AuthSessionManager.instance.getActiveInstitutionBackgroundColor(parent), -0.15f);
        hhBottomSheetView.setBackgroundColor(bgColor);
        hhBottomSheetView.findViewById(R.id.hhBottomDialogTitleWrap).setBackgroundColor(bgColor);
        setContentView(hhBottomSheetView);
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View hhBottomDialogTitleButton = findViewById(R.id.hhBottomDialogTitleButton);
        if (hhBottomDialogTitleButton != null) {
            hhBottomDialogTitleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (canDismissDialog()) {
                        dismiss();
                    }
                }
            });
        }
    }

    public void setTitle(String title) {
        ((TextView)hhBottomSheetView.findViewById(R.id.hhBottomDialogTitle)).setText(title);
    }

    public void setCloseButtonTitle(String title) {
        ((TextView)hhBottomSheetView.findViewById(R.id.hhBottomDialogTitleButton)).setText(title);
    }

    /**
     * Default allows closing; an override returning false blocks only the title button, while a
     * direct dismiss() call still closes.
     */
    public boolean canDismissDialog() {
        return true;
    }

    BaseActivity parent;

    View hhBottomSheetView;

}
