// Stand-in of the kd.bos host platform, which can't be had here.
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {
    /**
     * One text serves every language here, where the platform's LocaleString keeps a text per
     * language.
     */
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ILocaleString && java.util.Objects.equals(value, ((ILocaleString) o).getLocaleValue());
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
