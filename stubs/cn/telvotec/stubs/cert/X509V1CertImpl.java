// Stand-in for the host's javax.security.cert.X509Certificate implementation (Android ships one;
// JDK 17 names it through the security property "cert.provider.x509v1" but no longer has it). It
// wraps the java.security.cert parse of the same bytes. Set the property to this class before the
// first use and put it on the boot class path (the JDK loads it from there): see pom.xml.
package cn.telvotec.stubs.cert;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.Date;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

public class X509V1CertImpl extends X509Certificate {
    private final java.security.cert.X509Certificate cert;

    public X509V1CertImpl(byte[] encoded) throws CertificateException {
        try {
            cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded));
        } catch (java.security.cert.CertificateException e) {
            throw new CertificateException(e.getMessage());
        }
    }

    @Override
    public void checkValidity() {
        throw new UnsupportedOperationException("not called by the SDK");
    }

    @Override
    public void checkValidity(Date date) {
        throw new UnsupportedOperationException("not called by the SDK");
    }

    /** Zero-based, as the javax type counts: 2 for a v3 certificate. */
    @Override
    public int getVersion() {
        return cert.getVersion() - 1;
    }

    @Override
    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    @Override
    public Principal getIssuerDN() {
        return cert.getIssuerX500Principal();
    }

    @Override
    public Principal getSubjectDN() {
        return cert.getSubjectX500Principal();
    }

    @Override
    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    @Override
    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    @Override
    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return cert.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return cert.getSigAlgParams();
    }

    @Override
    public byte[] getEncoded() {
        throw new UnsupportedOperationException("not called by the SDK");
    }

    @Override
    public void verify(PublicKey key) {
        throw new UnsupportedOperationException("not called by the SDK");
    }

    @Override
    public void verify(PublicKey key, String provider) {
        throw new UnsupportedOperationException("not called by the SDK");
    }

    @Override
    public PublicKey getPublicKey() {
        throw new UnsupportedOperationException("not called by the SDK");
    }

    @Override
    public String toString() {
        return cert.toString();
    }
}
