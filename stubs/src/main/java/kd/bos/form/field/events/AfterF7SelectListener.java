// Stand-in of the kd.bos host platform, which can't be had here.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent e);
}
