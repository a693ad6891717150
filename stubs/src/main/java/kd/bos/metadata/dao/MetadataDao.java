// Stand-in for the host platform's kd.bos.metadata.dao.MetadataDao: not the platform itself, only the members this project calls.
package kd.bos.metadata.dao;


public class MetadataDao {
    public static Object readMeta(String p0, MetaCategory p1) {
        throw new UnsupportedOperationException("MetadataDao.readMeta");
    }
}
