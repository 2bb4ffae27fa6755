/*
 * Stores and reads login link parameter records in bes_loginbizparam, all through one shared
 * instance. saveBizParam copies the task, content, body and evaluator ids from a link parameter
 * into a new record, sets a freshly generated id and the audit fields, and returns that id as a
 * string. queryOne later loads a record by that id; LoginEvalInfoServiceHelper passes it in from
 * the bizCustomParam form parameter.
 */
package kd.hrmp.bes.business.domain.login;

import java.util.Date;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.login.link.bo.GenEvalLinkParam;
import kd.hrmp.bes.business.domain.login.link.bo.RealEvalLinkParam;

public class LoginBizParamDomainService {

    /**
     * Public so that LoginEvalInfoServiceHelper can check whether a record exists without going
     * through this class.
     */
    public static final HRBaseServiceHelper REPOSITORY = HRBaseServiceHelper.create("bes_loginbizparam");

    private static final LoginBizParamDomainService LOGIN_BIZ_PARAM_DOMAIN_SERVICE = new LoginBizParamDomainService();

    private LoginBizParamDomainService() {
    }

    public static LoginBizParamDomainService getInstance() {
        return LOGIN_BIZ_PARAM_DOMAIN_SERVICE;
    }

    /**
     * 保存登录命中参数
     *
     * @param genEvalLinkParam 登录命中参数
     * @return 登录命中参数主键
     */
    public String saveBizParam(GenEvalLinkParam genEvalLinkParam) {

        // 创建业务对象
        DynamicObject dynamicObject = REPOSITORY.generateEmptyDynamicObject();
        // The id is generated before saving so it can be returned without reading the saved record
        // back.
        long id = ORM.create().genLongId(REPOSITORY.getEntityName());
        dynamicObject.set("id", id);
        dynamicObject.set("evaltaskid", genEvalLinkParam.getEvalTaskId());
        dynamicObject.set("evalcontentid", genEvalLinkParam.getEvalContentId());
        dynamicObject.set("evalbody", genEvalLinkParam.getEvalBodyId());
        dynamicObject.set("evaluatorid", genEvalLinkParam.getEvaluatorId());
        // realoranony is "1" only for a RealEvalLinkParam and "2" for any other link parameter.
        // evaluatortype defaults to "2" in the same way and otherwise takes the code of the real
        // parameter's evaluator type.
        dynamicObject.set("realoranony", genEvalLinkParam instanceof RealEvalLinkParam ? "1" : "2");
        String evaluatorType = "2";
        if (genEvalLinkParam instanceof RealEvalLinkParam) {
            evaluatorType = ((RealEvalLinkParam) genEvalLinkParam).getEvaluatorType().getCode();
        }
        dynamicObject.set("evaluatortype", evaluatorType);

        // 处理系统字段
        long currUserId = RequestContext.get().getCurrUserId();
        // One Date serves both timestamps, so createtime and modifytime are equal on insert.
        Date date = new Date();
        dynamicObject.set("modifytime", date);
        dynamicObject.set("createtime", date);
        dynamicObject.set("creator", currUserId);
        dynamicObject.set("modifier", currUserId);

        // 保存业务对象
        REPOSITORY.saveOne(dynamicObject);
        return String.valueOf(id);
    }

    /**
     * 查询数据记录
     *
     * @param pkId 数据记录主键
     * @return 数据记录对应的实体
     */
    public DynamicObject queryOne(Object pkId) {
        if (Objects.isNull(pkId)) {
            return null;
        }

        // Accepts a Long, any other number, or a numeric string as the key. A non-numeric value
        // makes parseLong throw NumberFormatException.
        return REPOSITORY.queryOne(Long.parseLong(String.valueOf(pkId)));
    }
}
