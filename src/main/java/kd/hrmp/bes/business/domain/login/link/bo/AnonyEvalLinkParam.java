/*
 * Link parameters that add a login-required flag to the shared GenEvalLinkParam fields, with a
 * chainable setter and a readable text form.
 */
package kd.hrmp.bes.business.domain.login.link.bo;

import javax.validation.constraints.NotNull;

public class AnonyEvalLinkParam extends GenEvalLinkParam {
    private static final long serialVersionUID = 1L;

    /**
     * NotNull only takes effect when a Bean Validation validator checks the object.
     */
    @NotNull
    private Boolean isNeedLogin;

    public Boolean getNeedLogin() {
        return isNeedLogin;
    }

    /**
     * Returns this typed as AnonyEvalLinkParam, so call it before the inherited setters, which
     * return the base type.
     */
    public AnonyEvalLinkParam setNeedLogin(Boolean needLogin) {
        isNeedLogin = needLogin;
        return this;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so an unset id shows null, not the "0" its getter returns.
        return "AnonyEvalLinkParam{" +
            "isNeedLogin=" + isNeedLogin +
            ", evalTaskId='" + evalTaskId + '\'' +
            ", evalContentId='" + evalContentId + '\'' +
            ", evalBodyId='" + evalBodyId + '\'' +
            ", evaluatorId='" + evaluatorId + '\'' +
            ", mobilePage='" + mobilePage + '\'' +
            ", pcPage='" + pcPage + '\'' +
            ", hasEvaluator=" + hasEvaluator +
            ", openFormType='" + openFormType + '\'' +
            ", urlSource='" + urlSource + '\'' +
            '}';
    }
}
