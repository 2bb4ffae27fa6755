/*
 * Adds a per-record flex panel to a named container of the evaluation detail view, then opens a
 * form inside that panel in read-only view mode. The panel key that buildContainer sets on the
 * FlexPanelAp is the target key that showResAnalyForm reads, so buildContainer must run first with
 * the same panel. The third method only builds modal parameters for the "bos_operationresult"
 * form; the caller shows it.
 */
package kd.hrmp.bes.business.formservice;

import java.util.Collections;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.AnimationType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.metadata.form.container.FlexPanelAp;

public class EvalDetailFormService {

    public  void buildContainer(String containerKey, IFormView evalDetailView,
                                              String recordId, FlexPanelAp panelAp) {
        Container container = (Container)evalDetailView.getControl(containerKey);
        // The key is the container key followed by the record id: container "flex" and record
        // "101" give "flex101", so each record gets its own panel.
        panelAp.setKey(container.getKey().concat(recordId));
        // A grow of 0 stops the new panel from expanding into spare space in the container.
        panelAp.setGrow(0);
        container.addControls(Collections.singletonList(panelAp.createControl()));
    }

    public  void showResAnalyForm(String formId, IFormView evalDetailView, FlexPanelAp panelAp,
                                           Map<String, Object> formShowParams) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        // This target only exists once buildContainer has set this key and added the panel.
        formShowParameter.getOpenStyle().setTargetKey(panelAp.getKey());
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setCustomParams(formShowParams);
        formShowParameter.setAnimationType(AnimationType.none);
        evalDetailView.showForm(formShowParameter);
    }


    /**
     * Returns the parameters without showing them, so the caller decides when to open the modal;
     * title and errorMsg go in as custom parameters under those names.
     */
    public  FormShowParameter generateBosOperationResultFormShowParam(Object title,
                                                                               Object errorMsg, boolean showTitle) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bos_operationresult");
        formShowParameter.setShowTitle(showTitle);
        formShowParameter.setCustomParam("title", title);
        formShowParameter.setCustomParam("errorMsg", errorMsg);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        return formShowParameter;
    }
}
