package xz.codec;

// 用于处理 XZ 格式数据中的标志
public class XZMagic {
    /**
     * XZ 流的头部标志，对应如下字符串：
     * &#253;7zXZ\0
     */
    public static final byte[] headerMagic = {(byte) 0xFD, '7', 'z', 'X', 'Z', '\0'};

    /**
     * XZ 流的尾部标志，对应如下字符串：
     * YZ
     */
    public static final byte[] footerMagic = {'Y', 'Z'};
}
