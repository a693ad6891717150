// Stand-in for the host platform's kd.bos.metadata.dao.MetaCategory: not the platform itself, only the members this project calls.
package kd.bos.metadata.dao;


public enum MetaCategory {
    /**
     * Only Form here; the platform's enum has more categories.
     */
    Form;
}
