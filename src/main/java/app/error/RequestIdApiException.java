/*
 * Exception with a request id and status code but no cause.
 */
package app.error;

public class RequestIdApiException extends ApiException {

    public RequestIdApiException(String message, String requestId, Integer statusCode) {
        super(message, requestId, statusCode);
    }

}
