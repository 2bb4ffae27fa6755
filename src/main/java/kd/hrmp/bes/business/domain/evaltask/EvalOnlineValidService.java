/*
 * Declares validation operations for online evaluation: must-fill checks on indicator results
 * grouped by a Long key, lookups of indicators from a content object, and checks on deleting
 * evaluation objects or evaluators, evaluator limits and mutual repeats.
 */
package kd.hrmp.bes.business.domain.evaltask;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;

public interface EvalOnlineValidService {
    /**
     * Takes one evaluation object id alongside the whole result map and returns a list of strings.
     */
    List<String> onePerIndicatorMustFillValid(Long evalObjId, Map<Long, List<ResultObjectDTO>> resultMap, DynamicObject content);
    List<String> tipIndicatorMust (List<ResultObjectDTO> resultList, DynamicObject content);
    /**
     * Multi-person counterpart: it takes the form view instead of a single object id and returns
     * string lists keyed by String.
     */
    Map<String, List<String>> mulPerIndicatorMustFillValid(IFormView formView, Map<Long, List<ResultObjectDTO>> resultMap, DynamicObject content);
    List<Long> mustFillIndicatorId(DynamicObject content);
    String getIndicatorNameByContent(Long indicatorId, DynamicObject content);
    /**
     * Unlike mustFillIndicatorId, which returns only ids, this maps each indicator id to a list of
     * strings.
     */
    Map<Long, List<String>> mustFillIndicatorIdOptName(DynamicObject content);
    List<DynamicObject> getIndicatorIdListByContent(DynamicObject content);
    /**
     * These four checks each take the login parameters and evaluatorEnum, so callers must supply
     * both, even for the limit and repeat checks.
     */
    List<Long> validEvalObjDel(LoginParamDTO loginParamDTO, DynamicObject task, DynamicObject content, String evaluatorEnum);
    String validEvaluatorDel(Long evalTaskId, Long contentId, LoginParamDTO loginParamDTO, DynamicObject task, String evaluatorEnum);
    String overEvaluatorMaxLimit(IFormView formView, LoginParamDTO loginParamDTO, Long evalObjEntryId, DynamicObject task, DynamicObject content, String evaluatorEnum);
    String mutuallyRepeat(LoginParamDTO loginParamDTO, List<Long> evalObjIds, DynamicObject task, DynamicObject content, String evaluatorEnum);

}
