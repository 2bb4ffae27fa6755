/*
 * Builds the link an evaluator follows to open an evaluation, choosing between in-system page
 * links, out-of-system login links and guest links from the subtype and fields of the parameter.
 * genEvalLink on the shared singleton routes to the real or anonymous builder, which fill
 * MessageFormat templates with the domain context prefix and form, account, task or content ids,
 * or a key from saving the parameter. Login links are exchanged for short links through remote
 * calls to a safe-URL service, reusing an existing record for the same long URL when one is found.
 */
package kd.hrmp.bes.business.domain.login.link;

import com.google.common.collect.ImmutableMap;

import java.text.MessageFormat;

import kd.bos.context.RequestContext;
import kd.bos.ext.hr.web.dto.SafeUrlDTO;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.login.LoginBizParamDomainService;
import kd.hrmp.bes.business.domain.login.link.bo.AnonyEvalLinkParam;
import kd.hrmp.bes.business.domain.login.link.bo.GenEvalLinkParam;
import kd.hrmp.bes.business.domain.login.link.bo.RealEvalLinkParam;
import kd.hrmp.bes.common.enums.EvaluatorType;

public class EvalLinkService {

	/**
	 * Returned when no link is built: a parameter of neither subtype, an evaluator type outside
	 * both branches, a null short-link result, or an exception.
	 */
	private static final String DEFAULT_LINK = "";
	private static final Log LOG = LogFactory.getLog(EvalLinkService.class);

	private static final EvalLinkService INSTANCE = new EvalLinkService();

	public static EvalLinkService getInstance() {
		return INSTANCE;
	}

	private String getLinkSystemPrefix() {
		String domainContextUrl = UrlService.getDomainContextUrl();
		// Drops one trailing slash because every template appends "/mobile.html" or "/index.html"
		// to this prefix; without it links would hold a double slash.
		if (HRStringUtils.isNotEmpty(domainContextUrl) && domainContextUrl.endsWith("/")) {
			return domainContextUrl.substring(0, domainContextUrl.length() - 1);
		}
		return domainContextUrl;
	}

	public String genEvalLink(GenEvalLinkParam genEvalLinkParam) {
		// Stays the default when the parameter is null or of neither subtype, since both
		// instanceof tests then fail.
		String result = DEFAULT_LINK;
		LOG.info("EvalLinkService.genEvalLink param:{}", genEvalLinkParam);
		try {
			// 生成客户、员工链接(加登录态)
			if (genEvalLinkParam instanceof RealEvalLinkParam) {
				result = genRealEvalLink((RealEvalLinkParam) genEvalLinkParam);
			}
			// 生成匿名链接
			if (genEvalLinkParam instanceof AnonyEvalLinkParam) {
				result = genAnonyEvalLink((AnonyEvalLinkParam) genEvalLinkParam);
			}

			LOG.info("EvalLinkService.genEvalLink result:{}", result);
		} catch (Exception e) {
			// Exceptions from the builders or remote calls are logged and swallowed, so callers
			// get the default link instead of an exception.
			LOG.error("EvalLinkService.genEvalLink error: ", e);
		}
		return result;

	}

