// Stand-in for the cloud SDK's general failure (unchecked, so no SDK call needs a throws clause).
package com.galdador.aop.exception;

public class AcerCloudException extends RuntimeException {

    public AcerCloudException(String message) {
        super(message);
    }

    public AcerCloudException(String message, Throwable cause) {
        super(message, cause);
    }
}
