/*
 * Checks the companion identity and credentials that MainActivity offers its page through the
 * ObdatecAndroid bridge, which Host.call reaches. One test rebuilds the public key from the JWK
 * and verifies a proof from PopSigner.createProof against it, so the key the page receives and the
 * key that signs must belong to the same pair. The other tests store credentials with
 * setCompanionToken and read them back through CompanionCredentials. They also use Host to see
 * whether MessageListenService was started or stopped as a result.
 */
package ir.obdatec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CompanionCredentialsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The JWK and the proof both use unpadded base64url. The assertion fails on any '=' padding,
     * and the URL decoder rejects characters outside its alphabet, such as '+' and '/'.
     */
    private static byte[] unbase64Url(String text) {
        assertFalse(text.contains("="));
        return Base64.getUrlDecoder().decode(text);
    }

    @Test
    public void publicKeyJwkVerifiesTheProofsThatTheListenerSends() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String jwkJson = (String) Host.call(activity, "getCompanionPublicKeyJwk");
        // Two calls must return the same JSON, so the key pair stays the same between calls
        // instead of being made again.
        assertEquals(jwkJson, Host.call(activity, "getCompanionPublicKeyJwk"));
        JSONObject jwk = new JSONObject(jwkJson);
        assertEquals("EC", jwk.getString("kty"));
        assertEquals("P-256", jwk.getString("crv"));
        byte[] x = unbase64Url(jwk.getString("x"));
        byte[] y = unbase64Url(jwk.getString("y"));
        // P-256 coordinates are exactly 32 bytes each, so a JWK that dropped leading zero bytes
        // would fail here.
        assertEquals(32, x.length);
        assertEquals(32, y.length);

        // The proof is a compact JWS: header, payload and signature, each in base64url and joined
        // by dots.
        String[] proof = PopSigner.createProof().split("\\.");
        JSONObject header = new JSONObject(new String(unbase64Url(proof[0]), StandardCharsets.UTF_8));
        assertEquals("ES256", header.getString("alg"));
        assertEquals("obdatec-pop", header.getString("typ"));
        JSONObject payload = new JSONObject(new String(unbase64Url(proof[1]), StandardCharsets.UTF_8));
        // iat is compared with currentTimeMillis, so it is in milliseconds, and it must lie within
        // one minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - payload.getLong("iat")) < 60_000);
        // jti must be exactly 32 lowercase hex digits.
        assertTrue(payload.getString("jti").matches("[0-9a-f]{32}"));

        // The secp256r1 parameters come from AlgorithmParameters so the key can be built from the
        // raw x and y. Signum 1 in BigInteger keeps a first byte of 0x80 or above from being read
        // as negative.
        AlgorithmParameters curve = AlgorithmParameters.getInstance("EC");
        curve.init(new ECGenParameterSpec("secp256r1"));
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
                new ECPoint(new BigInteger(1, x), new BigInteger(1, y)),
                curve.getParameterSpec(ECParameterSpec.class)));
        // The P1363 form takes the raw fixed-length r and s concatenated, as ES256 uses, and not
        // DER. The signed input is the encoded header and payload joined by a dot.
        Signature es256 = Signature.getInstance("SHA256withECDSAinP1363Format");
        es256.initVerify(key);
        es256.update((proof[0] + "." + proof[1]).getBytes(StandardCharsets.UTF_8));
        assertTrue(es256.verify(unbase64Url(proof[2])));
    }

    @Test
    public void setCompanionTokenStoresWhatTheListenerReadsAndStartsItInTheBackground() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The activity is still resumed, so the token is stored but no listener starts. An empty
        // API URL and a null socket URL both fall back to the defaults that the next assertions
        // read.
        Host.call(controller.get(), "setCompanionToken", "tok", "", null, "user-1");
        assertEquals("tok", CompanionCredentials.getToken(app));
        assertEquals("https://play.service.example/api", CompanionCredentials.getApiUrl(app));
        assertEquals("https://play.service.example", CompanionCredentials.getSocketUrl(app));
        assertEquals("user-1", CompanionCredentials.getUserId(app));
        assertNull(Host.listenerStarted());

        // Once the activity is stopped, the same call stores the given URLs unchanged and starts
        // the listener at once.
        controller.pause().stop();
        Host.call(controller.get(), "setCompanionToken", "tok2", "http://127.0.0.1:1/api", "http://127.0.0.1:1", "user-2");
        assertEquals("tok2", CompanionCredentials.getToken(app));
        assertEquals("http://127.0.0.1:1/api", CompanionCredentials.getApiUrl(app));
        assertEquals("http://127.0.0.1:1", CompanionCredentials.getSocketUrl(app));
        assertEquals("user-2", CompanionCredentials.getUserId(app));
        assertNotNull(Host.listenerStarted());
    }

    @Test
    public void clearCompanionTokenLeavesNoTokenAndStopsTheListener() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Draining the stop queue first means the later check sees only the stop that
        // clearCompanionToken causes.
        Host.call(activity, "setCompanionToken", "tok", "", "", "user-1");
        Host.listenerStopped();
        Host.call(activity, "clearCompanionToken");
        assertNull(CompanionCredentials.getToken(app));
        assertFalse(CompanionCredentials.hasToken(app));
        assertNotNull(Host.listenerStopped());
    }
}