	private String genRealEvalLink(RealEvalLinkParam realEvalLinkParam) {
		String result = DEFAULT_LINK;
		EvaluatorType evaluatorType = realEvalLinkParam.getEvaluatorType();
		Boolean hasEvaluator = realEvalLinkParam.getHasEvaluator();
		//urlSource，加urlType参数
		String urlType = realEvalLinkParam.getUrlSource();
		// 判断类型
		// 系统内
		if (null == hasEvaluator || !hasEvaluator || evaluatorType == EvaluatorType.SYSTEM_IN) {
			// The in-system branch runs when no evaluator is set (null counts as none) or the type
			// is SYSTEM_IN; urlSource "1" puts task id, content id and url type straight into the
			// query, any other value passes a saved-parameter key instead.
			if (HRStringUtils.equals(urlType, "1")) {
				String url;
				// Mobile links use the "form" key on mobile.html, desktop links "formId" on
				// index.html; getFormId picks the page for the same open-form type.
				if (isMobile(realEvalLinkParam)) {
					url = "{0}/mobile.html?form={1}&taskId={2}&contentId={3}&urlType={4}";
				} else {
					url = "{0}/index.html?formId={1}&taskId={2}&contentId={3}&urlType={4}";
				}
				result = MessageFormat.format(url, getLinkSystemPrefix(), getFormId(realEvalLinkParam),
						realEvalLinkParam.getEvalTaskId(),realEvalLinkParam.getEvalContentId(),urlType);
				return result;
			} else {
				String url;
				if (isMobile(realEvalLinkParam)) {
					url = "{0}/mobile.html?form={1}&bizCustomParam={2}";
				} else {
					url = "{0}/index.html?formId={1}&bizCustomParam={2}";
				}
				result = MessageFormat.format(url, getLinkSystemPrefix(), getFormId(realEvalLinkParam),
						getBizCustomParam(realEvalLinkParam));
				return result;
			}
		}
		// 系统外
		if (evaluatorType == EvaluatorType.SYSTEM_OUT) {
			// 如果是待办的链接形式，则bizUserId是contentId
			if (HRStringUtils.equals(urlType, "1")) {
				// Out-of-system evaluators get a login link tied to the current account and login
				// configuration; with urlSource "1" the content id fills bizUserId, otherwise the
				// evaluator id does.
				String url = "{0}/mobile.html?accountId={1}&loginConfigNumber={2}&bizUserId={3}&bizCustomParam={4}";
				String bizCustomParam = getBizCustomParam(realEvalLinkParam);
				String realUrl = MessageFormat.format(url, getLinkSystemPrefix(),RequestContext.get().getAccountId(), realEvalLinkParam.getLoginConfigNumber(), realEvalLinkParam.getEvalContentId(),bizCustomParam);
				// This case shortens with login type "1" and extra arguments, the other case with
				// the plain longToShort call; a null result gives the default link.
				SafeUrlDTO safeUrlDTO = getShortUrlByArgReal(String.valueOf(realEvalLinkParam.getEvalTaskId()),realUrl);
				if (null == safeUrlDTO) {
					result = DEFAULT_LINK;
				} else {
					// 返回短链
					result = safeUrlDTO.getSafeUrl();
				}
			} else  {
				String url = "{0}/mobile.html?accountId={1}&loginConfigNumber={2}&bizUserId={3}&bizCustomParam={4}";
				String bizCustomParam = getBizCustomParam(realEvalLinkParam);
				String realUrl = MessageFormat.format(url, getLinkSystemPrefix(),RequestContext.get().getAccountId(), realEvalLinkParam.getLoginConfigNumber(), realEvalLinkParam.getEvaluatorId(),bizCustomParam);
				SafeUrlDTO safeUrlDTO = getShortUrl(String.valueOf(realEvalLinkParam.getEvalTaskId()),realUrl);
				if (null == safeUrlDTO) {
					result = DEFAULT_LINK;
				} else {
					// 返回短链
					result = safeUrlDTO.getSafeUrl();
				}
			}
		}
		// Reached after the out-of-system branch, or directly with the default link when the
		// evaluator type is neither SYSTEM_IN nor SYSTEM_OUT.
		return result;
	}

	private boolean isMobile(GenEvalLinkParam genEvalLinkParam) {
		if (null == genEvalLinkParam || null == genEvalLinkParam.getOpenFormType()) {
			return false;
		}
		// Open-form type "2" selects mobile; null, any other value or a null parameter means
		// desktop.
		return HRStringUtils.equals(genEvalLinkParam.getOpenFormType(), "2");
	}

	private String getFormId(GenEvalLinkParam genEvalLinkParam) {
		String formId;
		if (isMobile(genEvalLinkParam)) {
			formId = genEvalLinkParam.getMobilePage();
		} else {
			formId = genEvalLinkParam.getPcPage();
		}
		return formId;
	}

	private String getBizCustomParam(GenEvalLinkParam genEvalLinkParam) {
		// The string returned by saveBizParam becomes the link's bizCustomParam; every builder
		// calls this at most once per link and reuses the result.
		return LoginBizParamDomainService.getInstance().saveBizParam(genEvalLinkParam);
	}

	// 生成短链
	private SafeUrlDTO getShortUrl(String evalTaskId, String realUrl) {
		// Looks up the long URL first and reuses the returned record only when both its safe URL
		// and origin URL are non-empty; otherwise a new short link is requested.
		Object obj = DispatchServiceHelper.invokeBizService("hrmp", "hbss",
				"IHBSSSafeUrlService", "getLongUrlDetail",
				new Object[] {  realUrl });
		if (obj instanceof SafeUrlDTO && HRStringUtils.isNotEmpty(((SafeUrlDTO) obj).getSafeUrl())
				&& HRStringUtils.isNotEmpty(((SafeUrlDTO) obj).getOriginUrl())) {
			return (SafeUrlDTO) obj;
		}
		// Passes the system maximum date and the task id; a result of another type fails the cast,
		// which genEvalLink catches and turns into the default link.
		return (SafeUrlDTO) DispatchServiceHelper.invokeBizService("hrmp", "hbss", "IHBSSSafeUrlService",
				"longToShort", new Object[] {  realUrl, HRDateTimeUtils.getSysMaxDate(), evalTaskId });
	}
	
