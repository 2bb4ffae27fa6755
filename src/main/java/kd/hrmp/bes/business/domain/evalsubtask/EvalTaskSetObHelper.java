/*
 * Supports the evaluated-object step of an evaluation task in three ways: it checks that each
 * content row has objects and display content, counts those objects into evalobjnum, and looks up
 * person, employment, contact and permission data. Content rows branch on evaledobjtype, where
 * "10" reads the person sub-entry objinfopersubentry and "20" the organization sub-entry
 * objinfoorgsubentry. Most lookup methods run one query or remote call and index the result by id
 * in a HashMap. Ids with no matching row are therefore absent, and a later row with the same key
 * replaces an earlier one. matchDataRule and getOrgTeamFilter together turn the current user's
 * organization permissions into a QFilter, or into null when no restriction applies.
 */
package kd.hrmp.bes.business.domain.evalsubtask;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.common.dto.CheckValidateMsg;

/**
 * @DESC 评测项目—设置被测评对象
 */
@SuppressWarnings("unchecked")
public class EvalTaskSetObHelper {
    /**
     * Reads appointment and removal records for getAppointRemoveRelDyn.
     */
    private static final HRBaseServiceHelper APPREMREL_SERVICE_HELPER = new HRBaseServiceHelper("hrpi_appointremoverel");
    private static final Log LOG = LogFactory.getLog(EvalTaskSetObHelper.class);
    /**
     * Contact records, queried by business email in existEmailPerson; getPerContact creates its
     * own helper for the same entity.
     */
    private final static HRBaseServiceHelper HRPI_PERCONTACT
            = HRBaseServiceHelper.create("hrpi_percontact");
    //劳动关系类别
    private final static HRBaseServiceHelper HBSS_LABRELSTATUSCLS
            = HRBaseServiceHelper.create("hbss_labrelstatuscls");
    /**
     * Employment-history records, queried for the current version's sourcevid in getSourcevids.
     */
    private static final HRBaseServiceHelper DEPEMP_SERVICE_HELPER = HRBaseServiceHelper.create("hrpi_depemp");

    /**
     * @param modelData 评测项目实体
     * @return 返回 是否为空
     */
    public static CheckValidateMsg setObInfoIsEmpty(DynamicObject modelData) {
        // Gathers one message per missing part of each content row into a single result; a row
        // with an empty evaledobjtype only clears the pass flag without adding text, and rows
        // whose type is neither "10" nor "20" are not checked.
        CheckValidateMsg checkValidateMsg = new CheckValidateMsg();
        //指标内容分录
        DynamicObjectCollection contententryentity = modelData.getDynamicObjectCollection("contententryentity");
        for (DynamicObject object : contententryentity) {
            //被测评对象类型
            String evaledobjtype = object.getString("evaledobjtype");
            if (HRStringUtils.isNotEmpty(evaledobjtype)){
                if (evaledobjtype.equals("10")){
                    //评测对象个人 分录
                    DynamicObjectCollection objinfopersubentry = object.getDynamicObjectCollection("objinfopersubentry");
                    //评测对象个人 评价主体 分录
                    DynamicObjectCollection discontent = object.getDynamicObjectCollection("discontent");
                    // The display-content check runs before the object check, so for a row missing
                    // both, the messages appear in that order.
                    if (discontent.isEmpty()){
                        String contentname = object.getString("contentname");
                        List<String> msgList = checkValidateMsg.getMsgList();
                        checkValidateMsg.setPass(false);
                        // noteType is 0 while this is the first message and 1 once more exist; for
                        // a row missing both parts it ends as 1, because the second check already
                        // sees one message.
                        if (msgList.size()==0){
                            checkValidateMsg.setNoteType(0);
                        }else {
                            checkValidateMsg.setNoteType(1);
                        }
                        String message = String.format(ResManager.loadKDString("%s：请录入被测评对象展示内容。", "EvalTaskSetObHelper_1", "hrmp-bes-business",
                                new Object[]{contentname}));
                        msgList.add(message);
                        checkValidateMsg.setMsgList(msgList);
                    }
                    if (objinfopersubentry.isEmpty()){
                        List<String> msgList = checkValidateMsg.getMsgList();
                        String contentname = object.getString("contentname");
                        checkValidateMsg.setPass(false);
                        if (msgList.size()==0){
                            checkValidateMsg.setNoteType(0);
                        }else {
                            checkValidateMsg.setNoteType(1);
                        }
                        String message = String.format(ResManager.loadKDString("%s：请录入被测评对象。", "EvalTaskSetObHelper_0", "hrmp-bes-business",
                                new Object[]{contentname}));
                        msgList.add(message);
                        checkValidateMsg.setMsgList(msgList);
                    }
                }else if (evaledobjtype.equals("20")){
                    // The organization branch repeats the same two checks against
                    // objinfoorgsubentry, with the same resource keys and therefore the same
                    // message texts.
                    DynamicObjectCollection objinfoorgsubentry = object.getDynamicObjectCollection("objinfoorgsubentry");
                    DynamicObjectCollection discontent = object.getDynamicObjectCollection("discontent");
                    if (discontent.isEmpty()){
                        String contentname = object.getString("contentname");
                        List<String> msgList = checkValidateMsg.getMsgList();
                        checkValidateMsg.setPass(false);
                        if (msgList.size()==0){
                            checkValidateMsg.setNoteType(0);
                        }else {
                            checkValidateMsg.setNoteType(1);
                        }
                        String message = String.format(ResManager.loadKDString("%s：请录入被测评对象展示内容。", "EvalTaskSetObHelper_1", "hrmp-bes-business",
                                new Object[]{contentname}));
                        msgList.add(message);
                        checkValidateMsg.setMsgList(msgList);
                    }
                    if (objinfoorgsubentry.isEmpty()){
                        String contentname = object.getString("contentname");
                        List<String> msgList = checkValidateMsg.getMsgList();
                        checkValidateMsg.setPass(false);
                        if (msgList.size()==0){
                            checkValidateMsg.setNoteType(0);
                        }else {
                            checkValidateMsg.setNoteType(1);
                        }
                        String message = String.format(ResManager.loadKDString("%s：请录入被测评对象。", "EvalTaskSetObHelper_0", "hrmp-bes-business",
                                new Object[]{contentname}));
                        msgList.add(message);
                        checkValidateMsg.setMsgList(msgList);
                    }
                }
            }else {
                // An empty object type fails validation without adding a message and leaves
                // noteType as it was.
                checkValidateMsg.setPass(false);
            }
        }
        return checkValidateMsg;
    }

