/*
 * Prints, rather than asserts, a run through DpmApi's NSRM, TCM, policy and trigger calls against
 * an in-memory DpmService registered by start(). It first marks the application a system app. Each
 * print reads back right after the call it reports, so the output shows the state each step
 * leaves.
 */
package com.cysara.dpmapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.cysara.dpm.DpmService;
import com.cysara.dpmapi.DpmApi.DpmNsrmTrigger;
import com.cysara.dpmapi.DpmApi.NSRMFeatureGetType;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example of 002_dpmapi: a system app opens DpmApi on the dpm service stand-in and calls each
 * operation. Run with: mvn -B test -pl 002_dpmapi -am -Dtest=DpmApiExample
 */
@RunWith(RobolectricTestRunner.class)
public class DpmApiExample {
    @Test
    public void run() throws Exception {
        DpmService.start();
        Context context = RuntimeEnvironment.getApplication();
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        DpmApi api = new DpmApi(context);

        // SYNC_CONNECT_DNS turns on only the plain DNS query, so this prints true, then false.
        api.setNSRMEnabled(DpmApi.NSRMFeatureSetType.SYNC_CONNECT_DNS);
        System.out.println("NSRM set SYNC_CONNECT_DNS: SYNC_CONNECT_DNS "
                + api.getNSRMEnabled(NSRMFeatureGetType.SYNC_CONNECT_DNS)
                + ", SYNC_CONNECT_DNS_WRITE "
                + api.getNSRMEnabled(NSRMFeatureGetType.SYNC_CONNECT_DNS_WRITE));

        api.setTCMFeature(DpmApi.TCMFeatureType.ON);
        System.out.println("TCM set ON, read back: " + api.getTCMFeatureEnabled());

        // The file's first line is the version packed as major*100+minor, so 203 prints as 2.3.
        // deleteOnExit removes the file when the JVM ends.
        File policy = File.createTempFile("nsrm-policy", ".txt");
        policy.deleteOnExit();
        Files.writeString(policy.toPath(), "203\n");
        api.updatePolicy(DpmApi.POLICY_TYPE_NSRM, policy.getPath());
        System.out.println("Policy file loaded, version: "
                + api.getPolicyVersion(DpmApi.POLICY_TYPE_NSRM));

        DpmNsrmTrigger trigger = api.getNsrmTrigger("example",
                DpmApi.DpmNsrmTriggerType.DPM_VENDOR_TRIGGER);
        // In each concatenation, enable() or disable() runs before getStatus(), so the status
        // prints true, then false.
        System.out.println("Trigger got; enable: " + trigger.enable() + ", status: "
                + trigger.getStatus());
        System.out.println("Trigger disable: " + trigger.disable() + ", status: "
                + trigger.getStatus());
    }
}
