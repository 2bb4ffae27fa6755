/*
 * Decides whether the current request comes from a phone and, during a form's pre-open event,
 * copies a candidate form id into the form about to open only when the candidate's kind matches
 * the device: a mobile show parameter on a phone, a non-mobile one otherwise. Detection reads the
 * request's user agent, strips deviceName segments, lowercases it, and tests substrings against a
 * built-in list and then a comma-separated list from a tenant-level system property. The only
 * shared state is the static substring list, filled once at class load.
 */
package kd.hrmp.bes.business.domain.login;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class LoginServiceHelper {
    
	/**
	 * 根据当前RequestContext中的登录方式来重置formshow的页面
	 * @param preOpenFormEventArgs
	 * @param showParameter
	 */
    public static void resetOpenForm(PreOpenFormEventArgs preOpenFormEventArgs, FormShowParameter showParameter) {
        // Uses the thread's current request context, which the three-argument overload also falls
        // back to when given null.
        resetOpenForm(preOpenFormEventArgs, showParameter, RequestContext.get());
    }
    
    /**
     * 根据请求上下文中的userAgent来判断是否移动端，然后重新设置formId
     * @param preOpenFormEventArgs
     * @param showParameter
     * @param requestContext
     */
    public static void resetOpenForm(PreOpenFormEventArgs preOpenFormEventArgs, FormShowParameter showParameter, RequestContext requestContext) {
        // Both arguments must be non-null; a null throws NullPointerException before any detection
        // runs.
        Objects.requireNonNull(preOpenFormEventArgs);
        Objects.requireNonNull(showParameter);
        if (requestContext == null) {
            requestContext = RequestContext.get();
        }
        boolean loginIsByPhone = getLoginIsByPhone(requestContext);
        // When the candidate's kind does not match the device, the event's show parameter is left
        // untouched and the form keeps its original id. Example: on a phone, a
        // MobileBillShowParameter candidate replaces the form id, while a plain FormShowParameter
        // candidate changes nothing.
        if (loginIsByPhone) {
            if (isMobileForm(showParameter)) {
                FormShowParameter formShowParameter = preOpenFormEventArgs.getFormShowParameter();
                formShowParameter.setFormId(showParameter.getFormId());
            }
        }else {
            if (!isMobileForm(showParameter)) {
                FormShowParameter formShowParameter = preOpenFormEventArgs.getFormShowParameter();
                formShowParameter.setFormId(showParameter.getFormId());
            }
        }
    }
    
    /**
     * Mobile forms are recognised only by these two show-parameter types; any other type counts as
     * desktop.
     */
    private static boolean isMobileForm(FormShowParameter showParameter) {
		return showParameter instanceof MobileFormShowParameter
				|| showParameter instanceof MobileBillShowParameter;
	}
    
    
    /**
     * 借助手机模式或者userAgent判断是否手机登录
     * @return
     */
    private static boolean getLoginIsByPhone(RequestContext requestContext) {
        String userAgent = requestContext.getUserAgent();
        if (userAgent == null) {
            return false;
        }
        // Removes deviceName entries so a device name cannot trigger a match. Example:
        // "Mozilla/5.0; deviceName:My iPhone; Windows" becomes "Mozilla/5.0;; Windows", which no
        // longer contains "iphone".
        userAgent = userAgent.replaceAll("(^|;|\\s*)deviceName\\s*:[^;]*(;|$)", ";");
        // A fixed English locale keeps the lowercasing independent of the server's default locale;
        // both substring lists are compared against this lowercased text.
        userAgent = userAgent.toLowerCase(Locale.ENGLISH);
        return userAgent.contains("iphone") || userAgent.contains("android") || isMobile(requestContext, userAgent);
    }
    
    /**
     * 是否移动端登录
     * 
     * @return
     */
    private static boolean isMobile(RequestContext requestContext, String userAgent) {
        if (HRStringUtils.isEmpty(userAgent)) {
            return false;
        }
        // The tenant property is read only when no built-in entry matches.
        if (isMobile(userAgent, BROWSER_LIST)) {
            return true;
        }
        String tenantId = requestContext.getTenantId();
        // Custom entries are compared as written against the lowercased agent, so only lowercase
        // entries can match.
        String customAgent = SystemPropertyUtils.getProptyByTenant(CUSTOM_MOBILE_BROWSER_AGENT, tenantId);
        if (StringUtils.isNotEmpty(customAgent)) {
            // Each entry is trimmed and empty ones are dropped, since contains("") matches any agent.
            List<String> customList = Arrays.stream(customAgent.split(",")).map(String::trim)
                    .filter(StringUtils::isNotEmpty).collect(Collectors.toList());
            return isMobile(userAgent, customList);
        }

        return false;
    }

    /**
     * 是否移动端登录
     * 
     * @return
     */
    private static boolean isMobile(String userAgent, List<String> browserList) {
        boolean isMobile = false;
        if (userAgent == null || browserList == null || browserList.size() <= 0) {
            return isMobile;
        }
        // Plain substring test: the first entry found anywhere in the agent decides, so broad
        // entries such as "mobile" or "htc" match any agent containing them.
        for (String s : browserList) {
            if (userAgent.contains(s)) {
                isMobile = true;
                break;
            }
        }
        return isMobile;
    }
    
    /**
     * Lowercase substrings that mark a mobile agent, matching the lowercased agent they are tested
     * against.
     */
    private final static List<String> BROWSER_LIST = new ArrayList<>(46);
    static {
        BROWSER_LIST.add("android");
        BROWSER_LIST.add("iphone");
        BROWSER_LIST.add("ipad");
        BROWSER_LIST.add("ipod");
        BROWSER_LIST.add("nokia");
        BROWSER_LIST.add("samsung");
        BROWSER_LIST.add("midp-2");
        BROWSER_LIST.add("cldc1.1");
        BROWSER_LIST.add("symbianos");
        BROWSER_LIST.add("maui");
        BROWSER_LIST.add("untrusted/1.0");
        BROWSER_LIST.add("windows ce");
        BROWSER_LIST.add("blackberry");
        BROWSER_LIST.add("ucweb");
        BROWSER_LIST.add("brew");
        BROWSER_LIST.add("j2me");
        BROWSER_LIST.add("yulong");
        BROWSER_LIST.add("coolpad");
        BROWSER_LIST.add("tianyu");
        BROWSER_LIST.add("ty-");
        BROWSER_LIST.add("k-touch");
        BROWSER_LIST.add("haier");
        BROWSER_LIST.add("dopod");
        BROWSER_LIST.add("lenovo");
        BROWSER_LIST.add("mobile");
        BROWSER_LIST.add("huaqin");
        BROWSER_LIST.add("aigo-");
        BROWSER_LIST.add("ctc/1.0");
        BROWSER_LIST.add("ctc/2.0");
        BROWSER_LIST.add("cmcc");
        BROWSER_LIST.add("daxian");
        BROWSER_LIST.add("mot-");
        BROWSER_LIST.add("sonyericsson");
        BROWSER_LIST.add("gionee");
        BROWSER_LIST.add("htc");
        BROWSER_LIST.add("zte");
        BROWSER_LIST.add("huawei");
        BROWSER_LIST.add("webos");
        BROWSER_LIST.add("gobrowser");
        BROWSER_LIST.add("iemobile");
        BROWSER_LIST.add("wap2.0");
        BROWSER_LIST.add("ucbrowser");
        BROWSER_LIST.add("mi 6 build");
        BROWSER_LIST.add("vivo");
        BROWSER_LIST.add("symbianos");
        BROWSER_LIST.add("nokia5700");
    }
    
    /**
     * Key of the tenant-level system property holding extra comma-separated agent substrings.
     */
    private static final String CUSTOM_MOBILE_BROWSER_AGENT = "custom_mobile_browser_agent";
}
