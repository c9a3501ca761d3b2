package com.normenix.security.internal;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public final class KeyUtil {

	/** Returns the public key from its X.509 encoded bytes. */
	public static PublicKey getPublic(byte[] encoded) throws GeneralSecurityException {
		return KeyFactory.getInstance("DSA").generatePublic(new X509EncodedKeySpec(encoded));
	}
}
