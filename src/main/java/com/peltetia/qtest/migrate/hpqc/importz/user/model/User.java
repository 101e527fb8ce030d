package com.peltetia.qtest.migrate.hpqc.importz.user.model;

import com.peltetia.qtest.migrate.common.model.HasId;

/**
 * A user of the HPQC users file. It is stored under its user name, with its status and, once
 * created, its qTest user id.
 */
public class User extends HasId {

    private String userName;

    private String fullName;

    private String email;

    private String status;

    private Long userId;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
        setId(userName);
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return toStringHelper().add("email", email).add("status", status).toString();
    }
}
