// Stand-in of the kd.bos host platform, which can't be had here.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** A record lists the orgs that may use it in "useorgs"; a record listing none is open to every org. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return QFilter.isNull("useorgs").or(new QFilter("useorgs", "=", orgId));
    }
}
