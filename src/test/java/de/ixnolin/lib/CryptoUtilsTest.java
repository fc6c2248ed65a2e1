/*
 * JUnit 5 tests that pair each CryptoUtils success path with the failure it must report. They
 * cover keys rebuilt from their encoded bytes, AES and RSA round trips, passwords bound to one
 * UUID under RSA or AES keys, and the character make-up of random passwords.
 */
package de.ixnolin.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnolin.lib.exception.CryptoException;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.spec.InvalidKeySpecException;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.Test;

class CryptoUtilsTest {

	/**
	 * By default JUnit builds a new instance for each test method, so these fields are not shared
	 * between tests.
	 */
	private final CryptoUtils crypto = new CryptoUtils();
	private final byte[] text = "secret text".getBytes(StandardCharsets.UTF_8);

	@Test
	void keysRestoredFromEncodingWorkAsOriginals() throws Exception {
		KeyPair pair = crypto.createKeyPair();
		Key publicKey = crypto.publicKeyFromEncoding(pair.getPublic().getEncoded());
		Key privateKey = crypto.privateKeyFromEncoding(pair.getPrivate().getEncoded());
		// Both directions are checked (public key encrypts, private key decrypts, and the
		// reverse), and each time one side is a rebuilt key.
		assertArrayEquals(text, crypto.decrypt(crypto.encrypt(text, pair.getPublic()), privateKey));
		assertArrayEquals(text, crypto.decrypt(crypto.encrypt(text, pair.getPrivate()), publicKey));

		SecretKey secretKey = crypto.generateSecretKey();
		IvParameterSpec iv = crypto.generateRandomIv();
		Key restored = crypto.secretKeyFromEncoding(secretKey.getEncoded());
		// A key rebuilt from the original key's encoding must decrypt what the original encrypted
		// under the same IV.
		assertArrayEquals(text, crypto.decryptAes(crypto.encryptAes(text, secretKey, iv), restored, iv));

		// Three arbitrary bytes are not a valid key encoding, and the factories must throw
		// InvalidKeySpecException for them rather than CryptoException.
		byte[] noKey = {1, 2, 3};
		assertThrows(InvalidKeySpecException.class, () -> crypto.publicKeyFromEncoding(noKey));
		assertThrows(InvalidKeySpecException.class, () -> crypto.privateKeyFromEncoding(noKey));
	}

	@Test
	void aesRoundTripAndBadLength() throws Exception {
		SecretKey key = crypto.generateSecretKey();
		IvParameterSpec iv = crypto.generateRandomIv();
		assertArrayEquals(text, crypto.decryptAes(crypto.encryptAes(text, key, iv), key, iv));
		// A 15-byte input is one byte short of a single 16-byte AES block, so decryption must fail
		// with CryptoException.
		assertThrows(CryptoException.class, () -> crypto.decryptAes(new byte[15], key, iv));
	}

	@Test
	void rsaRoundTripAndTooLongData() throws Exception {
		KeyPair pair = crypto.createKeyPair();
		assertArrayEquals(text, crypto.decrypt(crypto.encrypt(text, pair.getPublic()), pair.getPrivate()));
		// Encrypting 300 bytes with the RSA public key must throw CryptoException instead of
		// returning output.
		assertThrows(CryptoException.class, () -> crypto.encrypt(new byte[300], pair.getPublic()));
	}

	@Test
	void rsaPasswordValidatesOnlyForItsUuid() throws Exception {
		KeyPair pair = crypto.createKeyPair();
		UUID uuid = UUID.randomUUID();
		String password = crypto.passwordForUuid(uuid, pair.getPrivate());
		assertTrue(crypto.validatePassword(password, uuid, pair.getPublic()));
		assertFalse(crypto.validatePassword(password, UUID.randomUUID(), pair.getPublic()));
		// A second password for the same UUID and key differs from the first, so a check must
		// verify the password rather than regenerate and compare it.
		assertNotEquals(password, crypto.passwordForUuid(uuid, pair.getPrivate()));
	}

	@Test
	void aesPasswordValidatesOnlyForItsUuidAndKey() throws Exception {
		SecretKey key = crypto.generateSecretKey();
		UUID uuid = UUID.randomUUID();
		String password = crypto.passwordForUuidAes(uuid, key);
		assertTrue(crypto.validatePasswordAes(password, uuid, key));
		// A wrong UUID or wrong key returns false, while malformed password strings must throw
		// CryptoException.
		assertFalse(crypto.validatePasswordAes(password, UUID.randomUUID(), key));
		assertFalse(crypto.validatePasswordAes(password, uuid, crypto.generateSecretKey()));
		assertThrows(CryptoException.class, () -> crypto.validatePasswordAes("AAAA", uuid, key));
		assertThrows(CryptoException.class, () -> crypto.validatePasswordAes("AAAAAAAAAAAAAAAAAAAAAA==", uuid, key));
	}

	@Test
	void randomPasswordHasAskedMakeUp() {
		String password = crypto.generateSecureRandomPassword(3, 40, 5, 6, true);
		// 54 is 3 + 40 + 5 + 6, so the four counts below account for every character.
		assertEquals(54, password.length());
		assertEquals(3, password.chars().filter(c -> c >= '!' && c <= '/').count());
		// Only '1' through '9' are counted here, so all 40 digits must fall in that range.
		assertEquals(40, password.chars().filter(c -> c >= '1' && c <= '9').count());
		assertEquals(5, password.chars().filter(c -> c >= 'a' && c <= 'z').count());
		assertEquals(6, password.chars().filter(c -> c >= 'A' && c <= 'Z').count());
	}
}
