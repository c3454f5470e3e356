/*
 * Stores the settings for one label: a positive scale factor, starting at 1, and an ordered list
 * of block parameter objects.
 */
package com.ixvodor.wewinprinter2015_api;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 类描述 标签参数
 */
public class ixvodorPrinterLabelParamHelper implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * 所有的块的数据印刷范围都放大的比例，默认为1倍
     */
    private float scaleMultiple = 1.0f;

    /**
     * 设置标签上的图文块，所有的块的数据印刷范围都放大的比例倍数
     *
     * @param scaleMultiple 放大比例，大于0,否则保持不变
     */
    public void setScaleMultiple(float scaleMultiple) {
        // Zero or negative input is ignored, so setScaleMultiple(0) after setScaleMultiple(2)
        // keeps 2.
        if (scaleMultiple <= 0.0f) {
            return;
        }
        this.scaleMultiple = scaleMultiple;
    }

    /**
     * 获取标签上的图文块，所有的块的数据印刷范围都放大的比例倍数
     *
     * @return 返回放大的比例
     */
    public float getScaleMultiple() {
        return this.scaleMultiple;
    }

    private ArrayList<ixvodorPrinterBlockParamHelper> blockParamList = new ArrayList<ixvodorPrinterBlockParamHelper>();

    /**
     * 设置标签块参数
     *
     * @param blockParam 标签块参数
     */
    public void setBlockParam(ixvodorPrinterBlockParamHelper blockParam) {
        // Appends rather than replaces, keeping call order.
        this.blockParamList.add(blockParam);
    }

    /**
     * 获取标签块集合
     *
     * @return 返回集合
     */
    public ArrayList<ixvodorPrinterBlockParamHelper> getBlockParamList() {
        // Returns the list itself, so changes made by the caller alter this label's blocks.
        return this.blockParamList;
    }
}
