// Stand-in for the host platform: the outcome of an operation on a form's data entity.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private boolean success = true;
    private boolean showMessage = true;
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    /** The errors of the operation itself; add to the list to record one. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}
