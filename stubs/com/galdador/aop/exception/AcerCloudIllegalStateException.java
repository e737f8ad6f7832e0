// Stand-in for the cloud SDK's "not ready / not signed in" failure.
package com.galdador.aop.exception;

public class AcerCloudIllegalStateException extends AcerCloudException {

    public AcerCloudIllegalStateException(String message) {
        super(message);
    }
}
