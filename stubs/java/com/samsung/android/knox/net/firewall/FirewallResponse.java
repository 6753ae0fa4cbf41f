// Stand-in for the Samsung Knox SDK's FirewallResponse: the outcome of one firewall operation of the stand-in
// (which never errs: SUCCESS or NO_CHANGES, error code NO_ERROR).
package com.samsung.android.knox.net.firewall;

public class FirewallResponse {
    public enum Result { SUCCESS, NO_CHANGES, FAILED }

    public enum ErrorCode { NO_ERROR }

    private final Result result;
    private final ErrorCode errorCode = ErrorCode.NO_ERROR;
    private final String message;

    FirewallResponse(boolean changed, String message) {
        this.result = changed ? Result.SUCCESS : Result.NO_CHANGES;
        this.message = message;
    }

    public Result getResult() { return result; }

    public ErrorCode getErrorCode() { return errorCode; }

    public String getMessage() { return message; }
}
