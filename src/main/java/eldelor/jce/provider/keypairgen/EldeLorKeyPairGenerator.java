package eldelor.jce.provider.keypairgen;

import java.security.KeyPairGenerator;

/**
 * Common base of the EldeLor key-pair generators.
 */
public abstract class EldeLorKeyPairGenerator extends KeyPairGenerator {

	public EldeLorKeyPairGenerator(String algorithmName) {
		super(algorithmName);
	}
}
