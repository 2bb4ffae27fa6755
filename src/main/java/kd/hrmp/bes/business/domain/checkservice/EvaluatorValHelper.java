/*
 * Validates an evaluator-setup record (a DynamicObject) and reports problems by appending
 * localized text to a caller-supplied message list instead of throwing. validEvaluatorScope checks
 * that the counted inner and outer evaluators match either a maximum or the summed participant
 * numbers of the evaluation bodies. validOuterEntry checks the outer evaluator rows for required
 * fields, then passes them to validTeleAndEmail to look for repeated phones and emails. Phones are
 * matched against inner staff through existInnerPerson, which calls a remote person service and
 * then looks up a status class. The two static lists are shared by every call and are cleared by
 * validTeleAndEmail only when it gathers no message.
 */
package kd.hrmp.bes.business.domain.checkservice;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class EvaluatorValHelper {

	private static Log LOG = LogFactory.getLog(EvaluatorValHelper.class);

	/**
	 * Query helpers bound to entity names: existEmailPerson reads relation rows through
	 * HRPI_EMPENTREL and contact rows through HRPI_PERCONTACT, and existInnerPerson reads status
	 * classes through HBSS_LABRELSTATUSCLS.
	 */
	private static final HRBaseServiceHelper HRPI_PERCONTACT = HRBaseServiceHelper.create("hrpi_percontact");

	private static final HRBaseServiceHelper HBSS_LABRELSTATUSCLS = HRBaseServiceHelper.create("hbss_labrelstatuscls");

	private static final HRBaseServiceHelper HRPI_EMPENTREL = HRBaseServiceHelper.create("hrpi_empentrel");

	/**
	 * Static, so one instance is shared by every caller and thread; validTeleAndEmail clears both
	 * lists only when it collected no message.
	 */
	private static final List<String> TELEPHONE_LIST = new ArrayList<>();

	private static final List<String> EMAIL_LIST = new ArrayList<>();

	/**
	 * Value meaning yes; it is compared with both specificevaluator and setouterevaluator.
	 */
	private static final String SPECIFICEVALUATOR_YES = "10";
	/**
	 * 校验评价者范围总数
	 *
	 * @param entity
	 * @param messageList
	 */
	public static void validEvaluatorScope(DynamicObject entity, List<String> messageList) {
		String specificEval = entity.getString("specificevaluator");
		String setOutEval = entity.getString("setouterevaluator");
		// Nothing is checked unless specific evaluators are enabled; any other value, including
		// null, returns with no message.
		if (!HRStringUtils.equals(SPECIFICEVALUATOR_YES, specificEval)) {
			return;
		}
		String evalMain = entity.getString("evalmainbody");
		DynamicObjectCollection innerEvaluatorCol = entity.getDynamicObjectCollection("evaluatorscope");
		// Every anonymous outsider row counts toward the emptiness test below even when
		// setouterevaluator is not "10", but those rows are added to sum only when it is.
		int anonOutColSize = entity.getDynamicObjectCollection("anonoutsidersubentry").size();
		// With no inner and no outer rows the counts are not compared, so an empty scope passes.
		if (innerEvaluatorCol.size() + anonOutColSize == 0) {
			return;
		}
		int sum = 0;
		// Mode "20" compares the evaluator count with evaluatornummax. For example, 3 inner rows
		// plus 2 outer rows with outer evaluators enabled give sum 5, and a maximum of 4 adds the
		// mismatch message.
		if (HRStringUtils.equals("20", evalMain)) {
			int number = entity.getInt("evaluatornummax");
			// 设置了外部评价者时，要加上外部人员的数量
			if (HRStringUtils.equals(setOutEval,"10")){
				sum += entity.getDynamicObjectCollection("anonoutsidersubentry").size();
			}
			if (!innerEvaluatorCol.isEmpty()) {
				sum += innerEvaluatorCol.size();
			}
			if (sum != number) {
				messageList.add(ResManager.loadKDString(
						"评价者范围总数与人数上限不一致，请调整评价者范围或人数上限。", "EvaluatorValHelper_10", "hrmp-bes-business",
						new Object[] {}));
				return;
			}
		}
		// Mode "10" compares the same count with the bodies' participant numbers; any other mode
		// adds no message. sum is still 0 here, because the two modes cannot both match.
		if (HRStringUtils.equals("10", evalMain)) {
			// 设置了外部评价者时，要加上外部人员的数量
			if (HRStringUtils.equals(setOutEval,"10")){
				sum += entity.getDynamicObjectCollection("anonoutsidersubentry").size();
			}
			if (!innerEvaluatorCol.isEmpty()) {
				sum += innerEvaluatorCol.size();
			}
			DynamicObjectCollection anonObjectCol = entity.getDynamicObjectCollection("evaluatoranonsubentry");
			int anonObjectCount = 0;
			if (!anonObjectCol.isEmpty()) {
				// Keyed by body name, so a repeated name keeps only its last row's number. For
				// example, rows A=2, A=3, B=1 give 3+1=4, not 6.
				Map<String,Integer> evalBodyMaps = Maps.newHashMapWithExpectedSize(10);
				for (DynamicObject anonObject : anonObjectCol) {
					evalBodyMaps.put(anonObject.getString("evalbodynameanon"),anonObject.getInt("participantnumber"));
				}
				for (Map.Entry<String, Integer> evalBodyMap : evalBodyMaps.entrySet()) {
					anonObjectCount+=evalBodyMap.getValue();
				}

			}
			// An empty body entry leaves the target at 0, so any counted evaluator triggers the
			// message.
			if (sum != anonObjectCount) {
				messageList.add(ResManager.loadKDString(
						"评价者范围总数与各评价主体参与人数不一致，请调整评价者范围或各评价主体参与人数。", "EvaluatorValHelper_9", "hrmp-bes-business",
						new Object[] {}));
				return;
			}
		}
	}

	/**
	 * 外部评价者
	 *
	 * @param entity
	 * @param messageList
	 */
	public static void validOuterEntry(DynamicObject entity, List<String> messageList) {
		String specificEval = entity.getString("specificevaluator");
		String setOutEval = entity.getString("setouterevaluator");
		// Both flags must be "10"; otherwise the outer rows are not checked at all.
		if (HRStringUtils.equals(SPECIFICEVALUATOR_YES, specificEval)
				&& HRStringUtils.equals(setOutEval,SPECIFICEVALUATOR_YES )) {
			DynamicObjectCollection outerEntry = entity.getDynamicObjectCollection("anonoutsidersubentry");
			// 校验外部参与人员
			if (CollectionUtils.isEmpty(outerEntry)) {
				messageList.add(ResManager.loadKDString("请设置外部评价者范围。", "EvaluatorValHelper_0", "hrmp-bes-business",
						new Object[] {}));
				return;
			}
			// The duplicate checks run only once every row has a name, phone and company, so
			// validTeleAndEmail sees no empty phone when called from here.
			if (!validInfoIsEmpty(outerEntry, messageList)) {
				return;
			}
			validTeleAndEmail(outerEntry, messageList);
		}
	}

	/**
	 * Returns true when every row has a name, phone and company. Missing-field labels go into a
	 * set, so each label is reported once however many rows lack it. They are joined with "、" in
	 * the set's iteration order into a single message.
	 */
	private static Boolean validInfoIsEmpty(DynamicObjectCollection outerEntry, List<String> messageList) {
		Set<String> errorInfo = Sets.newHashSetWithExpectedSize(10);
		for (DynamicObject outerDy : outerEntry) {
			if (HRStringUtils.isEmpty(outerDy.getString("evaloroutnameanon"))) {
				errorInfo.add(ResManager.loadKDString("“姓名”", "EvaluatorValHelper_1", "hrmp-bes-business", new Object[] {}));
			}
			if (HRStringUtils.isEmpty(outerDy.getString("evalorouttelanon"))) {
				errorInfo.add(ResManager.loadKDString("“手机号码”", "EvaluatorValHelper_2", "hrmp-bes-business", new Object[] {}));
			}
			if (HRStringUtils.isEmpty(outerDy.getString("evaloroutcompanyanon"))) {
				errorInfo.add(ResManager.loadKDString("“公司”", "EvaluatorValHelper_3", "hrmp-bes-business", new Object[] {}));
			}
		}
		if(!errorInfo.isEmpty()){
			String errorMsg =String.join("、",errorInfo.toArray(new String[0]));
			messageList.add(String.format(ResManager.loadKDString("请按要求填写%s。", "EvaluatorValHelper_4", "hrmp-bes-business", new Object[] {}),errorMsg));
			LOG.info("EvaluatorValHelper validOuterEntry validInfoIsEmpty :{}",errorInfo.toString());
			return false;
		}
		return true;
	}

	/**
	 * 外部评价者分录中，手机号在内部人员中已存在，或手机号、邮箱在外部评价者中重复时，提示对应的信息
	 *
	 * @param messageList
	 */
	public static void validTeleAndEmail(DynamicObjectCollection outerEntry, List<String> messageList) {
		Long initEmpentrelId = 0L;
		// 外部评价者的手机号
		HashSet<Object> outPerTele = new HashSet<>(10);
		HashSet<Object> outPerEmail = new HashSet<>(10);
		StringJoiner stringJoiner = new StringJoiner("\r\n");
		for (DynamicObject outPerson : outerEntry) {
			// Reset for each row, so an inner match on an earlier row's phone does not carry over.
			initEmpentrelId = 0L;
			// 校验手机号在内部人员存在
			String telephone = outPerson.getString("evalorouttelanon");
			// existInnerPerson returns the 0 it was given unless it finds a matching relation, so
			// a non-zero result means the phone belongs to an inner person.
			if (!telephone.isEmpty()){
				initEmpentrelId = existInnerPerson(telephone, initEmpentrelId);
				if(initEmpentrelId != 0L){
					String message = ResManager.loadKDString("手机号%s在内部人员系统中已存在。", "EvaluatorValHelper_5", "hrmp-bes-business", new Object[] {telephone});
					handleTip(stringJoiner,message);
				}
			}
			// 校验手机号在外部评价者重复
			// set中已存在时返回false，不存在时返回true
			boolean isNewTele = outPerTele.add(telephone);
			if (!isNewTele){
				String message = ResManager.loadKDString("手机号%s在外部评价者中已存在。", "EvaluatorValHelper_8", "hrmp-bes-business", new Object[] {telephone});
				handleTip(stringJoiner,message);

			}

			// 校验邮箱在外部评价者重复
			String email = outPerson.getString("evaloroutemailanon");
			// Empty emails are skipped, so any number of rows may leave the email blank.
			if (!email.isEmpty()){
				// set中已存在时返回false，不存在时返回true
				boolean isNewEmail = outPerEmail.add(email);
				if (!isNewEmail){
					String message = ResManager.loadKDString("邮箱%s在外部评价者中已存在。", "EvaluatorValHelper_7", "hrmp-bes-business", new Object[] {email});
					handleTip(stringJoiner,message);
				}
			}
		}

		// Messages were joined with \r\n. Splitting puts each one into messageList as its own
		// entry, and a single message is added whole.
		if (!stringJoiner.toString().isEmpty()) {
			String[] tipMessages = stringJoiner.toString().split("\r\n");
			if (tipMessages.length ==1){
				messageList.add(stringJoiner.toString());
				return;
			}
			for (String tipMessage : tipMessages) {
				messageList.add(tipMessage);
			}
		}else {
			// 无提示信息时，清空记录的手机号和邮箱
			TELEPHONE_LIST.clear();
			EMAIL_LIST.clear();
		}
	}

	private static void validatorEmailEqual(String email,DynamicObject outPerson,StringJoiner stringJoiner, DynamicObjectCollection realOutSiderSubentry){
		if (email.isEmpty()){
			return;
		}
		for (DynamicObject dynamicObject : realOutSiderSubentry) {
			if (dynamicObject.getString("evaloroutemailanon").equals(email)) {
				if (outPerson.getString("evaloroutnameanon").equals(dynamicObject.getString("evaloroutnameanon")) == false
						|| outPerson.getString("evaloroutcompanyanon").equals(dynamicObject.getString("evaloroutcompanyanon")) == false
						|| outPerson.getString("evalorouttelanon").equals(dynamicObject.getString("evalorouttelanon")) == false
						|| outPerson.getString("evaloroutadminorganon").equals(dynamicObject.getString("evaloroutadminorganon")) == false
						|| outPerson.getString("evaloroutposanon").equals(dynamicObject.getString("evaloroutposanon")) == false
						|| outPerson.getString("evaloroutstdposanon").equals(dynamicObject.getString("evaloroutstdposanon")) == false
						|| outPerson.getString("evaloroutjobanon").equals(dynamicObject.getString("evaloroutjobanon")) == false) {
					if (EMAIL_LIST.contains(email)){
						return;
					}
					EMAIL_LIST.add(email);
					String message = ResManager.loadKDString("邮箱%s在外部评价者中已存在。", "EvaluatorValHelper_7", "hrmp-bes-business",
							new Object[]{email});
					stringJoiner.add(message);
				}
			}
		}
	}

	private static void validatorTeleEqual(String telephone,DynamicObject outPerson,StringJoiner stringJoiner, DynamicObjectCollection realOutSiderSubentry){
		for (DynamicObject dynamicObject : realOutSiderSubentry) {
			if (dynamicObject.getString("evalorouttelanon").equals(telephone)) {
				if (outPerson.getString("evaloroutnameanon").equals(dynamicObject.getString("evaloroutnameanon")) == false
						|| outPerson.getString("evaloroutcompanyanon").equals(dynamicObject.getString("evaloroutcompanyanon")) == false
						|| outPerson.getString("evaloroutemailanon").equals(dynamicObject.getString("evaloroutemailanon")) == false
						|| outPerson.getString("evaloroutadminorganon").equals(dynamicObject.getString("evaloroutadminorganon")) == false
						|| outPerson.getString("evaloroutposanon").equals(dynamicObject.getString("evaloroutposanon")) == false
						|| outPerson.getString("evaloroutstdposanon").equals(dynamicObject.getString("evaloroutstdposanon")) == false
						|| outPerson.getString("evaloroutjobanon").equals(dynamicObject.getString("evaloroutjobanon")) == false) {
					if (TELEPHONE_LIST.contains(telephone)){
						return;
					}
					TELEPHONE_LIST.add(telephone);
					String message = ResManager.loadKDString("手机号%s在外部评价者中已存在。", "EvaluatorValHelper_8", "hrmp-bes-business",
							new Object[]{telephone});
					stringJoiner.add(message);
				}
			}
		}
	}

	/**
	 * 根据手机号校验内部人员是否存在
	 * @param phone 手机号
	 * @param empentrelId 默认为0
	 * @return 内部人员id
	 */
	public static Long existInnerPerson(String phone,Long empentrelId) {
		// The service is asked for persons matching this phone, with fuzzyFlag passed as false.
		ImmutableMap map = ImmutableMap.of("phone", phone, "fuzzyFlag", false);
		try {
			Map data = (Map) HRMServiceHelper.invokeHRMPService("hrpi",
					"IHRPIPersonService", "getPersonInfoFuzzy", new Object[]{map});
			// The reply must be non-empty and marked success. The first item in its data list that
			// carries an hrpi_empentrel entry is used; a list without one leaves empentrelId
			// unchanged.
			if (!data.isEmpty() && (Boolean) data.get("success")) {
				List<Map<String, Object>> list = (List<Map<String, Object>>) data.get("data");
				Map<String,Object> hrpiEmpentrel = list.stream().filter(rs -> rs.containsKey("hrpi_empentrel")).findFirst().orElseGet(() -> Maps.newHashMapWithExpectedSize(8));
				if(hrpiEmpentrel.containsKey("hrpi_empentrel")){
					Map<String,Object> empentrelMap = (HashMap)hrpiEmpentrel.get("hrpi_empentrel");
					Object labrelStatusClsId = empentrelMap.get("laborrelstatus_labrelstatuscls_id");
					// The relation's labour-relation status class is looked up to get its status
					// period id, which is compared below.
					DynamicObject labrelStatusCls= HBSS_LABRELSTATUSCLS.queryOne("labrelstatusprd.id",new QFilter("id","=",labrelStatusClsId));
					Long labStatusPrd = labrelStatusCls.getLong("labrelstatusprd.id");
					// The relation id is returned only when the status period id equals 1010.
					// Otherwise empentrelId comes back unchanged.
					if(labStatusPrd.equals(1010L)){
						empentrelId = (Long) empentrelMap.get("id");
					}
				}
			}
		} catch (Exception exception) {
			LOG.error("EvaluatorValHelper validTeleAndEmail existInnerPerson error: ", exception);
		}
		return empentrelId;
	}

	/**
	 * 处理提示信息
	 */
	private static void handleTip(StringJoiner stringJoiner,String message){
		// Splits the messages gathered so far and appends message only if none equals it, so the
		// same phone repeated in three rows yields one line.
		List<String> tipMessageList= Arrays.asList(stringJoiner.toString().trim().split("\r\n"));
		if (tipMessageList.contains(message)==false){
			stringJoiner.add(message);
		}
	}

	/**
	 *  根据邮箱，查询对应的内部人员是否存在
	 * @param email
	 * @return
	 */
	public static boolean existEmailPerson(String email,Long initEmpentrelId){
		// 校验邮箱在内部人员系统中是否存在
		boolean flag = false;
		try {
			// A zero id means no inner match, so the result stays false and nothing is queried.
			if (initEmpentrelId != 0L) {
				// Reads the person of the given relation, then that person's contact row, and
				// compares only busemail with email; equal values give true.
				DynamicObject empentrelDy = HRPI_EMPENTREL.queryOriginalOne("person", new QFilter("id", "=", initEmpentrelId));
				QFilter personQFilter = new QFilter("person", "=", empentrelDy.getLong("person"));
				DynamicObject percontact = HRPI_PERCONTACT.queryOriginalOne("peremail,busemail", personQFilter.toArray());
				if (HRStringUtils.equals(percontact.getString("busemail"), email)) {
					flag = true;
				}
			}
		}catch (Exception exception){
			LOG.error("EvaluatorValHelper validTeleAndEmail existEmailPerson error: ",exception);
		}
		return flag;
	}
}
