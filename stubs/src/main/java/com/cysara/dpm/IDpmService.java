/*
 * Stand-in for the binder interface in the device's com.cysara.dpmframework.jar: the methods that
 * DpmApi looks up by reflection, each answering an int. Client and service share one process here,
 * so Stub has no Parcel code.
 */
package com.cysara.dpm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IDpmService extends IInterface {
    int setTCMFeature(int value);

    int getTCMFeatureEnabled();

    int updateFdConfigParams(int delayTime, int screenOnTime, int screenOffTime,
            int tetheringTime);

    int updateFdConfigParamsXSlot(int slotId, int delayTime, int screenOnTime, int screenOffTime,
            int tetheringTime);

    int setNSRMEnabled(int value);

    int getNSRMEnabled();

    int updatePolicy(int policyType, String filepath);

    int getPolicyVersion(int policyType);

    int createTrigger(String tag, int triggerType, IBinder binder);

    int deleteTrigger(int triggerType, int id);

    int enable(int triggerType, int id);

    int disable(int triggerType, int id);

    int getStatus(int triggerType);

    abstract class Stub extends Binder implements IDpmService {
        private static final String DESCRIPTOR = "com.cysara.dpm.IDpmService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Here a null binder throws and a remote one gives null, whereas a generated AIDL
         * asInterface returns null and wraps a remote binder in a Proxy.
         */
        public static IDpmService asInterface(IBinder binder) {
            return (IDpmService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
