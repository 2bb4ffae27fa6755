package kd.hrmp.bes.business.domain.evalpreview;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 评估任务视图领域接口
 */
public interface EvalViewDomainService {

    /**
     * 获取评估任务
     * @param evalTaskId 评估任务id
     * @param evalSubTaskId 评估子任务id
     * @return 评估任务
     */
    DynamicObject getEvalTaskById(Long evalTaskId, Long evalSubTaskId);

    /**
     * 获取评估内容记录
     * @param evalContentId 评估内容id
     * @param evalSubTaskId 评估子任务id
     * @return 评估内容
     */
    DynamicObject getEvalContentById(Long evalContentId, Long evalSubTaskId);

    /**
     * 将评估描述按属性正负分类
     * @param evalContent 待处理评估任务
     * @return Map<正或负,描述集合>
     */
    Map<Boolean,List<String>>  getEvalDiscByContent(DynamicObject evalContent);

    /**
     * 将评估指标按分组分类
     * @param evalContent 待处理评估任务
     * @return List<Pair<分组名称,指标集合>>
     */
    List<Pair<String, List<DynamicObject>>> getEvalIndGroupByContent(DynamicObject evalContent);

    /**
     * 将评估指标选项按指标分类
     * @param evalContent 待处理评估任务
     * @return Map<指标Id, 选项集合>
     */
    Map<Long,List<DynamicObject>> getEvalIndOptionByContent(DynamicObject evalContent);

    /**
     * 获取评估内容配置评估对象分录字段
     * @param type 评估人类型enum
     * @param isAnonymous 匿名标识
     * @return 字段标识
     */
    String getEvalSubTaskFieldByEnum(EvaluatorTypeEnum type, boolean...isAnonymous);

    /**
     * 获取评分对象id及评估状态的map(已评/未评)
     * @param evalTaskId 任务标识
     * @param evalSubTaskId 评估子任务id
     * @param evalObjField 评估对象字段
     * @param isAnonymous 匿名标识
     * @return map(Key:评估对象标识,Value:评估状态)
     */
    Map<Long,String> getEvalSubStatusWithObjEntry(Long evalTaskId, Long evalSubTaskId, String evalObjField, Object...isAnonymous);

    /**
     * 获取评估结果
     * @param evalTaskId 任务标识
     * @param evalSubTaskId 评估子任务标识
     * @param evalerField 评估人字段
     * @param evalObjField 评估对象字段
     * @param evalObjId 评估对象标识
     * @param isAnonymous 匿名标识
     * @return map(Key:评估任务评估内容分录id,value:评估结果封装对象)
     */
    Map<Long,ResultObjectDTO> getEvalSubResultEntry(Long evalTaskId, Long evalSubTaskId, String evalerField, String evalObjField, long evalObjId, Object...isAnonymous);

    /**
     * 获取所有评估人 指标ID和评估状态的map
     * @param evalTaskId 任务标识
     * @param evalSubTaskId 评估子任务id
     * @param evalObjField 评估对象字段
     * @param totalEvaler 参评评估人数
     * @param isAnonymous 匿名标识
     * @return Map<指标ID,评估状态>
     */
    Map<Long,String> getAllPerTotal(Long evalTaskId, Long evalSubTaskId, String evalObjField, int totalEvaler, Object...isAnonymous);

    /**
     * 获取评估对象典型样本
     * @param evalObjEntry 评估对象分录
     * @param orgMap  Key: 组织id, Value: 组织
     * @return 评估对象info
     */
    List<DynamicObject> getEvalObjByEntryId(DynamicObject evalObjEntry, Map<Long, String> orgMap);

    /**
     * 修改评分对象分录评分
     * @param evalTaskId 任务标识
     * @param evalSubTaskId 评估子任务id
     * @param evalObjField 评估对象字段
     * @param evalObjId 评估对象id
     * @param resultMap  Key:评估任务评估内容分录id, Value:评估结果集合
     * @param isAnonymous 是否匿名
     */
    void updateEvalObjByEntry(Long evalTaskId, Long evalSubTaskId, String evalObjField, Long evalObjId, Map<Long, List<ResultObjectDTO>> resultMap, Object...isAnonymous);

    /**
     * 提交评分主体
     * @param evalObj 评估对象主键标识
     * @param evaler 评估人主键标识
     * @param loginParam 登陆参数封装
     * @param resultMap resultMap Key:评估任务评估内容分录id, Value:评估结果集合
     * @param evalStatusMap  Key:评估任务评估内容分录id, Value:存储状态
     * @param evalTask 评估任务
     * @param evalContent 评估内容
     */
    void mulUpdateSubTaskResultEntry(String evalObj, String evaler,
                                     LoginParamDTO loginParam, Map<Long, List<ResultObjectDTO>> resultMap,
                                     Map<Long, String> evalStatusMap, DynamicObject evalTask, DynamicObject evalContent);

}
