/*
 * Wraps a Bouncy Castle CipherKeyGenerator as a JCE key generator and returns its raw key bytes as
 * a SecretKeySpec named with the stored algorithm name. Either engineInit overload that works
 * seeds the engine and clears uninit; otherwise generation seeds it itself.
 */
package eldelor.jce.provider.keygen;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.CipherKeyGenerator;
import org.bouncycastle.crypto.KeyGenerationParameters;

public class EldeLorKeyGenerator extends KeyGeneratorSpi {

	protected String algorithmName;
	protected int keySize, defaultKeySize;
	protected CipherKeyGenerator engine;
	protected boolean uninit = true;

	public EldeLorKeyGenerator(String algorithmName, int defalutKeySize, CipherKeyGenerator engine) {
		this.algorithmName = algorithmName;
		this.defaultKeySize = defalutKeySize;
		this.keySize = defalutKeySize;
		this.engine = engine;
	}

	@Override
	protected SecretKey engineGenerateKey() {
		// Until an engineInit call clears uninit, each call re-seeds the engine with a new
		// SecureRandom and defaultKeySize. For example, 128 gives a 16-byte key.
		if (this.uninit) {
			this.engine.init(new KeyGenerationParameters(new SecureRandom(), this.defaultKeySize));
		}
		return new SecretKeySpec(this.engine.generateKey(), this.algorithmName);
	}

	@Override
	protected void engineInit(int keySize, SecureRandom random) throws InvalidParameterException {
		this.uninit = false;
		// keySize is passed in bits; the instance field is left unchanged.
		this.engine.init(new KeyGenerationParameters(random, keySize));
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidAlgorithmParameterException {
		throw new InvalidAlgorithmParameterException("(EldeLor) EldeLorKeyGenerator's Not Implemented");
	}

	@Override
	protected void engineInit(SecureRandom random) {
		this.uninit = false;
		this.engine.init(new KeyGenerationParameters(random, this.defaultKeySize));
	}
}
