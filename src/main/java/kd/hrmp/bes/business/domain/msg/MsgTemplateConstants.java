/*
 * Gathers string and id constants for the message-template feature: form and control keys, field
 * keys of the template record, cache keys, channel primary keys and variable-key prefixes. The
 * bizParam keys REPLACE_VARIABLE_PARAM and FIELD_EMAIL_THEME are read by EmailMessageImpl and
 * written by constructSceneFieldValueMap, so a changed value must stay in step on both sides.
 */
package kd.hrmp.bes.business.domain.msg;

/**
 * 消息模板常数定义
 * 
 *
 * 测评任务自定义消息模板
 *
 */
public interface MsgTemplateConstants {
	/** 功能编码 消息模板表单 */
	public static final String PAGE_MSGTEMPLATE = "soebs_msgtemplate";
	/** 功能编码 消息模板白名单表单 */
	public static final String PAGE_WHITELIST = "soebs_whitelist";
	/** 功能编码 消息白名单参数表单 */
	public static final String PAGE_MSGWHITELIST = "soebs_msgwhitelist";
	/** 消息模板预览页面 */
	public final static String PAGE_MSG_TEMPLATEVIEW = "soebs_msgpreview";
	/** 消息模板预览按钮 */
	public final static String PREVIEW_BUTTON = "previewlbl";
	/** 消息模板预览按钮 */
	public final static String PREVIEW_VECTORAP = "vectorap";
	/** 替换变量参数值 */
	public final static String REPLACE_VARIABLE_PARAM = "replaceVar";
	/** 消息模板使用场景字段 */
	public final static String FIELD_USESCENE = "usescene";
	/** 消息发送渠道 */
	public final static String FIELD_SENDCHANNEL = "sendchannel";
	/** 消息模板电子邮件渠道内容标题字段 */
	public final static String FIELD_EMAIL_THEME = "emailtheme";
	/** 消息模板电子邮件渠道内容富文本字段 */
	public final static String FIELD_EMAIL_RICH_TEXT = "emailrichtext";

	/**
	 * Field keys for the email, SMS and system template content of a template record.
	 */
	public final static String FIELD_EMAIL_TEMPLATE = "emailtemplate";

	public final static String FIELD_SMS_TEMPLATE = "smstemplate";

	public final static String FIELD_SYS_TEMPLATE = "systemplate";

	public final static String TAB_TABAP = "tabap";

	public final static String HTMLAP = "htmlap";

	/**
	 * Holds emailrichtext_tag, the same key as the emailRichText_tag property of EvalMsgTempDO,
	 * while FIELD_EMAIL_RICH_TEXT holds emailrichtext without the suffix.
	 */
	public final static String FILED_EMAIL_RICH_TEXT = "emailrichtext_tag";

	/**
	 * Tab page keys for the three channels, in the same email, SMS, system order as the flex
	 * panels below.
	 */
	public final static String TAB_EMAIL_PAGE = "ematabpage";

	public final static String TAB_SMS_PAGE = "smstabpage";

	public final static String TAB_SYS_PAGE = "systabpage";

	public final static String FLEX_EMAIL_PANEL = "emailflexpanelap";

	public final static String FLEX_SMS_PANEL = "smsflexpanelap";

	public final static String FLEX_SYS_PANEL = "sysflexpanelap";

	public final static String FLEX_NOTDATA = "notdataflex";

	public final static String HTMLNOTDATAFLEX = "htmlnotdataflex";
	
	public final static String CUSTOMCONTROLAP = "customcontrolap";
	
	public final static String CUSTOMCONTROLAP1 = "customcontrolap1";
	
	/** 缓存中预览数据 */
	public final static String PREVIEW_APP_CACHE = "cache_soebs_msgtemplate";
	/** 缓存消息模板页码key */
	public final static String PAGENUMBER_CACHE = "pagenumber";

	/** 缓存消息模板消息渠道key */
	public final static String SENDCHANNEL_CACHE = "msgtemplate";
	/** 邮件渠道对应的主键值 */
	public static final Long EMAIL_CHANNEL_PRIMARY_KEY = 0L;
	/** 短信渠道对应的主键值 */
	public static final Long SMS_CHANNEL_PRIMARY_KEY = 1L;
	/** 云之家渠道对应的主键值 */
	public static final Long YZJ_CHANNEL_PRIMARY_KEY = 2L;

	/**
	 * The three channel keys above, 0, 1 and 2 in that order, joined by commas; change it along
	 * with them.
	 */
	public static final String CHANNEL_PRIMARY_KEY = "0,1,2";

	/** 标签类型变量的key前缀，后面跟着标签基础资料的主键 */
	public static final String LABEL_VARIABLE_PREFIX = "label";

	/** 邮件渠道内容的前缀 */
	public static final String EMAIL_CHANNEL_VARIABLE_PREFIX = "email_";

	/** 短信渠道内容的前缀 */
	public static final String SMS_CHANNEL_VARIABLE_PREFIX = "sms_";

	/** 云之家渠道内容的前缀 */
	public static final String SYS_CHANNEL_VARIABLE_PREFIX = "sys_";

}
