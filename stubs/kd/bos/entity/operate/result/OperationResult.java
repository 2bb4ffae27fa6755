// Stand-in for the platform's OperationResult: whether an operation succeeded and the pks it handled.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();

    // A failing operation throws, so a result that is returned is a success.
    public boolean isSuccess() {
        return true;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
