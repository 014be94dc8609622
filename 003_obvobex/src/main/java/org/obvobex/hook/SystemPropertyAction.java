/*
 * PrivilegedAction whose run reads the named system property through System.getProperty and
 * returns the stored default when the property is not set.
 */
package org.obvobex.hook;

import java.security.PrivilegedAction;

final class SystemPropertyAction implements PrivilegedAction {
    private final String propertyName;
    private final String defaultValue;

    SystemPropertyAction(String name, String value) {
        this.propertyName = name;
        this.defaultValue = value;
    }

    public final Object run() {
        return System.getProperty(propertyName,
                defaultValue);
    }
}
