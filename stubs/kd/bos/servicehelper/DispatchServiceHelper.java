// Stand-in for the platform's DispatchServiceHelper: calls another application's service on its stand-in replacement.
package kd.bos.servicehelper;

import kd.bos.servicehelper.hbss.HBSSServices;
import kd.bos.servicehelper.hrpi.HRPIServices;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        switch (app) {
            case "hrpi":
                return HRPIServices.invoke(service, method, args);
            case "hbss":
                return HBSSServices.invoke(service, method, args);
            // Only hrpi and hbss answer here; the platform reaches any application.
            default:
                throw new IllegalStateException("No stand-in for application " + cloud + "." + app + " (" + service + "." + method + ")");
        }
    }
}
