package com.elvobex.ex.camera2.portability.q;

import com.elvobex.ex.camera2.portability.p.PortLogger;

import java.lang.reflect.Method;

/**
 * Wraps tricky access of system properties that are not generally accessible from apps.
 */
public final class SystemProps {

    private static final PortLogger.LogTag sysProps = new PortLogger.LogTag("SysProps");

    /**
     * Get the value for the given key.
     *
     * @return the default value if the key isn't found or the lookup fails
     */
    public static String getProperty(final String key, final String def) {
        try {
            // SystemProperties is hidden from the public SDK, so it is looked up by reflection at
            // runtime.
            Class<?> cl = Class.forName("android.os.SystemProperties");
            Method method = cl.getMethod("get", String.class, String.class);
            // get is static, hence the null receiver.
            return (String) method.invoke(null, key, def);
        } catch (Exception ex) { // Log the exception and return the default value
            // Any failure, including a missing class or method, is logged and falls through to
            // return def.
            PortLogger.error(sysProps, "Exception while getting system property: ", ex);
        }
        return def;
    }
}
