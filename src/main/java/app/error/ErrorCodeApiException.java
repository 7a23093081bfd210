/*
 * Exception that also carries an error type string, alongside the message, request id, status code
 * and cause.
 */
package app.error;

public class ErrorCodeApiException extends ApiException {

    private final String errorType;

    public ErrorCodeApiException(String message, String errorType, String requestId, Integer statusCode, Throwable cause) {
        super(message, requestId, statusCode, cause);
        this.errorType = errorType;
    }

}
