/*
 * Checks DpmApi against an in-memory DpmService. setUp registers that service as "dpmservice"
 * after marking the Robolectric application a system app. Results come from what DpmApi returns or
 * throws, and FD-config writes are read straight from the service's per-slot arrays. Tests that
 * need another service state hide or replace that registration themselves.
 */
package com.cysara.dpmapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemProperties;

import com.cysara.dpm.DpmService;
import com.cysara.dpm.IDpmService;
import com.cysara.dpmapi.DpmApi.TCMFeatureType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class DpmApiTest {
    private Context mContext;
    private DpmService mService;
    private DpmApi mApi;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mContext.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        mService = DpmService.start();
        mApi = new DpmApi(mContext);
    }

    @Test
    public void openWithoutContextOrService() throws Exception {
        assertThrows(DpmApiInvalidArgumentException.class, () -> new DpmApi(null));

        // The service stays registered but is unavailable, and DpmApi still constructs. Only its
        // calls show the loss: the getter throws, and the XSlot update answers false.
        ShadowServiceManager.setServiceAvailability("dpmservice", false);
        DpmApi api = new DpmApi(mContext);
        assertThrows(DpmApiException.class, () -> api.getTCMFeatureEnabled());
        assertFalse(api.updateFdConfigParamsXSlot(0, 1, 2, 3, 4));
    }

    @Test
    public void tcmSetIsReadBack() throws Exception {
        mApi.setTCMFeature(TCMFeatureType.ON);
        assertEquals(TCMFeatureType.ON, mApi.getTCMFeatureEnabled());
        mApi.setTCMFeature(TCMFeatureType.OFF);
        assertEquals(TCMFeatureType.OFF, mApi.getTCMFeatureEnabled());
    }

    @Test
    public void updateFdConfigParamsReachesBothSlots() throws Exception {
        mApi.updateFdConfigParams(10, 20, 30, 40);
        assertArrayEquals(new int[] { 10, 20, 30, 40 }, mService.getFdConfigParams(0));
        assertArrayEquals(new int[] { 10, 20, 30, 40 }, mService.getFdConfigParams(1));
    }

    @Test
    public void updateFdConfigParamsXSlotReachesItsSlot() throws Exception {
        // Slot 0 left at zeros shows that only the named slot is written. A tethering time of 3600
        // passes here, while 3601 is refused in the next test.
        assertTrue(mApi.updateFdConfigParamsXSlot(1, 5, 6, 7, 3600));
        assertArrayEquals(new int[] { 5, 6, 7, 3600 }, mService.getFdConfigParams(1));
        assertArrayEquals(new int[] { 0, 0, 0, 0 }, mService.getFdConfigParams(0));
    }

    @Test
    public void updateFdConfigParamsXSlotRejectsOutOfRange() throws Exception {
        // DpmService stores whatever it is given for slots 0 and 1. The zeros left afterwards
        // therefore show that DpmApi itself refuses a slot outside 0..1, a negative delay and a
        // tethering time of 3601.
        assertFalse(mApi.updateFdConfigParamsXSlot(2, 5, 6, 7, 8));
        assertFalse(mApi.updateFdConfigParamsXSlot(-1, 5, 6, 7, 8));
        assertFalse(mApi.updateFdConfigParamsXSlot(0, -1, 6, 7, 8));
        assertFalse(mApi.updateFdConfigParamsXSlot(0, 5, 6, 7, 3601));
        assertArrayEquals(new int[] { 0, 0, 0, 0 }, mService.getFdConfigParams(0));
        assertArrayEquals(new int[] { 0, 0, 0, 0 }, mService.getFdConfigParams(1));
    }

    @Test
    public void onlySystemOrUpdatedSystemAppsMayCall() throws Exception {
        // Without a Context there is no caller to check, so the call is refused as a security
        // error.
        DpmApi noContext = new DpmApi();
        assertThrows(DpmApiSecurityException.class, () -> noContext.getTCMFeatureEnabled());

        // The flags change after mApi was built, yet the calls are refused. So the caller check
        // reads the Context's flags on each call.
        mContext.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_SYSTEM;
        assertThrows(DpmApiSecurityException.class, () -> mApi.getTCMFeatureEnabled());
        assertThrows(DpmApiSecurityException.class, () -> mApi.updateFdConfigParams(1, 2, 3, 4));

        // FLAG_UPDATED_SYSTEM_APP alone lets calls through. OFF is what the fresh service starts
        // with.
        mContext.getApplicationInfo().flags |= ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        assertEquals(TCMFeatureType.OFF, mApi.getTCMFeatureEnabled());
    }

    @Test
    public void eachFeatureFollowsItsPropertyBit() throws Exception {
        // Under "8", the FD-config calls are refused as unsupported while TCM still works; under
        // "1" it is the reverse. The other tests leave the property unset, and every feature works
        // there.
        SystemProperties.set("persist.vendor.dpm.feature", "8");
        assertThrows(DpmApiFeatureUnsupportedException.class,
                () -> mApi.updateFdConfigParams(1, 2, 3, 4));
        assertThrows(DpmApiFeatureUnsupportedException.class,
                () -> mApi.updateFdConfigParamsXSlot(0, 1, 2, 3, 4));
        mApi.setTCMFeature(TCMFeatureType.ON);
        assertEquals(TCMFeatureType.ON, mApi.getTCMFeatureEnabled());

        SystemProperties.set("persist.vendor.dpm.feature", "1");
        assertThrows(DpmApiFeatureUnsupportedException.class,
                () -> mApi.setTCMFeature(TCMFeatureType.OFF));
        assertThrows(DpmApiFeatureUnsupportedException.class, () -> mApi.getTCMFeatureEnabled());
        assertTrue(mApi.updateFdConfigParamsXSlot(0, 1, 2, 3, 4));
    }

    @Test
    public void serviceErrorBecomesItsException() throws Exception {
        // Replaces the setUp service under the same name. Its -2 answer is expected to surface as
        // DpmApiBusyException.
        DpmService busy = new DpmService() {
            @Override
            public int getTCMFeatureEnabled() {
                return -2;
            }
        };
        ShadowServiceManager.addBinderService("dpmservice", IDpmService.class, busy);
        DpmApi api = new DpmApi(mContext);
        assertThrows(DpmApiBusyException.class, () -> api.getTCMFeatureEnabled());
    }
}
