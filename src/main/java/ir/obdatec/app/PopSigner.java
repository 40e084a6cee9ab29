/*
 * Keeps one P-256 key pair in the Android keystore under a fixed alias, created on first use by
 * ensureKey. It exposes the public half as a JWK and uses the private half to sign proofs.
 * createProof builds a compact three-part token: base64url header and payload joined by a dot,
 * then an ES256 signature converted from the DER form Java produces to the fixed 64-byte r||s
 * form. Both public entry points call ensureKey first, so callers need no setup order.
 */
package ir.obdatec.app;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.util.UUID;

import org.json.JSONObject;

/**
 * ECDSA P-256 proof-of-possession signer backed by the Android keystore.
 */
public final class PopSigner {
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String ALIAS = "obdatec_companion_ec";
    private static final int COORD_LEN = 32;

    private PopSigner() {
    }

    /**
     * Synchronized so two first callers cannot both find the alias missing and both generate a
     * key; once the alias exists, later calls only load the keystore.
     */
    public static synchronized void ensureKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        // AndroidKeyStore is loaded with null because it takes no stream or password.
        keyStore.load(null);
        if (keyStore.containsAlias(ALIAS)) {
            return;
        }

        KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                KEYSTORE);
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build();
        generator.initialize(spec);
        generator.generateKeyPair();
    }

    public static String getPublicKeyJwkJson() throws Exception {
        ensureKey();
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);
        PublicKey publicKey = keyStore.getCertificate(ALIAS).getPublicKey();
        if (!(publicKey instanceof ECPublicKey)) {
            throw new IllegalStateException("Companion key is not EC");
        }
        ECPublicKey ecPublicKey = (ECPublicKey) publicKey;
        ECPoint point = ecPublicKey.getW();
        // For P-256, JWK x and y must be exactly 32 bytes each, so coordinates are normalised by
        // toFixed before base64url encoding.
        String x = base64Url(toFixed(point.getAffineX(), COORD_LEN));
        String y = base64Url(toFixed(point.getAffineY(), COORD_LEN));
        JSONObject jwk = new JSONObject();
        jwk.put("kty", "EC");
        jwk.put("crv", "P-256");
        jwk.put("x", x);
        jwk.put("y", y);
        return jwk.toString();
    }

    public static String createProof() throws Exception {
        ensureKey();
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);
        // Null password because AndroidKeyStore entries have none.
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(ALIAS, null);
        if (privateKey == null) {
            throw new IllegalStateException("Companion private key missing");
        }

        JSONObject header = new JSONObject();
        header.put("alg", "ES256");
        header.put("typ", "obdatec-pop");

        JSONObject payload = new JSONObject();
        // iat in milliseconds plus a random 32-hex-character jti give each proof a distinct
        // payload.
        payload.put("iat", System.currentTimeMillis());
        payload.put("jti", UUID.randomUUID().toString().replace("-", ""));

        String encodedHeader = base64Url(header.toString().getBytes(StandardCharsets.UTF_8));
        String encodedPayload = base64Url(payload.toString().getBytes(StandardCharsets.UTF_8));
        String signingInput = encodedHeader + "." + encodedPayload;

        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(privateKey);
        signature.update(signingInput.getBytes(StandardCharsets.UTF_8));
        byte[] derSignature = signature.sign();
        // ES256 expects raw r||s (64 bytes), not the DER sequence that Signature returns.
        byte[] rawSignature = derToP1363(derSignature, COORD_LEN);

        return signingInput + "." + base64Url(rawSignature);
    }

    /**
     * BigInteger.toByteArray is signed and minimal: a coordinate with its top bit set yields 33
     * bytes with a leading 0, cut to the last 32; a small one yields fewer bytes, left-padded with
     * zeros, so 31 bytes land at out[1..31].
     */
    private static byte[] toFixed(BigInteger value, int length) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[length];
        if (raw.length == length) {
            return raw;
        }
        if (raw.length > length) {
            System.arraycopy(raw, raw.length - length, out, 0, length);
            return out;
        }
        System.arraycopy(raw, 0, out, length - raw.length, raw.length);
        return out;
    }

    /**
     * Parses a SEQUENCE (0x30) and its length, then two INTEGERs (0x02, length, bytes) for r and
     * s. A length byte with the high bit set is long form, and its low seven bits count the extra
     * length bytes to skip; otherwise r starts at index 2.
     */
    static byte[] derToP1363(byte[] der, int componentLength) {
        if (der[0] != 0x30) {
            throw new IllegalArgumentException("Invalid DER signature");
        }
        int index = 2;
        if ((der[1] & 0x80) != 0) {
            index += (der[1] & 0x7f);
        }

        if (der[index++] != 0x02) {
            throw new IllegalArgumentException("Invalid DER r");
        }
        // Masking with 0xff reads the length byte as unsigned.
        int rLen = der[index++] & 0xff;
        byte[] r = new byte[rLen];
        System.arraycopy(der, index, r, 0, rLen);
        index += rLen;

        if (der[index++] != 0x02) {
            throw new IllegalArgumentException("Invalid DER s");
        }
        int sLen = der[index++] & 0xff;
        byte[] s = new byte[sLen];
        System.arraycopy(der, index, s, 0, sLen);

        byte[] out = new byte[componentLength * 2];
        copyTrimmed(r, out, 0, componentLength);
        copyTrimmed(s, out, componentLength, componentLength);
        return out;
    }

    /**
     * Right-aligns one integer in its slot of dest: 33 bytes with a leading sign 0 are copied from
     * source index 1, and 31 bytes go to destOffset+1, leaving the zero that the new array already
     * holds.
     */
    private static void copyTrimmed(byte[] source, byte[] dest, int destOffset, int componentLength) {
        int sourceOffset = 0;
        int length = source.length;
        if (length > componentLength) {
            sourceOffset = length - componentLength;
            length = componentLength;
        }
        int start = destOffset + (componentLength - length);
        System.arraycopy(source, sourceOffset, dest, start, length);
    }

    private static String base64Url(byte[] data) {
        // URL-safe alphabet with no padding or line breaks, the form each dot-separated segment of
        // the proof uses.
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
