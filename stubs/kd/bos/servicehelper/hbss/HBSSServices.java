// Stand-in for the hbss application's safe-URL service: makes short links under the portal base URL and keeps the long/short pairs.
package kd.bos.servicehelper.hbss;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.ext.hr.web.dto.SafeUrlDTO;
import kd.bos.url.UrlService;

public class HBSSServices {

    private static final Map<String, SafeUrlDTO> BY_LONG_URL = new ConcurrentHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong();

    public static Object invoke(String service, String method, Object[] args) {
        switch (service + "." + method) {
            case "IHBSSSafeUrlService.getLongUrlDetail":
                return BY_LONG_URL.get((String) args[0]);
            case "IHBSSSafeUrlService.longToShort":
            case "IHBSSSafeUrlService.longToShortByArg":
                // The expiry date, business id and login arguments are not kept.
                return BY_LONG_URL.computeIfAbsent((String) args[0], HBSSServices::shorten);
            default:
                throw new IllegalStateException("No stand-in for hbss service " + service + "." + method);
        }
    }

    private static SafeUrlDTO shorten(String longUrl) {
        String base = UrlService.getDomainContextUrl();
        SafeUrlDTO dto = new SafeUrlDTO();
        dto.setOriginUrl(longUrl);
        dto.setSafeUrl((base.endsWith("/") ? base : base + "/") + "s/" + Long.toString(SEQ.incrementAndGet(), 36));
        return dto;
    }
}
