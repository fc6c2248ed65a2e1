/*
 * Runs the main CryptoUtils features once and prints the results. It builds RSA and AES keys, then
 * checks a password bound to a random UUID under each key type. It also does an AES round trip on
 * a UTF-8 string and makes a random password.
 */
import de.ixnolin.lib.CryptoUtils;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class Example {
	public static void main(String[] args) throws Exception {
		CryptoUtils crypto = new CryptoUtils();
		KeyPair pair = crypto.createKeyPair();
		SecretKey secretKey = crypto.generateSecretKey();
		UUID uuid = UUID.randomUUID();

		String rsaPassword = crypto.passwordForUuid(uuid, pair.getPrivate());
		System.out.println("RSA password valid: " + crypto.validatePassword(rsaPassword, uuid, pair.getPublic()));
		String aesPassword = crypto.passwordForUuidAes(uuid, secretKey);
		System.out.println("AES password valid: " + crypto.validatePasswordAes(aesPassword, uuid, secretKey));

		// The same IV must go to both encryptAes and decryptAes, because a different IV would not
		// bring back the original text.
		IvParameterSpec iv = crypto.generateRandomIv();
		byte[] encrypted = crypto.encryptAes("Hello, Security!".getBytes(StandardCharsets.UTF_8), secretKey, iv);
		System.out.println("AES round trip: " + new String(crypto.decryptAes(encrypted, secretKey, iv), StandardCharsets.UTF_8));
		System.out.println("Random password: " + crypto.generateSecureRandomPassword(2, 3, 4, 3, true));
	}
}