    /**
     * 选择被测对象计算评测对象数量
     * @param view
     */
    public static void setEvalObjNum(IFormView view) {
        IDataModel model = view.getModel();
        //指标内容
        DynamicObjectCollection contententryentity = model.getDataEntity(true).getDynamicObjectCollection("contententryentity");
        // Sums the object count over all content rows: type "10" adds the person rows, type "20"
        // adds the organization rows and other types add nothing, so two rows with 3 persons and 2
        // organizations give 5.
        int evalobjnum = 0;
        for (DynamicObject content : contententryentity) {
            //被测评对象类型
            Object evaledobjtype = content.get("evaledobjtype");
            if (HRObjectUtils.equals(evaledobjtype,"10")){
                //个人主体
                DynamicObjectCollection objinfopersubentry = content.getDynamicObjectCollection("objinfopersubentry");
                evalobjnum += objinfopersubentry.size();
            }else if (HRObjectUtils.equals(evaledobjtype,"20")){
                //组织主体
                DynamicObjectCollection objinfoorgsubentry = content.getDynamicObjectCollection("objinfoorgsubentry");
                evalobjnum += objinfoorgsubentry.size();
            }
        }
        // The total is written to the header field even when it is 0, replacing any earlier value.
        view.getModel().setValue("evalobjnum",evalobjnum);
    }

