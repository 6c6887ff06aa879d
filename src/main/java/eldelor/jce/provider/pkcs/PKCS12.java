package eldelor.jce.provider.pkcs;

import com.eldelor.KCaseLogging;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;

import eldelor.jce.provider.keystore.PKCS12KeyStore;

public class PKCS12 {
    
    private KeyAndCerts kc = null;
    /**
     * PKCS12 형식으로 저장된 데이터를 얻는 생성자.
     *
     * @param in PKCS12형식으로 저장된 입력스트림.
     * @param password PKCS12형식으로 저장된 스트림의 패스워드.
     */
    public PKCS12(InputStream in, char[] password) throws Exception {
        kc = new KeyAndCerts(in, password);
        
    }
    
    /**
     * Key와 인증서를 PKCS12 형식으로 저장하는 스태틱.
     *
     * @param friendlyName 별칭
     * @param chain 저장하고자 하는 인증서 체인
     * @param privateKey 저장하고자 하는 Key
     * @param password PKCS12 패스워드
     * @param out Key와 인증서가 저장될 OutputStream.
     */
    
    public static void storePKCS12(String friendlyName, Certificate[] chain, PrivateKey privateKey, char[] password, OutputStream out) throws Exception {
        PKCS12KeyStore store = null;
        
        try {
            store = new PKCS12KeyStore();
            store.engineLoad(null, null);
            store.engineSetKeyEntry(friendlyName, privateKey, null, chain);
            store.engineStore(out, password);
        }catch(Exception e) {
            KCaseLogging.print(e);
            throw new Exception("(EldeLor) Don't store PKCS12 : " + e.toString());
        }
    }
    /**
     * Key를 얻는 메소드.
     */
    public PrivateKey getPrivateKey() {
        return kc.getKey();
    }
    /**
     *  가변크기의 인증서 체인을 리턴하는 메소드.
     */
    public Certificate[]  getCertificates() {
        return kc.getCertChain();
    }
    /**
     * 단일 인증서를 반환하는 메소드.
     */
    public Certificate getCertificate() {
        return kc.getCert();
    }
    
    class KeyAndCerts {
        
        PrivateKey key = null;
        Certificate cert = null;
        Certificate[] certs = null;
        
        KeyAndCerts(InputStream in, char[] password) throws Exception {
            try {
                PKCS12KeyStore store = new PKCS12KeyStore();
                store.engineLoad(in, password);
                key = store.getPrivateKeyForEldelor();
                certs = store.getCertificatesChainForEldelor();
            }catch(Exception e) {
                KCaseLogging.println("(EldeLor) PKCS12's keyAndCerts Error : " + e.toString());
                throw new Exception("(EldeLor) PKCS12's keyAndCerts Error : " + e.toString());
            }finally {
                in.close();
            }
        }
        PrivateKey getKey() {
            return key;
        }
        
        Certificate getCert() {
            if(cert == null) {
                Signature sig = null;
                byte[] sign = null;
                try {
                    sig = Signature.getInstance(key.getAlgorithm(), "Eldelor");
                    sig.initSign(key);
                    sign = sig.sign();
                    // pick the certificate whose public key verifies a signature made with the private key
                    for( int i = 0; i < certs.length; i++) {
                        try {
                            Signature s = Signature.getInstance(key.getAlgorithm(),"Eldelor" );

                            s.initVerify(certs[i].getPublicKey());
                            if( s.verify(sign)) {
                                cert = certs[i];
                                break;
                            }
                        }catch(Exception e) {}
                    }
                    if( cert == null) throw new Exception("(EldeLor) PKCS12's Nothing");
                    return cert;
                }catch(Exception e) {
                   return null;
                }
            }else {
                return cert;
            }
        }
        
        Certificate[] getCertChain() {
            return certs;
            
        }
    }
    
}
