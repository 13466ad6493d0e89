/*
 * Fixed login request built through its Builder; the network engine posts both fields to the login
 * API and, on success, copies them into a LogonNetRespondBean.
 */
package cn.pelnevo.domainbean_model.login;

/**
 * 登录请求
 */
public final class LogonNetRequestBean {
    private final String username;
    private final String password;

    private LogonNetRequestBean(Builder builder) {
        this.username = builder.username;
        this.password = builder.password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public static class Builder {
        private final String username;
        private final String password;

        public Builder(String username, String password) {
            this.username = username;
            this.password = password;
        }

        /**
         * Despite its name this builds: each call returns a new bean with the builder's
         * credentials.
         */
        public LogonNetRequestBean builder() {
            return new LogonNetRequestBean(this);
        }
    }
}
