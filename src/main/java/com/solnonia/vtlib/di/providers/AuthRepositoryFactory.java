/*
 * Assembles an OkHttpHelper through ApiModule.provideOkHttpHelper from six dependencies: a
 * Context, an OkHttpClient, a UserPreferenceStore, AppPreferences, the Android AccountManager and
 * an ApiResponseParser. The ApiResponseParser is the type AccountTypeFactory returns. The
 * OkHttpHelper this factory produces is the type DatabaseHelperFactory, DeviceSettingsFactory,
 * EventLogFactory, LogEntryFactory, SessionStoreFactory, SyncManagerFactory, SyncServiceFactory
 * and UserRepositoryFactory take as input.
 */
package com.solnonia.vtlib.di.providers;

import android.accounts.AccountManager;
import android.content.Context;

import com.solnonia.vtlib.mapping.ApiResponseParser;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.preferences.UserPreferenceStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.OkHttpClient;

/**
 * Supplies OkHttpHelper through ApiModule.provideOkHttpHelper. One of its inputs is a y,
 * the type RetrofitFactory in this package produces.
 */
public final class AuthRepositoryFactory implements Factory {
    private final Provider<Context> context;
    /**
     * Supplies the OkHttpClient passed second; the argument's position in the provideOkHttpHelper
     * call, not the field name, decides its role.
     */
    private final Provider<OkHttpClient> retrofitProvider;
    private final Provider<UserPreferenceStore> settingsProvider;
    private final Provider<AppPreferences> preferencesProvider;
    private final Provider<AccountManager> accountManagerProvider;
    /**
     * Supplies the ApiResponseParser passed sixth and last.
     */
    private final Provider<ApiResponseParser> accountTypeProvider;

    @Override
    public final Object get() {
        return provide();
    }

    public AuthRepositoryFactory(Provider<Context> context, Provider<OkHttpClient> retrofitProvider,
                                 Provider<UserPreferenceStore> settingsProvider,
                                 Provider<AppPreferences> preferencesProvider,
                                 Provider<AccountManager> accountManagerProvider,
                                 Provider<ApiResponseParser> accountTypeProvider) {
        this.context = context;
        this.retrofitProvider = retrofitProvider;
        this.settingsProvider = settingsProvider;
        this.preferencesProvider = preferencesProvider;
        this.accountManagerProvider = accountManagerProvider;
        this.accountTypeProvider = accountTypeProvider;
    }

    public OkHttpHelper provide() {
        // Providers are queried in parameter order, context first and ApiResponseParser last, so
        // if one throws, the ones after it are not called; a null result becomes a
        // NullPointerException with the message below.
        return Preconditions.checkNotNull(ApiModule.provideOkHttpHelper(
                this.context.get(),
                this.retrofitProvider.get(),
                this.settingsProvider.get(),
                this.preferencesProvider.get(),
                this.accountManagerProvider.get(),
                this.accountTypeProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static AuthRepositoryFactory create(Provider<Context> context, Provider<OkHttpClient> retrofitProvider,
                                               Provider<UserPreferenceStore> settingsProvider,
                                               Provider<AppPreferences> preferencesProvider,
                                               Provider<AccountManager> accountManagerProvider,
                                               Provider<ApiResponseParser> accountTypeProvider) {
        return new AuthRepositoryFactory(context, retrofitProvider, settingsProvider, preferencesProvider,
                accountManagerProvider, accountTypeProvider);
    }
}
