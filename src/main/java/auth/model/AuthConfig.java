/*
 * A mutable data holder with public fields and no behavior; each field starts at its Java default.
 */
package auth.model;

public class AuthConfig {
    public String text ;
    public String cnText;
    public String audioKey;
    public String wavName;
    public String startTime;
    public String endTime;
    public String roleName;
    public int id;
    public int flag;

}
