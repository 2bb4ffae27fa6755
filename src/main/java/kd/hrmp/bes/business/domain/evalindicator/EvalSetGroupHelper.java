/*
 * Fills and repairs indicator entry rows on evaluation-setting forms, linking each indicator to a
 * group row in groupentryentity. createOPenDesignData and createScoreData replace every row of
 * their entry with one row per indicator in the list. Each takes the group code for a row from
 * getCode, which reads the parent view's group rows and the popup's areacode parameter.
 * refreshField works on the current view's own model, moving indicators that lack a known group
 * into the "其他" group of their area, but only when at least one indicator already has a known
 * group. Each writer sends a form action to the parent view after changing data.
 */
package kd.hrmp.bes.business.domain.evalindicator;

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
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 指标设置组助手
 */
public class EvalSetGroupHelper {

    /**
     * Logger for the group ids matched in refreshField.
     */
    private static final Log LOG = LogFactory.getLog(EvalSetGroupHelper.class);

    /**
     * 用指标集合重建分录数据,并为每条指标赋值所属指标组code
     *
     * @param list 指标集合
     * @param view 视图对象
     */
    public static void createOPenDesignData(List<DynamicObject> list, IFormView view) {
        IDataModel model = view.getModel();
        // An empty list leaves the existing rows untouched and sends no form action.
        if (list.size() > 0) {
            // Old rows are cleared before exactly list.size() blank rows are created, so row index
            // i receives the i-th indicator.
            model.deleteEntryData("entryentity");
            model.batchCreateNewEntryRow("entryentity", list.size());
            int index = 0;
            for (DynamicObject dynamicObject : list) {
                model.setValue("pointertype", dynamicObject.get("indicatortype"), index);
                model.setValue("pointername", dynamicObject.get("indicatorname"), index);
                model.setValue("pointerdes", dynamicObject.get("indicatordescription"), index);
                model.setValue("combofield", getCode(view, dynamicObject), index);
                index++;
            }
            view.sendFormAction(view.getParentView());
        }
    }

    /**
     * 获取指标组code
     *
     * @param view 视图对象
     * @param dynamicObject 指标的动态对象
     * @return 返回指标的code
     */
    public static String getCode(IFormView view, DynamicObject dynamicObject) {
        // 测评层级
        DynamicObjectCollection groupEntryEntity = view.getParentView().getModel().getEntryEntity("groupentryentity");
        // 指标组名称
        String name = "";
        String codeNumber = "";
        // The area code comes from the popup's show parameters; a group row whose groupareacode
        // differs is skipped even when its id matches.
        String area = (String) view.getFormShowParameter().getCustomParam("areacode");
        for (DynamicObject groupDot : groupEntryEntity) {
            if (dynamicObject.get("group").equals(groupDot.get("id"))) {
                // 测评范围编码和弹窗的测评范围编码一致才能赋值对应的指标组，排除重复指标组id的影响
                if (groupDot.getString("groupareacode").equals(area)) {
                    String groupName = groupDot.getString("groupname");
                    if (HRStringUtils.isNotEmpty(groupName)) {
                        name = name.concat(groupName);
                    }
                    // 指标组code
                    String code = String.valueOf(groupDot.getLong("groupareaseq"));
                    if (HRStringUtils.isNotEmpty(code)) {
                        codeNumber = codeNumber.concat(code);
                    }
                }
            }
        }
        return codeNumber;
    }

    /**
     * 用指标集合重建评分分录数据,并为每条指标赋值所属指标组code
     *
     * @param list 指标集合
     * @param view 视图对象
     */
    public static void createScoreData(List<DynamicObject> list, IFormView view) {
        IDataModel model = view.getModel();
        // As in createOPenDesignData, an empty list changes nothing; here the values are written
        // to fields named like the indicator's own, and the group code goes into the group field.
        if (list.size() > 0) {
            model.deleteEntryData("scoreentryentity");
            model.batchCreateNewEntryRow("scoreentryentity", list.size());
            int index = 0;
            for (DynamicObject dynamicObject : list) {
                model.setValue("indicatortype", dynamicObject.get("indicatortype"), index);
                model.setValue("indicatorname", dynamicObject.get("indicatorname"), index);
                model.setValue("indicatordescription", dynamicObject.get("indicatordescription"), index);
                model.setValue("group", getCode(view, dynamicObject), index);
                index++;
            }
            view.sendFormAction(view.getParentView());
        }
    }

    public static void refreshField(IFormView view) {
        // 指标分录
        DynamicObjectCollection indicator = view.getModel().getEntryEntity("indicatorentryentity");
        // 获取测评层级
        DynamicObjectCollection group = view.getModel().getEntryEntity("groupentryentity");
        // Ids of every group row in the current form, used to tell which indicator group values
        // are known.
        List<Long> groupIds = new ArrayList<>(group.size());
        for (DynamicObject grDot : group) {
            groupIds.add(grDot.getLong("id"));
        }
        List<Long> groups = new ArrayList<>(indicator.size());
        // for循环找出分录指标组在层级中能匹配到的数据
        for (DynamicObject indicatorDot : indicator) {
            long id = indicatorDot.getLong("group");
            // A group of 0 means no group is set; such rows, and rows pointing at ids missing from
            // the group entry, are left for the second pass.
            if (id != 0 && groupIds.contains(id)) {
                groups.add(id);
                LOG.info("EvalSetGroupHelper.refreshField id:{}", id);
                LOG.info("EvalSetGroupHelper.refreshField groupIds:{}", groupIds);
            }
        }
        // 存在能匹配的指标组时，把匹配不到指标组的分录赋值为同一测评范围下名为“其他”的指标组
        if (CollectionUtils.isNotEmpty(groups)) {
            for (DynamicObject indicatorDot : indicator) {
                long groupId = indicatorDot.getLong("group");
                if (groupId == 0 || !groupIds.contains(groupId)) {
                    for (DynamicObject grDoc : group) {
                        // The target must carry the localized name "其他" and the same area code as
                        // the indicator row; the loop does not stop at the first hit, so if
                        // several rows qualify the last one wins, and if none does the row keeps
                        // its old value.
                        if (grDoc.getString("groupname").equals(ResManager.loadKDString("其他",
                                "EvalTaskSetGroupHelper_0", "hrmp-bes-business")) &&
                                grDoc.getString("groupareacode").equals(indicatorDot.getString("areacode"))) {
                            indicatorDot.set("group", grDoc.get("id"));
                        }
                    }
                }
            }
            view.sendFormAction(view.getParentView());
        }
    }

}
