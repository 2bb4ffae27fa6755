/*
 * Plain holder for one message recipient: a person name plus the evaluated subject and evaluator
 * ids, kept as strings with no defaults or checks, so unset fields read as null.
 */
package kd.hrmp.bes.business.domain.msg;

public class EvalMsgContDO {

    private String perName;
    protected String evalBodyId;
    protected String evaluatorId;

    public String getPerName() {
        return perName;
    }

    public void setPerName(String perName) {
        this.perName = perName;
    }

    public String getEvalBodyId() {
        return evalBodyId;
    }

    public void setEvalBodyId(String evalBodyId) {
        this.evalBodyId = evalBodyId;
    }

    public String getEvaluatorId() {
        return evaluatorId;
    }

    public void setEvaluatorId(String evaluatorId) {
        this.evaluatorId = evaluatorId;
    }
}