	// 生成短链
		private SafeUrlDTO getShortUrlByArgReal(String evalTaskId, String realUrl) {
			Object obj = DispatchServiceHelper.invokeBizService("hrmp", "hbss",
					"IHBSSSafeUrlService", "getLongUrlDetail",
					new Object[] {  realUrl });
			if (obj instanceof SafeUrlDTO && HRStringUtils.isNotEmpty(((SafeUrlDTO) obj).getSafeUrl())
					&& HRStringUtils.isNotEmpty(((SafeUrlDTO) obj).getOriginUrl())) {
				return (SafeUrlDTO) obj;
			}
			// The language falls back to "zh_CN" because ImmutableMap.of rejects null values;
			// login type "1" here versus "3" in the anonymous variant is the only difference
			// between the two argument maps.
			ImmutableMap<String, Object> argMap = ImmutableMap.of("loginType", "1", "batch", true,"language",null == RequestContext.get().getLang() ? "zh_CN" : RequestContext.get().getLang().toString());
			return (SafeUrlDTO) DispatchServiceHelper.invokeBizService("hrmp", "hbss", "IHBSSSafeUrlService",
					"longToShortByArg", new Object[] {  realUrl, HRDateTimeUtils.getSysMaxDate(), evalTaskId, argMap });
		}

	private String genAnonyEvalLink(AnonyEvalLinkParam anonyEvalLinkParam) {
		String result = DEFAULT_LINK;
		// 免登录，参加考试
		if (!anonyEvalLinkParam.getHasEvaluator()) {
			// No evaluator, or an evaluator that needs no login, yields the same guest link built
			// from the mobile page and the current account; only the remaining case requires
			// login.
			String url = "{0}/mobile.html?userId=Guest&form={1}&bizCustomParam={2}&accountId={3}";
			result = MessageFormat.format(url, getLinkSystemPrefix(), anonyEvalLinkParam.getMobilePage(),
					getBizCustomParam(anonyEvalLinkParam),RequestContext.get().getAccountId());
		} else if (!anonyEvalLinkParam.getNeedLogin()) {
			// 免登录，参加考试
			String url = "{0}/mobile.html?userId=Guest&form={1}&bizCustomParam={2}&accountId={3}";
			result = MessageFormat.format(url, getLinkSystemPrefix(), anonyEvalLinkParam.getMobilePage(),
					getBizCustomParam(anonyEvalLinkParam),RequestContext.get().getAccountId());
		} else {
			// 填写真实用户信息
			String url = "{0}/mobile.html?accountId={1}&loginConfigNumber={2}&bizUserId={3}&bizCustomParam={4}";
			String bizCustomParam = getBizCustomParam(anonyEvalLinkParam);
			// One saved-parameter key fills both bizUserId and bizCustomParam; the shortened
			// result, or the default link when null, is returned.
			String realUrl = MessageFormat.format(url, getLinkSystemPrefix(),RequestContext.get().getAccountId(), anonyEvalLinkParam.getLoginConfigNumber(), bizCustomParam,bizCustomParam);
			SafeUrlDTO safeUrlDTO = getShortUrlByArgAnonymous(String.valueOf(anonyEvalLinkParam.getEvalTaskId()),realUrl);
			if (null == safeUrlDTO) {
				result = DEFAULT_LINK;
			}else {
				result = safeUrlDTO.getSafeUrl();
			}
		}
		return result;
	}
	
	private SafeUrlDTO getShortUrlByArgAnonymous(String evalTaskId, String url) {
		Object obj = DispatchServiceHelper.invokeBizService("hrmp", "hbss",
				"IHBSSSafeUrlService", "getLongUrlDetail",
				new Object[] { url });
		if (obj instanceof SafeUrlDTO && HRStringUtils.isNotEmpty(((SafeUrlDTO) obj).getSafeUrl())
				&& HRStringUtils.isNotEmpty(((SafeUrlDTO) obj).getOriginUrl())) {
			return (SafeUrlDTO) obj;
		}
		// Same lookup-then-create flow as the real-user variant, with login type "3".
		ImmutableMap<String, Object> argMap = ImmutableMap.of("loginType", "3", "batch", true,"language",null == RequestContext.get().getLang() ? "zh_CN" : RequestContext.get().getLang().toString());
		return (SafeUrlDTO) DispatchServiceHelper.invokeBizService("hrmp", "hbss", "IHBSSSafeUrlService",
				"longToShortByArg", new Object[] { url, HRDateTimeUtils.getSysMaxDate(), evalTaskId, argMap });
	}
}
