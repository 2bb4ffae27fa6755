/*
 * Renumbers option rows so that the options of each indicator carry consecutive optsindicaseq
 * values from 1, in the order they appear in the option collection. refreshEvalContentOptsSeq does
 * this for each content entry of contententryentity, matching optsubentry rows to
 * indicatorsubentry rows by indicator id, and then refreshes optsubentry. refreshEvalTempOptsSeq
 * does the same over the form-level optentryentity and indicatorentryentity, then refreshes
 * optentryentity. Both return at once on a null view. Any exception is logged and not rethrown, so
 * rows renumbered before the failure keep their new values.
 */
package kd.hrmp.bes.business.domain.setindicator;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @description: 更新选项序号服务实现
 */
public class EvalSubOptsSeqService implements IEvalSubOptsSeqService {

    private static Log LOG = LogFactory.getLog(EvalSubOptsSeqService.class);

    @Override
    public void refreshEvalContentOptsSeq(IFormView view) {

        if (view == null) {
            return;
        }

        try {

            DynamicObjectCollection contentCol = view.getModel().getEntryEntity("contententryentity");

            for (DynamicObject contentDy : contentCol) {

                // 1.获取指标集合、选项集合
                DynamicObjectCollection optsSubCol = contentDy.getDynamicObjectCollection("optsubentry");
                DynamicObjectCollection indicatorSubCol = contentDy.getDynamicObjectCollection("indicatorsubentry");

                // 2.根据指标分组选项
                if (indicatorSubCol != null && indicatorSubCol.size() > 0) {

                    for (DynamicObject indicatorDy : indicatorSubCol) {

                        // An option whose indicator matches no listed indicator is never touched
                        // and keeps its previous sequence value.
                        Long indicatorId = indicatorDy.getLong("id");
                        // 分组选项
                        List<DynamicObject> indicatorOptGroup = Lists.newArrayListWithExpectedSize(10);

                        // Scans every option once per indicator, so the work grows with indicators
                        // times options.
                        for (DynamicObject optDy : optsSubCol) {

                            Long optByindicatorId = optDy.getLong("indicator");
                            if (indicatorId.equals(optByindicatorId)) {
                                indicatorOptGroup.add(optDy);
                            }

                        }

                        // 3.赋值选项seq
                        for (int index = 0; index < indicatorOptGroup.size(); index++) {
                            // If option rows point to indicators A, B, A, A, the three A rows get
                            // 1, 2, 3 and the B row gets 1.
                            indicatorOptGroup.get(index).set("optsindicaseq", (index + 1));
                        }

                    }

                }

            }

            // Runs even when a content has no indicators, so every call that does not throw
            // redraws the option grid.
            view.updateView("optsubentry");

        } catch (Exception exception) {
            LOG.error("refreshEvalContentOptsSeq error: ", exception);
        }

    }

    /**
     * 刷新评价模板选项序号
     *
     * @param view
     */
    @Override
    public void refreshEvalTempOptsSeq(IFormView view) {

        if (view == null) {
            return;
        }

        try {

            // 1.获取指标、选项集合
            DynamicObjectCollection optsTempCol = view.getModel().getEntryEntity("optentryentity");
            DynamicObjectCollection indicatorTempCol = view.getModel().getEntryEntity("indicatorentryentity");

            // 2.根据指标分组选项
            if (indicatorTempCol != null && indicatorTempCol.size() > 0) {

                for (DynamicObject indicatorDy : indicatorTempCol) {

                    Long indicatorId = indicatorDy.getLong("id");
                    // 分组选项
                    List<DynamicObject> indicatorOptGroup = Lists.newArrayListWithExpectedSize(10);

                    for (DynamicObject optDy : optsTempCol) {

                        Long optByindicatorId = optDy.getLong("indicator");
                        // Matches by Long value equality; options for unknown indicators stay as
                        // they were.
                        if (indicatorId.equals(optByindicatorId)) {
                            indicatorOptGroup.add(optDy);
                        }
                    }
                    // 3.赋值选项seq
                    for (int index = 0; index < indicatorOptGroup.size(); index++) {
                        indicatorOptGroup.get(index).set("optsindicaseq", (index + 1));
                    }

                }

            }

            // Only the option grid is redrawn, since indicator rows are read but not changed.
            view.updateView("optentryentity");

        } catch (Exception exception) {
            LOG.error("refreshEvalTempOptsSeq error: ", exception);
        }

    }

}
