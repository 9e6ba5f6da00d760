package auth.model;

/**
 * Plain mutable holder; every field stays null or zero until assigned.
 */
public class AuthConfig {
    public String owner ;
    public String appId;
    public String secret;
    public String redirectUri;
    public String code;
    public String token;
    public String nonce;
    public int timeout;
    public int retryCount;

}
