/*
 * Loads and saves a single private key with its certificate chain as a PKCS#12 file. engineLoad
 * clears the held key and chain, checks the MAC when one is present, then walks each plain or
 * password-encrypted content, decrypting shrouded key bags into a private key and collecting
 * certificate bags in file order. engineSetKeyEntry replaces the held alias, key and chain.
 * engineStore writes the key in a plain data content and the certificates in one encrypted
 * content, each with fresh salt, then adds a MAC over the whole. One password drives the MAC and
 * every encryption through the PKCS#12 SHA-1 key derivation.
 */
package eldelor.jce.provider.keystore;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedData;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.MacData;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import eldelor.jce.provider.keyfactory.EldeLorKeyFactory;

/**
 * Reads and writes one private key and its certificates in the PKCS#12 (PFX) format: the key in a
 * pkcs8ShroudedKeyBag, the certificates in encrypted certBags, the whole under a SHA-1 HMAC.
 */
public class PKCS12KeyStore {

	/**
	 * Used for the key encryption, the certificate encryption and the MAC when storing. On load,
	 * the counts recorded in the file are used instead.
	 */
	private static final int ITERATIONS = 2048;

	/**
	 * The only algorithm that engineStore writes; on load, cryptData also accepts 40-bit RC2.
	 */
	private static final ASN1ObjectIdentifier TRIPLE_DES = PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC;

	/**
	 * Set only by engineSetKeyEntry. engineLoad neither reads nor clears it.
	 */
	private String alias;

	private PrivateKey key;

	private Certificate[] chain;

