/*
 * Shows how to connect a cloud PC and a status line for the cloud PC whose details are read
 * through Sys.getCloudPCInfoInGlobalSP. The message column comes from
 * AccountConfirmActivity.messageLayout, so this screen shares its padding and message style.
 * onResume re-reads the status, so it is refreshed each time the screen returns to the foreground,
 * and "check again" runs the same read on demand; OK simply finishes the activity.
 */
package com.galdador.cloudbaselib.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.utility.Sys;

/**
 * Tells the user how to connect a cloud PC (install the cloud software on the PC and sign in
 * there with the same account) and shows the cloud PC known now, if any; "check again" reads
 * the state once more.
 */
public class ConnectDeviceActivity extends Activity {

    /**
     * Created in onCreate, before onResume first runs, so updateState always has a view to write
     * to; it is the only text that changes after creation.
     */
    private TextView mStateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.connect_device_title);

        // 24 dp in pixels, truncated by the cast: on a density 2.0 screen this is 48 px.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout root = AccountConfirmActivity.messageLayout(this, padding, R.id.connect_device_message,
                R.string.connect_device_message);

        mStateView = new TextView(this);
        mStateView.setId(R.id.connect_device_state);
        mStateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mStateView.setPadding(0, padding, 0, padding);
        root.addView(mStateView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button check = new Button(this);
        check.setId(R.id.connect_device_check_again);
        check.setText(R.string.connect_device_check_again);
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateState();
            }
        });
        root.addView(check);

        Button close = new Button(this);
        close.setId(R.id.connect_device_close);
        close.setText(R.string.ok);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(close);

        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading here rather than in onCreate picks up changes made while another screen covered
        // this one.
        updateState();
    }

    private void updateState() {
        long cloudPCId = Sys.getCloudPCInfoInGlobalSP(this, "cloud_pc_device_id", -1L);
        // -1 is the default returned when no id is stored; it and 999999 both show the "none" text
        // and skip the name and state reads.
        if (cloudPCId == -1L || cloudPCId == 999999L) {
            mStateView.setText(R.string.connect_device_none);
            return;
        }
        String name = Sys.getCloudPCInfoInGlobalSP(this, "cloud_pc_device_name", getString(R.string.my_cloud_pc));
        // With no stored state the default 1 is neither 2 nor 3, so the PC is shown as offline.
        int state = Sys.getCloudPCInfoInGlobalSP(this, "cloud_pc_device_connection_state", 1);
        boolean online = (state == 2 || state == 3);
        mStateView.setText(getString(online ? R.string.connect_device_connected : R.string.connect_device_offline, name));
    }
}
