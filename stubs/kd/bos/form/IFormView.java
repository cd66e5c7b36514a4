// Stand-in for the host platform: what a plug-in sees of its form.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    String getPageId();

    String getEntityId();

    IDataModel getModel();

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    IFormView getParentView();

    IFormView getView(String pageId);

    <T extends Control> T getControl(String key);

    void createControlIndex(List<Control> items);

    OperationResult invokeOperation(String operateKey);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showSuccessNotification(String message);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void download(String url);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setStatus(OperationStatus status);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void updateView();

    void updateView(String key);

    void sendFormAction(IFormView view);
}
