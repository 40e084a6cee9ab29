package ir.obdatec.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Host stand-in for the phone's keystore, which Robolectric lacks: a JCA provider named
 * AndroidKeyStore with what PopSigner and androidx.security's MasterKey use. Its EC
 * KeyPairGenerator and AES KeyGenerator take a KeyGenParameterSpec, make the key with the host's
 * own providers (the JDK's and Robolectric's Conscrypt) and keep it in memory under the spec's
 * alias; its KeyStore hands the key out, and a certificate that carries the public key.
 */
public final class AndroidKeyStoreProvider extends Provider {
    static final String NAME = "AndroidKeyStore";

    /**
     * Keys live only in this object's memory and are lost with the provider, unlike the platform
     * keystore, which keeps them across restarts.
     */
    private final Map<String, Key> keys = new ConcurrentHashMap<>();
    private final Map<String, PublicKey> publicKeys = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Robolectric stand-in for the Android keystore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "EC", EcGenerator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) {
                return new EcGenerator();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) {
                return new AesGenerator();
            }
        });
    }

    private final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}

        @Override public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        @Override public Key engineGetKey(String alias, char[] password) {
            return keys.get(alias);
        }

        @Override public Certificate engineGetCertificate(String alias) {
            PublicKey publicKey = publicKeys.get(alias);
            if (publicKey == null) return null;
            return new Certificate("X.509") {
                @Override public PublicKey getPublicKey() {
                    return publicKey;
                }

                // This certificate cannot be encoded or verified, unlike the platform's
                // self-signed X.509 certificate for a generated key pair.
                @Override public byte[] getEncoded() {
                    throw new UnsupportedOperationException();
                }

                @Override public void verify(PublicKey key) {
                    throw new UnsupportedOperationException();
                }

                @Override public void verify(PublicKey key, String sigProvider) {
                    throw new UnsupportedOperationException();
                }

                @Override public String toString() {
                    return "stand-in certificate of " + alias;
                }
            };
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        /**
         * Deleting, listing and counting entries throw here, while the platform keystore supports
         * them.
         */
        @Override public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override public Enumeration<String> engineAliases() {
            throw new UnsupportedOperationException();
        }

        @Override public int engineSize() {
            throw new UnsupportedOperationException();
        }

        @Override public boolean engineIsKeyEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override public boolean engineIsCertificateEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    private final class EcGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException();
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                // Only the spec's alias, curve parameters and key size are used; the purposes,
                // digests and user-authentication rules that the platform enforces are ignored.
                generator.initialize(spec.getAlgorithmParameterSpec());
                KeyPair pair = generator.generateKeyPair();
                publicKeys.put(spec.getKeystoreAlias(), pair.getPublic());
                // The private key comes from the host provider and keeps its encoded form, whereas
                // platform keystore keys give no encoding.
                keys.put(spec.getKeystoreAlias(), pair.getPrivate());
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException();
        }

        @Override protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException();
        }

        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(spec.getKeySize());
                SecretKey key = generator.generateKey();
                keys.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
