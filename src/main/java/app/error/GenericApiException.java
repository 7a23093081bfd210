/*
 * Exception with only a message and an optional cause; the request id is null and the status code
 * zero.
 */
package app.error;

public class GenericApiException extends ApiException {

    public GenericApiException(String message) {
        super(message, null, 0);
    }

    public GenericApiException(String message, Throwable cause) {
        super(message, null, 0, cause);
    }

}
