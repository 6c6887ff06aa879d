package eldelor.jce.provider.pkcs;

import com.eldelor.KCaseLogging;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERPrintableString;
import com.eldelor.asn1.kisa.KISAObjectIdentifiers;
import com.eldelor.asn1.korea.HashContent;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import eldelor.jce.provider.x509.X509CertificateObject;
import eldelor.jce.util.JCEUtil;

public class VID {
    public VID() {
        try {
            jbInit();
        }
        catch(Exception e) {
           KCaseLogging.print(e);
        }
    }

    /**
     * PrivateKey 에 포함되어 있는 Attribute 에서 Random Number 를 추출하는 함수.
     *
     * @param eIn 암호화된 Privatekey 데이터를 담고 있는 스트림.
     * @param password 암호.
     * @throws VIDException Random Number 를 추출하지 못했을 경우 예외 발생.
     * @return RandomNumber 를 반환한다.
     */
    public static byte[] getRFromPrivateKey(InputStream eIn, char[] password) throws VIDException,Exception {
      PrivateKeyInfo tempInfo = null;
      byte[] randomNum = null;
      ByteArrayOutputStream oOut = new ByteArrayOutputStream();
      PKCS5.PKCS5DecodeForPrivateKeyInfo(eIn, password, oOut);
      try {
        ASN1Object asnobj = ASN1Object.fromByteArray(oOut.toByteArray());
        oOut.close();

         tempInfo = PrivateKeyInfo.getInstance(asnobj);
      }
      catch(Exception e) {
          KCaseLogging.print(e);
           throw new VIDException("(EldeLor) getRFromPrivateKey's Can not Convert PrivateKeyInfo : " + e.toString());
      }
      ASN1Set attrset = tempInfo.getAttributes();
      if (attrset == null) {
       throw new VIDException("(EldeLor) getRFromPrivateKey's There is not attribute value in the PrivateKeyInfo ");
      }
      Enumeration attEnu = attrset.getObjects();
      while (attEnu.hasMoreElements()) {
         ASN1Encodable e = (ASN1Encodable)attEnu.nextElement();
         Attribute at = Attribute.getInstance(e);

         if (at.getAttrType().equals(KISAObjectIdentifiers.id_randomNum)) {
           ASN1Set attrvalueset = at.getAttrValues();
           DEREncodable deren = attrvalueset.getObjectAt(0);
           randomNum = DERBitString.getInstance(deren).getBytes();
           break;
         }

      }
      if (randomNum != null && randomNum.length == 20) {
          return randomNum;
      }
      else {
          throw new VIDException("(EldeLor) getRFromPrivateKey's  RandomValue is null or wrong invalid size");
      }
    }

    /**
     * 전자서명 인증서에서 VID를 추출하고, 입력데이터로 VID를 생성하여 서로 대조하는 함수.
     *
     * 검증하고자 하는 사용자의 인증서를 담고 있는 signCert.der 파일을 입력 디렉토리에서 검색한다.
     * @param baseDir 입력 디렉토리( signCert.der파일이 저장된 디렉토리)
     * @param UserDN 사용자 DN.
     * @param RandomNum 랜덤수.
     * @param IdentityNum 신원번호.
     * @throws VIDException 신원번호와 랜덤수를 이용하여 VID를 생성하지 못했을 경우 예외발생.
     * @return 인증서에서 VID 를 추출하여 생성한 VID 와 대조하여 같을 경우 True를 다를경우 False 를 리턴한다.
     */
    public static boolean validCertVID(String baseDir, String UserDN, byte[] RandomNum, char[] IdentityNum) throws VIDException, Exception {
        File base = new File(baseDir + "/");
        File certFile = new File(baseDir + "/" + UserDN + "/signCert.der");
        if (!isInside(base, certFile)) {
            throw new VIDException("(EldeLor) validCertVID's UserDN is not a valid directory name : " + UserDN);
        }
        X509Certificate x509;
        try (FileInputStream fIn = new FileInputStream(certFile)) {
            x509 = JCEUtil.getCert(fIn);
        }
        return validCertVID(x509, RandomNum, IdentityNum);
    }

    /**
     * 전자서명 인증서에서 VID를 추출하고, 입력데이터로 VID를 생성하여 서로 대조하는 함수.
     * @param x509 검증하고자 하는 사용자의 인증서에서 VID 값을 포함하고 있는 X509Certificate 인스턴스.
     * @param RandomNum 랜덤수.
     * @param IdentityNum 신원번호.
     * @throws VIDException 신원번호와 랜덤수를 이용하여 VID를 생성하지 못했을 경우 예외발생.
     * @return 인증서에서 VID 를 추출하여 생성한 VID 와 대조하여 같을 경우 True를 다를경우 False 를 리턴한다.
     */
    public static boolean validCertVID(X509Certificate x509, byte[] RandomNum, char[] IdentityNum) throws VIDException,Exception {
        boolean valid = false;
        com.eldelor.asn1.korea.VID certVid = null;
        if(x509 instanceof X509CertificateObject) {
            X509CertificateObject certObj = (X509CertificateObject)x509;
            byte[] attributeValueByte = certObj.getSANSubjectAltName();
            ASN1Object asnobj = attributeValueByte == null ? null : ASN1Object.fromByteArray(attributeValueByte);
            certVid = com.eldelor.asn1.korea.VID.getInstance(asnobj);
            if (certVid == null) {
                throw new VIDException("(EldeLor) validCertVID's can't find VID in SubjectAltname.");
            }


            byte[] computedVID = null;
            HashContent hashContent = new HashContent(new DERPrintableString(new String(IdentityNum).getBytes()), new DERBitString(RandomNum));
            if(certVid.getHashAlg().getAlgorithm().equals(NISTObjectIdentifiers.id_sha256)) {
                MessageDigest md = MessageDigest.getInstance("SHA256","Eldelor");
                byte[] tempVID = md.digest(hashContent.getDEREncoded());
                computedVID = md.digest(tempVID);
            }
            else if(certVid.getHashAlg().getAlgorithm().equals(OIWObjectIdentifiers.idSHA1)) {
                MessageDigest md = MessageDigest.getInstance("SHA1","Eldelor");
                byte[] tempVID = md.digest(hashContent.getDEREncoded());
                computedVID = md.digest(tempVID);
            }

            valid = JCEUtil.isEquals(certVid.getVirtualID().getOctets(), computedVID);

        }else {
            throw new Exception("(EldeLor) validCertVID's can not EldeLor-X509-Type.");
        }
        return valid;
    }

    private void jbInit() throws Exception {
    }

    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

}
