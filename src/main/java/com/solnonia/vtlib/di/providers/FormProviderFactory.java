/*
 * Supplies PdfSender objects to Dagger by fetching a Context, an OkHttpHelper and a
 * UserPreferenceStore from their providers and handing them to AppModule.createPdfForm. The
 * providers are stored at construction and queried only inside get. A null from the module method
 * becomes a NullPointerException.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.form.pdf.PdfSender;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.preferences.UserPreferenceStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class FormProviderFactory implements Factory<PdfSender> {
   private final Provider<Context> contextProvider;
   private final Provider<OkHttpHelper> okHttpHelperProvider;
   private final Provider<UserPreferenceStore> userPreferenceStoreProvider;

   public FormProviderFactory(Provider<Context> contextProvider, Provider<OkHttpHelper> okHttpHelperProvider, Provider<UserPreferenceStore> userPreferenceStoreProvider) {
      this.contextProvider = contextProvider;
      this.okHttpHelperProvider = okHttpHelperProvider;
      this.userPreferenceStoreProvider = userPreferenceStoreProvider;
   }

   @Override
   public PdfSender get() {
      // Nothing here keeps the result. Each get calls the three providers again in argument order
      // and returns whatever createPdfForm builds from those values.
      return (PdfSender)Preconditions.checkNotNull(AppModule.createPdfForm((Context)this.contextProvider.get(), (OkHttpHelper)this.okHttpHelperProvider.get(), (UserPreferenceStore)this.userPreferenceStoreProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   public static FormProviderFactory create(Provider<Context> contextProvider, Provider<OkHttpHelper> okHttpHelperProvider, Provider<UserPreferenceStore> userPreferenceStoreProvider) {
      return new FormProviderFactory(contextProvider, okHttpHelperProvider, userPreferenceStoreProvider);
   }
}
