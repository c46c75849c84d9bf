/*
 * Stand-in for the device's dpm system service. It keeps its state in memory and answers with the
 * codes that DpmApi maps: 1000 for success, the negative DPM_RET_* values for errors.
 */
package com.cysara.dpm;

import android.os.IBinder;

import org.robolectric.shadows.ShadowServiceManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps feature levels, per-slot times, a policy version and triggers in fields that the binder
 * methods set and read back. createTrigger accepts only the vendor type and ignores its tag and
 * binder. It hands out ids that count up from 1. deleteTrigger, enable and disable find a trigger
 * by id alone and ignore the type argument, while getStatus matches on type. updateFdConfigParams
 * writes slots 0 and 1 and returns slot 1's result. updatePolicy stores the integer parsed from
 * the policy file's first line.
 */
public class DpmService extends IDpmService.Stub {
    private static final int DPM_RET_SUCCESS = 1000;
    private static final int DPM_RET_INVALID_ARGS = -3;
    private static final int DPM_RET_PATH_ACCESS_DENIED = -6;
    private static final int DPM_RET_INVALID_VERSION = -8;
    private static final int DPM_RET_INVALID_TRIGGER_TYPE = -9;
    private static final int DPM_FEATURE_OFF = 1;
    private static final int POLICY_TYPE_NSRM = 1;
    private static final int DPM_VENDOR_TRIGGER = 1;

    private int mTCMFeature = DPM_FEATURE_OFF;
    private int mNSRMLevel = DPM_FEATURE_OFF;
    // Per slot: delay, screen-on, screen-off and tethering times.
    private final int[][] mFdConfigParams = new int[2][4];
    private Integer mPolicyVersion = null;
    // Trigger id to its type; a trigger in mEnabledTriggers is enabled.
    private final Map<Integer, Integer> mTriggers = new HashMap<>();
    private final Set<Integer> mEnabledTriggers = new HashSet<>();
    private int mLastTriggerId = 0;

    /**
     * Registers a new DpmService as "dpmservice", where ServiceManager.getService finds it.
     */
    public static DpmService start() {
        DpmService service = new DpmService();
        ShadowServiceManager.addBinderService("dpmservice", IDpmService.class, service);
        return service;
    }

    /**
     * The delay, screen-on, screen-off and tethering times kept for the slot.
     */
    public int[] getFdConfigParams(int slotId) {
        return mFdConfigParams[slotId].clone();
    }

    @Override
    public int setTCMFeature(int value) {
        mTCMFeature = value;
        return DPM_RET_SUCCESS;
    }

    @Override
    public int getTCMFeatureEnabled() {
        return mTCMFeature;
    }

    @Override
    public int updateFdConfigParams(int delayTime, int screenOnTime, int screenOffTime,
            int tetheringTime) {
        updateFdConfigParamsXSlot(0, delayTime, screenOnTime, screenOffTime, tetheringTime);
        return updateFdConfigParamsXSlot(1, delayTime, screenOnTime, screenOffTime,
                tetheringTime);
    }

    @Override
    public int updateFdConfigParamsXSlot(int slotId, int delayTime, int screenOnTime,
            int screenOffTime, int tetheringTime) {
        mFdConfigParams[slotId] = new int[] { delayTime, screenOnTime, screenOffTime,
                tetheringTime };
        return DPM_RET_SUCCESS;
    }

    @Override
    public int setNSRMEnabled(int value) {
        mNSRMLevel = value;
        return DPM_RET_SUCCESS;
    }

    @Override
    public int getNSRMEnabled() {
        return mNSRMLevel;
    }

    /**
     * The policy file's first line is its version, packed as major*100+minor.
     */
    @Override
    public int updatePolicy(int policyType, String filepath) {
        if (policyType != POLICY_TYPE_NSRM) {
            return DPM_RET_INVALID_ARGS;
        }
        String firstLine;
        try (BufferedReader reader = new BufferedReader(new FileReader(filepath))) {
            firstLine = reader.readLine();
        } catch (IOException e) {
            return DPM_RET_PATH_ACCESS_DENIED;
        }
        try {
            mPolicyVersion = Integer.parseInt(firstLine);
        } catch (NumberFormatException e) {
            return DPM_RET_INVALID_VERSION;
        }
        return DPM_RET_SUCCESS;
    }

    @Override
    public int getPolicyVersion(int policyType) {
        if (policyType != POLICY_TYPE_NSRM) {
            return DPM_RET_INVALID_ARGS;
        }
        return mPolicyVersion == null ? DPM_RET_INVALID_VERSION : mPolicyVersion;
    }

    @Override
    public int createTrigger(String tag, int triggerType, IBinder binder) {
        if (triggerType != DPM_VENDOR_TRIGGER) {
            return DPM_RET_INVALID_TRIGGER_TYPE;
        }
        mLastTriggerId++;
        mTriggers.put(mLastTriggerId, triggerType);
        return mLastTriggerId;
    }

    @Override
    public int deleteTrigger(int triggerType, int id) {
        if (mTriggers.remove(id) == null) {
            return DPM_RET_INVALID_ARGS;
        }
        mEnabledTriggers.remove(id);
        return DPM_RET_SUCCESS;
    }

    @Override
    public int enable(int triggerType, int id) {
        return setTriggerEnabled(id, true);
    }

    @Override
    public int disable(int triggerType, int id) {
        return setTriggerEnabled(id, false);
    }

    /**
     * 1 while a trigger of this type is enabled, else 0.
     */
    @Override
    public int getStatus(int triggerType) {
        for (Map.Entry<Integer, Integer> trigger : mTriggers.entrySet()) {
            if (trigger.getValue() == triggerType && mEnabledTriggers.contains(trigger.getKey())) {
                return 1;
            }
        }
        return 0;
    }

    private int setTriggerEnabled(int id, boolean enabled) {
        if (!mTriggers.containsKey(id)) {
            return DPM_RET_INVALID_ARGS;
        }
        if (enabled) {
            mEnabledTriggers.add(id);
        } else {
            mEnabledTriggers.remove(id);
        }
        return DPM_RET_SUCCESS;
    }
}
