package com.ixvodor.wewinprinter2015_api;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * 类描述 字节与十六进制、二进制文本之间的转换
 */
class ixvodorPrinterByteHelper {

    /**
     * 以十六进制打印字节数组，null 打印为 null
     *
     * @param b 字节数组
     */
    public static void printHexString(byte[] b) {
        if (b == null) {
            System.out.println("null");
            return;
        }
        StringBuilder text = new StringBuilder();
        for (byte x : b) {
            text.append(String.format(Locale.US, "%02X ", x & 0xFF));
        }
        System.out.println(text.toString().trim());
    }

    /**
     * 字节数组转十六进制文本，每字节两位，无分隔
     *
     * @param b 字节数组
     * @return 十六进制文本
     */
    public static String Bytes2HexString(byte[] b) {
        StringBuilder text = new StringBuilder();
        for (byte x : b) {
            text.append(String.format(Locale.US, "%02X", x & 0xFF));
        }
        return text.toString();
    }

    /**
     * 十六进制文本转字节数组
     *
     * @param hex 十六进制文本，位数为偶数
     * @return 字节数组
     */
    public static byte[] HexString2Bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * 整数转十六进制文本，位数为奇数时前面补0（5 → "05"，300 → "012C"）
     *
     * @param value 整数
     * @return 十六进制文本
     */
    public static String Integer2HexString(int value) {
        String hex = Integer.toHexString(value).toUpperCase(Locale.US);
        return hex.length() % 2 == 1 ? "0" + hex : hex;
    }

    /**
     * 十六进制文本所表示的字节转为文字（GB18030，与打印机的文字编码相同）
     *
     * @param hex 十六进制文本
     * @return 文字
     */
    public static String decode(String hex) {
        return new String(HexString2Bytes(hex), Charset.forName("GB18030"));
    }

    /**
     * 字节数组转二进制文本，每字节8位，高位在前
     *
     * @param b 字节数组
     * @return 二进制文本
     */
    public static String Bytes2Bin(byte[] b) {
        StringBuilder text = new StringBuilder();
        for (byte x : b) {
            text.append(Integer.toBinaryString((x & 0xFF) | 0x100).substring(1));
        }
        return text.toString();
    }

    /**
     * 合并两个字节数组
     *
     * @param a 前段
     * @param b 后段
     * @return a 后接 b
     */
    public static byte[] byteArrayMerger(byte[] a, byte[] b) {
        byte[] merged = new byte[a.length + b.length];
        System.arraycopy(a, 0, merged, 0, a.length);
        System.arraycopy(b, 0, merged, a.length, b.length);
        return merged;
    }
}