    /**
     * 获取人员信息
     * @param personIds 人员id 集合
     * @return 返回 人员id 对应的人员信息
     */
    public static Map<Long,Map<String,Object>> getPersonInfos(List<Long> personIds){
        // Calls listPersonInfos of the hrpi person service with the whole id list as its single
        // argument.
        List<Map<String, Object>> listPersonInfos = (List<Map<String, Object>>)HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "listPersonInfos", new Object[] { personIds });
        Map<Long,Map<String,Object>> personInfos = new HashMap<>(listPersonInfos.size());
        for (Map<String, Object> personInfo : listPersonInfos) {
            // Each person map is keyed by its id entry cast to Long; a repeated id keeps the last
            // map.
            personInfos.put((Long) personInfo.get("id"),personInfo);
        }
        return personInfos;
    }
    /**
     *通过任职经历id 获取任职经历生效版本获取 sourcevid
     * @param depempIds 任职经历id
     * @return 返回 任职经历id 对应的 sourcevid
     */
    public static Map<Long,Object> getSourcevids(List<Long> depempIds){
        QFilter depempIdsFilter = new QFilter("id", "in", depempIds);
        // Only the current version of each employment-history record is read, so ids without a
        // current version are missing from the result.
        QFilter qFilter  = depempIdsFilter.and(new QFilter("iscurrentversion", "=", "1"));
        DynamicObject[] depempInfos = DEPEMP_SERVICE_HELPER.query("id,sourcevid", qFilter.toArray());
        Map<Long,Object> map = new HashMap<>(depempInfos.length);
        for (DynamicObject depempInfo : depempInfos) {
            map.put(depempInfo.getLong("id"), depempInfo.get("sourcevid"));
        }
        return map;
    }
     /**
     *获取任职组织
     * @param depempIds 任职经历ids
     * @return 返回 任职组织
     */
    public static List<DynamicObject> getEmpposorgrelsByDepId(List<Long> depempIds){
        // Passes the ids straight to listEmpOrgrelDys of the depemp service and casts the answer;
        // nothing is filtered or re-keyed here.
        return (List<DynamicObject>) DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIDepempService","listEmpOrgrelDys", new Object[] { depempIds });
    }

    /**
     * @param personIds 人员ids
     * @return 人员联系方式信息
     */
    public static Map<Long, DynamicObject> getPerContact(List<Long> personIds) {
        QFilter perIdsFilter = new QFilter("person.id", "in", personIds);
        QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter datastatusFilter = new QFilter("datastatus", "=", "1");
        HRBaseServiceHelper perContactHelper = HRBaseServiceHelper.create("hrpi_percontact");
        // Only current-version contact rows with datastatus 1 are read, and only person, phone and
        // business email are fetched.
        DynamicObject[] perDot = perContactHelper.query("person,phone,busemail",perIdsFilter.and(currentFilter).and(datastatusFilter).toArray());
        Map<Long,DynamicObject> perContact = new HashMap<>(perDot.length);
        for (DynamicObject perDo : perDot) {
            // Keyed by person id; if a person had several such rows, the last one returned would
            // replace the others.
            perContact.put(perDo.getLong("person.id"),perDo);
        }
        return perContact;
    }

    /**
     * 匹配组织数据权限，返回组织过滤条件
     * 如果不满足条件就返回null
     * @param fieldName 目标字段
     * @return QFilter过滤条件
     */
    public static QFilter matchDataRule(String fieldName) {
        // 配置权限点
        AuthorizedOrgTeamResult result = (AuthorizedOrgTeamResult)HRMServiceHelper.invokeHRMPService(
                // 分配基础 hrcs
                "hrcs",
                // 权限服务类
                "IHRCSBizDataPermissionService",
                // 接口方法
                "getAuthorizedOrgTeams",
                new Object[]{
                        RequestContext.get().getCurrUserId()
                        // app 模块
                        , "soeem"
                        , "soeem_evaltask"
                        // 权限项
                        , "47150e89000000ac"
                        // 行政组织 adminorg
                        , "adminorg"
                });

        // A null return means no organization filter: it comes back when the service gives no
        // result or the user holds all-organization permission, and otherwise getOrgTeamFilter
        // builds one.
        if(result == null || result.isHasAllOrgPerm()){
            return null;
        }
        return getOrgTeamFilter(fieldName, result);
    }

    /**
     * Builds an in-filter on fieldName from the organization ids listed under key 1010 and ignores
     * other keys, so {1010:[11,12], 2000:[30]} gives fieldName in (11,12).
     */
    public static QFilter getOrgTeamFilter(String fieldName, AuthorizedOrgTeamResult result) {
        // 获取有权限的行政组织
        Map<Long, List<Long>> permOrgTeamMap = result.getHasPermOrgTeamMap();
        // permOrgTeamMap is dereferenced here, so the permission result must carry a non-null map.
        LOG.info("getOrgTeamFilter result: {}",permOrgTeamMap.toString());
        // 取权限域内的组织，1010为行政组织
        List<Long> orgTeamList = new ArrayList<>(10);
        for (Map.Entry<Long, List<Long>> entry : permOrgTeamMap.entrySet()) {
            // equals with 1010L compares the boxed Long by value, whereas == would compare object
            // identity.
            if (entry.getKey().equals(1010L)){
                orgTeamList.addAll(entry.getValue());
            }
        }
        LOG.info("getOrgTeamFilter orgTeamSet:{}",orgTeamList.toString());
        // With no such org, it falls back to "id is null", which matches no row, instead of
        // building an empty in-list.
        return orgTeamList.size() > 0 ? new QFilter(fieldName, "in", orgTeamList) : new QFilter("id", "is null", null);
    }

    /**
     *  根据任职经历id  获取对应的最新任免信息的任职类别
     * @param empposrelId 任职经历id
     * @return  返回 map k:v 任职经历id：任职类别名称
     */
    public static Map<Long, Object> getAppointRemoveRelDyn(List<Long> empposrelId) {
        QFilter empposrelIdFilter = new QFilter("empposrel.id","in",empposrelId);
        QFilter currentFilter = new QFilter("iscurrentversion","=","1");
        QFilter businessstatusFilter = new QFilter("businessstatus","=","1");
        QFilter datastatusFilter = new QFilter("datastatus","in",new String[]{"0","1"});
        // Keeps current-version rows with businessstatus 1 and datastatus 0 or 1, and reads only
        // the employment id and the name of cadrecat.
        QFilter[] filters = new QFilter[]{empposrelIdFilter,currentFilter,businessstatusFilter,datastatusFilter};
        DynamicObject[] appointremoverel
                = APPREMREL_SERVICE_HELPER.query(
                        "empposrel.id,cadrecat.name",filters);
        Map<Long, Object> appointMap = new HashMap<>(appointremoverel.length);
        for (DynamicObject appoint : appointremoverel) {
            // If several qualifying rows share one employment id, the last one returned replaces
            // the others; ids without any row are absent.
            appointMap.put(appoint.getLong("empposrel.id"), appoint.get("cadrecat.name"));
        }
        return appointMap;
    }

    /**
     * @description 判断手机号码是否为内部员工号
     * @param phone 手机号
     * @return  返回存在:true,不存在:false
     */
    public static boolean existInnerPerson(String phone) {
        // Guava's ImmutableMap.of rejects null values, so phone must not be null; fuzzyFlag false
        // is sent to the lookup together with the phone.
        ImmutableMap map = ImmutableMap.of("phone", phone,
                "fuzzyFlag", false);
        boolean flag = false;
        Map data = (Map) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getPersonInfoFuzzy", new Object[]{map});
        // success is unboxed from the returned map, and the lookup goes on only when that map is
        // non-empty and success is true.
        if (!data.isEmpty() && (Boolean)data.get("success")){
            List<Map<String, Object>> list = (List<Map<String, Object>>) data.get("data");
            // Takes the first record holding an hrpi_empentrel entry; when none does, the empty
            // map from orElseGet fails the check below and the method returns false.
            Map<String, Object> hrpiEmpentrel = list.stream().filter(rs -> rs.containsKey("hrpi_empentrel"))
                    .findFirst()
                    .orElseGet(() -> Maps.newHashMapWithExpectedSize(8));
            if (hrpiEmpentrel.containsKey("hrpi_empentrel")) {
                Map<String, Object> empentrelMap = (HashMap<String, Object>) hrpiEmpentrel.get("hrpi_empentrel");
                Object labrelStatusClsId = empentrelMap.get("laborrelstatus_labrelstatuscls_id");
                // Loads the labor-relation status class named by the employment record and reads
                // its labrelstatusprd id; the method returns true only when that id equals 1010.
                DynamicObject labrelStatusCls = HBSS_LABRELSTATUSCLS.loadDynamicObject(new QFilter("id", "=", labrelStatusClsId));
                Long labStatusPrd = labrelStatusCls.getLong("labrelstatusprd.id");
                if (labStatusPrd.equals(1010L)){
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * @description 判断邮箱是否为内部员工号
     * @param email 邮箱
     * @return  返回存在:true,不存在:false
     */
    public static boolean existEmailPerson(String email) {
        boolean flag = false;
        // Matches on business email alone, with no version or data-status filter, so any matching
        // contact row makes the result true.
        QFilter emailQFilter = new QFilter("busemail", "=", email);
        DynamicObject[] emailQuery
                = HRPI_PERCONTACT.query("person,peremail,busemail", emailQFilter.toArray());
        if (!ArrayUtils.isEmpty(emailQuery)) {
            flag = true;
        }

        return flag;
    }
}
