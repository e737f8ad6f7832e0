/*
 * Holds the broadcast action names and extra keys that make up the intent interface to the media
 * server. AcerDmsProvider builds its outgoing intents from the GET_URL and GET/SET_SHARE_CONTENTS
 * actions and the VALUE_* extras.
 */
package com.galdador.cloudmediacorelib.media;

public class DmsConfig {

	public static final String DLNA_INTERFACE_GET_URL = "com.galdador.AcerDLNAInterface.GET_URL";
    public static final String DLNA_INTERFACE_GET_SHARE_CONTENTS = "com.galdador.AcerDLNAInterface.GET_SHARE_CONTENTS";
    public static final String DLNA_INTERFACE_NOTIFY_GET_URL = "com.galdador.AcerDLNAInterface.NOTIFY_GET_URL";
    /**
     * Sender and receiver must use these exact strings, so a change has to be made on both sides
     * for broadcasts to keep matching.
     */
    public static final String DLNA_INTERFACE_NOTIFY_SHARE_CONTENTS = "com.galdador.AcerDLNAInterface.NOTIFY_SHARE_CONTENTS";
    public static final String DLNA_INTERFACE_SET_SHARE_CONTENTS = "com.galdador.AcerDLNAInterface.SET_SHARE_CONTENTS";
    public static final String DLNA_INTERFACE_VALUE_SHARE_CONTENTS = "com.galdador.AcerDLNAInterface.VALUE_SHARE_CONTENTS";
    public static final String DLNA_INTERFACE_VALUE_CONTENTS_URI = "com.galdador.AcerDLNAInterface.VALUE_CONTENTS_URI";
    public static final String DLNA_INTERFACE_VALUE_RESULT_URL = "com.galdador.AcerDLNAInterface.VALUE_RESULT_URL";
}
