// Stand-in for the host platform's kd.bos.metadata.dao.MetadataDao: not the platform itself, only the members this project calls.
package kd.bos.metadata.dao;

import kd.bos.metadata.form.PrintMetadata;

/**
 * Design metadata by id. The stand-in knows print templates only: a template with id {@code <id>} is the classpath
 * resource {@code print/<id>.json}.
 */
public class MetadataDao {
    /** The template's metadata, or null when no such template exists. */
    public static Object readMeta(String id, MetaCategory category) {
        if (id == null || category != MetaCategory.Form
                || Thread.currentThread().getContextClassLoader().getResource("print/" + id + ".json") == null) {
            return null;
        }
        return new PrintMetadata(id);
    }
}
