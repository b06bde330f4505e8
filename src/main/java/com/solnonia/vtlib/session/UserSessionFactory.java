/*
 * Turns either an app account model or an Android Account into an IUserSession. Both entry points
 * end in buildSession. It reads the unidentified-driver flag and user id from the AccountHelper
 * and wraps per-user preferences in a DbPreferenceStore keyed by that id. It then layers a
 * UserPreferenceUtil over the store with resources and account properties, and passes everything,
 * plus the shared update-manager factory, into a new UserSession.
 */
package com.solnonia.vtlib.session;

import android.accounts.Account;
import android.content.res.Resources;

import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.IVtAccount;
import com.solnonia.vtlib.model.impl.UserPreferenceUtil;
import com.solnonia.vtlib.model.impl.UserSession;
import com.solnonia.vtlib.model.impl.VtAccount;
import com.solnonia.vtlib.preferences.DbPreferenceStore;
import com.solnonia.vtlib.provider.adapters.UserPreferenceDao;
import com.solnonia.vtlib.util.HosAccountProperties;

public final class UserSessionFactory {
   private final AccountHelper accountGeneral;
   private final UserPreferenceDao userPrefsDbHelper;
   private final HosAccountProperties acctPropUtil;
   private final Resources res;
   private final HosAlgUpdateManagerFactory hosAlgUpdateManagerFactory;

   public UserSessionFactory(AccountHelper accountGeneral, UserPreferenceDao userPrefsDbHelper, HosAccountProperties acctPropUtil, Resources res, HosAlgUpdateManagerFactory hosAlgUpdateManagerFactory) {
      this.accountGeneral = accountGeneral;
      this.userPrefsDbHelper = userPrefsDbHelper;
      this.acctPropUtil = acctPropUtil;
      this.res = res;
      this.hosAlgUpdateManagerFactory = hosAlgUpdateManagerFactory;
   }

   /**
    * Looks up the Android account by the model's account token. When no account matches, a bare
    * NullPointerException is thrown and no session is built.
    */
   public final IUserSession createSession(IVtAccount vtAccount) {
      Account account = this.accountGeneral.findAccountByName(vtAccount.getAccountToken());
      if(account == null) {
         throw new NullPointerException();
      }

      return this.buildSession(vtAccount, account);
   }

   /**
    * Needs no lookup, so this path cannot fail on a missing account. The model is made from the
    * account's name with false as its second argument.
    */
   public final IUserSession createSession(Account account) {
      String name = account.name;
      return this.buildSession((IVtAccount)(new VtAccount(name, false)), account);
   }

   private final IUserSession buildSession(IVtAccount vtAccount, Account androidAccount) {
      boolean isUnidentifiedDriver = this.accountGeneral.isUnidentifiedDriver(androidAccount);
      long userId = this.accountGeneral.getUserId(androidAccount);
      // The store is keyed by the user id read just above, so getUserId has to run before the
      // store is created.
      DbPreferenceStore prefsStore = new DbPreferenceStore(userId, this.userPrefsDbHelper);
      Resources resources = this.res;
      HosAccountProperties accountProperties = this.acctPropUtil;
      String accountName = androidAccount.name;
      IUserPreferenceUtil prefUtil = (IUserPreferenceUtil)(new UserPreferenceUtil(resources, accountProperties, prefsStore, accountName));
      AccountHelper accountHelper = this.accountGeneral;
      HosAlgUpdateManagerFactory updateManagerFactory = this.hosAlgUpdateManagerFactory;
      // The session receives the Android account and the model side by side. The
      // unidentified-driver flag is the one computed at the start of this method, and this factory
      // does not recompute it later.
      IUserSession session = (IUserSession)(new UserSession(accountHelper, androidAccount, updateManagerFactory, isUnidentifiedDriver, prefUtil, vtAccount));
      return session;
   }
}
