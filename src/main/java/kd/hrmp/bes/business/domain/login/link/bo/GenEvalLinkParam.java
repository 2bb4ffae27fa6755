/*
 * Holds the fields shared by the evaluation-link parameter objects: task, content, subject and
 * evaluator ids, the page numbers to open on mobile and on PC, and how and from where the link is
 * opened. Subclasses add their own fields on top. The setters for the id, page, form-type and
 * evaluator fields return this so calls can chain, though the chain's type narrows to
 * GenEvalLinkParam. The getters for task, subject and evaluator ids give "0" in place of null.
 */
package kd.hrmp.bes.business.domain.login.link.bo;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

public abstract class GenEvalLinkParam implements Serializable {
    private static final long serialVersionUID = 1L;

    /**测评任务*/
    protected String evalTaskId;
    /**测评内容*/
    protected String evalContentId;
    /**被评主体*/
    protected String evalBodyId;
    /**测评人*/
    protected String evaluatorId;
    /**移动端对应的功能对应的真实功能form的真实no（移动端）*/
    @NotNull
    protected String mobilePage;
    /**PC端对应的功能对应的真实功能form的真实no*/
    @NotNull
    protected String pcPage;
    /**
     * Marked NotNull like the two page fields; the constraint only acts when a validator is run.
     */
    @NotNull
    protected Boolean hasEvaluator;
    /** 页面打开参数 */
    protected String openFormType;
    /** 链接来源 */
    protected String urlSource;

    /** 登录配置编码 */
    protected String loginConfigNumber;
    /**
     * Unlike most setters here, the login config and URL source setters return void and cannot be
     * chained.
     */
    public String getLoginConfigNumber() {
        return loginConfigNumber;
    }
    public void setLoginConfigNumber(String loginConfigNumber) {
        this.loginConfigNumber = loginConfigNumber;
    }

    public String getUrlSource() {
        return urlSource;
    }
    public void setUrlSource(String urlSource) {
        this.urlSource = urlSource;
    }
    public String getOpenFormType() {
        return openFormType;
    }
    public GenEvalLinkParam setOpenFormType(String openFormType) {
        this.openFormType = openFormType;
        return this;
    }
    public Boolean getHasEvaluator() {
        return hasEvaluator;
    }
    public GenEvalLinkParam setHasEvaluator(Boolean hasEvaluator) {
        this.hasEvaluator = hasEvaluator;
        return this;
    }
    public String getEvalTaskId() {
        // A null task id reads as "0", so callers never get null; an empty string passes through
        // unchanged.
        return evalTaskId != null ? evalTaskId : "0";
    }
    public GenEvalLinkParam setEvalTaskId(String evalTaskId) {
        this.evalTaskId = evalTaskId;
        return this;
    }
    public String getEvalContentId() {
        // No default here: a null content id comes back as null, unlike the task, subject and
        // evaluator ids.
        return evalContentId;
    }
    public GenEvalLinkParam setEvalContentId(String evalContentId) {
        this.evalContentId = evalContentId;
        return this;
    }
    public String getEvalBodyId() {
        return evalBodyId != null ? evalBodyId : "0";
    }
    public GenEvalLinkParam setEvalBodyId(String evalBodyId) {
        this.evalBodyId = evalBodyId;
        return this;
    }
    public String getEvaluatorId() {
        return evaluatorId == null ? "0" : evaluatorId;
    }
    public GenEvalLinkParam setEvaluatorId(String evaluatorId) {
        this.evaluatorId = evaluatorId;
        return this;
    }
    public String getMobilePage() {
        return mobilePage;
    }
    public GenEvalLinkParam setMobilePage(String mobilePage) {
        this.mobilePage = mobilePage;
        return this;
    }
    public String getPcPage() {
        return pcPage;
    }
    public GenEvalLinkParam setPcPage(String pcPage) {
        this.pcPage = pcPage;
        return this;
    }
}
