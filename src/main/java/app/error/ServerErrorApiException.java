/*
 * ErrorCodeApiException subtype that passes every argument straight to its parent and adds no
 * state.
 */
package app.error;

public class ServerErrorApiException extends ErrorCodeApiException {

    public ServerErrorApiException(String message, String errorType, String requestId, Integer statusCode, Throwable cause) {
        super(message, errorType, requestId, statusCode, cause);
    }

}
