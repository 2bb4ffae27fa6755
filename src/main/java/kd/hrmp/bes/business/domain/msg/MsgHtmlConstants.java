/*
 * Holds the HTML fragments of an email body, with MessageFormat placeholders that callers fill:
 * the head, the body opening with a styled theme banner, one div per content row, and the closing
 * tags. EmailMessageImpl appends them in that order, and HTML_END closes the div, body and html
 * opened earlier.
 */
package kd.hrmp.bes.business.domain.msg;

import java.text.MessageFormat;

/**
 * @Description: 消息html常量定义
 */
public enum MsgHtmlConstants {
    /** html 开始 头部开始 */
    HTML_HEAD_START(
            "<!DOCTYPE html><html><head><title></title></head>"),
    /** html 头部结束 身体开始 {0} 标题 */
    HTML_HEAD_BODY_BEGIN (
              "<body><div style=\"font-size: 14px;color:#333333;border-radius: 8px;min-height: 505px;max-height: fit-content;"
            + "overflow: auto;margin-bottom: 20px;display: flex;align-items: stretch;flex-direction: column;flex-grow: 0;"
            + "flex-shrink: 1;flex-wrap: nowrap;box-shadow: 7px 10px 12px 0px rgba(0, 0, 0, 0.1);width:100%;\">"
            + "<div style=\"height:54px;background: linear-gradient(225deg, #55E2EE 0%, #437FEC 100%);line-height: 54px;padding-left:16.84px;"
            + "font-size: 16px;color: #fff;font-weight: bold;\">{0}</div>"),
    /**
     * 富文本中包含表格时需要重构格式，一段文本内容增加div标签设置换行时表格属性丢失，故以<p>标签单独处理一段文本内容 {0} id标识属性 {1} 分行内容*/
    HTML_HEAD_BODY_LINE (
            "<div style = \"word-break: break-all;overflow-wrap: break-word;\" id=\"{0}\">{1}</div>"),
    /** html 结尾 */
    HTML_END("</div></body></html>");
    /**
     * Set once by the constructor and handed out unformatted by getHtml(), so callers format it
     * themselves.
     */
    private String html;

    MsgHtmlConstants(String html) {
        this.html = html;
    }

    /**
     * 获取HTML模板
     *
     * @param htmlTag   模板标
     * @param arguments 填充内容
     * @return HTML 模板 如果参数不对返回 空的字符串
     */
    public static String getHtml(MsgHtmlConstants htmlTag, Object... arguments) {
        // The loop returns the formatted template for any non-null tag; only a null htmlTag falls
        // through to the empty string.
        for (MsgHtmlConstants tag : values()) {
            if (tag == htmlTag) {
                return MessageFormat.format(tag.html, arguments);
            }
        }
        return "";
    }

    public String getHtml() {
        return html;
    }

    }
