// Stand-in for the host platform's kd.bos.entity.plugin.AbstractOperationServicePlugIn: not the platform itself, only the members this project calls.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/** An operation plug-in named in an entity's metadata; OperationServiceHelper creates one per run with its option. */
public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** After the operation has changed and saved (or deleted) its objects. */
    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }
}
