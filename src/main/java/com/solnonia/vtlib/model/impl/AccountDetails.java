/*
 * Holds an account's token, name and uuid strings behind read-only getters; nothing in this class
 * assigns them.
 */
package com.solnonia.vtlib.model.impl;

public class AccountDetails extends Model {
    private String accountToken;
    private String name;
    private String uuid;

    public String getAccountToken() {
        return this.accountToken;
    }

    public String getName() {
        return this.name;
    }

    public String getUuid() {
        return this.uuid;
    }
}
