// Stand-in for the platform's UrlService: the portal base URL from the System property "domain.contextUrl", default a loopback address.
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://127.0.0.1:8080/ierp/");
    }
}
