/*
 * A serializable holder whose strings start as empty, never null.
 */
package auth.model;

import java.io.Serializable;

public class TokenData implements Serializable {
    public String fileName = "";
    public String url = "";
    public int time = 0;
}
