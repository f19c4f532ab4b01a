// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.service.login.customize;

import org.osgi.framework.BundleContext;

/**
 * Hands the login application the BundleContext of the framework in which the printer registered
 * its services.
 */
public class HostBundleAccess {
    private static volatile BundleContext bundleContext;

    private HostBundleAccess() {
    }

    /**
     * Called by the printer once its framework is running.
     */
    public static void setBundleContext(BundleContext context) {
        bundleContext = context;
    }

    public static HostBundleAccess getInstance(String id) {
        return new HostBundleAccess();
    }

    public Object getObject(String name) {
        return "BundleContext".equals(name) ? bundleContext : null;
    }
}
