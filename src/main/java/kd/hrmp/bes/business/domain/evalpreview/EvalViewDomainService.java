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
     * @param evalContentId 评估内容id
     * @return 评估任务
     */
    DynamicObject getEvalTaskById(Long evalTaskId, Long evalContentId);

    /**
     * 获取评估内容记录
     * @param evalTaskId 评估任务id
     * @param evalContentId 评估内容id
     * @return 评估内容
     */
    DynamicObject getEvalContentById(Long evalTaskId, Long evalContentId);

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
     * @param isOutUser 是否外部用户
     * @return 字段标识
     */
    String getEvalSubTaskFieldByEnum(EvaluatorTypeEnum type, boolean...isOutUser);

    /**
     * 获取评分对象id及评估状态的map(已评/未评)
     * @param evalTaskId 任务标识
     * @param evalContentId 评估内容id
     * @param evalObjType 评估对象类型
     * @param statusParam 额外状态字段及其值
     * @return map(Key:评估对象标识,Value:评估状态)
     */
    Map<Long,String> getEvalSubStatusWithObjEntry(Long evalTaskId, Long evalContentId, String evalObjType, Object...statusParam);

    /**
     * 获取评估结果
     * @param evalTaskId 任务标识
     * @param evalContentId 评估内容标识
     * @param evalObjType 评估对象类型
     * @param responseMode 评估模式
     * @param objectId 评估对象标识或指标标识
     * @param statusParam 额外状态字段及其值
     * @return map(Key:评估任务评估内容分录id,value:评估结果封装对象)
     */
    Map<Long,ResultObjectDTO> getEvalSubResultEntry(Long evalTaskId, Long evalContentId, String evalObjType, String responseMode, long objectId, Object...statusParam);

    /**
     * 获取所有评估人 指标ID和评估状态的map
     * @param evalTaskId 任务标识
     * @param evalContentId 评估内容id
     * @param evalObjType 评估对象类型
     * @param scoreAccuracy 分数精度
     * @param statusParam 额外状态字段及其值
     * @return Map<指标ID,评估状态>
     */
    Map<Long,String> getAllPerTotal(Long evalTaskId, Long evalContentId, String evalObjType, int scoreAccuracy, Object...statusParam);

    /**
     * 获取评估对象典型样本
     * @param evalContent 评估内容
     * @param evalSubStatusMap  Key: 评估对象分录id, Value: 评估状态
     * @return 评估对象info
     */
    List<DynamicObject> getEvalObjByEntryId(DynamicObject evalContent, Map<Long, String> evalSubStatusMap);

    /**
     * 修改评分对象分录评分
     * @param evalTaskId 任务标识
     * @param evalContentId 评估内容id
     * @param evalObjType 评估对象类型
     * @param evalObjId 评估对象id
     * @param resultMap  Key:评估任务评估内容分录id, Value:评估结果集合
     * @param statusParam 额外状态字段及其值
     */
    void updateEvalObjByEntry(Long evalTaskId, Long evalContentId, String evalObjType, Long evalObjId, Map<Long, List<ResultObjectDTO>> resultMap, Object...statusParam);

    /**
     * 提交评分主体
     * @param evaluatorEnum 评估人类型
     * @param evalObjType 评估对象类型
     * @param loginParam 登陆参数封装
     * @param resultMap resultMap Key:评估任务评估内容分录id, Value:评估结果集合
     * @param evalStatusMap  Key:评估任务评估内容分录id, Value:存储状态
     * @param evalTask 评估任务
     * @param evalContent 评估内容
     */
    void mulUpdateSubTaskResultEntry(String evaluatorEnum, String evalObjType,
                                     LoginParamDTO loginParam, Map<Long, List<ResultObjectDTO>> resultMap,
                                     Map<Long, String> evalStatusMap, DynamicObject evalTask, DynamicObject evalContent);

}
