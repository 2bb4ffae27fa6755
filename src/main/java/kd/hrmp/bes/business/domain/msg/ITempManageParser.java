/*
 * Contract for channel parsers that turn template text plus business parameters into the message
 * text to send.
 */
package kd.hrmp.bes.business.domain.msg;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 模板解析器接口
 */
public interface ITempManageParser {
	public String parseMessage(String messageContent, Map<String, Object> bizParam,
							   Map<String,String> labelVariableMap,DynamicObjectCollection dynObjColl);
}
