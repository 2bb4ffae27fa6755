/*
 * Ties one evaluated object to the evaluation body id it sits under and to the list of its
 * evaluators; it only stores these three values.
 */
package kd.hrmp.bes.common.dto.evalrel;

import java.util.List;

/**
 * 评价关系: one evaluated object (under one evaluation body) and its evaluators.
 */
public class EvalRelationDto {

    private EvalObjectDto evalObjectDto;

    private Long evalBodyId;

    /**
     * Null until set; this class does not distinguish an empty list from null.
     */
    private List<EvaluatorDto> evaluatorDtoList;

    public EvalObjectDto getEvalObjectDto() {
        return evalObjectDto;
    }

    public void setEvalObjectDto(EvalObjectDto evalObjectDto) {
        this.evalObjectDto = evalObjectDto;
    }

    public Long getEvalBodyId() {
        return evalBodyId;
    }

    public void setEvalBodyId(Long evalBodyId) {
        this.evalBodyId = evalBodyId;
    }

    public List<EvaluatorDto> getEvaluatorDtoList() {
        return evaluatorDtoList;
    }

    public void setEvaluatorDtoList(List<EvaluatorDto> evaluatorDtoList) {
        this.evaluatorDtoList = evaluatorDtoList;
    }
}
