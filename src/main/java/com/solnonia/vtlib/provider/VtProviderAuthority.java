/*
 * Holds the provider authority string that VtContract looks up reflectively.
 */
package com.solnonia.vtlib.provider;

public class VtProviderAuthority {

    public static final String CONTENT_AUTHORITY = "com.solnonia.vtlib.provider.v1";

}
