/*
 * Stands in for the certificate issuer the host (playing the device) trusts for the https
 * stand-ins: the captive-portal gateway (PortalServer, at 127.0.0.1) and the hotspot directory
 * (HotspotDirectoryServer, at its host name). One key and self-signed certificate naming both
 * (127.0.0.1 also as localhost: the host's Apache client checks the name it looks the address up
 * under, where a device's checks the request's host), made at first use; the host's default
 * trust store becomes one that holds it, as a device trusts a real hotspot's or server's issuer.
 * It is made once per JVM: the JVM's default TLS context reads its trust store only once.
 */
package standin;

import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.x509.X509V3CertificateGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

final class StandInCertificate {

    private static Certificate certificate;
    private static SSLContext context;

    private StandInCertificate() {
    }

    /** The servers' TLS context, holding the certificate; the host trusts it from now on. */
    static synchronized SSLContext serverContext() throws IOException {
        if (context == null) {
            try {
                context = makeSslContext();
            } catch (GeneralSecurityException e) {
                throw new IOException("cannot make the stand-ins' certificate", e);
            }
        }
        return context;
    }

    private static KeyStore trustStore() throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        store.setCertificateEntry("standin-gateway", certificate);
        return store;
    }

    /**
     * The host plays the device, and a device trusts the issuer of a hotspot's login certificate:
     * the host's default trust store becomes one that holds this certificate.
     */
    private static void trustOnHost() throws GeneralSecurityException, IOException {
        File file = File.createTempFile("standin-gateway", ".trust");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trustStore().store(out, "standin".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
    }

    private static SSLContext makeSslContext() throws GeneralSecurityException, IOException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Principal name = new X500Principal("CN=127.0.0.1, O=Stand-in Hotspot");
        X509V3CertificateGenerator certificates = new X509V3CertificateGenerator();
        certificates.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        certificates.setIssuerDN(name);
        certificates.setSubjectDN(name);
        certificates.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        certificates.setNotAfter(new Date(System.currentTimeMillis() + 365L * 86400000L));
        certificates.setPublicKey(keys.getPublic());
        certificates.setSignatureAlgorithm("SHA256WithRSA");
        certificates.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                new GeneralName(GeneralName.iPAddress, "127.0.0.1"),
                new GeneralName(GeneralName.dNSName, "localhost"),
                new GeneralName(GeneralName.dNSName, HotspotDirectoryServer.HOST) }));
        X509Certificate generated = certificates.generate(keys.getPrivate());
        certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(generated.getEncoded()));
        char[] password = "standin".toCharArray();
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        store.setKeyEntry("gateway", keys.getPrivate(), password, new Certificate[] { certificate });
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        // the servers ask no client certificate; they trust only themselves, and leave the host's
        // default trust untouched
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trustStore());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        trustOnHost();
        return context;
    }
}
