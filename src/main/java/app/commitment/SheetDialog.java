/*
 * Base bottom sheet with a header, a scrolling content area and a footer button, colored from the
 * session's colors. Subclasses fill contentLayout and set the header and button text, and the
 * footer button closes the sheet only when canDismiss allows it.
 */
package app.commitment;

import app.data.SessionStore;
import app.util.AppUtils;
import us.cytador.R;
import us.cytador.activities.DrawerBaseActivity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public abstract class SheetDialog extends BottomSheetDialog {

    DrawerBaseActivity activity;
    LinearLayout contentLayout;

    /**
     * By default the footer button always closes the sheet; subclasses override this to block it.
     */
    public boolean canDismiss(){
        return true;
    }

    public SheetDialog(@NonNull DrawerBaseActivity activity) {
        super(activity);
        this.activity = activity;

        // Inflated with no parent and then made the dialog content, so subclass constructors can
        // already look up views in it before onCreate.
        contentLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.sheet_dialog_layout, null);

        // The header and footer use the background color shaded by -0.05 and -0.15 through
        // AppUtils.shadeColor.
        int color = SessionStore.instance.getBackgroundColor(activity);
        int headerColor = AppUtils.shadeColor(color, -0.05f);
        contentLayout.setBackgroundColor(headerColor);

        int footerColor = AppUtils.shadeColor(color, -0.15f);
        contentLayout.findViewById(R.id.sheetFooter).setBackgroundColor(footerColor);

        setContentView(contentLayout);

        // Not cancelable, so the back key and outside touches do not close it; the footer button,
        // checked through canDismiss, is the close path.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int usercolor = SessionStore.instance.getContrastColor(getContext());

        // Views are missing checks are skipped: a missing button or header is simply not wired or
        // tinted.
        Button button = findViewById(R.id.sheetButton);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (canDismiss()) {
                        dismiss();
                    }
                }
            });
            button.setTextColor(usercolor);
        }

        TextView header = findViewById(R.id.sheetHeader);
        if (header != null) {
            header.setTextColor(usercolor);
        }
    }

    /**
     * Both setters work through contentLayout directly, so they can be called before the dialog is
     * created.
     */
    public void setButtonText(String buttonText) {
        Button button = contentLayout.findViewById(R.id.sheetButton);
        button.setText(buttonText);
    }

    public void setHeaderText(String headerText) {
        TextView header = contentLayout.findViewById(R.id.sheetHeader);
        header.setText(headerText);
    }
}
