// Stand-in of the kd.bos host platform, which can't be had here.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
