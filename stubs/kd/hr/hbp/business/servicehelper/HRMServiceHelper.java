// Stand-in for the platform's HRMServiceHelper: calls another HR application's service on its stand-in replacement.
package kd.hr.hbp.business.servicehelper;

import kd.bos.servicehelper.hrcs.HRCSServices;
import kd.bos.servicehelper.hrpi.HRPIServices;

public class HRMServiceHelper {

    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        switch (app) {
            case "hrpi":
                return HRPIServices.invoke(service, method, args);
            case "hrcs":
                return HRCSServices.invoke(service, method, args);
            default:
                throw new IllegalStateException("No stand-in for application " + app + " (" + service + "." + method + ")");
        }
    }
}
