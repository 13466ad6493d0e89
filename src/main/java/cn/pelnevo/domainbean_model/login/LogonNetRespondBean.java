/*
 * Mutable, serializable record of the credentials of a successful login; the engine fills it from
 * the request, not from the reply, and the whole object is written to the last-logon file.
 */
package cn.pelnevo.domainbean_model.login;

import java.io.Serializable;

/**
 * 登录成功的应答: 登录所用的用户名和密码.
 */
public class LogonNetRespondBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
