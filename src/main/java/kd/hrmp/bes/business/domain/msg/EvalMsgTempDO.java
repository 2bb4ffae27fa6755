/*
 * Plain holder for a message template's content per channel: the send channel, the email theme and
 * rich text, and the SMS and system templates, all strings read and written without checks.
 */
package kd.hrmp.bes.business.domain.msg;

public class EvalMsgTempDO {

    private String sendChannel;
    protected String emailTheme;
    /**
     * Matches the emailrichtext_tag key in MsgTemplateConstants.FILED_EMAIL_RICH_TEXT, and the
     * accessor names keep the underscore.
     */
    protected String emailRichText_tag;
    protected String smsTemplate;
    protected String sysTemplate;

    public String getSendChannel() {
        return sendChannel;
    }

    public void setSendChannel(String sendChannel) {
        this.sendChannel = sendChannel;
    }

    public String getEmailTheme() {
        return emailTheme;
    }

    public void setEmailTheme(String emailTheme) {
        this.emailTheme = emailTheme;
    }

    public String getEmailRichText_tag() {
        return emailRichText_tag;
    }

    public void setEmailRichText_tag(String emailRichText_tag) {
        this.emailRichText_tag = emailRichText_tag;
    }

    public String getSmsTemplate() {
        return smsTemplate;
    }

    public void setSmsTemplate(String smsTemplate) {
        this.smsTemplate = smsTemplate;
    }

    public String getSysTemplate() {
        return sysTemplate;
    }

    public void setSysTemplate(String sysTemplate) {
        this.sysTemplate = sysTemplate;
    }
}
