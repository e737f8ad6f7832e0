// Stand-in sign-in screen of the cloud SDK: signs in the e-mail typed here (an empty one is refused); views built in code.
package com.galdador.aop.accounts;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.android_services.CloudStore;

import java.util.ArrayList;

public class SignInActivity extends Activity {

    public static final String EXTRA_MODE = "com.galdador.aop.accounts.extra.MODE";
    public static final String EXTRA_ACCOUNT_NAME = "com.galdador.aop.accounts.extra.ACCOUNT_NAME";
    public static final String EXTRA_BANNER_TITLES = "com.galdador.aop.accounts.extra.BANNER_TITLES";
    public static final String EXTRA_BANNER_DESCRIPTIONS = "com.galdador.aop.accounts.extra.BANNER_DESCRIPTIONS";

    public static final int MODE_SIGN_IN = 0;
    public static final int MODE_CREATE_ACCOUNT = 1;
    public static final int MODE_WELCOME = 2;

    /** Answer of the welcome page when the user leaves it without signing in ("back"). */
    public static final int RESULT_WELCOME_BACK = 196;

    private int mMode;
    private EditText mEmail;
    private TextView mError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int mode = getIntent().getIntExtra(EXTRA_MODE, MODE_SIGN_IN);
        mMode = mode;
        int pad = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        ArrayList<Integer> titles = getIntent().getIntegerArrayListExtra(EXTRA_BANNER_TITLES);
        ArrayList<Integer> descriptions = getIntent().getIntegerArrayListExtra(EXTRA_BANNER_DESCRIPTIONS);
        if (titles != null && descriptions != null) {
            for (int i = 0; i < titles.size() && i < descriptions.size(); i++) {
                addText(root, titles.get(i), 20);
                addText(root, descriptions.get(i), 14);
            }
        }

        TextView heading = new TextView(this);
        heading.setTextSize(20);
        heading.setText(mode == MODE_CREATE_ACCOUNT ? "Create an account" : "Sign in");
        root.addView(heading);

        mEmail = new EditText(this);
        mEmail.setHint("E-mail address");
        mEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        String accountName = getIntent().getStringExtra(EXTRA_ACCOUNT_NAME);
        if (accountName != null) {
            mEmail.setText(accountName);
        }
        root.addView(mEmail);

        mError = new TextView(this);
        mError.setVisibility(View.GONE);
        root.addView(mError);

        Button signIn = new Button(this);
        signIn.setText(mode == MODE_CREATE_ACCOUNT ? "Create account" : "Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn(mEmail.getText().toString());
            }
        });
        root.addView(signIn);

        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        root.addView(cancel);

        setContentView(root);
    }

    @Override
    public void onBackPressed() {
        setResult(mMode == MODE_WELCOME ? RESULT_WELCOME_BACK : RESULT_CANCELED);
        finish();
    }

    private void addText(LinearLayout root, int resId, int sizeSp) {
        if (resId == 0) {
            return;
        }
        TextView tv = new TextView(this);
        tv.setTextSize(sizeSp);
        tv.setText(resId);
        root.addView(tv);
    }

    /** Signs the e-mail in; an empty or malformed address is refused and the screen stays. */
    void signIn(String email) {
        String address = email == null ? "" : email.trim();
        if (address.length() == 0) {
            showError("Enter your e-mail address.");
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            showError("This is not an e-mail address.");
            return;
        }
        CloudStore.get(this).signIn(address);
        setResult(RESULT_OK);
        finish();
    }

    private void showError(String message) {
        mError.setText(message);
        mError.setVisibility(View.VISIBLE);
    }
}
