/*
 * Gives system apps a reflective client for a binder service registered as "dpmservice". The
 * constructors look up the binder, load its interface and Stub classes from a framework jar
 * through a separate class loader, and cache the interface methods for later invoke calls. Each
 * public operation first checks that the caller is a system or updated system app and that its
 * feature bit is set in a persistent system property, then calls the cached method on the service
 * proxy. Integer results are turned into exceptions by mapErrorToException. A missing service or
 * method makes most calls return without effect, but getTCMFeatureEnabled throws instead.
 */
package com.cysara.dpmapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.Log;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Method;

public class DpmApi {
    private static String TAG = "DpmApi";
    /**
     * Interface class set by loadDpmService; it stays null when the service or class is missing,
     * and loadMethods then skips every lookup.
     */
    private Class mDpmApiClass = null;
    /**
     * Proxy returned by Stub.asInterface; every reflective invoke goes through it, and each caller
     * tests it for null first.
     */
    private Object mDpmService = null;
    private Method mUpdateFdParams = null;
    private Method mUpdateFdParamsXSlot = null;

    // Client Context
    private Context mContext = null;

    /**
     * Status codes the service returns. mapErrorToException turns each listed negative code into
     * an exception, and 1000 is the only success value it names.
     */
    private static final int DPM_RET_SUCCESS = 1000;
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
     * Inclusive bounds used by updateFdConfigParamsXSlot: the slot id must lie in the slot range
     * and each of the four times in the idle-time range.
     */
    private static final int DPM_UPPER_LIMIT_IDLE_TIME = 3600;
    private static final int DPM_LOWER_LIMIT_IDLE_TIME = 0;
    private static final int DPM_MIN_SLOT_ID = 0;
    private static final int DPM_MAX_SLOT_ID = 1;

    private static final String DPM_ENABLE_PROPERTY = "persist.vendor.dpm.feature";

    /**
     * Bit masks tested against the property value in checkFeatureEnabled.
     */
    private static final int DPM_CONFIG_FEATURE_MASK_TCM = 1 << 3;
    private static final int DPM_CONFIG_FEATURE_MASK_FD = 1 << 0;

    /**
     * Fallback when the property is unset: 11 is binary 1011, so bit 0 and bit 3 are both set and
     * both feature checks pass.
     */
    private static final int DPM_ENABLE_PROPERTY_MASK = 11;

    private static final int DPM_FEATURE_OFF = 1;
    private static final int DPM_FEATURE_ON = 2;

    public static final int TCM_FEATURE = 2;
    public static final int TCM_FEATURE_ENABLED = 1;
    private Method mSetTCMFeatureMethod = null;
    private Method mGetTCMFeatureEnabledMethod = null;

    private enum FeatureType {
        TCM, FDMGR
    }

    public enum TCMFeatureType {
        /**
         * These ints are what setTCMFeature sends to the service and what getTCMFeatureEnabled
         * compares against; only 2 maps back to ON.
         */
        OFF(DPM_FEATURE_OFF), ON(DPM_FEATURE_ON);

        private final int value;

