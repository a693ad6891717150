// Stand-in for the host platform's kd.bos.algo.RowMeta: not the platform itself, only the members this project calls.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The fields of a row, found by name without regard to case; with duplicate names the first one wins. */
public class RowMeta implements java.io.Serializable {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = fields.length - 1; i >= 0; i--) {
            index.put(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public Field getField(int i) {
        return fields[i];
    }

    public int getFieldCount() {
        return fields.length;
    }

    /** The index of the named field; an AlgoException when there is none. */
    public int getFieldIndex(String name) {
        Integer i = index.get(name.trim().toLowerCase(Locale.ROOT));
        if (i == null) {
            throw new AlgoException("field '" + name + "' not found in " + String.join(",", getFieldNames()));
        }
        return i;
    }

    /** True when the meta has a field of this name. */
    public boolean hasField(String name) {
        return index.containsKey(name.trim().toLowerCase(Locale.ROOT));
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    /** A copy with new Field objects, so that setDataType on the copy leaves this meta alone. */
    public RowMeta copy() {
        Field[] f = new Field[fields.length];
        for (int i = 0; i < f.length; i++) {
            f[i] = new Field(fields[i].getName(), fields[i].getDataType());
        }
        return new RowMeta(f);
    }
}
