/*
 * Wraps a system binder service, looked up by the name "dpmservice", behind a reflective Java API
 * for NSRM and TCM settings, policy files and NSRM triggers. Construction first loads the
 * service's interface class and binds the binder through its Stub, then resolves every service
 * method by name and signature into fields. Each public call checks that the caller is a system
 * app and that the feature's bit is set in a system property. It then invokes the cached method
 * and turns negative integer return codes into typed exceptions. The inner trigger class holds a
 * service-issued id and reuses the outer instance's service object, methods and checks.
 */
package com.cysara.dpmapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.Log;

import dalvik.system.PathClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DpmApi {

    private static String TAG = "DpmApi";
    /**
     * Interface class loaded from the framework jar; it stays null when the binder is not
     * registered, and loadMethods then resolves nothing.
     */
    private Class mDpmApiClass = null;
    /**
     * Proxy returned by Stub.asInterface; every invocation in this class, including those from
     * DpmNsrmTrigger, uses it as the receiver.
     */
    private Object mDpmService = null;
    /**
     * Method handles are filled in by loadMethods and stay null if the service was absent at
     * construction; the private helpers test them before invoking.
     */
    private Method mNSRMGetMethod = null;
    private Method mNSRMSetMethod = null;
    private Method mUpdatePolMethod = null;
    private Method mGetPolVersionMethod = null;
    /**
     * Only checkPermissions reads it, on every public call, to get the calling app's flags.
     */
    private Context mContext = null;
    private Method mGetTCMFeatureEnabledMethod = null;
    private Method mSetTCMFeatureMethod = null;
    private Method mNSRMEnableTriggerMethod = null;
    private Method mNSRMDisableTriggerMethod = null;
    private Method mNSRMGetTriggerStatusMethod = null;
    private Method mNSRMCreateTriggerMethod = null;
    private Method mNSRMDeleteTriggerMethod = null;

    /**
     * Service success code; it is distinct from DPM_RET_TRUE and DPM_RET_FALSE, which only the
     * trigger status query compares against.
     */
    private static final int DPM_RET_SUCCESS = 1000;
    /**
     * Error codes run from -1 down to -12 and are each matched by mapErrorToException; a more
     * negative value is not in its switch and passes without an exception.
     */
    private static final int DPM_RET_ERROR = -1;
    private static final int DPM_RET_BUSY = -2;
    private static final int DPM_RET_INVALID_ARGS = -3;
    private static final int DPM_RET_FEATURE_UNSUPPORTED = -4;
    private static final int DPM_RET_FILE_SIZE_TOO_LARGE = -5;
    private static final int DPM_RET_PATH_ACCESS_DENIED = -6;
    private static final int DPM_RET_PATH_NAME_TOO_LONG = -7;
    private static final int DPM_RET_INVALID_VERSION = -8;
    private static final int DPM_RET_INVALID_TRIGGER_TYPE = -9;
    private static final int DPM_RET_TRIGGER_OPERATION_UNSUPPORTED = -10;
    private static final int DPM_RET_NO_MEMORY = -11;
    private static final int DPM_RET_MAX_NO_TRIGGERS = -12;
    private static final int DPM_RET_TRUE = 1;
    private static final int DPM_RET_FALSE = 0;

    /**
     * Integer property holding feature bits; checkFeatureEnabled reads it on every public call, so
     * a change takes effect without rebuilding this object.
     */
    private static final String DPM_ENABLE_PROPERTY = "persist.dpm.feature";
    private static final int DPM_CONFIG_FEATURE_MASK_NSRM   = 0x4;
    private static final int DPM_CONFIG_FEATURE_MASK_TCM    = 0x8;
    /**
     * Used as the property default, so when the property is unset every bit is set and both NSRM
     * (0x4) and TCM (0x8) count as enabled.
     */
    private static final int DPM_ENABLE_PROPERTY_MASK = 0xf;
    /**
     * Values the service returns for a feature's state; only DPM_FEATURE_ON (2) is read as on.
     */
    private static final int DPM_FEATURE_OFF = 0x1;
    private static final int DPM_FEATURE_ON = 0x2;
    public static final int NSRM_FEATURE = 0x1;
    public static final int NSRM_FEATURE_ENABLED = 0x1;
    public static final int TCM_FEATURE = 0x2;
    public static final int TCM_FEATURE_ENABLED = 0x1;

    public static final String DPM_PREFERENCE_CHANGED_ACTION =
        "com.cysara.dpmframework.DPM_PREFERENCE_CHANGED";
    public static final String EXTRA_FEATURE_ID = "dpmFeatureId";
    public static final String EXTRA_FEATURE_PARAMETER = "dpmFeatureParameter";
    public static final String EXTRA_PARAMETER_VALUE = "dpmParameterValue";
    public static final int EXTRA_VALUE_UNKNOWN = -1001;

    public static final String VERSION_UNKNOWN = "unknown";
    public static final int POLICY_TYPE_NSRM = 1;

    /**
     * Selects which property bit checkFeatureEnabled tests.
     */
    private enum FeatureType {
        NSRM,
        TCM,
    }

    public enum NSRMFeatureSetType
    {
        /**
         * These values go to the service's setNSRMEnabled, and the getter's result is compared
         * against them: 3 turns on both connect/DNS and write, 2 only connect/DNS, 1 neither.
         */
        OFF(1),
        SYNC_CONNECT_DNS(2),
        SYNC_CONNECT_DNS_WRITE(3);

        private final int value;
        NSRMFeatureSetType(int value) {
            this.value = value;
        }
        public int value() {
            return value;
        }
    }

    public enum NSRMFeatureGetType
    {
        /**
         * These values are never sent to the service; getNSRMFeatureEnabled compares the constants
         * only by identity against the service's set-type result.
         */
        SYNC_CONNECT_DNS (1),
        SYNC_CONNECT_DNS_WRITE(2);

        private final int value;
        NSRMFeatureGetType(int value) {
            this.value = value;
        }
        public int value() {
            return value;
        }
    }

    public enum TCMFeatureType
    {
        /**
         * Carries the service's 1/2 encoding, so value() can be passed straight to setTCMFeature.
         */
        OFF(DPM_FEATURE_OFF),
        ON(DPM_FEATURE_ON);

        private final int value;
        TCMFeatureType(int value) {
            this.value = value;
        }
        public int value() {
            return value;
        }
    }

    /**
     * Constructor.
     */
    public DpmApi() throws Exception {
        // loadDpmService must run first, because loadMethods resolves methods on the class it
        // loads. This constructor leaves mContext null, so checkPermissions, which every public
        // call starts with, refuses each call with DpmApiSecurityException.
        try {
            loadDpmService();
            loadMethods();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     *
     * @param context Context used for the system app permission checks.
     * @throws Exception Throws DpmApiInvalidArgumentException if null context is passed else
     *                   can throw all exceptions that can be thrown by DpmApi().
     */
    public DpmApi(Context context) throws Exception {
        // A null context is rejected before the service lookup, so an instance built this way
        // always has a context to check.
        if (context != null) {
            mContext = context;

            try {
                loadDpmService();
                loadMethods();
            } catch (Exception e) {
                throw e;
            }

        } else {
            throw new DpmApiInvalidArgumentException("Context cannot be null");
        }
    }

    /**
     * Resolves each service method by exact name and parameter types on the loaded interface
     * class. getDeclaredMethod throws NoSuchMethodException when a signature is absent; the catch
     * logs and rethrows it, so construction fails instead of leaving that handle null. When the
     * class was not loaded, the method returns early and all handles stay null.
     */
    private void loadMethods() throws Exception {
        try {
            if (mDpmApiClass == null) {
                Log.e(TAG, "DPM preference interface is not accessible.");
                return;
            }

            // The int parameter matches NSRMFeatureSetType.value(); a change to the service's
            // signature must be mirrored here and in the invoke calls.
            mNSRMSetMethod = mDpmApiClass.getDeclaredMethod("setNSRMEnabled",
                    new Class[] { int.class });
            if (mNSRMSetMethod == null) {
                Log.e(TAG, "DPM preference interface is not accessible.");
                return;
            }
            mNSRMGetMethod = mDpmApiClass.getDeclaredMethod("getNSRMEnabled",
                    new Class[] { });
            if (mNSRMGetMethod == null) {
                Log.e(TAG, "DPM preference interface is not accessible.");
                return;
            }
            mSetTCMFeatureMethod = mDpmApiClass.getDeclaredMethod("setTCMFeature",
                    new Class[] { int.class });
            if (mSetTCMFeatureMethod == null) {
                Log.e(TAG, "DPM preference interface is not accessible.");
                return;
            }
            mGetTCMFeatureEnabledMethod = mDpmApiClass.getDeclaredMethod("getTCMFeatureEnabled",
                    new Class[] { });
            if (mGetTCMFeatureEnabledMethod == null) {
                Log.e(TAG, "DPM preference interface is not accessible.");
                return;
            }

            mUpdatePolMethod = mDpmApiClass.getDeclaredMethod("updatePolicy",
                    new Class[]  {int.class, String.class });
            if (mUpdatePolMethod == null) {
                Log.e(TAG, "DPM UpdatePolicy interface is not accessible.");
                return;
            }
            mGetPolVersionMethod = mDpmApiClass.getDeclaredMethod("getPolicyVersion",
                    new Class[] {int.class});
            if (mGetPolVersionMethod == null) {
                Log.e(TAG, "DPM GetPolVersion interface is not accessible.");
                return;
            }

            // Trigger calls take the tag, the trigger type's int value and a Binder, in that
            // order, matching the arguments DpmNsrmTrigger.createTrigger passes.
            mNSRMCreateTriggerMethod = mDpmApiClass.getDeclaredMethod("createTrigger",
                new Class[] { String.class, int.class, IBinder.class });
            if (mNSRMCreateTriggerMethod == null) {
                Log.e(TAG, "DPM createTrigger interface is not accessible.");
                return;
            }

            mNSRMDeleteTriggerMethod = mDpmApiClass.getDeclaredMethod("deleteTrigger",
                new Class[] { int.class, int.class });
            if (mNSRMDeleteTriggerMethod == null) {
                Log.e(TAG, "DPM deleteTrigger interface is not accessible.");
                return;
            }

            mNSRMEnableTriggerMethod = mDpmApiClass.getDeclaredMethod("enable",
                new Class[] { int.class, int.class });
            if (mNSRMEnableTriggerMethod == null) {
                Log.e(TAG, "DPM enable interface is not accessible.");
                return;
            }

            mNSRMDisableTriggerMethod = mDpmApiClass.getDeclaredMethod("disable",
                new Class[] { int.class, int.class });
            if (mNSRMDisableTriggerMethod == null) {
                Log.e(TAG, "DPM disable interface is not accessible.");
                return;
            }

            mNSRMGetTriggerStatusMethod = mDpmApiClass.getDeclaredMethod("getStatus",
                new Class[] { int.class });
            if (mNSRMGetTriggerStatusMethod == null) {
                Log.e(TAG, "DPM getStatus interface is not accessible.");
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception happened: " + e.toString());
            throw e;
        }
    }

    /**
     * Resolves the binder by service name; if none is registered, it returns quietly and leaves
     * both fields null, so later calls fail or no-op. Otherwise it loads the interface and its
     * Stub from the framework jar, with the system class loader as parent, and calls the static
     * asInterface to get a proxy object.
     */
    private void loadDpmService() throws Exception {

        IBinder dpmBinder = ServiceManager.getService("dpmservice");

        if (dpmBinder != null) {
            try {
                PathClassLoader dpmClassLoader =
                        new PathClassLoader(
                        "/system/framework/com.cysara.dpmframework.jar",
                        ClassLoader.getSystemClassLoader());

                mDpmApiClass = dpmClassLoader.loadClass("com.cysara.dpm.IDpmService");
                if (mDpmApiClass == null) {
                    Log.e(TAG, "com.cysara.dpm.IDpmApi class is not found in dpm library.");
                    return;
                }
                Class dpmStubClass = dpmClassLoader.loadClass("com.cysara.dpm.IDpmService$Stub");
                if (dpmStubClass == null) {
                    Log.e(TAG, "IDpmService$Stub class is not found in dpm library.");
                    return;
                }
                Method asInterfaceMethod = dpmStubClass
                                        .getDeclaredMethod("asInterface", IBinder.class);
                if (asInterfaceMethod == null) {
                    Log.e(TAG, "Method asInterface is not fount in IDpmApi$Stub class.");
                    return;
                }

                // asInterface is static, hence the null receiver; the result is only ever used
                // through reflection because its type is unknown at compile time.
                mDpmService = asInterfaceMethod.invoke(null, dpmBinder);
                if (mDpmService == null) {
                    Log.e(TAG, "Failed to get DpmService as interface.");
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception happened: " + e.toString());
                throw e;
            }
        } else {
            Log.d(TAG, "dpm service is not found.");
            return;
        }
    }

    /**
     * Returns true only when the service answers DPM_FEATURE_ON (2). An unavailable service or a
     * non-Integer reply gives false rather than an exception. Error codes throw through
     * mapErrorToException before the comparison.
     */
    private boolean getFeatureEnabled(Method getMethod) throws DpmApiException {
        try {
            if (mDpmService == null || getMethod == null) {
                Log.d(TAG, "dpm preference interface is not available.");
                return false;
            }

            Object result = getMethod.invoke(mDpmService);

            if (result instanceof Integer) {
                int rv = ((Integer)result);
                mapErrorToException(rv);
                return (rv == DPM_FEATURE_ON);
            } else {
                Log.e(TAG, "Return value of getFeatureEnabled method has unexpected type.");
                return false;
            }
        } catch (DpmApiException dpm) {
            throw dpm;
        } catch (Exception e) {
            Log.e(TAG, "Exception happened: " + e.toString());
            throw new DpmApiException();
        }
    }

    /**
     * Maps the service's stored set-type value onto the queried capability. Write mode (3) implies
     * connect/DNS, so both queries return true. Connect/DNS mode (2) answers true only for
     * SYNC_CONNECT_DNS. OFF (1) or any other non-error value gives false. Unlike
     * getFeatureEnabled, an unavailable service throws.
     */
    private boolean getNSRMFeatureEnabled(Method getMethod,
                              NSRMFeatureGetType feature) throws DpmApiException {
        try {
            if (mDpmService == null || getMethod == null) {
                Log.d(TAG, "dpm preference interface is not available.");
                throw new DpmApiException();
            }

            Object result = getMethod.invoke(mDpmService);

            if (result instanceof Integer) {
                int rv = ((Integer)result);
                // Runs before the comparisons so that a negative error code throws its own
                // exception type instead of reading as false.
                mapErrorToException(rv);
                if (rv == NSRMFeatureSetType.SYNC_CONNECT_DNS_WRITE.value()) {
                     if (feature == NSRMFeatureGetType.SYNC_CONNECT_DNS_WRITE ||
                         feature == NSRMFeatureGetType.SYNC_CONNECT_DNS) {
                           return true;
                         } else {
                           return false;
                         }
                } else if (rv == NSRMFeatureSetType.SYNC_CONNECT_DNS.value()) {
                     if (feature == NSRMFeatureGetType.SYNC_CONNECT_DNS) {
                         return true;
                       } else {
                         return false;
                       }
                    }
                 return false;

            } else {
                Log.e(TAG, "Return value of getNSRMFeatureEnabled method has " +
                        "unexpected type.");
                throw new DpmApiException();
            }
        } catch (DpmApiException dpm) {
            throw dpm;
        } catch (Exception e) {
            Log.e(TAG, "Exception happened: " + e.toString());
            throw new DpmApiException();
        }
    }

    /**
     * Returns ON only for a reply of 2; 1 and any other non-error value map to OFF. Error codes
     * throw first, and an unavailable service throws DpmApiException.
     */
    private TCMFeatureType getTCMFeatureEnabled(Method getMethod) throws DpmApiException {
        try {
            if (mDpmService == null || getMethod == null) {
                Log.d(TAG, "dpm preference interface is not available.");
                throw new DpmApiException();
            }

            Object result = getMethod.invoke(mDpmService);

            if (result instanceof Integer) {
                int rv = ((Integer)result);
                mapErrorToException(rv);
                return (rv == TCMFeatureType.ON.value()) ?
                        TCMFeatureType.ON : TCMFeatureType.OFF;
            } else {
                Log.e(TAG, "Return value of getTCMFeatureEnabled method has unexpected type.");
                throw new DpmApiException();
            }
        } catch (DpmApiException dpm) {
            throw dpm;
        } catch (Exception e) {
            Log.e(TAG, "Exception happened: " + e.toString());
            throw new DpmApiException();
        }
    }

    /**
     * The service's reply is not inspected, so only a reflective failure raises DpmApiException.
     * When the service is unavailable, the call logs and returns normally.
     */
    private void setNSRMFeatureEnabled(NSRMFeatureSetType feature, Method setMethod)
                    throws DpmApiException {
        try {
            if (mDpmService != null && setMethod != null) {
                setMethod.invoke(mDpmService, feature.value());
            } else {
                Log.d(TAG, "dpm preference interface is not available.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception happened: " + e.toString());
            throw new DpmApiException();
        }
    }

    /**
     * Same shape as setNSRMFeatureEnabled: the reply is ignored, and a missing service is only
     * logged.
     */
    private void setTCMFeature(TCMFeatureType feature, Method setMethod)
            throws DpmApiException {
        try {
            if (mDpmService != null && setMethod != null) {
                setMethod.invoke(mDpmService, feature.value());
            } else {
                Log.d(TAG, "dpm preference interface is not available.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception happened: " + e.toString());
            throw new DpmApiException();
        }
    }

    /**
     * Forwards an Integer or Boolean unchanged and maps an Integer reply through
     * mapErrorToException. A value of any other type, or a non-Integer reply, is only logged, and
     * the call returns normally.
     */
    private void setFeatureEnabled(Object value, Method setMethod) throws DpmApiException {
        try {
            if (mDpmService != null && setMethod != null) {
                if ((value instanceof Integer) || (value instanceof Boolean)) {
                    Object result = setMethod.invoke(mDpmService, value);
                    if (result instanceof Integer) {
                        int rv = ((Integer)result);
                        mapErrorToException(rv);
                    } else {
                        Log.e(TAG, "Return value of get method has unexpected type.");
                    }
                } else {
                    Log.e(TAG, "Passing non-boolean non-integer parameter to setFeatureEnabled.");
                }

            } else {
                Log.d(TAG, "dpm preference interface is not available.");
                return;
            }
        } catch (DpmApiException dpm) {
            throw dpm;
        } catch (Exception e) {
            Log.e(TAG, "Exception happened: " + e.toString());
            throw new DpmApiException();
        }
    }

    /**
     * Only preinstalled or updated system apps may call the public API. With mContext null there
     * is no app to check, so the call is refused too.
     */
    private void checkPermissions() throws DpmApiSecurityException {
        if (mContext == null) {
            throw new DpmApiSecurityException("Context is not set");
        }
        ApplicationInfo appInfo = mContext.getApplicationInfo();

        // Refused only when both bits are clear; an app with either FLAG_SYSTEM or
        // FLAG_UPDATED_SYSTEM_APP passes.
        if (((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) &&
            ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)) {
                throw new DpmApiSecurityException("Not a system app!!");
        }
    }

    /**
     * Tests one bit of the property; for example, a value of 0x4 enables NSRM but makes TCM calls
     * throw, and 0 disables both.
     */
    private void checkFeatureEnabled(FeatureType feature)
            throws DpmApiFeatureUnsupportedException {
        boolean enabled = false;

        int value = SystemProperties.getInt(DPM_ENABLE_PROPERTY, DPM_ENABLE_PROPERTY_MASK);
        switch (feature) {
          case NSRM:
              enabled = ((value & DPM_CONFIG_FEATURE_MASK_NSRM) == DPM_CONFIG_FEATURE_MASK_NSRM);
          break;
          case TCM:
              enabled = ((value & DPM_CONFIG_FEATURE_MASK_TCM) == DPM_CONFIG_FEATURE_MASK_TCM);
          break;
          default:
              enabled = false;
        }
        if (!enabled) {
            throw new DpmApiFeatureUnsupportedException();
        }
    }
    /**
     * This method confirms whether the NSRM feature is enabled or not in DPM Service.
     * @param feature Type of supported NSRM feature.
     * @return true if feature is enabled in DPM, else false
     * @throws DpmApiException Exceptions that can be thrown are DpmApiSecurityException,
     *         DpmApiFeatureUnsupportedException, DpmApiException.
     */
    public boolean getNSRMEnabled(NSRMFeatureGetType feature) throws DpmApiException {
        // The permission check comes first, so a non-system caller gets DpmApiSecurityException
        // even when the feature bit is off.
        checkPermissions();
        checkFeatureEnabled(FeatureType.NSRM);
        return getNSRMFeatureEnabled(mNSRMGetMethod, feature);
    }

    /**
     * This method sets the NSRM feature in DPM.
     * If the NSRM feature is already enabled, then it would be overwritten
     * with current value.
     * @param value NSRM Feature Type to be enabled
     * @throws DpmApiException Exceptions that can be thrown are DpmApiSecurityException,
     *         DpmApiFeatureUnsupportedException, DpmApiException.
     */
    public void setNSRMEnabled(NSRMFeatureSetType value) throws DpmApiException {
        checkPermissions();
        checkFeatureEnabled(FeatureType.NSRM);
        setNSRMFeatureEnabled(value, mNSRMSetMethod);
    }

    /**
     * This method updates the policy file provided against policyType enum.
     * @param policyType : Type field to identify the policy version.
     * Currently only DpmApi.POLICY_TYPE_NSRM is supported.
     * @param filepath : File path of the file present in the partition.
     * @throws DpmApiException : Can throw DpmApiSecurityException,
     *         DpmApiFeatureUnsupportedException, DpmApiBusyException,
     *         DpmApiInvalidArgumentException and DpmApiException.
     */
    public void updatePolicy(int policyType, String filepath) throws
            DpmApiException {

        // Starts as the generic error so that a missing service, an unexpected reply type or a
        // caught invoke exception all end in DpmApiException at the final mapping.
        int retVal = DPM_RET_ERROR;

        checkPermissions();
        // Only the NSRM policy type is gated on the property bit; other types go to the service
        // unchecked, which decides on them itself.
        if (policyType == POLICY_TYPE_NSRM) {
            checkFeatureEnabled(FeatureType.NSRM);
        }
        Log.d(TAG, "Trying to update policy " + policyType + " at " + filepath);

        try {
            if (mDpmService != null && mUpdatePolMethod != null) {
                Object result = mUpdatePolMethod.invoke(mDpmService, policyType, filepath);
                if (result instanceof Integer) {
                    retVal = ((Integer)result).intValue();
                } else {
                    Log.e(TAG, "Return value of updatePolicy method has unexpected type.");
                }
            } else {
                Log.d(TAG, "dpm UpdatePolicy interface is not available.");
            }
        } catch (IllegalAccessException e) {
            Log.e(TAG, "IllegalAccessException happened: " + e.toString());
        } catch (InvocationTargetException e) {
            Log.e(TAG, "InvocationTargetException happened: " + e.toString());
        }
        // Success (1000) and any other positive reply pass; each listed negative code throws its
        // mapped type.
        mapErrorToException(retVal);
    }

    /**
     * This method returns the version of the policy provided against policyType enum.
     * If no version can be obtained then "unknown" is returned.
     * @param policyType : Type field to identify the policy.
     * Currently only DpmApi.POLICY_TYPE_NSRM is supported.
     * @return "unknown" if no version is available, else a string
     * version number will be returned.
     * @throws DpmApiException : Can throw DpmApiSecurityException,
     *         DpmApiFeatureUnsupportedException, DpmApiInvalidArgumentException
     *         and DpmApiException.
     */
    public String getPolicyVersion(int policyType) throws DpmApiException {

        // Same default as in updatePolicy, so failure to reach the service ends in
        // DpmApiException.
        int retVal = DPM_RET_ERROR;

        checkPermissions();
        if (policyType == POLICY_TYPE_NSRM) {
            checkFeatureEnabled(FeatureType.NSRM);
        }

        try {
            if (mDpmService != null && mGetPolVersionMethod != null) {
                Object result = mGetPolVersionMethod.invoke(mDpmService, policyType);
                if (result instanceof Integer) {
                    retVal = ((Integer)result).intValue();
                } else {
                    Log.e(TAG, "Return value of getPolicyVersion method has unexpected type.");
                }
            } else {
                Log.d(TAG, "dpm getPolicyVersion interface is not available.");
            }
        } catch (IllegalAccessException e) {
            Log.e(TAG, "IllegalAccessException happened: " + e.toString());
        } catch (InvocationTargetException e) {
            Log.e(TAG, "InvocationTargetException happened: " + e.toString());
        }

        // Any listed error code throws here. A value below -12 is not mapped, so the call returns
        // "unknown". A non-negative reply such as 203 is formatted as "2.3".
        if (retVal <= DPM_RET_ERROR) {
            mapErrorToException(retVal);
            return VERSION_UNKNOWN;
        } else {
            return convertVersionToString(retVal);
        }
    }

    /**
     * This method sets the TCM feature in DPM.
     * If the TCM feature is already enabled, then it would be overwritten
     * with current value.
     * @param value TCM Feature Type to be enabled
     * @throws DpmApiException Exceptions that can be thrown are DpmApiSecurityException,
     *         DpmApiFeatureUnsupportedException and DpmApiException.
     */
    public void setTCMFeature(TCMFeatureType value) throws DpmApiException {
        // The property bit for TCM (0x8) is checked, not the NSRM bit.
        checkPermissions();
        checkFeatureEnabled(FeatureType.TCM);
        setTCMFeature(value, mSetTCMFeatureMethod);
    }

    /**
     * This method is to confirm whether TCM feature is enabled or not in DPM Service.
     * @return TCMFeatureType.ON if feature is enabled in DPM, else TCMFeatureType.OFF
     * @throws DpmApiException Exceptions that can be thrown are DpmApiSecurityException,
     *         DpmApiFeatureUnsupportedException and DpmApiException.
     */
    public TCMFeatureType getTCMFeatureEnabled() throws DpmApiException {
        checkPermissions();
        checkFeatureEnabled(FeatureType.TCM);
        return getTCMFeatureEnabled(mGetTCMFeatureEnabledMethod);
    }

    /**
     * This method creates a high priority network trigger for NSRM.
     * @param tag : Tag value to be used for trigger, or null to use the caller's uid.
     * @param triggerType : Type of trigger to support triggering events.
     * Currently only DpmNsrmTriggerType.DPM_VENDOR_TRIGGER is supported.
     * @return The created trigger, or null if the dpm service is not available.
     * @throws DpmApiException : Can throw DpmApiSecurityException,
     *         DpmApiFeatureUnsupportedException, DpmApiInvalidArgumentException
     *         DpmApiBusyException and DpmApiException.
     */
    public DpmNsrmTrigger getNsrmTrigger(String tag,
            DpmNsrmTriggerType triggerType) throws DpmApiException {
        // Stays null when the service is unavailable; that case is only logged, so the caller
        // receives null without an exception.
        DpmNsrmTrigger nsrmTrigger = null;
        // Only the invalid-type branch changes it, so the final mapping throws
        // DpmApiInvalidArgumentException for that case alone.
        int retVal = DPM_RET_SUCCESS;

        checkPermissions();
        checkFeatureEnabled(FeatureType.NSRM);

        try {
            if (mDpmService != null) {
                // A null tag becomes the caller's uid as a decimal string, for example "10123".
                if (tag == null) {
                    tag = Integer.toString(android.os.Process.myUid());
                }
                // A null triggerType fails here with NullPointerException, which the generic catch
                // turns into DpmApiException.
                if (DpmNsrmTriggerType.DPM_VENDOR_TRIGGER.value() !=
                      triggerType.value()) {
                     Log.e(TAG, "Invalid trigger type: "+triggerType.value());
                     retVal = DPM_RET_INVALID_ARGS;
                } else {
                     // The trigger's constructor registers it with the service at once; its
                     // DpmApiException subclasses pass through the first catch unchanged.
                     nsrmTrigger = new DpmNsrmTrigger(tag, triggerType);
                    if (nsrmTrigger == null) {
                        Log.e(TAG, "DpmNsrmTrigger instantiation failed ");
                        retVal = DPM_RET_NO_MEMORY;
                    }
                }
            } else {
                Log.d(TAG, "dpm getNsrmTrigger interface is not available.");
            }
        } catch (DpmApiException dpm) {
            throw dpm;
        } catch (Exception e) {
            Log.e(TAG, "Exception happened: " + e.toString());
            throw new DpmApiException();
        }
        if (retVal <= DPM_RET_ERROR) {
            mapErrorToException(retVal);
        }
        return nsrmTrigger;
    }

    /**
     * This enum defines the type of trigger to be used for NSRM.
     * DPM_VENDOR_TRIGGER - vendor trigger, currently it is the only
     * value supported.
     */
    public enum DpmNsrmTriggerType {
        /**
         * Its value 1 is sent to the service as the trigger type in every trigger call.
         */
        DPM_VENDOR_TRIGGER(1);

        private final int value;
        DpmNsrmTriggerType (int value) {
            this.value = value;
        }
        public int value() {
            return value;
        }
    }
    /**
     * This class provides interfaces to create, delete, enable,
     * disable and query a trigger for the required tag.
     */
    public class DpmNsrmTrigger {

        private Object mDpmAPI = null;
        private String mTag = null;
        private DpmNsrmTriggerType mTriggerType = null;
        private DpmNsrmTriggerType defaultType = null;
        /**
         * Zero until createTrigger stores the service's reply.
         */
        private int mId = 0;

        /**
         * Registers a vendor trigger tagged with the caller's uid and a new Binder, using the
         * outer instance's createTrigger handle.
         */
        protected DpmNsrmTrigger() throws DpmApiException {

           defaultType = DpmNsrmTriggerType.DPM_VENDOR_TRIGGER;

           try {
                // create a trigger tagged with the caller's uid.
                createTrigger(mNSRMCreateTriggerMethod,
                Integer.toString(android.os.Process.myUid()), defaultType, new Binder());
            } catch (Exception e) {
                throw e;
            }
        }
        /**
         * A null tag is replaced by the caller's uid string for the registration. A type other
         * than the vendor trigger is rejected before any service call.
         */
        protected DpmNsrmTrigger(String tag, DpmNsrmTriggerType triggerType)
                throws DpmApiException {

            if (tag == null) {
                   tag = Integer.toString(android.os.Process.myUid());
               } else {
                   mTag = tag;
               }

               if (triggerType.value() == DpmNsrmTriggerType
                .DPM_VENDOR_TRIGGER.value()) {
                   mTriggerType = triggerType;
               } else {
                // invalid trigger type
                   throw new DpmApiInvalidArgumentException("Invalid trigger type");
               }
               // create a trigger with the given Tag and triggerType.
               createTrigger(mNSRMCreateTriggerMethod, tag, triggerType,
                     new Binder());
        }

        /**
         * The service's reply is taken as the trigger id. A listed error code throws. Zero or an
         * unlisted negative value is logged but still stored in mId. An unavailable service or a
         * non-Integer reply throws DpmApiException, so a constructed trigger always went through a
         * service call.
         */
        private void createTrigger(Method createTriggerMethod, String tag,
            DpmNsrmTriggerType triggerType, IBinder binder) throws DpmApiException {
            try {
                if (mDpmService != null && createTriggerMethod != null) {
                    Object result = createTriggerMethod.invoke(mDpmService, tag,
                            triggerType.value, binder);

                    if (result instanceof Integer) {
                        int rv = ((Integer)result);
                        if (rv <= 0) {
                            mapErrorToException(rv);
                            Log.e(TAG, "Return value of createTrigger method returned."
                                     + rv);
                        }
                        mId = rv;
                    } else {
                        Log.e(TAG, "Return value of createTrigger method has unexpected type.");
                        throw new DpmApiException();
                    }

                } else {
                    Log.d(TAG, "dpm  interface is not available.");
                    throw new DpmApiException();
                }
            } catch (DpmApiException dpm) {
                throw dpm;
            } catch (Exception e) {
                Log.e(TAG, "Exception happened: " + e.toString());
                throw new DpmApiException();
            }
        }

        /**
         * Sends the trigger type and stored id; returns true only for 1000. Another non-error
         * reply gives false, and error codes throw.
         */
        private boolean enableTrigger(Method enableTriggerMethod) throws DpmApiException {
            try {
                Log.e(TAG, "enableTrigger ");
                if (mDpmService != null && enableTriggerMethod != null) {
                    Log.e(TAG, "enableTriggerMethod ");
                    Object result = enableTriggerMethod.invoke(mDpmService, mTriggerType.value,
                              mId);

                    if (result instanceof Integer) {
                        int rv = ((Integer)result);
                        mapErrorToException(rv);
                        if (rv == DPM_RET_SUCCESS) {
                            return true;
                        } else {
                            Log.e(TAG, "Return value of enable method returned." + rv);
                            return false;
                        }
                    } else {
                        Log.e(TAG, "Return value of enableTrigger method has unexpected type.");
                        throw new DpmApiException();
                    }

                } else {
                    Log.d(TAG, "dpm  interface is not available.");
                    throw new DpmApiException();
                }
            } catch (DpmApiException dpm) {
                throw dpm;
            } catch (Exception e) {
                Log.e(TAG, "Exception happened: " + e.toString());
                throw new DpmApiException();
            }
        }

        /**
         * Mirror of enableTrigger with the disable handle: true only for 1000, false for other
         * non-error replies.
         */
        private boolean disableTrigger(Method disableTriggerMethod) throws DpmApiException {
            try {
                if (mDpmService != null && disableTriggerMethod != null) {
                    Object result = disableTriggerMethod.invoke(mDpmService, mTriggerType.value,
                            mId);

                    if (result instanceof Integer) {
                        int rv = ((Integer)result);
                        mapErrorToException(rv);
                        if (rv == DPM_RET_SUCCESS) {
                            return true;
                        } else {
                            Log.e(TAG, "Return value of disable method returned." + rv);
                            return false;
                        }
                    } else {
                        Log.e(TAG, "Return value of disableTrigger method has unexpected type.");
                        throw new DpmApiException();
                    }
                } else {
                    Log.d(TAG, "dpm  interface is not available.");
                    throw new DpmApiException();
                }
            } catch (DpmApiException dpm) {
                throw dpm;
            } catch (Exception e) {
                Log.e(TAG, "Exception happened: " + e.toString());
                throw new DpmApiException();
            }
        }

        /**
         * Only the trigger type is sent. The result is true for DPM_RET_TRUE (1) alone, so a reply
         * of 1000 reads as false here.
         */
        private boolean getTriggerStatus(Method getStatusMethod) throws DpmApiException {
            try {
                if (mDpmService != null && getStatusMethod != null) {
                    Object result = getStatusMethod.invoke(mDpmService, mTriggerType.value);
                    if (result instanceof Integer) {
                        int rv = ((Integer)result);
                        mapErrorToException(rv);
                        if (rv == DPM_RET_TRUE) {
                            Log.e(TAG, "Return value of getStatusMethod method returned." + rv);
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        Log.e(TAG, "Return value of getStatusMethod method has " +
                                "unexpected type.");
                        throw new DpmApiException();
                    }

                } else {
                    Log.d(TAG, "dpm  interface is not available.");
                    throw new DpmApiException();
                }
            } catch (DpmApiException dpm) {
                throw dpm;
            } catch (Exception e) {
                Log.e(TAG, "Exception happened: " + e.toString());
                throw new DpmApiException();
            }
        }

        /**
         * Sends type and id; error codes throw, and any other integer reply counts as done.
         */
        private void deleteTrigger(Method deleteTriggerMethod) throws DpmApiException {
            try {
                if (mDpmService != null && deleteTriggerMethod != null) {
                    Object result = deleteTriggerMethod.invoke(mDpmService, mTriggerType.value,
                            mId);

                    if (result instanceof Integer) {
                        int rv = ((Integer)result);
                        mapErrorToException(rv);
                    } else {
                        Log.e(TAG, "Return value of mDeleteTriggerMethod method has unexpected " +
                                "type.");
                        throw new DpmApiException();
                    }

                } else {
                    Log.d(TAG, "dpm  interface is not available.");
                    throw new DpmApiException();
                }
            } catch (DpmApiException dpm) {
                throw dpm;
            } catch (Exception e) {
                Log.e(TAG, "Exception happened: " + e.toString());
                throw new DpmApiException();
            }
        }

        /**
         * API to perform enabling action on the registered trigger.
         *
         * @return true if enable is
         * successfully performed else false
         * @throws DpmApiException can throw DpmApiSecurityException,
         *         DpmApiBusyException, DpmApiFeatureUnsupportedException and
         *         DpmApiException
         */
        public boolean enable() throws DpmApiException {

            // check for permisions
            checkPermissions();
            // check for feature support
            checkFeatureEnabled(FeatureType.NSRM);
            // Permission and property checks rerun on every call, so a trigger made while allowed
            // can still be refused later.
            return enableTrigger(mNSRMEnableTriggerMethod);
        }

        /**
         * API to perform disable action on the registered trigger.
         *
         * @return true if disable is
         * successfully performed else false
         * @throws DpmApiException can throw DpmApiSecurityException,
         *         DpmApiBusyException, DpmApiFeatureUnsupportedException and
         *         DpmApiException
         */
        public boolean disable() throws DpmApiException {

            // check for permisions
            checkPermissions();
            // check for feature support
            checkFeatureEnabled(FeatureType.NSRM);
            return disableTrigger(mNSRMDisableTriggerMethod);
        }

        /**
         * API to perform getStatus action on the registered trigger.
         *
         * @return true if getStatus return values are successful
         * @throws DpmApiException can throw DpmApiSecurityException,
         *         DpmApiBusyException, DpmApiFeatureUnsupportedException and
         *         DpmApiException
         */
        public boolean getStatus() throws DpmApiException {

            // check for permisions
            checkPermissions();
            // check for feature support
            checkFeatureEnabled(FeatureType.NSRM);
            return getTriggerStatus(mNSRMGetTriggerStatusMethod);
        }

        /**
         * Runs when the garbage collector reclaims the trigger, so the service-side trigger lives
         * until then. The finally block still calls super.finalize when deleteTrigger throws, and
         * the runtime ignores exceptions leaving finalize.
         */
        @Override
        protected void finalize() throws Throwable {

            try {
                // delete the registered trigger.
                 deleteTrigger(mNSRMDeleteTriggerMethod);
            } finally {
                super.finalize();
            }
        }
    }

    /**
     * Splits the integer at the hundreds: 1203 gives major 12 and minor 3, returned as "12.3". The
     * minor part is not zero-padded, so 105 gives "1.5".
     */
    private String convertVersionToString(int intVersion) {
        int major = intVersion / 100;
        int minor = intVersion % 100;

        return Integer.toString(major) + "." + Integer.toString(minor);
    }

    /**
     * Turns a service return code into a typed exception. Success, 0, 1 and any positive value
     * such as an id or version fall to the default and return normally, as do codes outside
     * -1..-12. DPM_RET_ERROR and DPM_RET_NO_MEMORY both throw plain DpmApiException.
     */
    private void mapErrorToException(int err) throws DpmApiException {
        switch (err) {
            case DPM_RET_ERROR:
                throw new DpmApiException();
            case DPM_RET_BUSY:
                throw new DpmApiBusyException();
            case DPM_RET_INVALID_ARGS:
                throw new DpmApiInvalidArgumentException();
            case DPM_RET_FEATURE_UNSUPPORTED:
                throw new DpmApiFeatureUnsupportedException();
            case DPM_RET_FILE_SIZE_TOO_LARGE:
                throw new DpmApiInvalidArgumentException("File Size is too large");
            case DPM_RET_PATH_ACCESS_DENIED:
                throw new DpmApiInvalidArgumentException("File Path access deined");
            case DPM_RET_PATH_NAME_TOO_LONG:
                throw new DpmApiInvalidArgumentException("File Path is too long");
            case DPM_RET_INVALID_VERSION:
                throw new DpmApiFeatureUnsupportedException("Supported version not found");
            case DPM_RET_INVALID_TRIGGER_TYPE:
                throw new DpmApiInvalidArgumentException("Invalid trigger type");
            case DPM_RET_TRIGGER_OPERATION_UNSUPPORTED:
                throw new DpmApiFeatureUnsupportedException("Unsupported operation");
            case DPM_RET_NO_MEMORY:
                throw new DpmApiException();
            case DPM_RET_MAX_NO_TRIGGERS:
                throw new DpmApiException("Reached max. no. of triggers");
            case DPM_RET_SUCCESS:
                //~FALLTHROUGH
            default:
                break;
        }
    }
}
