// Stand-in of the kd.bos host platform, which can't be had here.
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class UserServiceHelper {
    /** The current user is the one the data file names. */
    public static long getCurrentUserId() {
        return Store.currentUserId;
    }

    /** The org or department set as the user's main org (bos_user.mainorg). */
    public static Long getUserMainOrgId(Long userId) {
        DynamicObject user = Store.get("bos_user", userId);
        DynamicObject org = user == null ? null : user.getDynamicObject("mainorg");
        return org == null ? null : (Long) org.getPkValue();
    }
}
