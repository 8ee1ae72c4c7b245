/*
 * Checks how a CA certificate from the profile bundle is handled. Provisioning must register it in
 * cert_reg.db and announce CERTIFICATE_INSTALL_PENDING. A registration row holding bytes that do
 * not parse must not make CertificateManager ask for an install. Both tests set up MainActivity
 * and the test servers in try-with-resources, so the servers close even when an assertion fails.
 * selfSignedCa builds a fresh RSA root certificate for each test.
 */
package com.sollevel.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvalix.spotla.MainActivity;
import com.sollevel.activation.ProvisionManager.ProvisionState;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.receivers.EventReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.x509.X509V1CertificateGenerator;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.security.auth.x500.X500Principal;

import standin.ProvisioningServer.Kind;
import standin.StandIns;
import testing.Activation;
import testing.Wait;

/**
 * CA cert store: a CA certificate carried in the profile bundle is registered by provisioning for
 * installation (stored in cert_reg.db under a generated uname) and announced as pending install.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateStoreTest {

    @Test
    public void bundleCaCertificateIsQueuedForInstall() throws Exception {
        // The CN "Fixture Root CA" is what the registered issued_to and uname are checked against
        // below.
        X509Certificate ca = selfSignedCa("CN=Fixture Root CA, O=Fixture");
        try (StandIns standIns = StandIns.start()) {
            Robolectric.buildActivity(MainActivity.class).setup();
            Context context = Activation.context();
            // The DER bytes are placed in the profile under Custom/, the path provisioning reads
            // the certificate from.
            Activation.install(standIns).put(Kind.Profile, "Custom/FixtureRootCA.cer", ca.getEncoded());
            List<ProvisionState> states = new CopyOnWriteArrayList<>();
            // Subscribed before provisioning starts so no state event is missed.
            EventCenter.getInstance().subscribe(OMProvisionEvent.class, new EventReceiver<OMProvisionEvent>() {
                @Override
                public void onEvent(OMProvisionEvent event) {
                    states.add(event.getOperationState());
                }
            });
            Activation.provisionByPin(standIns);

            // The collected states are the failure message, so a failed wait shows which states
            // were seen.
            assertTrue(states.toString(), Wait.until(5000,
                    () -> states.contains(ProvisionState.CERTIFICATE_INSTALL_PENDING)));
            assertTrue(CertificateManager.needToInstallCerts());
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("cert_reg.db").getPath(),
                    null, SQLiteDatabase.OPEN_READONLY);
                 Cursor row = db.rawQuery("select issued_to, uname, cert from om_registration_table", null)) {
                // Exactly one row: the single bundled certificate was registered once.
                assertEquals(1, row.getCount());
                assertTrue(row.moveToFirst());
                assertTrue(row.getString(0), row.getString(0).contains("CN=Fixture Root CA"));
                // The uname is the subject CN with the suffix _i1.
                assertEquals("Fixture Root CA_i1", row.getString(1));
                // The stored blob is the certificate's exact DER encoding.
                assertArrayEquals(ca.getEncoded(), row.getBlob(2));
            }
        }
    }

    @Test
    public void unreadableRegisteredCertificateIsSkipped() throws Exception {
        X509Certificate ca = selfSignedCa("CN=Fixture Root CA, O=Fixture");
        try (StandIns standIns = StandIns.start()) {
            Robolectric.buildActivity(MainActivity.class).setup();
            Context context = Activation.context();
            // Built before the raw insert, which relies on om_registration_table existing by then.
            new CertificateManager(context);
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("cert_reg.db").getPath(),
                    null, SQLiteDatabase.OPEN_READWRITE)) {
                // Only the first 64 bytes of the DER encoding are stored, so the cert column
                // cannot be parsed as a certificate.
                db.execSQL("insert into om_registration_table (issued_by, issued_to, uname, cert) values (?, ?, ?, ?)",
                        new Object[] {"CN=Fixture Root CA", "CN=Fixture Root CA", "Fixture Root CA_i1",
                                Arrays.copyOf(ca.getEncoded(), 64)});
            }

            // A new manager reads the registrations again; the truncated row must not count as a
            // certificate to install.
            new CertificateManager(context);
            assertFalse(CertificateManager.needToInstallCerts());
        }
    }

    private static X509Certificate selfSignedCa(String name) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA, with the private key signing the certificate itself, so issuer and subject
        // are the same name.
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X509V1CertificateGenerator certificate = new X509V1CertificateGenerator();
        // The current time in milliseconds as serial, so each call gets a different serial.
        certificate.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        certificate.setIssuerDN(new X500Principal(name));
        certificate.setSubjectDN(new X500Principal(name));
        // Valid from one hour back (3600 * 1000 = 3,600,000 ms), which leaves room for clock skew
        // at the start.
        certificate.setNotBefore(new Date(System.currentTimeMillis() - 3600 * 1000L));
        // One year ahead: 365 * 24 * 3600 = 31,536,000 fits in an int, and the final 1000L makes
        // the product 31,536,000,000 ms a long.
        certificate.setNotAfter(new Date(System.currentTimeMillis() + 365 * 24 * 3600 * 1000L));
        certificate.setPublicKey(keys.getPublic());
        certificate.setSignatureAlgorithm("SHA256withRSA");
        return certificate.generate(keys.getPrivate());
    }
}
