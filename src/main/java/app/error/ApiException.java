/*
 * Base for the app's API exceptions: each carries a message, an optional cause, a request id and a
 * status code, and toString adds the request id only when it is present.
 */
package app.error;

public abstract class ApiException extends Exception {

    private String requestId;
    private Integer statusCode;

    public ApiException(String message, String requestId, Integer statusCode) {
        super(message, null);
        this.requestId = requestId;
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        // With message Timeout and request id r1, the result ends in ": Timeout; request-id: r1";
        // a null id adds nothing.
        String requestId;
        if (this.requestId != null) {
            requestId = "; request-id: " + this.requestId;
        } else {
            requestId = "";
        }
        return super.toString() + requestId;
    }

    public ApiException(String message, String requestId, Integer statusCode, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
        this.requestId = requestId;
    }

}
