/*
 * Shows the account, storage or help page, or a list that links to them, all built from code
 * inside one scrolling vertical container that showPage empties and refills. The caller's intent
 * sets the start page, the premium state and the cache folders; they are read once in onCreate and
 * kept in fields. showPage records which page is showing, and onResume, back handling and the
 * cache-clearing callback rebuild from that record. Clearing the cache deletes folders on a
 * background thread, then reports and redraws on the UI thread.
 */
package com.galdador.cloudbaselib.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;
import java.util.Date;

/**
 * Settings dashboard. Pages: 0 account, 1 storage, 2 help; without a start page (or with a
 * negative one) the dashboard lists the pages. Extras: the start page, the premium state
 * (purchased, expiration date in ms) and the cache folders that "clear cache" empties.
 * When nobody is signed in, the account page offers sign-in: the result is RESULT_SIGN_IN, and
 * the caller starts its sign-in.
 */
public class SettingsDashboardActivity extends FragmentActivity {

    public static final String EXTRA_START_FRAGMENT = "com.galdador.cloudbaselib.extra.SETTINGS_DASHBOARD_START_FRAGMENT";
    public static final String EXTRA_PRIME_PURCHASED = "com.galdador.cloudbaselib.extra.SETTINGS_DASHBOARD_PRIME_PURCHASED";
    public static final String EXTRA_PRIME_EXPIRATION = "com.galdador.cloudbaselib.extra.SETTINGS_DASHBOARD_PRIME_EXPIRATION";
    public static final String EXTRA_REMOVE_CACHE_LIST = "com.galdador.cloudbaselib.extra.SETTINGS_DASHBOARD_REMOVE_CACHE_LIST";

    public static final int PAGE_ACCOUNT = 0;
    public static final int PAGE_STORAGE = 1;
    public static final int PAGE_HELP = 2;

    /** Result: the user asked to sign in. */
    public static final int RESULT_SIGN_IN = 1;

    /**
     * Negative means the dashboard was opened at the list. It is set only in onCreate, so
     * onBackPressed can tell how the dashboard was entered.
     */
    private int mStartPage = -1;
    /**
     * -1 while the list is showing; showPage also resets it to -1 for page numbers it does not
     * know.
     */
    private int mCurrentPage = -1;
    private boolean mPrimePurchased = false;
    private long mPrimeExpiration = 0;
    /**
     * Null when the caller passes no list; the storage page then disables its clear button.
     */
    private ArrayList<String> mRemoveCacheList = null;

    /**
     * The container that every add* helper appends to and that showPage clears.
     */
    private LinearLayout mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // With no intent every field keeps its default, so the list is shown and premium reads as
        // free.
        if (intent != null) {
            mStartPage = intent.getIntExtra(EXTRA_START_FRAGMENT, -1);
            mPrimePurchased = intent.getBooleanExtra(EXTRA_PRIME_PURCHASED, false);
            mPrimeExpiration = intent.getLongExtra(EXTRA_PRIME_EXPIRATION, 0);
            mRemoveCacheList = intent.getStringArrayListExtra(EXTRA_REMOVE_CACHE_LIST);
        }

        ScrollView scroll = new ScrollView(this);
        mContent = new LinearLayout(this);
        mContent.setId(R.id.settings_dashboard_content);
        mContent.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(16);
        mContent.setPadding(padding, padding, padding, padding);
        scroll.addView(mContent, new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);

        // onResume runs after onCreate and calls showPage with the page stored here, so at launch
        // the page is built a second time from the same fields.
        showPage(mStartPage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The sign-in state or the storage may have changed meanwhile.
        showPage(mCurrentPage);
    }

    @Override
    public void onBackPressed() {
        // From a page opened out of the list, back returns to the list.
        if (mCurrentPage >= 0 && mStartPage < 0) {
            showPage(-1);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Clearing first keeps pages from stacking. Any value other than 0, 1 or 2 reaches the default
     * branch; for example 5 shows the list and stores -1.
     */
    private void showPage(int page) {
        mCurrentPage = page;
        mContent.removeAllViews();
        switch (page) {
            case PAGE_ACCOUNT:
                setTitle(R.string.settings_account);
                showAccountPage();
                break;
            case PAGE_STORAGE:
                setTitle(R.string.settings_storage);
                showStoragePage();
                break;
            case PAGE_HELP:
                setTitle(R.string.help);
                showHelpPage();
                break;
            default:
                // Resetting to -1 makes later calls to onResume and onBackPressed treat the screen
                // as the list.
                mCurrentPage = -1;
                setTitle(R.string.pref_title);
                addPageEntry(R.id.settings_entry_account, R.string.settings_account, PAGE_ACCOUNT);
                addPageEntry(R.id.settings_entry_storage, R.string.settings_storage, PAGE_STORAGE);
                addPageEntry(R.id.settings_entry_help, R.string.help, PAGE_HELP);
                break;
        }
    }

    private void showAccountPage() {
        String account = Sys.getAcerCloudId(this);
        // With no account the page shows only the sign-in button, which hands RESULT_SIGN_IN back
        // to the caller and closes; premium and auto-archive are not shown.
        if (account == null) {
            addText(R.id.settings_account_name, getString(R.string.settings_not_signed_in));
            addButton(R.id.settings_sign_in, R.string.dialog_signin_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_SIGN_IN);
                    finish();
                }
            });
            return;
        }

