/*
 * Supplies an ApiResponseParser from the no-argument ApiModule.provideApiResponseParser, and needs
 * no providers of its own.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.vtlib.mapping.ApiResponseParser;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AccountTypeFactory implements Factory {
    /**
     * Created once when the class loads; create() hands out this same object, which has no fields
     * that could differ between callers.
     */
    private static final AccountTypeFactory INSTANCE = new AccountTypeFactory();

    /**
     * Because Factory is implemented as a raw type, get() returns Object, while provide() returns
     * the ApiResponseParser type itself.
     */
    @Override
    public final Object get() {
        return provide();
    }

    public ApiResponseParser provide() {
        return Preconditions.checkNotNull(ApiModule.provideApiResponseParser(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static AccountTypeFactory create() {
        return INSTANCE;
    }
}
