package auth.model;

import java.io.Serializable;

public class TokenData implements Serializable {
    /**
     * Tokens start as empty strings rather than null; expiresIn starts at zero.
     */
    public String accessToken = "";
    public String refreshToken = "";
    public int expiresIn = 0;
}
