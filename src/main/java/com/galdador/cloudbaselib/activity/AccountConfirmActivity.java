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

import com.galdador.android_services.CloudStore;
import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.utility.Sys;

/**
 * Asks whether the app may sign in with the cloud account already on the device. Answers
 * RESULT_YES, signed in as that account, when the user agrees, RESULT_CANCELED when the user
 * declines or leaves.
 */
public class AccountConfirmActivity extends Activity {

    public static final int RESULT_YES = RESULT_FIRST_USER;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.account_confirm_title);

        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout root = messageLayout(this, padding, R.id.account_confirm_message,
                R.string.account_confirm_message);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(0, padding, 0, 0);
        addAnswerButton(buttons, R.id.account_confirm_no, R.string.no, RESULT_CANCELED);
        addAnswerButton(buttons, R.id.account_confirm_yes, R.string.yes, RESULT_YES);
        root.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        setResult(RESULT_CANCELED);
    }

    private void addAnswerButton(LinearLayout buttons, int id, int text, final int resultCode) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resultCode == RESULT_YES) {
                    // Single sign-on: the sign-in stand-in signs in the cloud account on the device.
                    CloudStore.get(AccountConfirmActivity.this).signIn(Sys.getAcerCloudId(AccountConfirmActivity.this));
                }
                setResult(resultCode);
                finish();
            }
        });
        buttons.addView(button);
    }

    /**
     * The padded column of an account screen, with its message naming the signed-in account
     * (also ConnectDeviceActivity's).
     */
    static LinearLayout messageLayout(Activity activity, int padding, int messageId, int messageText) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(activity);
        message.setId(messageId);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        String account = Sys.getAcerCloudId(activity);
        message.setText(activity.getString(messageText, account == null ? "" : account));
        root.addView(message, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }
}
