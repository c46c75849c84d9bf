/*
 * Prints, rather than asserts, what DpmApi's TCM and FD-config calls do against an in-memory
 * DpmService registered by start(). The FD values are read back from that service object.
 */
package com.cysara.dpmapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.cysara.dpm.DpmService;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example of 001_dpmapi: a system app opens DpmApi on the dpm service stand-in and calls each
 * operation. Run with: mvn -B test -pl 001_dpmapi -am -Dtest=DpmApiExample
 */
@RunWith(RobolectricTestRunner.class)
public class DpmApiExample {
    @Test
    public void run() throws Exception {
        DpmService service = DpmService.start();
        Context context = RuntimeEnvironment.getApplication();
        // Without this flag, DpmApi calls throw DpmApiSecurityException, as DpmApiTest shows.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        DpmApi api = new DpmApi(context);

        api.setTCMFeature(DpmApi.TCMFeatureType.ON);
        System.out.println("TCM set ON, read back: " + api.getTCMFeatureEnabled());

        api.updateFdConfigParams(10, 20, 30, 40);
        System.out.println("updateFdConfigParams(10, 20, 30, 40): service holds slot 0 "
                + Arrays.toString(service.getFdConfigParams(0)) + ", slot 1 "
                + Arrays.toString(service.getFdConfigParams(1)));

        // The concatenation runs left to right, so the XSlot call happens before slot 1 is read,
        // and the slot prints as [5, 6, 7, 8]. Slot 2 then answers false.
        System.out.println("updateFdConfigParamsXSlot(1, 5, 6, 7, 8): "
                + api.updateFdConfigParamsXSlot(1, 5, 6, 7, 8) + ", service holds slot 1 "
                + Arrays.toString(service.getFdConfigParams(1)));
        System.out.println("updateFdConfigParamsXSlot(2, 5, 6, 7, 8): "
                + api.updateFdConfigParamsXSlot(2, 5, 6, 7, 8));
    }
}
