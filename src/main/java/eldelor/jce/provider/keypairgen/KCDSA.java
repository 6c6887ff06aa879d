package eldelor.jce.provider.keypairgen;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import eldelor.jce.crypto.generators.KCDSAKeyPairGenerator;
import eldelor.jce.crypto.generators.KCDSAParametersGenerator;
import eldelor.jce.crypto.params.KCDSAKeyGenerationParameters;
import eldelor.jce.crypto.params.KCDSAParameters;
import eldelor.jce.crypto.params.KCDSAPrivateKeyParameters;
import eldelor.jce.crypto.params.KCDSAPublicKeyParameters;
import eldelor.jce.crypto.spec.KCDSAParameterSpec;
import eldelor.jce.provider.key.EldeLorKCDSAPrivateKey;
import eldelor.jce.provider.key.EldeLorKCDSAPublicKey;

/**
 * KCDSA key-pair generator; p, q, g come from a KCDSAParameterSpec or are generated lazily on the
 * first generateKeyPair call after construction or initialize(int, SecureRandom).
 */
public class KCDSA extends EldeLorKeyPairGenerator {

	KCDSAKeyGenerationParameters param;
	KCDSAKeyPairGenerator engine = new KCDSAKeyPairGenerator();

	int strength = 1024, certainty = 20;
	SecureRandom random = new SecureRandom();
	boolean isInit;

	public KCDSA() {
		super("KCDSA");
	}

	/**
	 * Only stores the values. The next generateKeyPair makes new domain parameters with them, also
	 * after the parameter-spec overload.
	 */
	@Override
	public void initialize(int strength, SecureRandom random) {
		this.strength = strength;
		this.random = random;
		isInit = false;
	}

	@Override
	public void initialize(AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidAlgorithmParameterException {

		if (!(params instanceof KCDSAParameterSpec))
			throw new InvalidAlgorithmParameterException("(EldeLor) KCDSA parameter is not KCDSAParameterSpec");

		KCDSAParameterSpec kcdsaParams = (KCDSAParameterSpec) params;

		// The random given here feeds key generation; the random field is left as it was.
		param = new KCDSAKeyGenerationParameters(random,
				new KCDSAParameters(kcdsaParams.getP(), kcdsaParams.getQ(), kcdsaParams.getG()));

		engine.init(param);

		isInit = true;
	}

	@Override
	public KeyPair generateKeyPair() {

		// Domain parameter generation runs once per initialization (by default 1024 bits, certainty
		// 20). Later pairs reuse the same p, q, g.
		if (!isInit) {
			KCDSAParametersGenerator pGen = new KCDSAParametersGenerator();
			pGen.init(strength, certainty, random);
			param = new KCDSAKeyGenerationParameters(random, pGen.generateParameters());
			engine.init(param);
			isInit = true;
		}

		AsymmetricCipherKeyPair pair = engine.generateKeyPair();
		KCDSAPublicKeyParameters pub = (KCDSAPublicKeyParameters) pair.getPublic();
		KCDSAPrivateKeyParameters pri = (KCDSAPrivateKeyParameters) pair.getPrivate();

		return new KeyPair(new EldeLorKCDSAPublicKey(pub), new EldeLorKCDSAPrivateKey(pri));
	}
}
