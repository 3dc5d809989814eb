// Stand-in of the kd.bos host platform, which can't be had here.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
