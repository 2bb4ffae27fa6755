/*
 * Fills the indicator sub-entry grids of the evaluation dimension form and keeps each indicator's
 * layered group code in line with the groups defined on the evaluation task. createOPenDesignData
 * and createScoreData each clear one grid and add one row per indicator. They copy the indicator's
 * type, name and description plus a code built by getCode, then push the form action to the parent
 * view. getCode reads the content-row id from the parent view and the area code from the current
 * view, and finds that content row on the grandparent view through getContentEntryRowEntity.
 * refreshField edits the task's own data, moving indicators without a valid group into the
 * fallback group of their area.
 */
package kd.hrmp.bes.business.domain.evalsubtask;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @desc:评测项目设置-评分维度-辅助类
 */
public class EvalTaskSetGroupHelper {
    private static final Log LOG = LogFactory.getLog(EvalTaskSetGroupHelper.class);


    public static void createOPenDesignData(List<DynamicObject> indicatorList, IFormView view){
        //获取单据模型
        IDataModel model = view.getModel();
        // The list must not be null; an empty list changes nothing, so the rows already in
        // entryentity stay as they were.
        if (indicatorList.size() > 0){
            model.deleteEntryData("entryentity");
            // Clearing first and then creating all rows in one batch makes the running index below
            // line up with list positions 0 to n-1.
            model.batchCreateNewEntryRow("entryentity", indicatorList.size());//一次性添加指标条数的子分录数据
            int index = 0;
            for (DynamicObject dynamicObject : indicatorList) {
                //添加分录数据
                model.setValue("pointertype", dynamicObject.get("indicatortype"),index);
                model.setValue("pointername", dynamicObject.get("indicatorname"),index);
                model.setValue("pointerdes",  dynamicObject.get("indicatordescription"),index);
                //分层编码赋值
                model.setValue("combofield",getCode(view,dynamicObject),index);
                index ++ ;
            }
            // Sending the parent view's action after all values are set makes the filled grid show
            // on the calling page.
            view.sendFormAction(view.getParentView());
        }
    }
    //获取分层编码
    public static String getCode(IFormView view,DynamicObject dynamicObject) {
        //获取 内容类型的ID
        Long contentId = (Long)view.getParentView().getFormShowParameter().getCustomParam("contententryentityid");
        //获取父视图
        IFormView evalTaskView = view.getParentView().getParentView();
        // The view chain from current to parent to grandparent must exist, since the content row
        // is looked up on the grandparent's model by the id the parent was opened with.
        DynamicObject entryRowEntity = getContentEntryRowEntity(evalTaskView, contentId);
        assert entryRowEntity != null;
        DynamicObjectCollection groupEntryEntity = entryRowEntity.getDynamicObjectCollection("groupsubentry");
        //拼接分层编码
        String codeNumber = "";
        String area = (String)view.getFormShowParameter().getCustomParam("areacode");
        for (DynamicObject groupDot : groupEntryEntity) {
            // An indicator group of 0 means no group, so such an indicator matches no row and gets
            // an empty code.
            boolean noGroup = dynamicObject.getLong("group")==0L;
            if (!noGroup && dynamicObject.get("group").equals(groupDot.get("id"))) {
                // Only groups in the area passed to this view count: with group 5 in area A and
                // sequence 3, an indicator in group 5 yields "3" when the view's areacode is A and
                // "" otherwise.
                if (groupDot.getString("groupareacode").equals(area)){
                    // The long sequence is turned into its decimal text and appended in row order.
                    String code = String.valueOf(groupDot.getLong("groupareaseq"));
                    if (HRStringUtils.isNotEmpty(code)){
                        codeNumber = codeNumber.concat(code);
                    }
                }
            }
        }
        return codeNumber;
    }
    //评价维度打开设计器页面下，点击保存回写数据到动态表单视图上
    public static void createScoreData(List<DynamicObject> indicatorList, IFormView view) {
        //获取单据模型
        IDataModel model = view.getModel();
        if (indicatorList.size() > 0){
            model.deleteEntryData("scoreentryentity");
            //评分指标子分录
            model.batchCreateNewEntryRow("scoreentryentity", indicatorList.size());//一次性添加指标条数的子分录数据
            int index = 0;
            for (DynamicObject dynamicObject : indicatorList) {
                //添加分录数据
                model.setValue("indicatortype", dynamicObject.get("indicatortype"),index);
                model.setValue("indicatorname", dynamicObject.get("indicatorname"),index);
                model.setValue("indicatordescription",  dynamicObject.get("indicatordescription"),index);
                //分层编码赋值
                model.setValue("group",getCode(view,dynamicObject),index);
                index ++ ;
            }
            view.sendFormAction(view.getParentView());
        }
    }
    /**
     *获取内容类型分录的行实体
     * @param evalTaskView 父页面（基础信息页）
     * @return contentEntryRowEntity
     */
    private static DynamicObject getContentEntryRowEntity(IFormView evalTaskView,Long contentId){
        // Stays null when the content grid is empty or no row has the requested id.
        DynamicObject contentEntryRowEntity = null;
        //获取父页面模型
        IDataModel evalTaskModel = evalTaskView.getModel();
        //获取指标内容分录
        DynamicObjectCollection contentEntryEntity = evalTaskModel.getEntryEntity("contententryentity");
        //查找与内容ID匹配的分录行
        if (contentEntryEntity != null && contentEntryEntity.size() > 0) {
            for (DynamicObject entry : contentEntryEntity) {
                // contentId is unboxed for this comparison, so it must be non-null; the first row
                // with that id wins.
                if (contentId == entry.getLong("id")) {
                    contentEntryRowEntity = entry;
                    break;
                }
            }
        }
        return contentEntryRowEntity;
    }
    /**
     * 刷新分层编码字段值
     * @param view
     */
    public static void refreshField(IFormView view){
        IDataModel model = view.getModel();
        //指标内容
        DynamicObjectCollection contententryentity = model.getDataEntity(true).getDynamicObjectCollection("contententryentity");
        for (DynamicObject cont : contententryentity) {
            //选用的评价维度
            Object evaltemp = cont.get("evaltemp");
            //选中评价维度再进行数据比对
            if (!HRObjectUtils.isEmpty(evaltemp)) {
                //指标子分录内容
                DynamicObjectCollection indicator = cont.getDynamicObjectCollection("indicatorsubentry");
                //分层子分录
                DynamicObjectCollection group = cont.getDynamicObjectCollection("groupsubentry");
                // Ids of all groups defined on this content row, used to tell valid group links
                // from dangling ones.
                List<Long> groupIds = new ArrayList<>(group.size());
                for (DynamicObject grDot : group) {
                    groupIds.add(grDot.getLong("id"));
                }
                // Collects the indicators that already point at a valid group; this list only
                // decides whether the repair below runs.
                List<Long> groups = new ArrayList<>(indicator.size());
                for (DynamicObject indicatorDot : indicator) {
                    //获取指标子分录中的分层结果
                    long id = indicatorDot.getLong("group");
                    if (id!=0L&&groupIds.contains(id)){
                        groups.add(id);
                        LOG.info("EvalTaskSetGroupHelper.refreshField id:{}",id);
                        LOG.info("EvalTaskSetGroupHelper.refreshField groupIds:{}",groupIds);
                    }
                }
                // The repair runs only when at least one indicator has a valid group; if none
                // does, every indicator keeps its current value.
                if (CollectionUtils.isNotEmpty(groups)){
                    for (DynamicObject indicatorDot : indicator) {
                        //获取指标子分录中的分层结果
                        long id = indicatorDot.getLong("group");
                        //判断指标的分录分层在分层的分录中
                        if (id!=0L&&groupIds.contains(id)){
                            // Indicators that already have a valid group keep it.
                            continue;
                        }
                            for (DynamicObject grDoc : group) {
                                // The fallback group is the one whose name equals the localized
                                // text of resource EvalTaskSetGroupHelper_0 and whose area code
                                // equals the indicator's; if several match, the last in row order
                                // wins, and if none matches the indicator is left unchanged.
                                if (grDoc.getString("groupname").equals(ResManager.loadKDString("其他", "EvalTaskSetGroupHelper_0", "hrmp-bes-business", new Object[0]))){
                                    if (grDoc.getString("groupareacode").equals(indicatorDot.getString("areacode"))){
                                        indicatorDot.set("group",grDoc.get("id"));
                                    }
                                }
                            }
                    }
                }
            }
        }
    }
}
