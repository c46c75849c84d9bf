/*
 * Checks DpmApi's NSRM levels, TCM, NSRM policy files and NSRM triggers against an in-memory
 * DpmService. setUp registers that service as "dpmservice" after marking the application a system
 * app. Policy files go into a TemporaryFolder that JUnit removes after each test. Results are
 * judged only by what DpmApi returns or throws. Tests that need other states hide or replace the
 * registration, or switch NSRM off through persist.dpm.feature.
 */
package com.cysara.dpmapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemProperties;

import com.cysara.dpm.DpmService;
import com.cysara.dpm.IDpmService;
import com.cysara.dpmapi.DpmApi.DpmNsrmTrigger;
import com.cysara.dpmapi.DpmApi.DpmNsrmTriggerType;
import com.cysara.dpmapi.DpmApi.NSRMFeatureGetType;
import com.cysara.dpmapi.DpmApi.NSRMFeatureSetType;
import com.cysara.dpmapi.DpmApi.TCMFeatureType;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class DpmApiTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Context mContext;
    private DpmApi mApi;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mContext.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        DpmService.start();
        mApi = new DpmApi(mContext);
    }

    /**
     * Writes one line plus a newline into a fresh file and returns its path. DpmService reads only
     * that first line, as the packed version.
     */
    private String policyFile(String firstLine) throws Exception {
        File file = mFolder.newFile();
        Files.writeString(file.toPath(), firstLine + "\n");
        return file.getPath();
    }

    @Test
    public void openWithoutContextOrService() throws Exception {
        assertThrows(DpmApiInvalidArgumentException.class, () -> new DpmApi(null));

        // With the service registered but unavailable, DpmApi still constructs, and getNsrmTrigger
        // gives null instead of throwing.
        ShadowServiceManager.setServiceAvailability("dpmservice", false);
        DpmApi api = new DpmApi(mContext);
        assertNull(api.getNsrmTrigger("tag", DpmNsrmTriggerType.DPM_VENDOR_TRIGGER));
    }

    @Test
    public void nsrmLevelAnswersEachQuery() throws Exception {
        // The levels nest. The write level also answers true to the plain DNS query, the DNS level
        // answers only that query, and OFF answers neither. DpmService keeps all of this as one
        // int.
        mApi.setNSRMEnabled(NSRMFeatureSetType.SYNC_CONNECT_DNS_WRITE);
        assertTrue(mApi.getNSRMEnabled(NSRMFeatureGetType.SYNC_CONNECT_DNS));
        assertTrue(mApi.getNSRMEnabled(NSRMFeatureGetType.SYNC_CONNECT_DNS_WRITE));

        mApi.setNSRMEnabled(NSRMFeatureSetType.SYNC_CONNECT_DNS);
        assertTrue(mApi.getNSRMEnabled(NSRMFeatureGetType.SYNC_CONNECT_DNS));
        assertFalse(mApi.getNSRMEnabled(NSRMFeatureGetType.SYNC_CONNECT_DNS_WRITE));

        mApi.setNSRMEnabled(NSRMFeatureSetType.OFF);
        assertFalse(mApi.getNSRMEnabled(NSRMFeatureGetType.SYNC_CONNECT_DNS));
        assertFalse(mApi.getNSRMEnabled(NSRMFeatureGetType.SYNC_CONNECT_DNS_WRITE));
    }

    @Test
    public void tcmSetIsReadBack() throws Exception {
        mApi.setTCMFeature(TCMFeatureType.ON);
        assertEquals(TCMFeatureType.ON, mApi.getTCMFeatureEnabled());
        mApi.setTCMFeature(TCMFeatureType.OFF);
        assertEquals(TCMFeatureType.OFF, mApi.getTCMFeatureEnabled());
    }

    @Test
    public void policyFileSetsItsVersion() throws Exception {
        // Before any policy is loaded, DpmService answers its invalid-version code. The test
        // expects that code as DpmApiFeatureUnsupportedException.
        assertThrows(DpmApiFeatureUnsupportedException.class,
                () -> mApi.getPolicyVersion(DpmApi.POLICY_TYPE_NSRM));

        mApi.updatePolicy(DpmApi.POLICY_TYPE_NSRM, policyFile("203"));
        // The expected strings read the packed value as major*100+minor: 203 is 2 and 3, and 1005
        // is 10 and 5, printed as 10.5.
        assertEquals("2.3", mApi.getPolicyVersion(DpmApi.POLICY_TYPE_NSRM));
        mApi.updatePolicy(DpmApi.POLICY_TYPE_NSRM, policyFile("1005"));
        assertEquals("10.5", mApi.getPolicyVersion(DpmApi.POLICY_TYPE_NSRM));

        String missing = new File(mFolder.getRoot(), "missing").getPath();
        // A missing file makes DpmService answer its path-access-denied code, which is expected as
        // an invalid argument.
        assertThrows(DpmApiInvalidArgumentException.class,
                () -> mApi.updatePolicy(DpmApi.POLICY_TYPE_NSRM, missing));
    }

    @Test
    public void triggerIsEnabledDisabledAndDeleted() throws Throwable {
        DpmNsrmTrigger trigger = mApi.getNsrmTrigger("tag", DpmNsrmTriggerType.DPM_VENDOR_TRIGGER);
        assertTrue(trigger.enable());
        assertTrue(trigger.getStatus());
        assertTrue(trigger.disable());
        assertFalse(trigger.getStatus());

        // Calling finalize() directly leaves the trigger unknown to the service, so enable() is
        // then refused as an invalid argument. finalize is declared to throw Throwable, hence this
        // test's throws clause.
        trigger.finalize();
        assertThrows(DpmApiInvalidArgumentException.class, () -> trigger.enable());

        // A null tag is accepted too, and the trigger still enables.
        DpmNsrmTrigger uidTrigger = mApi.getNsrmTrigger(null,
                DpmNsrmTriggerType.DPM_VENDOR_TRIGGER);
        assertTrue(uidTrigger.enable());
        assertTrue(uidTrigger.getStatus());
    }

    @Test
    public void onlySystemOrUpdatedSystemAppsMayCall() throws Exception {
        DpmApi noContext = new DpmApi();
        assertThrows(DpmApiSecurityException.class,
                () -> noContext.getNSRMEnabled(NSRMFeatureGetType.SYNC_CONNECT_DNS));

        // The caller check reads the Context's flags on each call, so clearing FLAG_SYSTEM after
        // mApi was built takes effect at once.
        mContext.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_SYSTEM;
        assertThrows(DpmApiSecurityException.class, () -> mApi.getTCMFeatureEnabled());
        assertThrows(DpmApiSecurityException.class,
                () -> mApi.setNSRMEnabled(NSRMFeatureSetType.OFF));

        // FLAG_UPDATED_SYSTEM_APP alone lets calls through again.
        mContext.getApplicationInfo().flags |= ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        assertEquals(TCMFeatureType.OFF, mApi.getTCMFeatureEnabled());
    }

    @Test
    public void nsrmOffInPropertyGatesOnlyNsrm() throws Exception {
        DpmNsrmTrigger trigger = mApi.getNsrmTrigger("tag", DpmNsrmTriggerType.DPM_VENDOR_TRIGGER);
        // Under "8", only NSRM calls are refused, and TCM keeps working below.
        SystemProperties.set("persist.dpm.feature", "8");

        assertThrows(DpmApiFeatureUnsupportedException.class,
                () -> mApi.setNSRMEnabled(NSRMFeatureSetType.OFF));
        assertThrows(DpmApiFeatureUnsupportedException.class,
                () -> mApi.getNSRMEnabled(NSRMFeatureGetType.SYNC_CONNECT_DNS));
        assertThrows(DpmApiFeatureUnsupportedException.class,
                () -> mApi.getNsrmTrigger("tag", DpmNsrmTriggerType.DPM_VENDOR_TRIGGER));
        // The trigger was made before the property changed, yet its enable() is refused too. So
        // the feature check runs per call, on triggers as on DpmApi.
        assertThrows(DpmApiFeatureUnsupportedException.class, () -> trigger.enable());
        assertThrows(DpmApiFeatureUnsupportedException.class,
                () -> mApi.updatePolicy(DpmApi.POLICY_TYPE_NSRM, policyFile("203")));

        mApi.setTCMFeature(TCMFeatureType.ON);
        assertEquals(TCMFeatureType.ON, mApi.getTCMFeatureEnabled());
        // A policy type other than POLICY_TYPE_NSRM is not stopped by the NSRM setting. DpmService
        // answers it with its invalid-arguments code, which is expected as
        // DpmApiInvalidArgumentException.
        assertThrows(DpmApiInvalidArgumentException.class,
                () -> mApi.updatePolicy(2, policyFile("203")));
    }

    @Test
    public void serviceErrorBecomesItsException() throws Exception {
        // Replaces the setUp service. Its -2 NSRM answer is expected to surface as
        // DpmApiBusyException.
        DpmService busy = new DpmService() {
            @Override
            public int getNSRMEnabled() {
                return -2;
            }
        };
        ShadowServiceManager.addBinderService("dpmservice", IDpmService.class, busy);
        DpmApi api = new DpmApi(mContext);
        assertThrows(DpmApiBusyException.class,
                () -> api.getNSRMEnabled(NSRMFeatureGetType.SYNC_CONNECT_DNS));
    }
}
