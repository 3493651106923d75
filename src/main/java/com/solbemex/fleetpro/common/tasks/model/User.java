/*
 * Represents an account record serialized with Gson, holding identity, contact, role, image and
 * login-method data. The accessors add fallbacks: the user name falls back to the email, and a
 * missing company id reads as 0. Role and login-type checks scan arrays that may be null. fromJson
 * returns null on any parse exception, so callers get either a parsed object or null.
 */
package com.solbemex.fleetpro.common.tasks.model;

import android.util.Log;

import com.solbemex.fleetpro.common.AppProfile;
import com.solbemex.fleetpro.common.type.IGson;
import com.google.gson.Gson;

public class User implements IGson {
    /**
     * Role name that isManager matches case-insensitively.
     */
    public final static String ADMIN = "ADMIN";
    private long id;
    private String email;
    private long firstLoginDate;
    private boolean emailVerified;
    private boolean masterAdmin;
    /**
     * New users start with the WORKER role; setRole or JSON data can replace the array, even with
     * null.
     */
    private String[] roles = new String[] { "WORKER" };
    private String applicationVersion;
    /**
     * Boxed, so a missing companyId in JSON stays null instead of 0; getCompanyId maps null to 0.
     */
    private Long companyId;
    private String userName;
    private String lastName;
    private String firstName;
    protected String ptn;
    protected String password;
    private boolean deleted;

    protected String image;
    protected String imageUrl;
    private Device device;
    private LoginCredentials[] loginCredentials;

    public User()
    {
        // Gson uses this no-argument constructor when deserializing, so JSON without
        // applicationVersion keeps the running app's version.
        applicationVersion = AppProfile.getInstance().getAppVersion();
    }

    public String toJson() {
        // Convert object to JSON string
        Gson gson = new Gson();
        String objectString = gson.toJson(this);

        return objectString;
    }

    public static User fromJson(String jsonString) {
        // Convert json to object;
        User ret = null;
        try {
            Gson gson = new Gson();
            ret = gson.fromJson(jsonString, User.class);

        } catch (Exception e){
            e.printStackTrace();
            Log.d(User.class.getName(), e.getMessage());
            ret = null;
        }
        return ret;
    }

    public long getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isMasterAdmin() {
        return masterAdmin;
    }

    public String getUserName() {
        // A null or empty user name yields the email, which may itself be null.
        return (userName != null && userName.length() > 0) ? userName : this.email;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public long getCompanyId() {
        return companyId != null ? companyId : 0L;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPtn() {
        return ptn;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPtn(String ptn) {
        this.ptn = ptn;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean hasImage() {
        return this.image != null && this.image.length() > 0;
    }

    public void setImageUrl(String urlString) {
        this.imageUrl = urlString;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Returns true if any role equals "ADMIN" ignoring case, for example "admin". Null or empty
     * roles give false, which makes isWorker true.
     */
    public boolean isManager() {
        if (roles != null && roles.length > 0) {
            for (String role : roles) {
                if (ADMIN.equalsIgnoreCase(role)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setRole(String[] roles) {
        this.roles = roles;
    }

    public boolean isWorker() {
        return !isManager();
    }

    public boolean isFullInfo(){

        // Checks the raw userName field rather than getUserName, so the email fallback does not
        // count; first name, last name, ptn and image URL must also be non-empty.
        if (firstName != null && lastName != null && ptn != null && userName != null
                && firstName.length() > 0 && lastName.length() > 0 && ptn.length() > 0 && userName.length() > 0
                && imageUrl != null && imageUrl.length() > 0)
            return true;
        else
            return false;
    }

    boolean isLoginTypeEnable(String type){
        if (loginCredentials != null) {
            for (LoginCredentials info : loginCredentials) {
                // Matching is exact and case-sensitive against each credential's loginType, and
                // the type argument must not be null.
                if (type.equals(info.loginType))
                    return true;
            }
        }
        return false;
    }

    public void setLoginCredentials(LoginCredentials[] loginCredentials) {
        this.loginCredentials = loginCredentials;
    }

    public boolean isMailEnable(){
        return isLoginTypeEnable("EMAIL");
    }

    public boolean isPTNEnable(){
        return isLoginTypeEnable("PTN");
    }

    public boolean isLogined(){
        // A firstLoginDate of 0, the default for a record without one, counts as never logged in.
        return firstLoginDate > 0;
    }
}
