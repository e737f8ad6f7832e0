// Stand-in for the cloud SDK's premium ("Prime") service: billing can't be had here, so every user's record answers unpaid.
package com.galdador.aop.httpclient;

import java.util.ArrayList;

public class PremiumServiceApi {

    private PremiumServiceApi() {
    }

    /** One premium subscription record of the signed-in user. */
    public static class ApplicationUpgradeStatusDetail {
        /** Whether the user has paid for this application type; always false here. */
        public final boolean upgraded;
        public final long expirationDate;

        private ApplicationUpgradeStatusDetail(boolean upgraded, long expirationDate) {
            this.upgraded = upgraded;
            this.expirationDate = expirationDate;
        }
    }

    /** The user's records for an application type (0 music, 1 video, 2 photo): one, unpaid. */
    public static ArrayList<ApplicationUpgradeStatusDetail> getApplicationUpgradeStatus(int appType) {
        ArrayList<ApplicationUpgradeStatusDetail> records = new ArrayList<ApplicationUpgradeStatusDetail>();
        records.add(new ApplicationUpgradeStatusDetail(false, 0));
        return records;
    }
}
