/*
 * Holds a user's name parts, email, phone, visibility set ids and permissions, and turns the ids
 * and permissions to and from comma-delimited strings. Most setters return the same instance so
 * calls can be chained. The companion object holds the delimiters and parses a permission string
 * into an EnumSet.
 */
package com.solnonia.vtlib.model.impl

import android.text.TextUtils
import android.util.Log
import com.solnonia.model.IUser
import com.solnonia.model.impl.UserPermission
import java.io.Serializable
import java.util.EnumSet

class User : Model(), IUser, Serializable {


    private var visibilitySetIds: LongArray? = null
    /**
     * lateinit, so getEmail and getUsername throw UninitializedPropertyAccessException until
     * setEmail has run.
     */
    private lateinit var email : String
    private var firstName: String = ""
    private var lastName: String = ""
    private var suffix : String = ""
    private var phone: String = ""

    /**
     * A final set that is changed in place. getPermissions hands out this same set, so callers who
     * change it change the user.
     */
    private val permissions = EnumSet.noneOf(UserPermission::class.java)

    /**
     * Delegates to withFirstName, which changes this instance and returns it.
     */
    override fun setFirstName(firstName: String): IUser {
        return withFirstName(firstName)
    }

    override fun setLastName(lastName: String): IUser {
        return withLastName(lastName)
    }

    override fun getEmail(): String {
        return email
    }

    override fun getFirstName(): String {
        return firstName
    }

    fun setEmail(email : String): User {
        this.email = email
        return this
    }

    override fun getLastName(): String {
        return lastName
    }

    /** The user signs in with the email address. */
    override fun getUsername(): String {
        return email
    }

    override fun getPhone(): String {
        return phone
    }

    fun withFirstName(firstName: String): User {
        this.firstName = firstName
        return this
    }

    fun withLastName(lastName: String): User {
        this.lastName = lastName
        return this
    }

    fun getSuffix(): String {
        return suffix
    }

    fun setSuffix(suffix: String) : IUser {
        this.suffix = suffix
        return this
    }

    override fun getPermissions(): EnumSet<UserPermission> {
        return permissions
    }

    fun addPermission(permission: UserPermission): User {
        permissions.add(permission)
        return this
    }

    /**
     * Adds the given permissions to those already held instead of replacing them. To shrink the
     * set, it must be cleared through getPermissions first.
     */
    override fun setPermissions(permissions: EnumSet<UserPermission>) {
        this.permissions.addAll(permissions)
    }

    fun permissionsToString(): String {
        return TextUtils.join(getPermissionsDelimiter(), permissions)
    }

    /**
     * A space is added before the suffix only when the suffix is not empty. For example, "Ann",
     * "Lee" and "Jr" give "Ann Lee Jr", while an empty suffix gives "Ann Lee".
     */
    override fun getFullName(): String {
        return firstName + " " + lastName + if (suffix == "") "" else " $suffix"
    }

    /**
     * Throws when visibilitySetIds is null, because of the !! operator. The ids [3, 7] give "3,7",
     * and an empty array gives "".
     */
    override fun getVisibilitySetIdsString(): String {
        val sb = StringBuilder()
        for (id in this.visibilitySetIds!!) {
            if (sb.length > 0) {
                sb.append(getVisibilitySetIdDelimiter())
            }
            sb.append(id)
        }
        return sb.toString()
    }

    companion object {
        private val TAG = User::class.java.simpleName
        private var VISIBILITY_SET_ID_DELIMITER = ","
        private var PERMISSIONS_DELIMITER = ","

        fun getVisibilitySetIdDelimiter(): String {
            return VISIBILITY_SET_ID_DELIMITER
        }

        fun getPermissionsDelimiter(): String {
            return PERMISSIONS_DELIMITER
        }

        /**
         * An empty string gives an empty set. Trailing empty pieces are dropped before parsing.
         * Any piece that is not an enum constant name, including an empty middle piece as in
         * "A,,B", is logged and skipped, so the other entries are still added.
         */
        fun parsePermissions(s: String): EnumSet<UserPermission> {
            val perms = EnumSet.noneOf(UserPermission::class.java)
            if (!TextUtils.isEmpty(s)) {
                val arr = s.split(getPermissionsDelimiter().toRegex()).dropLastWhile({ it.isEmpty() })
                for (permissionString in arr) {
                    try {
                        perms.add(UserPermission.valueOf(permissionString))
                    } catch (e: IllegalArgumentException) {
                        Log.e(getLogTag(), "Invalid UserPermission :" + permissionString, e)
                    }

                }
            }
            return perms
        }

        private fun getLogTag(): String {
            return TAG
        }
    }
}
