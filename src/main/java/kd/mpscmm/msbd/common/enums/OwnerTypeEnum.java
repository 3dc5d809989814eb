/*
 * Holds the owner-type value for organization owners, compared with owner types in OwnerHelper and
 * PoTplHelper.
 */
package kd.mpscmm.msbd.common.enums;

// 货主类型：值为货主所属的基础资料
public enum OwnerTypeEnum {
    OWNERTYPE_ORG("bos_org");

    private final String value;

    OwnerTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
