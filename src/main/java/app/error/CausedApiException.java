package app.error;

/**
 * Adds nothing to ApiException; it is always constructed with a cause.
 */
public class CausedApiException extends ApiException {

    public CausedApiException(String message, String requestId, Integer statusCode, Throwable cause) {
        super(message, requestId, statusCode, cause);
    }
}
