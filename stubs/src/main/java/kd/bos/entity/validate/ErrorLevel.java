// Stand-in of the kd.bos host platform, which can't be had here.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
