/*
 * Injects TransferDataDialog's collaborators by assigning each value straight to the dialog's
 * package-private field. DaggerTransferDataComponent reaches these static methods through
 * injectComponent, which must run before the dialog's onCreate reads devicePrefs.
 */
package com.solnonia.drivertraq.elddatatransfer;

import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.api.FmcsaService;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AssetProvider;
import com.solnonia.vtlib.provider.adapters.DriverHistoryTable;
import com.solnonia.vtlib.provider.adapters.UserDao;
import com.solnonia.vtlib.util.NetworkHelper;
import com.solnonia.vtlib.util.UserPermissions;
import com.solnonia.vtlib.util.DeviceSessionHelper;

import javax.inject.Provider;

/**
 * Every method is static and takes the target dialog first, so callers need no instance of this
 * class.
 */
public final class TransferDataDialog_MembersInjector {

    /**
     * The Provider fields are declared here, but no method shown reads or assigns them.
     */
    private Provider<AccountHelper> accountGeneralProvider;

    private Provider<DeviceSessionHelper> appUtilsProvider;

    private Provider<AssetProvider> assetDbHelperProvider;

    private Provider<AppPreferences> devicePrefsProvider;

    private Provider<DriverHistoryTable> driverHistoryDbHelperProvider;

    private Provider<FmcsaService> fmcsaApiRequestProvider;

    private Provider<NetworkHelper> networkUtilsProvider;

    private Provider<UserDao> userDbHelperProvider;

    private Provider<UserPermissions> userUtilsProvider;

    /**
     * Each inject method follows the same pattern: it overwrites one field with the given value
     * and has no null check, so a later call replaces the earlier collaborator.
     */
    public static void injectAccountGeneral(TransferDataDialog instance,
                                            AccountHelper accountGeneral) {
        instance.accountGeneral = accountGeneral;
    }

    public static void injectAppUtils(TransferDataDialog instance,
                                      DeviceSessionHelper appUtils) {
        instance.appUtils = appUtils;
    }

    public static void injectAssetDbHelper(TransferDataDialog instance,
                                           AssetProvider assetDbHelper) {
        instance.assetDbHelper = assetDbHelper;
    }

    public static void injectDevicePrefs(TransferDataDialog instance,
                                         AppPreferences devicePrefs) {
        // devicePrefs is read in TransferDataDialog.onCreate and again on transfer errors, so it
        // must be injected before the dialog is created.
        instance.devicePrefs = devicePrefs;
    }

    public static void injectDriverHistoryDbHelper(TransferDataDialog instance,
                                                   DriverHistoryTable driverHistoryDbHelper) {
        instance.driverHistoryDbHelper = driverHistoryDbHelper;
    }

    public static void injectFmcsaApiRequest(TransferDataDialog instance,
                                             FmcsaService fmcsaApiRequest) {
        instance.fmcsaApiRequest = fmcsaApiRequest;
    }

    public static void injectNetworkUtils(TransferDataDialog instance,
                                          NetworkHelper networkUtils) {
        // networkUtils decides on each transfer whether to send at once or show the connectivity
        // dialog.
        instance.networkUtils = networkUtils;
    }

    public static void injectUserDbHelper(TransferDataDialog instance,
                                          UserDao userDbHelper) {
        instance.userDbHelper = userDbHelper;
    }

    public static void injectUserUtils(TransferDataDialog instance,
                                       UserPermissions userUtils) {
        instance.userUtils = userUtils;
    }
}
