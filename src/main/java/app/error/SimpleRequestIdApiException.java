/*
 * RequestIdApiException subtype with no added state; its arguments go to its parent unchanged.
 */
package app.error;

public class SimpleRequestIdApiException extends RequestIdApiException {

    public SimpleRequestIdApiException(String message, String requestId, Integer statusCode) {
        super(message, requestId, statusCode);
    }

}
