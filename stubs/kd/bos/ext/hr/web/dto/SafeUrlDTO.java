// Stand-in for the platform's SafeUrlDTO: a short (safe) link and the long link it stands for.
package kd.bos.ext.hr.web.dto;

public class SafeUrlDTO {

    private String safeUrl;
    private String originUrl;

    public String getSafeUrl() {
        return safeUrl;
    }

    public void setSafeUrl(String safeUrl) {
        this.safeUrl = safeUrl;
    }

    public String getOriginUrl() {
        return originUrl;
    }

    public void setOriginUrl(String originUrl) {
        this.originUrl = originUrl;
    }
}
