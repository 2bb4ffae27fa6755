/*
 * Numbers indicator rows within their group by writing indicgroupseq. It works either on an
 * evaluation template form (indicatorentryentity) or on each content entry of an evaluation task
 * form (indicatorsubentry). Both public methods read the rows from the view model, pass them to
 * setIndicatorGroupSeq, then refresh the changed grids. A null view returns at once, and any
 * exception is logged, not rethrown. setIndicatorGroupSeq numbers rows from 1 in collection order,
 * separately for each distinct group value.
 */
package kd.hrmp.bes.business.domain.setindicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @description: 设置指标组排序接口实现
 */
public class SetIndicatorGroupSeqServiceImpl implements ISetIndicatorGroupSeqService {

    private static Log LOG = LogFactory.getLog(SetIndicatorGroupSeqServiceImpl.class);

    /**
     * 设置评价模板指标组排序
     *
     * @param view
     */
    @Override
    public void setEvalTempIndicatorGroupSeq(IFormView view) {

        if (view == null) {
            return;
        }

        try {
            // 1.获取指标集[评价模板]
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("indicatorentryentity");

            // 2.设置组排序
            if (entryEntity != null && entryEntity.size() > 0) {

                this.setIndicatorGroupSeq(entryEntity);
                // Refreshes only when rows exist, since with no rows setIndicatorGroupSeq changes
                // nothing.
                view.updateView("indicatorentryentity");

            }

        } catch (Exception exception) {
            LOG.error("setEvalTempIndicatorGroupSeq error: ", exception);
        }

    }

    /**
     * 设置评价任务指标组排序
     *
     * @param view
     */
    @Override
    public void setEvalTaskIndicatorGroupSeq(IFormView view) {

        if (view == null) {
            return;
        }

        try {
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("contententryentity");

            if (entryEntity != null && entryEntity.size() > 0) {

                for (DynamicObject entry : entryEntity) {

                    // Numbering restarts for each content entry, because each indicatorsubentry
                    // collection is processed on its own.
                    DynamicObjectCollection indicatorSubEntry = entry.getDynamicObjectCollection("indicatorsubentry");
                    if (indicatorSubEntry != null && indicatorSubEntry.size() > 0) {
                        this.setIndicatorGroupSeq(indicatorSubEntry);
                    }

                }

                // Refreshes both the parent grid and the sub-entry grid whose rows received new
                // indicgroupseq values.
                view.updateView("contententryentity");
                view.updateView("indicatorsubentry");

            }

        } catch (Exception exception) {
            LOG.error("setEvalTaskIndicatorGroupSeq error: ", exception);
        }

    }

    private void setIndicatorGroupSeq(DynamicObjectCollection indicatorEntry) {

        if (indicatorEntry == null || indicatorEntry.size() == 0) {
            return;
        }

        // 1.所有的指标集中在同一分组
        List<Long> groupIdList = indicatorEntry.stream().map(dy -> dy.getLong("group")).distinct().collect(Collectors.toList());

        // 2.组排序
        if (groupIdList.size() == 1) {

            // With one group every row gets its position plus one, which matches what the
            // multi-group path would give, without building the map.
            for (int index = 0; index < indicatorEntry.size(); index++) {

                DynamicObject indicator = indicatorEntry.get(index);

                indicator.set("indicgroupseq", index + 1);

            }

        } else {

            // 3.指标集分组
            Map<Long, List<DynamicObject>> indicatorGroup = new HashMap<>(16);

            for (DynamicObject indicator : indicatorEntry) {

                // Rows with equal group values share one list in collection order. For example,
                // group values 7, 9, 7 give the two 7 rows 1 and 2 and the 9 row 1.
                long group = indicator.getLong("group");

                List<DynamicObject> indicatorList = indicatorGroup.get(group);

                // 初始化
                if (indicatorList == null) {

                    List<DynamicObject> list = new ArrayList<>(10);
                    list.add(indicator);
                    indicatorGroup.put(group, list);

                } else {

                    indicatorList.add(indicator);

                }

            }

            // 4.组序号
            if (indicatorGroup.size() > 0) {

                // The HashMap's iteration order does not affect the result, because each group is
                // numbered on its own.
                for (List<DynamicObject> value : indicatorGroup.values()) {

                    for (int index = 0; index < value.size(); index++) {

                        DynamicObject indicator = value.get(index);

                        indicator.set("indicgroupseq", index + 1);

                    }
                }

            }

        }

    }

}
