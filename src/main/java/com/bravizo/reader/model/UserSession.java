/*
 * Mutable record of the reading user's state, filled through setters. Only login state, username
 * and token have getters here. A new instance is logged out, with null strings, 0 points and all
 * flags false.
 */
package com.bravizo.reader.model;

/**
 * 当前阅读用户：登录状态、账号、token和资料
 */
public class UserSession {

    private boolean loggedIn;
    private String username;
    private String password;
    private String tokenid;
    private String nickname;
    private String head_icon;
    private String memberId;
    private double points;
    private boolean autoLogin;
    private boolean passwordSaved;
    private boolean active;

    /**
     * Reads loggedIn, the value that setLoggedIn writes.
     */
    public boolean isM_isLogin() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTokenid() {
        return tokenid;
    }

    public void setTokenid(String tokenid) {
        this.tokenid = tokenid;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setHead_icon(String head_icon) {
        this.head_icon = head_icon;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setPoints(double points) {
        this.points = points;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public void setPasswordSaved(boolean passwordSaved) {
        this.passwordSaved = passwordSaved;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
