/*
 * Wraps JCA facilities for RSA and AES keys, encryption and salted UUID passwords. The constructor
 * obtains the RSA key factory, RSA pair generator and AES key generator once, and the key methods
 * reuse them, while ciphers are created fresh on each call. Password creation hashes the UUID's 16
 * bytes plus a random 16-byte salt with SHA-256, appends the salt, encrypts the 48 bytes with RSA
 * or AES and Base64-encodes the result. The validate methods reverse those steps and recompute the
 * hash in compareHashes, and a separate generator builds random passwords from chosen counts of
 * character classes.
 */
package de.ixnolin.lib;

import de.ixnolin.lib.exception.CryptoException;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoUtils {
		
	private final Logger log = LoggerFactory.getLogger(CryptoUtils.class);
	
    public static final String SYMMETRIC_KEY_ALGORITHM = "AES";

    private static final String KEY_ALGORITHM = "RSA";
    private static final String SHA_ALGORITHM = "SHA-256";
    /**
     * Byte length of a SHA-256 digest; compareHashes uses it to split the decrypted hash from the
     * salt that follows it.
     */
    private static final int SHA_LENGTH = 32;
    private static final int SALT_LENGTH = 16;
    private static final int KEY_SIZE = 2048;
    /**
     * AES block and IV length in bytes, and so also the length of the clear IV prefix in AES
     * passwords.
     */
    private static final int AES_BLOCK_SIZE = 16;
    private static final int AES_KEYSIZE = 128;
    /**
     * PKCS#1 v1.5 padding caps plaintext at the key length minus 11 bytes, 245 for a 2048-bit key,
     * well above the 48-byte password payload.
     */
    private static final String RSA_ALGORITHM = "RSA/ECB/PKCS1Padding";
    private static final String AES_ALGORITHM = "AES/CBC/PKCS5Padding";

    private KeyFactory keyFactory;
	private KeyPairGenerator keyPairGenerator;
	
	private KeyGenerator keyGen;

    private Base64.Encoder base64Encoder = Base64.getEncoder();
    private Base64.Decoder base64Decoder = Base64.getDecoder();
	private Random randomGenerator = new SecureRandom();
    
    /**
     * Fails fast with IllegalStateException if the provider lacks RSA or AES, so every later
     * method can assume the three factories exist.
     */
    public CryptoUtils() {
    	try {
			keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
			keyPairGenerator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
			keyGen = KeyGenerator.getInstance(SYMMETRIC_KEY_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			log.error("Failed to create key handling facilities. Reconfiguration necessary.", e);
			throw new IllegalStateException("Failed to create key handling facilities. Reconfiguration necessary.", e);
		}
    }
    
	public KeyPair createKeyPair() {
		// Re-initialising on each call fixes the modulus at 2048 bits with default randomness,
		// whatever the shared generator was set to before.
		keyPairGenerator.initialize(KEY_SIZE);
		return keyPairGenerator.genKeyPair();
	}
	
	public SecretKey generateSecretKey() {
		// AES-128 key; init runs on each call for the same reason as in createKeyPair.
		keyGen.init(AES_KEYSIZE);
		return keyGen.generateKey();
	}

    /**
     * Fresh random IV per encryption; the AES password methods store it in clear ahead of the
     * ciphertext.
     */
    public IvParameterSpec generateRandomIv() {
	    byte[] iv = new byte[AES_BLOCK_SIZE];
	    randomGenerator.nextBytes(iv);
	    return new IvParameterSpec(iv);
    }

    /**
     * CBC with PKCS5 padding rounds output up to the next multiple of 16 bytes, adding a full
     * block when the input is already aligned; every checked failure becomes a CryptoException
     * carrying the original as cause.
     */
    public byte[] encryptAes(byte[] data, Key secretKey, IvParameterSpec ivspec) throws CryptoException {
		try {
	        Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivspec);
			return cipher.doFinal(data);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
			log.warn("Encryption failed. This might be a configuration issue. Reconfiguration might be necessary.", e);
			throw new CryptoException("Encryption failed.", e);
		}    	
    }

    /**
     * Needs the key and IV used for encryption; a wrong key or altered data usually ends in
     * BadPaddingException, and input that is not a multiple of 16 bytes in
     * IllegalBlockSizeException, both kept as cause.
     */
    public byte[] decryptAes(byte[] data, Key secretKey, IvParameterSpec ivspec) throws CryptoException {
		try {
	        Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, secretKey, ivspec);
			return cipher.doFinal(data);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
			log.warn("Decryption failed. This might be a configuration issue. Reconfiguration might be necessary.", e);
			throw new CryptoException("Decryption failed.", e);
		}    	
    }
   
    /**
     * RSA with whichever key half is passed; passwordForUuid passes the private key, so the
     * matching public key opens the result in decrypt.
     */
    public byte[] encrypt(byte[] data, Key key) throws CryptoException {
		try {
			Cipher cipher = Cipher.getInstance(RSA_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(data);
		} catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
			log.warn("Encryption failed. This might be a configuration issue. Reconfiguration might be necessary.", e);
			throw new CryptoException("Encryption failed.", e);
		}    	
    }
    
    public byte[] decrypt(byte[] data, Key key) throws CryptoException {
		try {
			Cipher cipher = Cipher.getInstance(RSA_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, key);
			return cipher.doFinal(data);
		} catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
			log.warn("Decryption failed. This might be a configuration issue or a wrong key has been provided. Reconfiguration might be necessary.", e);
			throw new CryptoException("Decryption failed.", e);
		}    	
    }
    
	/**
	 * Expects a PKCS#8 DER encoding, as returned by getEncoded on a generated RSA private key;
	 * malformed bytes raise InvalidKeySpecException.
	 */
	public Key privateKeyFromEncoding(byte[] privateKeyEncoded) throws InvalidKeySpecException {
		KeySpec pkcs8Spec = new PKCS8EncodedKeySpec(privateKeyEncoded);
		return keyFactory.generatePrivate(pkcs8Spec);
	}

	/**
	 * No length check here; bytes that are not 16, 24 or 32 long only fail later, at cipher init
	 * in encryptAes or decryptAes.
	 */
	public Key secretKeyFromEncoding(byte[] secretKeyEncoded) {
		return new SecretKeySpec(secretKeyEncoded, SYMMETRIC_KEY_ALGORITHM);
	}
	
	/**
	 * Expects an X.509 SubjectPublicKeyInfo DER encoding of an RSA public key.
	 */
	public Key publicKeyFromEncoding(byte[] publicKeyEncoded) throws InvalidKeySpecException {
	    KeySpec x509KeySpec = new X509EncodedKeySpec(publicKeyEncoded);
		return keyFactory.generatePublic(x509KeySpec);
	}
	
	/**
	 * The salt is fresh per call, so the same UUID yields a different password each time;
	 * validatePassword with the paired key checks it.
	 */
	public String passwordForUuid(UUID uuid, Key privateKey) throws CryptoException {
		try {
			MessageDigest digest = MessageDigest.getInstance(SHA_ALGORITHM);
		    byte[] salt = new byte[SALT_LENGTH];
		    randomGenerator.nextBytes(salt);
		    byte[] saltedUuid = combine(asBytes(uuid), salt);
		    byte[] encodedHash = digest.digest(saltedUuid);
			// Appending the salt after the 32-byte hash gives the 48-byte layout compareHashes
			// splits; with a 2048-bit key the RSA output is 256 bytes, 344 Base64 characters.
			byte[] shaPlusSalt = combine(encodedHash, salt);
			return base64Encoder.encodeToString(encrypt(shaPlusSalt, privateKey));
		} catch (NoSuchAlgorithmException| CryptoException e) {
			throw new CryptoException("Exception generating password from uuid", e);
		}
	}

	public String passwordForUuidAes(UUID uuid, Key secretKey) throws CryptoException {
		try {
			MessageDigest digest = MessageDigest.getInstance(SHA_ALGORITHM);
		    byte[] salt = new byte[SALT_LENGTH];
		    randomGenerator.nextBytes(salt);
		    IvParameterSpec ivspec = generateRandomIv();   
		    byte[] saltedUuid = combine(asBytes(uuid), salt);
		    byte[] encodedHash = digest.digest(saltedUuid);
			// The 48 bytes pad to 64 under CBC; the IV prefix adds 16, so the stored value is 80
			// bytes, or 108 Base64 characters.
			byte[] encryptedHash = encryptAes(combine(encodedHash, salt), secretKey, ivspec);
			return base64Encoder.encodeToString(combine(ivspec.getIV(), encryptedHash));
		} catch (NoSuchAlgorithmException | CryptoException e) {
			throw new CryptoException("Exception generating password from uuid", e);
		}
	}
	
	public boolean validatePasswordAes(String base64Password, UUID uuid, Key key) throws CryptoException {
		try {
			byte[] binaryPasswordEncryptedAndIv = base64Decoder.decode(base64Password);
		    // The first 16 bytes are the IV written by passwordForUuidAes; decoded input shorter
		    // than that makes the next copy throw, which the outer catch wraps.
		    byte[] iv = Arrays.copyOfRange(binaryPasswordEncryptedAndIv, 0, AES_BLOCK_SIZE);
		    byte[] binaryPasswordEncrypted = Arrays.copyOfRange(binaryPasswordEncryptedAndIv, AES_BLOCK_SIZE, binaryPasswordEncryptedAndIv.length);
		    IvParameterSpec ivspec = new IvParameterSpec(iv);
			byte[] binaryPassword;
			try {
				binaryPassword = decryptAes(binaryPasswordEncrypted, key, ivspec);
			} catch (CryptoException e) {
				// A padding failure means a wrong key or a value not made by this scheme, so it
				// counts as a mismatch instead of an error.
				if (e.getCause() instanceof BadPaddingException) {
					return false;
				}
				throw e;
			}
			return compareHashes(uuid, binaryPassword);
		} catch (NoSuchAlgorithmException | CryptoException | IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
			throw new CryptoException("Exception generating password from uuid", e);
		}		
	}

	public boolean validatePassword(String base64Password, UUID uuid, Key key) throws CryptoException {
		try {
			byte[] binaryPasswordEncrypted = base64Decoder.decode(base64Password);
			// RSA decrypt errors, a wrong key included, are not singled out here and surface as
			// CryptoException, unlike the AES variant.
			byte[] binaryPassword =  decrypt(binaryPasswordEncrypted, key);
			return compareHashes(uuid, binaryPassword);
		} catch (NoSuchAlgorithmException | CryptoException | IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
			throw new CryptoException("Exception generating password from uuid", e);
		}		
	}
	
	private boolean compareHashes(UUID uuid, byte[] binaryPassword) throws NoSuchAlgorithmException {
		// Bytes 0 to 31 hold the stored hash and 32 to 47 the salt; copyOfRange zero-fills past a
		// short array, but one under 32 bytes throws ArrayIndexOutOfBoundsException, which the
		// callers wrap.
		byte[] hash = Arrays.copyOfRange(binaryPassword, 0, SHA_LENGTH);
		byte[] salt = Arrays.copyOfRange(binaryPassword, SHA_LENGTH, SHA_LENGTH + SALT_LENGTH);
		byte[] saltedUuid = combine(asBytes(uuid), salt);
		MessageDigest digest = MessageDigest.getInstance(SHA_ALGORITHM);
		byte[] computedHash = digest.digest(saltedUuid);
		// Recomputing SHA-256 over the UUID bytes plus the recovered salt reproduces the stored
		// hash only for the original UUID.
		return Arrays.equals(hash, computedHash);
	}

	/**
	 * Generate a password that includes special characters, numbers, lower case, upper case.
	 * After Generation the password is shuffled again.
	 */
	public String generateSecureRandomPassword(int specialChars, int numbers, int lowerCase, int upperCase, boolean skipZero) {

		// With skipZero the digits come from 1 to 9, otherwise from 0 to 9.
		int firstNumber = 0;
		if (skipZero) {
			firstNumber = 1;
		}

		// Upper bounds are exclusive: codes 33 to 47 give the symbols from ! to /, 97 to 122 lower
		// case and 65 to 90 upper case. The length is the sum of the four counts; all zero gives
		// an empty string, and a negative count makes ints throw IllegalArgumentException.
		Stream<Character> pwdStream = Stream.concat(getRandomChars(specialChars,33,48),
				Stream.concat(getRandomChars(lowerCase, 97, 123),
						Stream.concat(getRandomChars(upperCase,65,91), getRandomInts(numbers,firstNumber,10).map(number -> Character.forDigit(number, 10)))));

		List<Character> charList = pwdStream.collect(Collectors.toList());
		// The concatenated stream groups characters by class, so shuffling with the shared
		// SecureRandom spreads them; counts 1, 1, 2, 1 give five characters in random order.
		Collections.shuffle(charList, randomGenerator);
		return charList.stream()
				.collect(StringBuilder::new, StringBuilder::append, StringBuilder::append)
				.toString();

	}

	private Stream<Character> getRandomChars(int count, int asciiLower, int asciiUpper) {
		return getRandomInts(count,asciiLower,asciiUpper).map(value -> (char) value.intValue());
	}

	private Stream<Integer> getRandomInts(int count, int lower, int upper) {
		Random random = new SecureRandom();
		// The lower bound is inclusive and the upper bound exclusive.
		return random.ints(count, lower, upper).boxed();
	}

	private static UUID asUuid(byte[] bytes) {
	    // Reads two big-endian longs, the inverse of asBytes; needs at least 16 bytes.
	    ByteBuffer bb = ByteBuffer.wrap(bytes);
	    long firstLong = bb.getLong();
	    long secondLong = bb.getLong();
	    return new UUID(firstLong, secondLong);
	}

	private static byte[] asBytes(UUID uuid) {
	    // Sixteen bytes, most significant half first in big-endian order, so the hash input is
	    // fixed for a given UUID.
	    ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
	    bb.putLong(uuid.getMostSignificantBits());
	    bb.putLong(uuid.getLeastSignificantBits());
	    return bb.array();
	}
	
	private static byte[] combine(byte[] a, byte[] b) {
		// Plain concatenation of a then b, used to join UUID with salt, hash with salt and IV with
		// ciphertext.
		int length = a.length + b.length;
		byte[] result = new byte[length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

}
