// Stand-in of the kd.bos host platform, which can't be had here.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    Control getControl(String key);

    String getEntityId();

    void showTipNotification(String message);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmTypes,
                     ConfirmCallBackListener callBackListener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
                     ConfirmCallBackListener callBackListener, Map<Integer, String> btnNameMaps, String customVaule);

    IPageCache getPageCache();

    void setEnable(Boolean value, String... keys);

    void setEnable(Boolean value, int rowIndex, String... keys);

    void updateView(String key, int rowIndex);

    FormShowParameter getFormShowParameter();

    IDataModel getModel();
}
