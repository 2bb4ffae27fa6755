// Stand-in for the platform's form view: a view over a DynamicObject data entity that records the field tips, shown forms, sent form actions and updated keys for the caller to read.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FormView implements IFormView {

    private final FormShowParameter formShowParameter;
    private final IDataModel model;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private IFormView parentView;
    private final List<FieldTip> fieldTips = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<IFormView> formActions = new ArrayList<>();
    private final List<String> updatedViews = new ArrayList<>();

    public FormView(FormShowParameter formShowParameter, DynamicObject dataEntity) {
        this.formShowParameter = formShowParameter;
        this.model = new DataModel(dataEntity);
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    @Override
    public Control getControl(String key) {
        return controls.get(key);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
        fieldTips.add(fieldTip);
    }

    @Override
    public void sendFormAction(IFormView view) {
        formActions.add(view);
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    public List<FieldTip> getFieldTips() {
        return fieldTips;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<IFormView> getFormActions() {
        return formActions;
    }

    public List<String> getUpdatedViews() {
        return updatedViews;
    }
}
