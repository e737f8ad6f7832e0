package com.galdador.cloudbaselib.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.utility.Sys;

/**
 * Asks whether the app may sign in with the cloud account already on the device. Answers
 * RESULT_YES when the user agrees, RESULT_CANCELED when the user declines or leaves.
 */
public class AccountConfirmActivity extends Activity {

    public static final int RESULT_YES = RESULT_FIRST_USER;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.account_confirm_title);

        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (24 * density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(this);
        message.setId(R.id.account_confirm_message);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        String account = Sys.getAcerCloudId(this);
        message.setText(getString(R.string.account_confirm_message, account == null ? "" : account));
        root.addView(message, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(0, padding, 0, 0);

        Button no = new Button(this);
        no.setId(R.id.account_confirm_no);
        no.setText(R.string.no);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        buttons.addView(no);

        Button yes = new Button(this);
        yes.setId(R.id.account_confirm_yes);
        yes.setText(R.string.yes);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_YES);
                finish();
            }
        });
        buttons.addView(yes);

        root.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        setResult(RESULT_CANCELED);
    }
}
