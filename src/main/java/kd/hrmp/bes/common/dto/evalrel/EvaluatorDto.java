/*
 * Describes one evaluator in a relation request: id, type, operation type and, for an external
 * evaluator, the detail record. It only stores values.
 */
package kd.hrmp.bes.common.dto.evalrel;

/**
 * 评价者: type "1" internal (employee id) or "2" external (with info); op type "1" newly added.
 */
public class EvaluatorDto {

    private Long evaluatorId;

    /**
     * The codes match those of EvaluatorType, though the field is a plain String and nothing ties
     * the two together.
     */
    private String evaluatorType;

    /**
     * This class gives no meaning to any code other than "1".
     */
    private String evaluatorOpType;

    private EvaluatorInfo evaluatorInfo;

    public Long getEvaluatorId() {
        return evaluatorId;
    }

    public void setEvaluatorId(Long evaluatorId) {
        this.evaluatorId = evaluatorId;
    }

    public String getEvaluatorType() {
        return evaluatorType;
    }

    public void setEvaluatorType(String evaluatorType) {
        this.evaluatorType = evaluatorType;
    }

    public String getEvaluatorOpType() {
        return evaluatorOpType;
    }

    public void setEvaluatorOpType(String evaluatorOpType) {
        this.evaluatorOpType = evaluatorOpType;
    }

    public EvaluatorInfo getEvaluatorInfo() {
        return evaluatorInfo;
    }

    public void setEvaluatorInfo(EvaluatorInfo evaluatorInfo) {
        this.evaluatorInfo = evaluatorInfo;
    }
}
