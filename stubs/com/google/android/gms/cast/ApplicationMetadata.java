// Stand-in for Google Cast (com.google.android.gms.cast): describes a running receiver app; the app only passes it along.
package com.google.android.gms.cast;

public final class ApplicationMetadata {
    private ApplicationMetadata() {
    }
}
