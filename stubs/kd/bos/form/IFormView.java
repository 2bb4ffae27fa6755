// Stand-in for the platform's IFormView: the view of an open form as the code uses it (FormView is the plain implementation).
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    IFormView getParentView();

    FormShowParameter getFormShowParameter();

    PageCache getPageCache();

    Control getControl(String key);

    void showForm(FormShowParameter parameter);

    void showFieldTip(FieldTip fieldTip);

    void sendFormAction(IFormView view);

    void updateView(String key);
}
