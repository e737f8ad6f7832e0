// Stand-in for the cloud SDK's styled notice dialog (used for the service-end notice); views built in code.
package com.galdador.aop.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AcerStyleDialog extends Dialog {

    private final TextView mTitle;
    private final TextView mContent;
    private final Button mOkButton;
    private boolean mExpired;

    /**
     * @param name a name for the log and accessibility
     * @param style 1 = notice with one button
     */
    public AcerStyleDialog(Context context, String name, int style) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setContentDescription(name);
        mTitle = new TextView(context);
        mTitle.setTextSize(20);
        root.addView(mTitle);
        mContent = new TextView(context);
        root.addView(mContent);
        mOkButton = new Button(context);
        mOkButton.setText(android.R.string.ok);
        // The caller finds the button by the app's id "dialog_body_button_ok", looked up by name.
        int okId = context.getResources().getIdentifier("dialog_body_button_ok", "id",
                context.getPackageName());
        mOkButton.setId(okId != 0 ? okId : android.R.id.button1);
        root.addView(mOkButton);
        setContentView(root);
    }

    /** After the service end the notice says so, and its button is the caller's to hide. */
    public void setExpiredStatus(boolean expired) {
        mExpired = expired;
    }

    public void setText(int titleResId) {
        mTitle.setText(titleResId);
    }

    public void setSunsetContent(String appName, String sunsetDay) {
        if (mExpired) {
            mContent.setText("The " + appName + " service ended on " + sunsetDay + ".");
        } else {
            mContent.setText("The " + appName + " service ends on " + sunsetDay + ".");
        }
    }
}
