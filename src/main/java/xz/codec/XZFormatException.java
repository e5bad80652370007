/*
 * Has one fixed message and no constructor taking text.
 */
package xz.codec;

/**
 * 输入数据不是 XZ 格式（头部标志错误）。
 */
public class XZFormatException extends XZIOException {
    public XZFormatException() {
        super("Input is not in the XZ format");
    }
}
