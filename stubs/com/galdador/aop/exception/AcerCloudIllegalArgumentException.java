// Stand-in for the cloud SDK's bad-argument failure (not related to AcerCloudIllegalStateException).
package com.galdador.aop.exception;

public class AcerCloudIllegalArgumentException extends RuntimeException {

    public AcerCloudIllegalArgumentException(String message) {
        super(message);
    }
}
