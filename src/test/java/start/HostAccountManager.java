/*
 * Both shadowed calls reach the app's authenticator through authenticator(), which finds the
 * service, builds and creates it, and turns its binder into an IAccountAuthenticator, moving to
 * the main thread first when needed. blockingGetAuthToken returns ShadowAccountManager's cached
 * token when there is one and otherwise asks the authenticator. addAccount with an activity gives
 * the authenticator a response stub and returns an Answer future at once. The stub either starts
 * the screen the authenticator names or completes the future, whose callback is then posted to the
 * caller's handler.
 */
package start;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * The host's account service (Android's AccountManagerService, which Robolectric leaves out) for
 * AccountManager.addAccount with an activity: binds the app's authenticator service (the
 * manifest's android.accounts.AccountAuthenticator), starts the screen it answers with, and hands
 * the screen's result to the caller's callback; and for tokens: when no token is cached for the
 * account, blockingGetAuthToken asks that authenticator service for one.
 * Use with @Config(shadows = HostAccountManager.class).
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    @Implementation
    @Override
    protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
        String cached = super.blockingGetAuthToken(account, authTokenType, notifyAuthFailure);
        if (cached != null) return cached;
        // A one-element array lets the anonymous response store the result in a local variable.
        Bundle[] answer = new Bundle[1];
        try {
            // The token is read only if onResult ran before getAuthToken returned. An answer given
            // later, or onError, leaves answer[0] null, so null is returned.
            authenticator(RuntimeEnvironment.getApplication()).getAuthToken(new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(Bundle result) {
                    answer[0] = result;
                }

                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(int code, String message) {
                }
            }, account, authTokenType, new Bundle());
        } catch (Exception e) {
            // Failures in binding, the main-thread wait or the call itself all surface as this
            // unchecked exception.
            throw new IllegalStateException("the authenticator can't be asked", e);
        }
        return answer[0] == null ? null : answer[0].getString(AccountManager.KEY_AUTHTOKEN);
    }

    /**
     * The app's authenticator service (the manifest's android.accounts.AccountAuthenticator), bound
     * on the main thread as Android binds services; its binder is then called on the caller's thread.
     */
    private static IAccountAuthenticator authenticator(Context app) throws Exception {
        // Binding happens on the main thread. From any other thread, the same method is posted
        // there as a FutureTask and the caller waits up to 60 seconds, beyond which get throws and
        // the callers wrap the exception.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            java.util.concurrent.FutureTask<IAccountAuthenticator> bound = new java.util.concurrent.FutureTask<>(() -> authenticator(app));
            new Handler(Looper.getMainLooper()).post(bound);
            return bound.get(60, TimeUnit.SECONDS);
        }
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        // The first matching service in the app's own package is used; if there is none, get(0)
        // throws IndexOutOfBoundsException.
        ResolveInfo info = app.getPackageManager().queryIntentServices(bind, 0).get(0);
        // Each call builds and creates its own service instance.
        Service service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), bind).create().get();
        // An authenticator built on AbstractAccountAuthenticator checks that its binder caller
        // holds ACCOUNT_MANAGER, and here that caller is the application itself.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        return IAccountAuthenticator.Stub.asInterface(service.onBind(bind));
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] features,
            Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        // Without an activity no screen can be started, so Robolectric's own addAccount handles
        // the call.
        if (activity == null) return super.addAccount(accountType, authTokenType, features, options, null, callback, handler);
        Answer answer = new Answer(callback, handler);
        try {
            authenticator(activity).addAccount(new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(Bundle result) {
                    // An authenticator that needs input answers with an intent for its screen, and
                    // the future then stays not done. A later onResult on this same response with
                    // no intent in its bundle completes the future.
                    Intent screen = result.getParcelable(AccountManager.KEY_INTENT);
                    if (screen != null) activity.startActivity(screen);
                    else answer.set(result, null);
                }

                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(int code, String message) {
                    // A cancel code becomes OperationCanceledException and any other code becomes
                    // AuthenticatorException; getResult rethrows each by its type.
                    answer.set(null, code == AccountManager.ERROR_CODE_CANCELED
                            ? new OperationCanceledException(message) : new AuthenticatorException(message));
                }
            }, accountType, authTokenType, features, options == null ? new Bundle() : options);
        } catch (Exception e) {
            // Any exception while reaching or calling the authenticator completes the future with
            // an error instead of being thrown from addAccount.
            answer.set(null, new AuthenticatorException(e));
        }
        return answer;
    }

    /** The caller's future: done once the authenticator answers; the callback runs on its handler. */
    private static final class Answer implements AccountManagerFuture<Bundle> {
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;
        private Bundle result;
        private Exception error;
        private boolean done;

        Answer(AccountManagerCallback<Bundle> callback, Handler handler) {
            this.callback = callback;
            // With no handler given, the callback runs on the main looper, so a test sees it only
            // after that looper runs.
            this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        }

        /**
         * Every call passes null for one of result and error. A second call would overwrite the
         * outcome and post the callback again.
         */
        void set(Bundle result, Exception error) {
            this.result = result;
            this.error = error;
            done = true;
            if (callback != null) handler.post(() -> callback.run(this));
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancelling is not supported: it returns false and isCancelled stays false.
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return done;
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, AuthenticatorException {
            // getResult does not block. Called before set, it returns null and throws nothing.
            if (error instanceof OperationCanceledException) throw (OperationCanceledException) error;
            // The only other error set is AuthenticatorException, so this cast holds.
            if (error != null) throw (AuthenticatorException) error;
            return result;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
            // The timeout is ignored, because getResult never waits.
            return getResult();
        }
    }
}
