/*
 * Adapts a Bouncy Castle Digest to the JCA MessageDigest API, forwarding each engine call to the
 * wrapped digest, which holds the running hash. When finishing or updating fails, the error is
 * logged and a numeric error code is recorded through JCEUtil unless one is already set. The
 * failure is then rethrown as an IllegalArgumentException that names the algorithm.
 */
package eldelor.jce.provider.digest;

import com.eldelor.KCaseLogging;

import java.security.MessageDigest;

import org.bouncycastle.crypto.Digest;
import eldelor.jce.util.JCEUtil;

/**
 * MessageDigest adapter that delegates to a Digest.
 */
public class EldeLorMessageDigest extends MessageDigest {

    /**
     * All hashing state lives in the wrapped Digest; this adapter keeps none of its own, so
     * reset and update go straight through.
     */
    Digest digest;

    protected EldeLorMessageDigest(Digest digest) throws IllegalArgumentException {
        // The wrapped digest's name becomes the MessageDigest algorithm name, so getAlgorithm
        // reports it.
        super(digest.getAlgorithmName());
        this.digest = digest;
    }

    protected void engineReset() {
        this.digest.reset();
    }

    protected byte[] engineDigest() throws IllegalArgumentException {
        try {
            // The buffer is sized from the digest itself and doFinal writes the whole hash at
            // offset 0; Bouncy Castle digests reset after doFinal, ready for the next message.
            byte[] result = new byte[this.digest.getDigestSize()];
            this.digest.doFinal(result, 0);
            return result;
        } catch (Exception e) {
        	KCaseLogging.print(e);
            
            // A code recorded earlier is kept; 30017 is assigned only when getErrorcode reports 0.
            if(JCEUtil.getErrorcode() == 0){
				JCEUtil.setErrorcode("30017");
			}          
        	throw new IllegalArgumentException("(EldeLor) EldeLorMessageDigest's digest process error, algoirithm : " + this.digest.getAlgorithmName()
                    + "    " + e.toString());
        }

    }

    protected void engineUpdate(byte input) {
        this.digest.update(input);
    }

    protected void engineUpdate(byte[] input, int offset, int len) {
        this.digest.update(input, offset, len);
    }

    public void update(byte[] input) throws IllegalArgumentException {
        try {
        	// A null array throws inside the try, so the catch below rewraps it as the update
        	// error; 20007 is set first, and the catch assigns 30016 only when getErrorcode still
        	// reports 0.
        	if(input == null){
        		JCEUtil.setErrorcode("20007");
        		throw new IllegalArgumentException("(EldeLor) EldeLorMessageDigest's input is null");
        	}
            this.engineUpdate(input, 0, input.length);
        } catch (Exception e) {
        	KCaseLogging.print(e);
            
            if(JCEUtil.getErrorcode() == 0){
            	JCEUtil.setErrorcode("30016");
            }
               
        	throw new IllegalArgumentException("(EldeLor) EldeLorMessageDigest's update process error, algoirithm : " + this.digest.getAlgorithmName()
                    + "    " + e.toString());
        }
    }
}
