// Stand-in for the platform's SystemPropertyUtils: a tenant's property is the System property "<key>.<tenantId>", else "<key>".
package kd.bos.login.utils;

public class SystemPropertyUtils {

    public static String getProptyByTenant(String key, String tenantId) {
        return System.getProperty(key + "." + tenantId, System.getProperty(key));
    }
}
