package xz.codec;

import java.io.IOException;

/**
 * xz.codec 包中 checked exceptions 的超类。
 * xz.codec 包中的代码可能抛出其他 IOExceptions 的子类。
 *
 * <p>可以捕获此异常的特定子类：
 * <ul>
 *   <li>{@link XZUsageException}</li>
 *   <li>{@link XZFormatException}</li>
 * </ul>
 */
public class XZIOException extends IOException {
    /**
     * The no-argument form leaves the detail message null, as IOException does.
     */
    public XZIOException() {
    }

    public XZIOException(String s) {
        super(s);
    }
}
