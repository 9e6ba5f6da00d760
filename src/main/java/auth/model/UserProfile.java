package auth.model;

public class UserProfile {
    public String openId;
    public String unionId;
    public String nickname;
    /**
     * sex and level are ints, so they read zero when unset.
     */
    public int sex;
    public String province;
    public String city;
    public String country;
    public String phone;
    public String email;
    public String regTime;
    public String avatarUrl;
    public String language;
    public int level;
}
