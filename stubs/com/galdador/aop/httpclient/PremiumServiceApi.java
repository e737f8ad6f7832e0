// Stand-in for the cloud SDK's premium ("Prime") service: nobody has paid, so there is never a status record.
package com.galdador.aop.httpclient;

public class PremiumServiceApi {

    private PremiumServiceApi() {
    }

    /** One premium subscription record; this stand-in never makes one. */
    public static class ApplicationUpgradeStatusDetail {
        private ApplicationUpgradeStatusDetail() {
        }
    }
}