	public void engineLoad(InputStream in, char[] password) throws IOException, GeneralSecurityException {
		// Key and chain are cleared first, so a null stream leaves an empty store. If a later step
		// throws, chain stays null, while key may already hold a decrypted key.
		key = null;
		chain = null;
		if (in == null) {
			return;
		}
		Pfx pfx = new Pfx((ASN1Sequence) new ASN1InputStream(in).readObject());
		// The MAC is computed over exactly these raw authSafe octets, before they are parsed.
		byte[] authSafe = ((ASN1OctetString) pfx.getAuthSafe().getContent()).getOctets();
		MacData macData = pfx.getMacData();
		// A file without MacData is accepted without a check. MessageDigest.isEqual compares the
		// stored MAC with the recomputed one.
		if (macData != null && !MessageDigest.isEqual(macData.getMac().getDigest(),
				calculateMac(macData.getSalt(), macData.getIterationCount().intValue(), password, authSafe))) {
			throw new IOException("(EldeLor) PKCS12KeyStore : mac invalid - wrong password or corrupted file.");
		}
		// Certificates are parsed by the provider registered as "Eldelor"; getInstance throws if
		// no provider of that name is installed.
		CertificateFactory cf = CertificateFactory.getInstance("X.509", "Eldelor");
		List certs = new ArrayList();
		ContentInfo[] infos = new AuthenticatedSafe(ASN1Sequence.getInstance(authSafe)).getContentInfo();
		for (int i = 0; i < infos.length; i++) {
			byte[] octets;
			// Plain data contents are read directly, encryptedData contents are first decrypted
			// with the password, and any other content type is skipped.
			if (infos[i].getContentType().equals(PKCSObjectIdentifiers.data)) {
				octets = ((ASN1OctetString) infos[i].getContent()).getOctets();
			} else if (infos[i].getContentType().equals(PKCSObjectIdentifiers.encryptedData)) {
				EncryptedData ed = EncryptedData.getInstance(infos[i].getContent());
				octets = cryptData(false, ed.getEncryptionAlgorithm(), password, ed.getContent().getOctets());
			} else {
				continue;
			}
			Enumeration bags = ASN1Sequence.getInstance(octets).getObjects();
			while (bags.hasMoreElements()) {
				SafeBag bag = new SafeBag((ASN1Sequence) bags.nextElement());
				// Each shrouded key bag overwrites key, so when several are present the last one
				// read wins.
				if (bag.getBagId().equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag)) {
					EncryptedPrivateKeyInfo info = EncryptedPrivateKeyInfo.getInstance(bag.getBagValue());
					byte[] plain = cryptData(false, info.getEncryptionAlgorithm(), password, info.getEncryptedData());
					key = EldeLorKeyFactory.makePrivateKeyFromPrivateKeyInfo(PrivateKeyInfo.getInstance(plain));
				} else if (bag.getBagId().equals(PKCSObjectIdentifiers.certBag)) {
					// The certificate value must be an OCTET STRING holding the DER certificate.
					byte[] cert = ((ASN1OctetString) new CertBag((ASN1Sequence) bag.getBagValue()).getCertValue()).getOctets();
					certs.add(cf.generateCertificate(new ByteArrayInputStream(cert)));
				}
			}
		}
		// The chain keeps the order in which certificate bags appeared in the file.
		chain = (Certificate[]) certs.toArray(new Certificate[certs.size()]);
	}

	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
		this.alias = alias;
		this.key = (PrivateKey) key;
		this.chain = chain;
	}

	public void engineStore(OutputStream out, char[] password) throws IOException, GeneralSecurityException {
		ASN1EncodableVector attributes = new ASN1EncodableVector();
		if (chain != null && chain.length > 0) {
			// localKeyId is the SHA-1 of chain[0]. It is placed on both the key bag and the first
			// certificate bag, which links that certificate to the key.
			byte[] localKeyId = MessageDigest.getInstance("SHA-1").digest(chain[0].getEncoded());
			attributes.add(attribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DEROctetString(localKeyId)));
		}
		if (alias != null) {
			attributes.add(attribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(alias)));
		}
		// This one attribute set is attached to the key bag and to the first certificate bag.
		ASN1Set bagAttributes = new DERSet(attributes);

		AlgorithmIdentifier keyAlg = newAlgorithm();
		// key must already be set, by engineSetKeyEntry or by a load; its PKCS#8 encoding is what
		// gets encrypted.
		EncryptedPrivateKeyInfo keyInfo = new EncryptedPrivateKeyInfo(keyAlg, cryptData(true, keyAlg, password, key.getEncoded()));
		SafeBag keyBag = new SafeBag(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, keyInfo.getDERObject(), bagAttributes);
		// The key bag is already encrypted inside, so its enclosing content is plain data.
		ContentInfo keyContent = new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(new DERSequence(keyBag).getDEREncoded()));

		ASN1EncodableVector certBags = new ASN1EncodableVector();
		// With a null or empty chain the loop adds nothing, and an encrypted empty sequence is
		// still written.
		for (int i = 0; chain != null && i < chain.length; i++) {
			CertBag cert = new CertBag(PKCSObjectIdentifiers.x509Certificate, new DEROctetString(chain[i].getEncoded()));
			certBags.add(new SafeBag(PKCSObjectIdentifiers.certBag, cert.getDERObject(), i == 0 ? bagAttributes : null));
		}
		// This salt differs from the key's, because newAlgorithm draws fresh random salt on each
		// call.
		AlgorithmIdentifier certAlg = newAlgorithm();
		byte[] encrypted = cryptData(true, certAlg, password, new DERSequence(certBags).getDEREncoded());
		ContentInfo certContent = new ContentInfo(PKCSObjectIdentifiers.encryptedData,
				new EncryptedData(PKCSObjectIdentifiers.data, certAlg, new DEROctetString(encrypted)));

		byte[] authSafe = new AuthenticatedSafe(new ContentInfo[] { keyContent, certContent }).getDEREncoded();
		byte[] macSalt = newSalt();
		DigestInfo mac = new DigestInfo(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE),
				calculateMac(macSalt, ITERATIONS, password, authSafe));
		Pfx pfx = new Pfx(new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(authSafe)), new MacData(mac, macSalt, ITERATIONS));
		out.write(pfx.getDEREncoded());
	}

	public PrivateKey getPrivateKeyForEldelor() {
		return key;
	}

	public Certificate[] getCertificatesChainForEldelor() {
		return chain;
	}

	/**
	 * Decrypts data under the PKCS#12 key derivation (SHA-1) with SEED-CBC, 128-bit key and IV.
	 */
	public static byte[] decryptData(byte[] salt, int iterationCount, byte[] encryptedData, char[] password) throws IOException {
		// SEED has 16-byte blocks, so this derives a 128-bit key and a 128-bit IV.
		return cryptData(false, new SEEDEngine(), 128, salt, iterationCount, password, encryptedData);
	}

	private static DERSequence attribute(ASN1ObjectIdentifier oid, DEREncodable value) {
		// Builds a PKCS#9 attribute, SEQUENCE { type OID, SET { value } }, holding one value.
		return new DERSequence(new ASN1Encodable[] { oid, new DERSet(value) });
	}

	private static byte[] newSalt() {
		// Every salt here, for the MAC and for each encryption, is 20 random bytes.
		byte[] salt = new byte[20];
		new SecureRandom().nextBytes(salt);
		return salt;
	}

	private static AlgorithmIdentifier newAlgorithm() {
		return new AlgorithmIdentifier(TRIPLE_DES, new PKCS12PBEParams(newSalt(), ITERATIONS));
	}

	private static PBEParametersGenerator generator(byte[] salt, int iterationCount, char[] password) {
		PBEParametersGenerator generator = new PKCS12ParametersGenerator(new SHA1Digest());
		// PKCS12PasswordToBytes turns the password into big-endian UTF-16 ending in two zero
		// bytes, as the PKCS#12 derivation expects.
		generator.init(PBEParametersGenerator.PKCS12PasswordToBytes(password), salt, iterationCount);
		return generator;
	}

	private static byte[] calculateMac(byte[] salt, int iterationCount, char[] password, byte[] data) {
		HMac hMac = new HMac(new SHA1Digest());
		// Derives a 160-bit MAC key, matching the 20-byte output of the SHA-1 HMAC.
		hMac.init(generator(salt, iterationCount, password).generateDerivedMacParameters(160));
		hMac.update(data, 0, data.length);
		byte[] result = new byte[hMac.getMacSize()];
		hMac.doFinal(result, 0);
		return result;
	}

	private static byte[] cryptData(boolean forEncryption, AlgorithmIdentifier algId, char[] password, byte[] data) throws IOException {
		// The field read as IV from PKCS12PBEParams is the salt for the key derivation.
		PKCS12PBEParams params = PKCS12PBEParams.getInstance(algId.getParameters());
		int iterationCount = params.getIterations().intValue();
		if (algId.getAlgorithm().equals(TRIPLE_DES)) {
			// Triple DES takes a 192-bit key and RC2 here a 40-bit one. The IV size is the
			// engine's block size in bits, 64 for both.
			return cryptData(forEncryption, new DESedeEngine(), 192, params.getIV(), iterationCount, password, data);
		} else if (algId.getAlgorithm().equals(PKCSObjectIdentifiers.pbewithSHAAnd40BitRC2_CBC)) {
			return cryptData(forEncryption, new RC2Engine(), 40, params.getIV(), iterationCount, password, data);
		}
		throw new IOException("(EldeLor) PKCS12KeyStore : unsupported algorithm " + algId.getAlgorithm());
	}

	private static byte[] cryptData(boolean forEncryption, BlockCipher engine, int keySize, byte[] salt, int iterationCount,
			char[] password, byte[] data) throws IOException {
		// CBC mode with PaddedBufferedBlockCipher's default PKCS#7 padding.
		BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine));
		cipher.init(forEncryption, generator(salt, iterationCount, password).generateDerivedParameters(keySize, engine.getBlockSize() * 8));
		// getOutputSize gives an upper bound, so the result is trimmed to the bytes actually
		// produced. For example, 20 bytes encrypt to 24 with 8-byte blocks, while decryption
		// removes the padding and returns fewer bytes than the buffer.
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		int len = cipher.processBytes(data, 0, data.length, out, 0);
		try {
			// A padding check failure on decryption arrives as InvalidCipherTextException and is
			// rethrown as IOException.
			len += cipher.doFinal(out, len);
		} catch (InvalidCipherTextException e) {
			throw new IOException("(EldeLor) PKCS12KeyStore : decryption failed " + e.toString());
		}
		return Arrays.copyOf(out, len);
	}
}
