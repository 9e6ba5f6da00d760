/*
 * A plain holder for one network call: URL, token, payload, timeout, retry count and index.
 */
package auth.model;

public class NetworkTask {
     public String url;
     public String token;
     public String payload;
    public int timeout;
    public int retryCount;
    public int index;
}
