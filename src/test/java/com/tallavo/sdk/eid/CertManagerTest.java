/*
 * Two Robolectric tests of the licence side. In the first, activation against LicenceServerStub is
 * expected to fail with errorRequestFailed after sending a certificate request, to leave no
 * certificate file, and to leave authorize returning 1. In the second, DeviceInfoCollector's
 * fingerprint must be 64 uppercase hex characters, equal across collectors, and different once a
 * device id becomes readable.
 */
package com.tallavo.sdk.eid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.veltefen.host.LicenceServerStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CertManagerTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void createStorage() {
        // a device has this folder; CryptoUtils.getStorageDir makes only its last part
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
    }

    @Test
    public void activationIsRefusedAndLeavesNoCertificate() throws Exception {
        // The stub takes port 80, and the finally block stops it so the port is free again even
        // when an assertion fails.
        LicenceServerStub licence = new LicenceServerStub(80);
        try {
            DeviceInfoCollector collector = new DeviceInfoCollector();
            collector.init(context);
            CertManager manager = CertManager.getInstance();
            manager.init(context);
            int result = manager.activate("user@example.com", "LICENSE-0001", collector.getDeviceFingerprint());
            assertEquals(CertModels.ResultCode.errorRequestFailed, result);
            // The stub's first recorded path is the certificate request, so the request was sent
            // even though activation reports failure.
            assertEquals("/eidcore/api/IDinfo/certRequest", licence.paths().get(0));
            // A refused activation must not write the certificate file into the storage directory.
            assertFalse(new File(CryptoUtils.getStorageDir(), ".eidcore_cert").exists());
            // With no certificate stored, authorize is still expected to return 1.
            assertEquals(1, manager.authorize("app-1"));
        } finally {
            licence.stop();
        }
    }

    @Test
    public void fingerprintIsStableAndFollowsTheDeviceId() {
        DeviceInfoCollector first = new DeviceInfoCollector();
        first.init(context);
        String fingerprint = first.getDeviceFingerprint();
        // The pattern demands exactly 64 uppercase hex digits (32 bytes); the message argument
        // prints the fingerprint when the match fails.
        assertTrue(fingerprint, fingerprint.matches("[0-9A-F]{64}"));
        DeviceInfoCollector second = new DeviceInfoCollector();
        second.init(context);
        // A fresh collector must give the same value, so nothing random per instance may go into
        // the fingerprint.
        assertEquals(fingerprint, second.getDeviceFingerprint());

        // Once READ_PHONE_STATE is granted and a device id is set, the same collector must give a
        // new value, so the fingerprint is computed on each call rather than fixed at init.
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
        assertNotEquals(fingerprint, second.getDeviceFingerprint());
    }
}
