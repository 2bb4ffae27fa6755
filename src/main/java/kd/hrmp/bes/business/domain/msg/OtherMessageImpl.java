/*
 * Fills placeholders in SMS and other non-email templates: each label map value v names a
 * placeholder {v}, which is replaced by bizParam's value under that entry's key.
 */
package kd.hrmp.bes.business.domain.msg;

import java.util.Map;
import java.util.regex.Matcher;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 短信 云之家 解析器
 * 
 */
public class OtherMessageImpl implements ITempManageParser {
	@Override
	public String parseMessage(String messageContent, Map<String, Object> bizParam,
							   Map<String, String> labelVariableMap, DynamicObjectCollection dynObjColl) {
		String parseContent = messageContent;
		// Null or empty content gives null; a null or empty label map returns the text untouched.
		if (HRStringUtils.isEmpty(parseContent)) {
			return null;
		}
		if (MapUtils.isEmpty(labelVariableMap)) {
			return parseContent;
		}
		for (Map.Entry<String, String> entry : labelVariableMap.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			// Unlike the email parser, a key absent from bizParam leaves its placeholder in place,
			// while a key present with null erases it.
			if (bizParam != null && bizParam.containsKey(key)) {
				Object paramValue = bizParam.get(key);
				parseContent = parseContent.replaceAll("\\{" + value + "}",
						paramValue == null ? "" : Matcher.quoteReplacement(paramValue.toString()));
			}
		}
		return parseContent;
	}

}
