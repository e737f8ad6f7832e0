package com.galdador.cloudbaselib.utility;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.galdador.aop.httpclient.PremiumServiceApi;
import com.galdador.aop.serviceclient.CcdiClient;

import java.util.ArrayList;

/**
 * Premium ("Prime") status of the user. The upgrade status records come from the cloud's premium
 * service and are delivered to the handler as message 600012 (obj: the list of records). Billing
 * is not available here, so there are never any records and the status worked out is always
 * "not upgraded" (unpaid).
 */
public class AcerPrimeManager {

    private static final String TAG = "AcerPrimeManager";

    public static final int MSG_APPLICATION_UPGRADE_STATUS = 600012;

    /** upgradeState values: 0 upgraded (premium enabled), 1 not upgraded. */
    public static final int UPGRADE_STATE_UPGRADED = 0;
    public static final int UPGRADE_STATE_NOT_UPGRADED = 1;

    private final Context mContext;
    private final CcdiClient mCcdiClient;
    private final Handler mHandler;
    private int mAppType = 2;

    /**
     * Premium status worked out from the records: the state, the expiration date (ms) and the
     * record reference ids that are current or expired.
     */
    public static class PrimeStatusDetail {
        public int upgradeState = UPGRADE_STATE_NOT_UPGRADED;
        public long expirationDate = 0;
        public ArrayList<String> refCurrent = new ArrayList<String>();
        public ArrayList<String> refExpired = new ArrayList<String>();
    }

    public AcerPrimeManager(Context context, CcdiClient ccdiClient, Handler handler) {
        mContext = context;
        mCcdiClient = ccdiClient;
        mHandler = handler;
    }

    /** 0 music, 1 video, 2 photo. */
    public void setAppType(int appType) {
        mAppType = appType;
    }

    /**
     * Asks for the user's upgrade status records; the answer arrives as message 600012. Nobody
     * has paid, so the list is empty.
     */
    public void getApplicationUpgradeStatus() {
        new Thread() {
            @Override
            public void run() {
                ArrayList<PremiumServiceApi.ApplicationUpgradeStatusDetail> statusList =
                        new ArrayList<PremiumServiceApi.ApplicationUpgradeStatusDetail>();
                Log.i(TAG, "upgrade status records for app type " + mAppType + ": " + statusList.size());
                if (mHandler != null) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_APPLICATION_UPGRADE_STATUS, statusList));
                }
            }
        }.start();
    }

    /**
     * Works out the status from the records and the reference ids stored before. No record can
     * grant premium here: the result is "not upgraded", with no expiration date, and every
     * reference id known before counts as expired. Null when there is no record.
     */
    public PrimeStatusDetail getPrimeStatusDetail(
            ArrayList<PremiumServiceApi.ApplicationUpgradeStatusDetail> statusList,
            ArrayList<String> refCurrent, ArrayList<String> refExpired, long expirationDate) {
        if (statusList == null || statusList.isEmpty()) {
            return null;
        }

        PrimeStatusDetail detail = new PrimeStatusDetail();
        detail.upgradeState = UPGRADE_STATE_NOT_UPGRADED;
        detail.expirationDate = 0;
        addNonEmpty(detail.refExpired, refExpired);
        addNonEmpty(detail.refExpired, refCurrent);
        return detail;
    }

    private static void addNonEmpty(ArrayList<String> to, ArrayList<String> from) {
        if (from == null) {
            return;
        }
        for (String ref : from) {
            if (ref != null && ref.length() > 0 && !to.contains(ref)) {
                to.add(ref);
            }
        }
    }
}
