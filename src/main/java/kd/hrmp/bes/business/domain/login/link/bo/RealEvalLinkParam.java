/*
 * Link parameters for a known evaluator: adds the evaluator's EvaluatorType to the shared
 * GenEvalLinkParam fields, with a chainable setter and a readable text form.
 */
package kd.hrmp.bes.business.domain.login.link.bo;

import kd.hrmp.bes.common.enums.EvaluatorType;

public class RealEvalLinkParam extends GenEvalLinkParam {
    private static final long serialVersionUID = 1L;
    /**
     * 测评人属性
     */
    private EvaluatorType evaluatorType;

    public EvaluatorType getEvaluatorType() {
        return evaluatorType;
    }

    /**
     * Returns this typed as RealEvalLinkParam, so call it before the inherited setters, which
     * return the base type.
     */
    public RealEvalLinkParam setEvaluatorType(EvaluatorType evaluatorType) {
        this.evaluatorType = evaluatorType;
        return this;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so an unset id shows null, not the "0" its getter returns.
        return "RealEvalLinkParam{" +
                "evaluatorType=" + evaluatorType +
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
