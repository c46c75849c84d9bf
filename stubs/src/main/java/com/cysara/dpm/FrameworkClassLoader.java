/*
 * Stand-in for the device's system class loader, which DpmApi's PathClassLoader takes as its
 * parent. Set with -Djava.system.class.loader. Names under com.cysara.dpm. are loaded through the
 * current thread's context class loader (Robolectric's sandbox while a test runs), so that the
 * loaded IDpmService$Stub takes the sandbox's android.os.IBinder; every other name goes to the
 * parent as usual.
 */
package com.cysara.dpm;

public class FrameworkClassLoader extends ClassLoader {
    public FrameworkClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (name.startsWith("com.cysara.dpm.") && context != null && context != this) {
            return context.loadClass(name);
        }
        return super.loadClass(name, resolve);
    }
}