        TCMFeatureType(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * Default Constructor.
     */
    public DpmApi() throws Exception {
        // This constructor leaves mContext null, and checkPermissions refuses a null context, so
        // every public operation throws on an instance built this way.
        try {
            loadDpmService();
            loadMethods();
        } catch (Exception e) {
            throw e;
        }
    }

    public DpmApi(Context context) throws Exception {
        if (context == null) {
            throw new DpmApiInvalidArgumentException("Context cannot be null");
        }
        mContext = context;
        // The service must be loaded before the methods, because loadMethods reads the class that
        // loadDpmService sets. Any exception from either propagates, so no instance is created.
        try {
            loadDpmService();
            loadMethods();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Looks up the service methods by exact name and primitive int signature. A failed lookup
     * throws, and the exception is logged and rethrown, so the fields after it stay null and the
     * constructor fails.
     */
    private void loadMethods() throws Exception {
        try {
            if (mDpmApiClass == null) {
                Log.e(TAG, "DPM preference interface is not accessible.");
                return;
            }

            mSetTCMFeatureMethod = mDpmApiClass.getDeclaredMethod("setTCMFeature", int.class);
            if (mSetTCMFeatureMethod == null) {
                Log.e(TAG, "DPM preference interface is not accessible.");
                return;
            }

            mGetTCMFeatureEnabledMethod = mDpmApiClass.getDeclaredMethod("getTCMFeatureEnabled");
            if (mGetTCMFeatureEnabledMethod == null) {
                Log.e(TAG, "DPM preference interface is not accessible.");
                return;
            }

            Log.e(TAG, "DPM UpdateFdParams Entering");
            mUpdateFdParams = mDpmApiClass.getDeclaredMethod("updateFdConfigParams", int.class,
                    int.class, int.class, int.class);
            Log.e(TAG, "DPM UpdateFdParams Ent");
            if (mUpdateFdParams == null) {
                Log.e(TAG, "DPM UpdateFdParams interface is not accessible.");
                return;
            }

            Log.e(TAG, "DPM UpdateFdParamsXSlot Entering");
            mUpdateFdParamsXSlot = mDpmApiClass.getDeclaredMethod("updateFdConfigParamsXSlot",
                    int.class, int.class, int.class, int.class, int.class);
            Log.e(TAG, "DPM UpdateFdParamsXSlot Ent");
            if (mUpdateFdParamsXSlot == null) {
                Log.e(TAG, "DPM UpdateFdParamsXSlot interface is not accessible.");
                return;
            }

            return;
        } catch (Exception e) {
            Log.e(TAG, "Exception happened: " + e.toString());
            throw e;
        }
    }

    /**
     * Resolves the binder, loads the interface and its Stub with the system class loader as
     * parent, and wraps the binder through Stub.asInterface. A missing binder is not an error: the
     * method returns with both fields still null.
     */
    private void loadDpmService() throws Exception {
        PathClassLoader dpmClassLoader;
        Class dpmStubClass;
        Method asInterfaceMethod;
        IBinder dpmBinder;

        // Returns null when no service is registered under this name.
        dpmBinder = ServiceManager.getService("dpmservice");
        if (dpmBinder == null) {
            Log.d(TAG, "dpm service is not found.");
            return;
        }
        try {
            dpmClassLoader = new PathClassLoader("/system/product/framework/com.cysara.dpmframework.jar",
                    ClassLoader.getSystemClassLoader());
            mDpmApiClass = dpmClassLoader.loadClass("com.cysara.dpm.IDpmService");
            if (mDpmApiClass == null) {
                Log.e(TAG, "com.cysara.dpm.IDpmApi class is not found in dpm library.");
                return;
            }

            dpmStubClass = dpmClassLoader.loadClass("com.cysara.dpm.IDpmService$Stub");
            if (dpmStubClass == null) {
                Log.e(TAG, "IDpmService$Stub class is not found in dpm library.");
                return;
            }

            asInterfaceMethod = dpmStubClass.getDeclaredMethod("asInterface", IBinder.class);
            if (asInterfaceMethod == null) {
                Log.e(TAG, "Method asInterface is not fount in IDpmApi$Stub class.");
                return;
            }

            // asInterface is static, so the receiver passed to invoke is null.
            mDpmService = asInterfaceMethod.invoke(null, dpmBinder);
            if (mDpmService == null) {
                Log.e(TAG, "Failed to get DpmService as interface.");
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception happened: " + e.toString());
            throw e;
        }
    }

    /**
     * Invokes a no-argument getter. A listed negative code throws through mapErrorToException.
     * Otherwise the result is true only when it equals DPM_FEATURE_ON (2), so 1 or any other
     * integer gives false, and a non-Integer result is logged and also gives false.
     */
    private boolean getFeatureEnabled(Method getMethod) throws DpmApiException {
        boolean enabled = false;
        try {
            if (mDpmService == null || getMethod == null) {
                Log.d(TAG, "dpm preference interface is not available.");
                return false;
            }
            Object obj = getMethod.invoke(mDpmService);
            if (obj instanceof Integer) {
                int rv = ((Integer) obj).intValue();
                mapErrorToException(rv);
                if (rv == DPM_FEATURE_ON) {
                    enabled = true;
                }
            } else {
                Log.e(TAG, "Return value of getFeatureEnabled method has unexpected type.");
                enabled = false;
            }
            return enabled;
        } catch (DpmApiException dpm) {
            throw dpm;
        } catch (Exception e) {
            Log.e(TAG, "Exception happened: " + e.toString());
            throw new DpmApiException();
        }
    }

    /**
     * Unlike getFeatureEnabled, this throws when the service or method is missing. Example: a
     * result of 2 gives ON, 1 gives OFF, and -2 makes mapErrorToException throw.
     */
    private TCMFeatureType getTCMFeatureEnabled(Method getMethod) throws DpmApiException {
        try {
            if (mDpmService == null || getMethod == null) {
                Log.d(TAG, "dpm preference interface is not available.");
                throw new DpmApiException();
            }

            Object obj = getMethod.invoke(mDpmService);
            if (obj instanceof Integer) {
                int rv = ((Integer) obj).intValue();
                mapErrorToException(rv);
                if (rv == TCMFeatureType.ON.value()) {
                    return TCMFeatureType.ON;
                } else {
                    return TCMFeatureType.OFF;
                }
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

    private void setTCMFeature(TCMFeatureType feature, Method setMethod) throws DpmApiException {
        try {
            if (mDpmService == null || setMethod == null) {
                Log.d(TAG, "dpm preference interface is not available.");
                return;
            }
            // The service's return value is not read here, so only a thrown error reaches the
            // caller. feature.value() is autoboxed to fit the int parameter.
            setMethod.invoke(mDpmService, feature.value());
            return;
        } catch (Exception e) {
            Log.e(TAG, "Exception happened: " + e.toString());
            throw new DpmApiException();
        }
    }
    /**
     * Accepts only an Integer or a Boolean. Any other type is logged and ignored without an
     * exception, and a missing service is also ignored.
     */
    private void setFeatureEnabled(Object value, Method setMethod) throws DpmApiException {
        try {
            if (mDpmService == null || setMethod == null) {
                Log.d(TAG, "dpm preference interface is not available.");
                return;
            }
            if ((value instanceof Integer) || (value instanceof Boolean)) {
                Object obj = setMethod.invoke(mDpmService, value);
                if (obj instanceof Integer) {
                    int rv = ((Integer) obj).intValue();
                    mapErrorToException(rv);
                } else {
                    Log.e(TAG, "Return value of get method has unexpected type.");
                }
            } else {
                Log.e(TAG, "Passing non-boolean non-integer parameter to setFeatureEnabled.");
            }
            return;
        } catch (DpmApiException dpm) {
            throw dpm;
        } catch (Exception e) {
            Log.e(TAG, "Exception happened: " + e.toString());
            throw new DpmApiException();
        }
    }

    private void checkPermissions() throws DpmApiSecurityException {
        ApplicationInfo appInfo;
        int isSystemApp;
        int isSystemUpdatedApp;

        // With no Context there is no app to check, so the call is refused.
        if (mContext == null) {
            throw new DpmApiSecurityException("Context is not set");
        }
        appInfo = mContext.getApplicationInfo();

        // Either flag is enough: a preinstalled app and an updated preinstalled app both pass,
        // while an app with neither bit set throws.
        isSystemApp = appInfo.flags & ApplicationInfo.FLAG_SYSTEM;
        isSystemUpdatedApp = appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;

        if (isSystemApp == 0 && isSystemUpdatedApp == 0) {
            throw new DpmApiSecurityException("Not a system app!!");
        }
    }

    private void checkFeatureEnabled(FeatureType feature) throws DpmApiFeatureUnsupportedException {
        boolean isDpmFeatureEnabled = false;
        // The property is read on every call, so a change takes effect without a new instance. An
        // unset or unparsable value falls back to the mask default.
        int property = SystemProperties.getInt(DPM_ENABLE_PROPERTY, DPM_ENABLE_PROPERTY_MASK);

        switch (feature) {
            case TCM : {
                // Example: a property of 8 enables only TCM, and a property of 1 enables only
                // FDMGR.
                if ((property & DPM_CONFIG_FEATURE_MASK_TCM) == DPM_CONFIG_FEATURE_MASK_TCM) {
                    isDpmFeatureEnabled = true;
                }
                break;
            }
            case FDMGR : {
                if ((property & DPM_CONFIG_FEATURE_MASK_FD) == DPM_CONFIG_FEATURE_MASK_FD) {
                    isDpmFeatureEnabled = true;
                }
                break;
            }
            default: {
                isDpmFeatureEnabled = false;
            }
        }

        if (!isDpmFeatureEnabled) {
            throw new DpmApiFeatureUnsupportedException();
        }
    }
    /**
     * The permission and property checks run before the availability test, so a non-system caller
     * or a disabled feature throws even when the service is absent. The arguments are passed
     * through without range checks, and the result is ignored.
     */
    public void updateFdConfigParams(int delayTime, int screenOnTime, int screenOffTime,
            int tetheringTime) throws DpmApiException {
        checkPermissions();
        checkFeatureEnabled(FeatureType.FDMGR);
        try {
            if (mDpmService == null || mUpdateFdParams == null) {
                Log.d(TAG, "dpm updateFdParams interface is not available.");
                return;
            }
            mUpdateFdParams.invoke(mDpmService, delayTime, screenOnTime, screenOffTime,
                    tetheringTime);
            return;
        } catch (Exception e) {
            Log.e(TAG, "Exception happened: " + e.toString());
            throw new DpmApiException();
        }
    }

    /**
     * Returns false without calling the service when any argument is out of range. slotId must be
     * 0 or 1 and each time must be 0 to 3600 inclusive, so (1, 3600, 0, 0, 0) is sent, but a
     * slotId of 2 or a delayTime of 3601 is not.
     */
    public boolean updateFdConfigParamsXSlot(int slotId, int delayTime, int screenOnTime,
            int screenOffTime, int tetheringTime) throws DpmApiException {
        checkPermissions();
        checkFeatureEnabled(FeatureType.FDMGR);
        boolean retVal = true;

        if ((slotId < DPM_MIN_SLOT_ID) || (slotId > DPM_MAX_SLOT_ID)) {
            retVal = false;
        } else if ((delayTime < DPM_LOWER_LIMIT_IDLE_TIME)
                || (delayTime > DPM_UPPER_LIMIT_IDLE_TIME)) {
            retVal = false;
        } else if ((screenOnTime < DPM_LOWER_LIMIT_IDLE_TIME)
                || (screenOnTime > DPM_UPPER_LIMIT_IDLE_TIME)) {
            retVal = false;
        } else if ((screenOffTime < DPM_LOWER_LIMIT_IDLE_TIME)
                || (screenOffTime > DPM_UPPER_LIMIT_IDLE_TIME)) {
            retVal = false;
        } else if ((tetheringTime < DPM_LOWER_LIMIT_IDLE_TIME)
                || (tetheringTime > DPM_UPPER_LIMIT_IDLE_TIME)) {
            retVal = false;
        }

        if (!retVal) {
            Log.e(TAG, "Error : updateFdConfigParamsXSlotInvalid arguments");
            return retVal;
        }

        try {
            if (mDpmService == null || mUpdateFdParamsXSlot == null) {
                Log.d(TAG, "dpm updateFdParamsXSlot interface is not available.");
                return false;
            }

            Object obj = mUpdateFdParamsXSlot.invoke(mDpmService, slotId, delayTime,
                    screenOnTime, screenOffTime, tetheringTime);

            // A result of 1000 gives true, a listed negative code throws, and any other integer
            // gives false.
            if (obj instanceof Integer) {
                int rv = ((Integer) obj).intValue();
                mapErrorToException(rv);
                if (rv == DPM_RET_SUCCESS) {
                    return true;
                } else {
                    return false;
                }
            } else {
                Log.e(TAG, "Return value of updateFdConfigParamsXSlotmethod has unexpected type.");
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
     * Runs the permission and TCM property checks, then delegates. If the service or the method is
     * missing, it returns without doing anything.
     */
    public void setTCMFeature(TCMFeatureType value) throws DpmApiException {
        checkPermissions();
        checkFeatureEnabled(FeatureType.TCM);
        setTCMFeature(value, mSetTCMFeatureMethod);
    }

    /**
     * Runs the same checks as setTCMFeature, but the delegate throws rather than returning when
     * the service or the method is missing.
     */
    public TCMFeatureType getTCMFeatureEnabled() throws DpmApiException {
        checkPermissions();
        checkFeatureEnabled(FeatureType.TCM);
        return getTCMFeatureEnabled(mGetTCMFeatureEnabledMethod);
    }

    public static final String DPM_PREFERENCE_CHANGED_ACTION = "com.cysara.dpmframework.DPM_PREFERENCE_CHANGED";
    public static final String EXTRA_FEATURE_ID = "dpmFeatureId";
    public static final String EXTRA_FEATURE_PARAMETER = "dpmFeatureParameter";
    public static final String EXTRA_PARAMETER_VALUE = "dpmParameterValue";
    public static final int EXTRA_VALUE_UNKNOWN = -1001;

    public static final String VERSION_UNKNOWN = "unknown";

    /**
     * Splits a packed version into hundreds and remainder: 102 gives "1.2" and 1510 gives "15.10".
     * The remainder is not zero-padded, so 105 gives "1.5" and 150 gives "1.50".
     */
    private String convertVersionToString(int intVersion) {
        int major, minor;
        major = intVersion / 100;
        minor = intVersion % 100;
        return Integer.toString(major) + "." + Integer.toString(minor);
    }

    /**
     * Only the listed codes throw. 1000 and any unlisted value, such as the 1 or 2 returned by
     * feature getters, return normally so callers can inspect them. Codes -1 and -11 both give a
     * plain DpmApiException.
     */
    private void mapErrorToException(int err) throws DpmApiException {
        switch (err) {
            case DPM_RET_SUCCESS :
                break;
            case DPM_RET_ERROR :
                throw new DpmApiException();
            case DPM_RET_BUSY :
                throw new DpmApiBusyException();
            case DPM_RET_INVALID_ARGS :
                throw new DpmApiInvalidArgumentException();
            case DPM_RET_FEATURE_UNSUPPORTED :
                throw new DpmApiFeatureUnsupportedException();
            case DPM_RET_FILE_SIZE_TOO_LARGE :
                throw new DpmApiInvalidArgumentException("File Size is too large");
            case DPM_RET_PATH_ACCESS_DENIED :
                throw new DpmApiInvalidArgumentException("File Path access deined");
            case DPM_RET_PATH_NAME_TOO_LONG :
                throw new DpmApiInvalidArgumentException("File Path is too long");
            case DPM_RET_INVALID_VERSION :
                throw new DpmApiFeatureUnsupportedException("Supported version not found");
            case DPM_RET_INVALID_TRIGGER_TYPE :
                throw new DpmApiInvalidArgumentException("Invalid trigger type");
            case DPM_RET_TRIGGER_OPERATION_UNSUPPORTED :
                throw new DpmApiFeatureUnsupportedException("Unsupported operation");
            case DPM_RET_NO_MEMORY :
                throw new DpmApiException();
            case DPM_RET_MAX_NO_TRIGGERS :
                throw new DpmApiException("Reached max. no. of triggers");
            default :
                // Nothing to map.
                break;
        }
    }
}
