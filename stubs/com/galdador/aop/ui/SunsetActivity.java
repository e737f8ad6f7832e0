// Stand-in for the cloud SDK's service-end information screen: a plain screen with views built in code.
package com.galdador.aop.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SunsetActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setTextSize(20);
        title.setText("Service end");
        root.addView(title);
        TextView body = new TextView(this);
        body.setText("The cloud service of " + getApplicationInfo().loadLabel(getPackageManager())
                + " ends on 2018/9/30. After that day, photos kept only in the cloud can no longer"
                + " be opened. Keep a copy of the photos you want on this device.");
        root.addView(body);
        setContentView(root);
    }
}
