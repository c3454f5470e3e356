package com.ixvodor.wewinprinter2015_api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 类描述 标签块参数（文字块或图像块）
 */
public class ixvodorPrinterBlockParamHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 块类型
     */
    public enum ViewTypeEnum {
        /**
         * 文字
         */
        text,
        /**
         * 图像
         */
        imgae
    }

    private ViewTypeEnum viewType = ViewTypeEnum.text;

    /**
     * 设置块类型
     *
     * @param viewType 块类型
     */
    public void setViewType(ViewTypeEnum viewType) {
        this.viewType = viewType;
    }

    /**
     * 获取块类型
     *
     * @return 块类型
     */
    public ViewTypeEnum getViewType() {
        return this.viewType;
    }

    private float left = 0f;

    /**
     * 设置块左边距
     *
     * @param left 左边距（点）
     */
    public void setLeft(float left) {
        this.left = left;
    }

    /**
     * 获取块左边距
     *
     * @return 左边距（点）
     */
    public float getLeft() {
        return this.left;
    }

    private float top = 0f;

    /**
     * 设置块上边距
     *
     * @param top 上边距（点）
     */
    public void setTop(float top) {
        this.top = top;
    }

    /**
     * 获取块上边距
     *
     * @return 上边距（点）
     */
    public float getTop() {
        return this.top;
    }

    private float width = 0f;

    /**
     * 设置块宽度
     *
     * @param width 宽度（点）
     */
    public void setWidth(float width) {
        this.width = width;
    }

    /**
     * 获取块宽度
     *
     * @return 宽度（点）
     */
    public float getWidth() {
        return this.width;
    }

    private float height = 0f;

    /**
     * 设置块高度
     *
     * @param height 高度（点）
     */
    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * 获取块高度
     *
     * @return 高度（点）
     */
    public float getHeight() {
        return this.height;
    }

    private float rotation = 0f;

    /**
     * 设置块旋转角度
     *
     * @param rotation 旋转角度（度）
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * 获取块旋转角度
     *
     * @return 旋转角度（度）
     */
    public float getRotation() {
        return this.rotation;
    }

    private float widthScale = 1f;

    /**
     * 设置图像水平缩放比例，默认为1
     *
     * @param widthScale 水平缩放比例
     */
    public void setWidthScale(float widthScale) {
        this.widthScale = widthScale;
    }

    /**
     * 获取图像水平缩放比例
     *
     * @return 水平缩放比例
     */
    public float getWidthScale() {
        return this.widthScale;
    }

    private float heightScale = 1f;

    /**
     * 设置图像垂直缩放比例，默认为1
     *
     * @param heightScale 垂直缩放比例
     */
    public void setHeightScale(float heightScale) {
        this.heightScale = heightScale;
    }

    /**
     * 获取图像垂直缩放比例
     *
     * @return 垂直缩放比例
     */
    public float getHeightScale() {
        return this.heightScale;
    }

    private String[] blockTextParamList = null;

    /**
     * 设置文字块的文本，每个元素为一行
     *
     * @param blockTextParamList 文本行
     */
    public void setBlockTextParamList(String[] blockTextParamList) {
        this.blockTextParamList = blockTextParamList;
    }

    /**
     * 获取文字块的文本
     *
     * @return 文本行
     */
    public String[] getBlockTextParamList() {
        return this.blockTextParamList;
    }

    private float paintTextSize = 0f;

    /**
     * 设置字号
     *
     * @param paintTextSize 字号（点）
     */
    public void setPaintTextSize(float paintTextSize) {
        this.paintTextSize = paintTextSize;
    }

    /**
     * 获取字号
     *
     * @return 字号（点）
     */
    public float getPaintTextSize() {
        return this.paintTextSize;
    }

    private Paint.Align paintTextAlign = Paint.Align.LEFT;

    /**
     * 设置文字对齐方式
     *
     * @param paintTextAlign 对齐方式
     */
    public void setPaintTextAlign(Paint.Align paintTextAlign) {
        this.paintTextAlign = paintTextAlign;
    }

    /**
     * 获取文字对齐方式
     *
     * @return 对齐方式
     */
    public Paint.Align getPaintTextAlign() {
        return this.paintTextAlign;
    }

    private String paintFontPath = "";

    /**
     * 设置字体文件路径，空串为系统默认字体
     *
     * @param paintFontPath 字体文件路径
     */
    public void setPaintFontPath(String paintFontPath) {
        this.paintFontPath = paintFontPath == null ? "" : paintFontPath;
    }

    /**
     * 获取字体文件路径
     *
     * @return 字体文件路径，不为null
     */
    public String getPaintFontPath() {
        return this.paintFontPath;
    }

    private boolean paintTextBold = false;

    /**
     * 设置是否粗体
     *
     * @param paintTextBold true:粗体
     */
    public void setPaintTextBold(boolean paintTextBold) {
        this.paintTextBold = paintTextBold;
    }

    /**
     * 获取是否粗体
     *
     * @return true:粗体
     */
    public boolean getPaintTextBold() {
        return this.paintTextBold;
    }

    private boolean paintTextItalic = false;

    /**
     * 设置是否斜体
     *
     * @param paintTextItalic true:斜体
     */
    public void setPaintTextItalic(boolean paintTextItalic) {
        this.paintTextItalic = paintTextItalic;
    }

    /**
     * 获取是否斜体
     *
     * @return true:斜体
     */
    public boolean getPaintTextItalic() {
        return this.paintTextItalic;
    }

    /**
     * Bitmap is not serializable: writeObject and readObject carry it as PNG bytes.
     */
    private transient Bitmap bitmap = null;

    /**
     * 设置图像块的图像
     *
     * @param bitmap 图像
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * 获取图像块的图像
     *
     * @return 图像
     */
    public Bitmap getBitmap() {
        return this.bitmap;
    }

    /**
     * 获取绘制文字的画笔：字号、字体（含粗体、斜体）、对齐方式，黑色
     *
     * @return 画笔
     */
    public Paint getPaint() {
        int style = (paintTextBold ? Typeface.BOLD : 0) | (paintTextItalic ? Typeface.ITALIC : 0);
        Typeface typeface = Typeface.create(
                paintFontPath.length() > 0 ? Typeface.createFromFile(paintFontPath) : Typeface.DEFAULT, style);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setTextSize(paintTextSize);
        paint.setTypeface(typeface);
        // A font file without a bold or italic face gets them drawn by the paint.
        int missing = style & ~typeface.getStyle();
        paint.setFakeBoldText((missing & Typeface.BOLD) != 0);
        paint.setTextSkewX((missing & Typeface.ITALIC) != 0 ? -0.25f : 0f);
        paint.setTextAlign(paintTextAlign);
        return paint;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        byte[] png = null;
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            png = stream.toByteArray();
        }
        out.writeObject(png);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        byte[] png = (byte[]) in.readObject();
        bitmap = png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
    }
}