        addText(R.id.settings_account_name, getString(R.string.settings_signed_in_as, account));

        // Premium is shown as the caller reports it; only a purchase with a future expiration
        // date counts.
        String premium;
        if (mPrimePurchased && mPrimeExpiration > System.currentTimeMillis()) {
            // The expiration is formatted with the device's date format.
            premium = getString(R.string.settings_premium_status_until,
                    DateFormat.getDateFormat(this).format(new Date(mPrimeExpiration)));
        } else {
            premium = getString(R.string.settings_premium_status_free);
        }
        addText(R.id.settings_premium_status, premium);

        // Read on every build, so a change made elsewhere shows after onResume.
        boolean autoArchive = Sys.isPicStreamChecked(this);
        addText(R.id.settings_auto_archive_status, getString(autoArchive
                ? R.string.settings_auto_archive_on : R.string.settings_auto_archive_off));
    }

    private void showStoragePage() {
        String location = Sys.getDownloadStorageLocation(this);
        addText(R.id.settings_download_location, getString(R.string.settings_download_location, location));
        // Free space is measured for the download location shown above it.
        addText(R.id.settings_free_space, getString(R.string.settings_free_space,
                Sys.getSizeString(this, Sys.getSDFreeSpace(location))));

        // The button stays visible but disabled when the list is null or empty; clearCache runs
        // only from this button, so it never copies a null list.
        final boolean hasCache = mRemoveCacheList != null && !mRemoveCacheList.isEmpty();
        Button clear = addButton(R.id.settings_clear_cache, R.string.settings_clear_cache, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCache();
            }
        });
        clear.setEnabled(hasCache);
    }

    private void showHelpPage() {
        // Stays empty when the package lookup fails; versionName itself can be null, which the
        // next call also turns into an empty string.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // keep it empty
        }
        addText(R.id.settings_version, getString(R.string.settings_version,
                getString(R.string.app_name), version == null ? "" : version));
        addText(R.id.settings_help_text, getString(R.string.settings_help_text));
    }

    /**
     * Empties the cache folders given by the caller (the downloaded copies), off the UI thread.
     */
    private void clearCache() {
        // The background thread works on its own copy of the list rather than on the field.
        final ArrayList<String> folders = new ArrayList<String>(mRemoveCacheList);
        new Thread() {
            @Override
            public void run() {
                for (String folder : folders) {
                    // Folders are deleted one by one in list order; Sys.deleteTree's outcome is
                    // not checked.
                    Sys.deleteTree(folder);
                }
                // The toast and the rebuilt views are handled on the UI thread, since views must
                // not be touched from this worker thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When the activity is finishing by the time deletion ends, both the toast
                        // and the redraw are skipped.
                        if (!isFinishing()) {
                            Toast.makeText(getApplicationContext(), R.string.settings_cache_cleared,
                                    Toast.LENGTH_SHORT).show();
                            // Rebuilding the page refreshes the free-space figure after the
                            // deletion.
                            showPage(mCurrentPage);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * A list entry is text at 18 sp that, when tapped, swaps the page in place rather than opening
     * a new activity.
     */
    private void addPageEntry(int id, int titleResId, final int page) {
        TextView entry = addText(id, getString(titleResId));
        entry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        entry.setClickable(true);
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(page);
            }
        });
    }

    /**
     * Returns the view so callers such as addPageEntry can restyle it.
     */
    private TextView addText(int id, String text) {
        TextView view = new TextView(this);
        view.setId(id);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setPadding(0, dp(12), 0, dp(12));
        mContent.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private Button addButton(int id, int textResId, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(textResId);
        button.setOnClickListener(listener);
        mContent.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /**
     * Multiplies by the screen density and truncates, e.g. 12 dp at density 1.5 gives 18 px.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
