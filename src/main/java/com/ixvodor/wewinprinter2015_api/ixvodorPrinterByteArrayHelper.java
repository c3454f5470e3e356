package com.ixvodor.wewinprinter2015_api;

/**
 * 类描述 一个打印数据块：位置、大小（点）与数据（点阵或文字编码）
 */
class ixvodorPrinterByteArrayHelper {

    private int left = 0;

    /**
     * 设置左边距
     *
     * @param left 左边距（点）
     */
    public void setLeft(int left) {
        this.left = left;
    }

    /**
     * 获取左边距
     *
     * @return 左边距（点）
     */
    public int getLeft() {
        return this.left;
    }

    private int top = 0;

    /**
     * 设置上边距
     *
     * @param top 上边距（点）
     */
    public void setTop(int top) {
        this.top = top;
    }

    /**
     * 获取上边距
     *
     * @return 上边距（点）
     */
    public int getTop() {
        return this.top;
    }

    private int width = 0;

    /**
     * 设置宽度
     *
     * @param width 宽度（点）
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * 获取宽度
     *
     * @return 宽度（点）
     */
    public int getWidth() {
        return this.width;
    }

    private int height = 0;

    /**
     * 设置高度
     *
     * @param height 高度（点）
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * 获取高度
     *
     * @return 高度（点）
     */
    public int getHeight() {
        return this.height;
    }

    private byte[] byteArray = null;

    /**
     * 设置数据
     *
     * @param byteArray 点阵数据（每行按字节对齐，高位在前）或文字编码
     */
    public void setByteArray(byte[] byteArray) {
        this.byteArray = byteArray;
    }

    /**
     * 获取数据
     *
     * @return 数据
     */
    public byte[] getByteArray() {
        return this.byteArray;
    }
}
