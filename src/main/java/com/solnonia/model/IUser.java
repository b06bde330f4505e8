/*
 * A user account: email, phone, name parts, username and full name, permissions as an EnumSet, and
 * visibility-set ids as one string. The name setters return the user so calls can be chained.
 */
package com.solnonia.model;

import com.solnonia.model.impl.UserPermission;

import java.io.Serializable;
import java.util.EnumSet;

public interface IUser extends IModel, Serializable {

    String getEmail();

    IUser setFirstName(String firstName);

    IUser setLastName(String lastName);
    String getPhone();
    void setPermissions(EnumSet<UserPermission> userPermissions);

    String getFirstName();

    String getLastName();

    String getUsername();

    EnumSet<UserPermission> getPermissions();

    String getFullName();

    String getVisibilitySetIdsString();
}
