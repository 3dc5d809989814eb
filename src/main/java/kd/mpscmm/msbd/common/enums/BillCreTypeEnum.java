/*
 * Codes for how a bill was created; getName turns a code into its localized display name through
 * ResManager.
 */
package kd.mpscmm.msbd.common.enums;

import kd.bos.dataentity.resource.ResManager;

// 单据来源
public enum BillCreTypeEnum {
    MANUAL("A", "手工新增"),
    IMPORT("B", "引入"),
    API("C", "API");

    private final String value;
    private final String name;

    BillCreTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    // 未知的单据来源返回null
    public static String getName(String value) {
        for (BillCreTypeEnum type : values()) {
            if (type.value.equals(value)) {
                // The resource key is built from the constant's ordinal, so reordering the
                // constants changes which translation each one gets.
                return ResManager.loadKDString(type.name, "BillCreTypeEnum_" + type.ordinal(), "mpscmm-msbd", new Object[0]);
            }
        }
        // A null code also lands here, since no constant's value equals null.
        return null;
    }
}
