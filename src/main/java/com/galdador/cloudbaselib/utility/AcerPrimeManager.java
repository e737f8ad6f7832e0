package com.galdador.cloudbaselib.utility;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.galdador.aop.httpclient.PremiumServiceApi;
import com.galdador.aop.serviceclient.CcdiClient;

import java.util.ArrayList;

/**
 * Premium ("Prime") status of the user. The upgrade status records come from the cloud's premium
 * service and are delivered to the handler as message 600012 (obj: the list of records).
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

    /** Asks for the user's upgrade status records; the answer arrives as message 600012. */
    public void getApplicationUpgradeStatus() {
        new Thread() {
            @Override
            public void run() {
                ArrayList<PremiumServiceApi.ApplicationUpgradeStatusDetail> statusList =
                        PremiumServiceApi.getApplicationUpgradeStatus(mAppType);
                Log.i(TAG, "upgrade status records for app type " + mAppType + ": " + statusList.size());
                if (mHandler != null) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_APPLICATION_UPGRADE_STATUS, statusList));
                }
            }
        }.start();
    }

    /**
     * Works out the status from the records and the reference ids stored before: upgraded while a
     * paid record has not expired, else "not upgraded" with every reference id known before
     * counted as expired. Null when there is no record.
     */
    public PrimeStatusDetail getPrimeStatusDetail(
            ArrayList<PremiumServiceApi.ApplicationUpgradeStatusDetail> statusList,
            ArrayList<String> refCurrent, ArrayList<String> refExpired, long expirationDate) {
        if (statusList == null || statusList.isEmpty()) {
            return null;
        }

        PrimeStatusDetail detail = new PrimeStatusDetail();
        for (PremiumServiceApi.ApplicationUpgradeStatusDetail record : statusList) {
            if (record.upgraded && record.expirationDate > System.currentTimeMillis()) {
                detail.upgradeState = UPGRADE_STATE_UPGRADED;
                detail.expirationDate = Math.max(detail.expirationDate, record.expirationDate);
            }
        }
        if (detail.upgradeState == UPGRADE_STATE_UPGRADED) {
            addNonEmpty(detail.refCurrent, refCurrent);
            addNonEmpty(detail.refExpired, refExpired);
        } else {
            addNonEmpty(detail.refExpired, refExpired);
            addNonEmpty(detail.refExpired, refCurrent);
        }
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
