/*
 * Turns an account name or e-mail into a Base64 key by running PBKDF2 with HMAC-SHA1 over it,
 * salted with the UTF-8 bytes of the account GUID, so the same pair always yields the same key.
 * One shared instance is created eagerly. Its private constructor also fills the static domain and
 * suffix strings that the two getters return. Algorithm or key-spec failures surface as
 * AccountCreationErrorException.
 */
package com.solnonia.vtlib.util;

import android.util.Base64;

import com.solnonia.vtlib.exception.AccountCreationErrorException;

import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import kotlin.jvm.internal.Intrinsics;

/**
 * Derives an account key from an account name or e-mail, salted with the account GUID.
 */
public final class AccountKeyDeriver {

    public static final AccountKeyDeriver instance = new AccountKeyDeriver();
	private static String domain;
	private static String suffix;
	
	private AccountKeyDeriver() {
        domain = "unidentifieddriver.example";
		suffix = ".unidentifiedDriver";
    }

	public final String getDomain() {
		return domain;
	}
	
	public final String getSuffix() {
		return suffix;
	}


	final public String deriveAccountKey(final String accountNameOrEmail, final String accountGuid) throws AccountCreationErrorException {
		// Null arguments are rejected here, before any key work is done.
		Intrinsics.checkParameterIsNotNull((Object)accountNameOrEmail, "accountNameOrEmail");
		Intrinsics.checkParameterIsNotNull((Object)accountGuid, "accountGuid");

		try {
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			char[] password = (char[])accountNameOrEmail.toCharArray();
			Intrinsics.checkExpressionValueIsNotNull(password, "(this as java.lang.String).toCharArray()");
			Charset charset = Charset.forName("UTF-8");
			Intrinsics.checkExpressionValueIsNotNull(charset, "Charset.forName(charsetName)");
			byte[] salt = (byte[])((String)accountGuid).getBytes(charset);
			Intrinsics.checkExpressionValueIsNotNull(salt, "(this as java.lang.String).getBytes(charset)");
			// 2000 iterations and a 256-bit key length give 32 key bytes. Encoded without line
			// wrapping, those 32 bytes become a 44-character string ending in one '=' pad.
			SecretKey secretKey = keyFactory.generateSecret((KeySpec)(new PBEKeySpec(password, salt, 2000, 256)));
			Intrinsics.checkExpressionValueIsNotNull(secretKey, "secretKey");
			String accountKey = Base64.encodeToString(secretKey.getEncoded(), 2);
			Intrinsics.checkExpressionValueIsNotNull(accountKey, "Base64.encodeToString(se\u2026.encoded, Base64.NO_WRAP)");
			return accountKey;
		} catch (NoSuchAlgorithmException e) {
			// Both failure kinds are wrapped with the same user-facing message, and the original
			// exception is kept as the cause.
			throw new AccountCreationErrorException("An error has occurred while setting up the account. Please contact Roadlog for assistance.", (Throwable)e);
		} catch (InvalidKeySpecException e) {
			throw new AccountCreationErrorException("An error has occurred while setting up the account. Please contact Roadlog for assistance.", (Throwable)e);
		}
	}
}
