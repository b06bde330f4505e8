/*
 * Holds one javax.inject Provider per injected dependency of LoginTaskActivityDialog and a static
 * setter for each. Each setter writes the matching field of the activity it is given. Because this
 * class sits in the same package, the activity's fields can stay package-private and still be set
 * here, while classes in other packages cannot reach them.
 */
package com.solnonia.hos_integration.dialogs;

import com.solnonia.vtlib.authentication.account.AccountCreator;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AccountTable;
import com.solnonia.vtlib.provider.adapters.UserPreferenceDao;
import com.solnonia.vtlib.util.DeviceSessionHelper;
import com.solnonia.vtlib.util.HosAccountProperties;
import com.solnonia.vtlib.util.NetworkHelper;
import com.solnonia.vtlib.util.UserPermissions;

import javax.inject.Provider;

public final class LoginTaskActivityDialog_MembersInjector  {
  
  private Provider<AccountTable> loggedInUserDbHelperProvider;
  
  private Provider<UserPermissions> userUtilsProvider;
  
  private Provider<UserPreferenceDao> userPrefsDbHelperProvider;
  
  private Provider<AppPreferences> devicePrefsProvider;
  
  private Provider<NetworkHelper> networkUtilsProvider;
  
  private Provider<DeviceSessionHelper> appUtilsProvider;
  
  private Provider<HosAccountProperties> acctPropUtilsProvider;
  
  private Provider<AccountCreator> accountCreatorProvider;
  
  private Provider<AccountHelper> accountGeneralProvider;

  /**
   * The setters assign without checking for null, so passing null clears the field. The login flow
   * dereferences these fields from performLogin onward, so every one of them must be set before
   * onCreate reaches that call.
   */
  public static void setLoggedInUserDbHelper(LoginTaskActivityDialog dialog, AccountTable loggedInUserDbHelper) {
    dialog.loggedInUserDbHelper = loggedInUserDbHelper;
  }

  public static void setUserUtils(LoginTaskActivityDialog dialog, UserPermissions userUtils) {
    dialog.userUtils = userUtils;
  }

  public static void setUserPrefsDbHelper(LoginTaskActivityDialog dialog, UserPreferenceDao userPrefsDbHelper) {
    dialog.userPrefsDbHelper = userPrefsDbHelper;
  }

  public static void setDevicePrefs(LoginTaskActivityDialog dialog, AppPreferences devicePrefs) {
    dialog.devicePrefs = devicePrefs;
  }

  public static void setNetworkUtils(LoginTaskActivityDialog dialog, NetworkHelper networkUtils) {
    dialog.networkUtils = networkUtils;
  }

  public static void setAppUtils(LoginTaskActivityDialog dialog, DeviceSessionHelper appUtils) {
    dialog.appUtils = appUtils;
  }

  public static void setAcctPropUtils(LoginTaskActivityDialog dialog, HosAccountProperties acctPropUtils) {
    dialog.acctPropUtils = acctPropUtils;
  }

  public static void setAccountCreator(LoginTaskActivityDialog dialog, AccountCreator accountCreator) {
    dialog.accountCreator = accountCreator;
  }

  public static void setAccountGeneral(LoginTaskActivityDialog dialog, AccountHelper accountGeneral) {
    dialog.accountGeneral = accountGeneral;
  }
}
