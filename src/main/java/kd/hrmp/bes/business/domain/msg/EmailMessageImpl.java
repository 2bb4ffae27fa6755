/*
 * Builds a full HTML mail body from an email template's rich text. parseMessage escapes the theme
 * held in bizParam, fills {variable} placeholders from bizParam, splits the text into <p> rows
 * with parseRichTextToRowData, and wraps each row in a MsgHtmlConstants line between the head, the
 * theme banner and the end.
 */
package kd.hrmp.bes.business.domain.msg;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.ObjectUtils;

public class EmailMessageImpl implements ITempManageParser {
	private static Log LOG = LogFactory.getLog(EmailMessageImpl.class);

	@Override
	public String parseMessage(String messageContent, Map<String, Object> bizParam,
			Map<String, String> labelVariableMap, DynamicObjectCollection dynObjColl) {
		// 处理标题中的内容
		bizParam.put(MsgTemplateConstants.FIELD_EMAIL_THEME,
				emailThemeHtmlFilter((String) bizParam.get(MsgTemplateConstants.FIELD_EMAIL_THEME)));

		String parseRichTextContent = messageContent;
		if (HRStringUtils.isEmpty(parseRichTextContent)) {
			return null;
		}
		StringBuilder emailContent = new StringBuilder();
		// 当前富文本存在需要替换的变量
		if (bizParam.get(MsgTemplateConstants.REPLACE_VARIABLE_PARAM) != null && labelVariableMap != null) {
			for (Map.Entry<String, String> entry : labelVariableMap.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				Object paramValue = bizParam.get(key);
				// The cpercode value is taken as base64 PNG data and becomes an inline image;
				// cpurl becomes an anchor labelled with a localized text.
				if (HRStringUtils.equals("cpercode", key)) {
					paramValue = "<br><img src=\"data:image/png;base64," + paramValue + "\">";
				}
				if (HRStringUtils.equals("cpurl", key)) {
					String link = ResManager.loadKDString("测评链接", "EmailMessageImpl_0", "hrmp-bes-business");
					paramValue = "<a href=\"" + paramValue + "\">" + link + "</a>";
				}
				// A map value of evalname builds the regex \{evalname}, which replaces every
				// {evalname}; quoteReplacement keeps $ and \ literal, and a null parameter erases
				// the placeholder.
				parseRichTextContent = parseRichTextContent.replaceAll("\\{" + value + "}",
						paramValue == null ? "" : Matcher.quoteReplacement(paramValue.toString()));
			}
		}
		// Wrapping tables in <p> lets the row split below match a table as a row.
		parseRichTextContent = parseRichTextContent.replaceAll("<table", "<p><table");
		parseRichTextContent = parseRichTextContent.replaceAll("</table>", "</table></p>");

		List<String> rowString = parseRichTextToRowData(parseRichTextContent);
		// 构造html 头
		emailContent.append(MsgHtmlConstants.HTML_HEAD_START.getHtml());

		emailContent.append(MessageFormat.format(MsgHtmlConstants.HTML_HEAD_BODY_BEGIN.getHtml(),
				bizParam.get(MsgTemplateConstants.FIELD_EMAIL_THEME).toString()));
		// 构造样式
		emailContent.append(
				"<div style=\"padding:17px 24px\">");
		for (String row : rowString) {
			emailContent.append(MessageFormat.format(MsgHtmlConstants.HTML_HEAD_BODY_LINE.getHtml(), 
					UUID.randomUUID().toString(), row));
		}
		emailContent.append("</div>");
		emailContent.append(MsgHtmlConstants.HTML_END.getHtml());
		return emailContent.toString();
	}

	private List<String> parseRichTextToRowData(String richTextContent) {
		List<String> rowString = new ArrayList<>(10);
		String regex = "<p>(.+?)</p>";
		Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
		Matcher matcher = pattern.matcher(richTextContent);
		// Lazy, DOTALL match: "<p>a</p><p>b</p>" yields rows "a" and "b" with the tags dropped;
		// "<p></p>" is skipped because .+? needs a character.
		while (matcher.find()) {
			rowString.add(matcher.group(1));
		}
		// With at most one match, the span from the first <p> to the last </p> becomes one row
		// with its tags kept, so "<p>a</p>" gives "<p>a</p>". Text with no <p> gives no rows.
		if (rowString.size() <= 1) {
			// 最多一个<p></p>标签时，改为整体匹配
			if (ObjectUtils.isNotEmpty(rowString)) {
				rowString.remove(0);
			}
			String greedyRegex = "<p>[\\s\\S]*</p>";
			Pattern greedyPattern = Pattern.compile(greedyRegex);
			Matcher greedyMatcher = greedyPattern.matcher(richTextContent);
			while (greedyMatcher.find()) {
				rowString.add(greedyMatcher.group());
			}
		}
		return rowString;
	}

	/**
	 * Putting the theme inside xmp shows any markup in it as text.
	 */
	private String emailThemeHtmlFilter(String message) {
		if (message == null) {
			return null;
		}
		return "<xmp style = 'display:contents'>" + message + "</xmp>";
	}
}
