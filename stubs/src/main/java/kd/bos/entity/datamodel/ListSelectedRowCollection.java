// Stand-in of the kd.bos host platform, which can't be had here.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

/** The primary keys picked in an F7 list. */
public class ListSelectedRowCollection extends ArrayList<Object> {
}
