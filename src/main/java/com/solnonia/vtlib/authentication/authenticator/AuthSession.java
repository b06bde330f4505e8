package com.solnonia.vtlib.authentication.authenticator;

/**
 * The session a login returns: the JSESSIONID value, the AWSELB load balancer value and the other
 * cookies joined into one header value. Any of them may be null when the server didn't send it.
 */
public class AuthSession {

    private final String sessionId;
    private final String loadBalancerCookie;
    private final String cookies;

    public AuthSession(String sessionId, String loadBalancerCookie, String cookies) {
        this.sessionId = sessionId;
        this.loadBalancerCookie = loadBalancerCookie;
        this.cookies = cookies;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getLoadBalancerCookie() {
        return loadBalancerCookie;
    }

    public String getCookies() {
        return cookies;
    }

    // The session id is the account's auth token
    public String getAuthToken() {
        return sessionId;
    }

    // The load balancer value is what renews the session on the same server
    public String getRefreshToken() {
        return loadBalancerCookie;
    }
}
