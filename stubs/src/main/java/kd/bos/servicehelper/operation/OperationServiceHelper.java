// Stand-in for the host platform's kd.bos.servicehelper.operation.OperationServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper.operation;

import java.util.*;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.impl.MetadataLoader;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.impl.EntityStore;

/**
 * Runs an operation on objects or ids of an entity, with its plain meaning: save; submit, audit and unaudit set the
 * bill status to B, C and A and save; delete. Then the operation plug-ins that the entity's metadata names for the
 * operation get the objects, with the option. No validation runs; other operations fail.
 */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operation, String entity, Object[] data) {
        return executeOperate(operation, entity, data, OperateOption.create());
    }

    public static OperationResult executeOperate(String operation, String entity, Object[] data, OperateOption option) {
        MainEntityType type = MetadataLoader.get(entity);
        List<IOperateInfo> errors = new ArrayList<>();
        List<DynamicObject> objects = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        for (Object o : data) {
            if (o instanceof DynamicObject) {
                objects.add((DynamicObject) o);
            } else {
                ids.add(o instanceof Number ? ((Number) o).longValue() : Long.valueOf(o.toString().trim()));
            }
        }
        List<DynamicObject> loaded = EntityStore.load(type, ids);
        loaded.forEach(o -> ids.remove(o.getPkValue()));
        ids.forEach(id -> errors.add(new OperateInfo(id, "No data of " + entity + " with id " + id + ".")));
        objects.addAll(loaded);
        String status = "submit".equals(operation) ? "B" : "audit".equals(operation) ? "C" : "unaudit".equals(operation) ? "A" : null;
        List<Object> done = new ArrayList<>();
        if (status != null || "save".equals(operation)) {
            for (DynamicObject o : objects) {
                if (status != null) {
                    o.set("billstatus", status);
                }
            }
            EntityStore.save(objects.toArray(new DynamicObject[0]));
            objects.forEach(o -> done.add(o.getPkValue()));
        } else if ("delete".equals(operation)) {
            objects.forEach(o -> done.add(o.getPkValue()));
            EntityStore.deleteRows(type, done);
        } else {
            errors.add(new OperateInfo(null, "Operation " + operation + " of " + entity + " is not available."));
        }
        for (String cls : done.isEmpty() ? List.<String>of() : type.opPlugins.getOrDefault(operation, List.of())) {
            AbstractOperationServicePlugIn plugIn;
            try {
                plugIn = (AbstractOperationServicePlugIn) Class.forName(cls, true, Thread.currentThread().getContextClassLoader())
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create the operation plug-in " + cls, e);
            }
            plugIn.setOption(option);
            plugIn.endOperationTransaction(new EndOperationTransactionArgs(objects.toArray(new DynamicObject[0])));
        }
        return new OperationResult(done, errors);
    }
}
