/*
 * Exception that adds four strings to ApiException's message, request id, status and cause: error
 * code, type, detail and source.
 */
package app.error;

public class ValidationApiException extends ApiException {

    private String errorCode;
    private String errorType;
    private String errorDetail;
    private String errorSource;

    /**
     * The argument order differs from the field order: the request id comes second and statusCode
     * seventh.
     */
    public ValidationApiException(String message, String requestId, String errorCode, String errorType, String errorDetail, String errorSource, Integer statusCode, Throwable cause) {
        super(message, requestId, statusCode, cause);
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.errorDetail = errorDetail;
        this.errorSource = errorSource;
    }

}
