package auth.model;

/**
 * Fields stay null, false or zero until a response fills them.
 */
public class ResponseInfo {
    public int status;
    public boolean success;
    public String message;
    public int errorCode;
    public String errorMessage;
    public String requestId;
    public String traceId;
    public String data;
}
