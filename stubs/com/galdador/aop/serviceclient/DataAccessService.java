// Stand-in for the cloud SDK's analytics reporting: events are only logged.
package com.galdador.aop.serviceclient;

import com.galdador.aop.debug.L;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class DataAccessService {

    private static final String TAG = "DataAccessService";

    DataAccessService() {
    }

    public void reportEvent(String category, String eventName, HashMap<String, String> values) {
        Map<String, String> sorted = values == null ? null : new TreeMap<String, String>(values);
        L.i(TAG, "reportEvent %s/%s %s", category, eventName, sorted);
    }
}
