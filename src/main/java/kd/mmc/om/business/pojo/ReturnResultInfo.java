/*
 * Carries back the outcome of a push and the operations after it: a success flag, a message,
 * whether target bills were generated, and the keys or bills of the targets that succeeded.
 */
package kd.mmc.om.business.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 下推及后续操作结果：是否成功、失败信息、是否已生成目标单据，以及成功的目标单主键或目标单据
 */
public class ReturnResultInfo {
    private boolean success;
    private String message;
    private boolean converted;
    /**
     * Starts empty rather than null, so callers can read the list before any setter runs.
     */
    private List<Object> successList = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isConverted() {
        return converted;
    }

    public void setConverted(boolean converted) {
        this.converted = converted;
    }

    public List<Object> getSuccessList() {
        return successList;
    }

    /**
     * Copies the argument into a fresh list, so later edits to the caller's list leave this result
     * alone; a null argument throws.
     */
    public void setSuccessList(List<?> successList) {
        this.successList = new ArrayList<>(successList);
    }
}
