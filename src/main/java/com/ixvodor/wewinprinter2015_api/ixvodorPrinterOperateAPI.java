/*
 * Public entry point for an app that drives a label printer: every method forwards to one
 * ixvodorPrinterOperateHelper built from the constructor's context. The enums name the link types,
 * the single printer commands and the store states that pass through. A caller opens a link with
 * doOpenConnection or doOpenConnectionByBluetooth and sets the label size, list and print options
 * with the setters. It then starts the job with doOperatePrinter(Context) for a progress dialog,
 * or doOperatePrinterThread without one, and may pause or stop it. ISetLabelParamListThread lets
 * the caller fill the label list on a thread that the helper starts.
 */
package com.ixvodor.wewinprinter2015_api;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

/**
 * 类描述 打印机操作接口：应用通过本类连接打印机、发送指令与打印标签
 */
public class ixvodorPrinterOperateAPI {

    /**
     * 打印机暂存区状态
     */
    public enum CheckPrinterStoreType {
        /**
         * 点阵区为空
         */
        check_StorePointArea_Empty,
        /**
         * 点阵区已满
         */
        check_StorePointArea_Full,
        /**
         * 200点字体区
         */
        check_Store200FontArea,
        /**
         * 300点点阵
         */
        check_Store300Point,
        /**
         * 300点字体区
         */
        check_Store300FontArea
    }

    /**
     * 打印机指令类型
     */
    public enum OperatePrinterType {
        /**
         * 进纸
         */
        operateIntoPaper,
        /**
         * 退纸
         */
        operateBackPaper,
        /**
         * 浓度
         */
        operateDarkness,
        /**
         * 握手
         */
        operateShakeHand,
        /**
         * 检测
         */
        operateCheck,
        /**
         * 打印机名称
         */
        operatePrinterName,
        /**
         * 撕纸
         */
        operateTearPaper,
        /**
         * 手动切纸
         */
        operateManualCuttingPaper,
        /**
         * 自动切纸
         */
        operateAutoCuttingPaper
    }

    /**
     * 打印机连接类型
     */
    public enum ixvodorPrinterOperatePrinterType {
        bluetooth, wifi, wifi_direct, serialport
    }

    /**
     * 标签参数列表回调
     */
    public interface ISetLabelParamListThread {
        /**
         * 返回一个尚未启动的线程，由它向传入的列表中加入要打印的标签；线程由打印类启动
         *
         * @param labelParamList 要填充的标签参数列表
         * @return 尚未启动的线程
         */
        Thread setLabelParamListThread(List<ixvodorPrinterLabelParamHelper> labelParamList);
    }

    /**
     * Holds all link and job state; this class keeps none of its own, so every getter reflects the
     * helper.
     */
    private final ixvodorPrinterOperateHelper operateHelper;

    /**
     * @param context 当前上下文；打印进度框需要Activity
     */
    public ixvodorPrinterOperateAPI(Context context) {
        operateHelper = new ixvodorPrinterOperateHelper(context);
    }

    public boolean isConnected() {
        return operateHelper.isConnected();
    }

    public boolean isConnecting() {
        return operateHelper.isConnecting();
    }

    /**
     * True while a single command waits for the printer's reply; the connection tests see it turn
     * false again once a silent printer's command has returned null.
     */
    public boolean isSerialWorking() {
        return operateHelper.isSerialWorking();
    }

    /**
     * An empty string after a close or a failed open, as the connection tests check.
     */
    public String getPrinterName() {
        return operateHelper.getPrinterName();
    }

    /**
     * 打开打印机连接
     *
     * @param operatePrinterType 连接类型
     * @param deviceObject       蓝牙：BluetoothDevice；WiFi："地址" 或 "地址:端口"；WiFi直连：WifiP2pDevice；串口：设备文件路径
     * @return 是否连接成功（WiFi直连：是否已发出连接请求）
     */
    public boolean doOpenConnection(ixvodorPrinterOperatePrinterType operatePrinterType, Object deviceObject) {
        return operateHelper.doOpenConnection(operatePrinterType, deviceObject);
    }

    /**
     * Returns false for a malformed address, such as one with five octets, and the earlier link is
     * not kept.
     */
    public boolean doOpenConnectionByBluetooth(String macAddress) {
        return operateHelper.doOpenConnectionByBluetooth(macAddress);
    }

    /**
     * WiFi直连的组建立后，打开到组主的连接
     */
    public void doContinueOpenWifiDirectSocket() {
        // Only useful after a wifi_direct doOpenConnection; once doStopConnection has ended the
        // attempt, this opens nothing.
        operateHelper.doContinueOpenWifiDirectSocket();
    }

    public void doCloseConnection() {
        operateHelper.doCloseConnection();
    }

    public void doStopConnection() {
        // Ends a pending attempt, after which isConnecting is false.
        operateHelper.doStopConnection();
    }

    public void doOpenBluetooth() {
        operateHelper.doOpenBluetooth();
    }

    public void doCloseBluetooth() {
        operateHelper.doCloseBluetooth();
    }

    public void doOpenWifi() {
        operateHelper.doOpenWifi();
    }

    public void doCloseWifi() {
        operateHelper.doCloseWifi();
    }

    public boolean isPrinting() {
        return operateHelper.isPrinting();
    }

    public int getCurrPrintNum() {
        return operateHelper.getCurrPrintNum();
    }

    public void setChinese(boolean isChinese) {
        operateHelper.setChinese(isChinese);
    }

    public void setLabelParamList(List<ixvodorPrinterLabelParamHelper> labelParamList) {
        operateHelper.setLabelParamList(labelParamList);
    }

    public void setLabelWidth(int labelWidth) {
        operateHelper.setLabelWidth(labelWidth);
    }

    public void setLabelHeight(int labelHeight) {
        operateHelper.setLabelHeight(labelHeight);
    }

    public void setPrintListCount(int printListCount) {
        operateHelper.setPrintListCount(printListCount);
    }

    public void setPrintCounts(int printCounts) {
        operateHelper.setPrintCounts(printCounts);
    }

    public void setPrintDirect(int printDirect) {
        operateHelper.setPrintDirect(printDirect);
    }

    public void setDdfGap(int ddfGap) {
        operateHelper.setDdfGap(ddfGap);
    }

    public void setLabelName(String labelName) {
        operateHelper.setLabelName(labelName);
    }

    public void setDarkness(int darkness) {
        operateHelper.setDarkness(darkness);
    }

    public void setLabelCutType(int labelCutType) {
        operateHelper.setLabelCutType(labelCutType);
    }

    public void setBackgroundArray(Bitmap backgroundBitmap) {
        operateHelper.setBackgroundArray(backgroundBitmap);
    }

    /**
     * Lets the user cancel the progress dialog; the cancel callback then runs once, and so does
     * the dismiss callback.
     */
    public void setCanCancelProgress(boolean canCancelProgress) {
        operateHelper.setCanCancelProgress(canCancelProgress);
    }

    /**
     * Runs once when the job's dialogs have closed, whether the job was stopped or cancelled.
     */
    public void setDismissRunnable(Runnable dismissRunnable) {
        operateHelper.setDismissRunnable(dismissRunnable);
    }

    /**
     * Runs once when the user cancels the progress dialog.
     */
    public void setCancalRunnable(Runnable cancalRunnable) {
        operateHelper.setCancalRunnable(cancalRunnable);
    }

    public void setISetLabelParamListThread(ISetLabelParamListThread isetLabelParamListThread) {
        operateHelper.setISetLabelParamListThread(isetLabelParamListThread);
    }

    /**
     * 打印标签，显示打印进度框
     *
     * @param context Activity
     */
    public void doOperatePrinter(Context context) {
        operateHelper.doOperatePrinter(context);
    }

    /**
     * 打印标签，不显示进度框
     */
    public void doOperatePrinterThread() {
        // Runs the same job with no dialog; poll isPrinting to learn when it has ended.
        operateHelper.doOperatePrinterThread();
    }

    /**
     * Shows a "Canceling Printing..." dialog in the given context while the job winds down; no
     * further labels are sent afterwards.
     */
    public void doStopOperatePrinter(Context context) {
        operateHelper.doStopOperatePrinter(context);
    }

    /**
     * Holds the job so that no further labels leave while it is paused; a later stop ends it from
     * that state.
     */
    public void doPauseOperatePrinter() {
        operateHelper.doPauseOperatePrinter();
    }

    /**
     * 发送一条打印机指令
     *
     * @param operateType 指令类型
     * @param operateInt  指令值（进退纸量、浓度）
     * @return 打印机返回的数据；切刀指令返回null
     */
    public byte[] doOperatePrinter(OperatePrinterType operateType, int operateInt) {
        // Also null when there is no link or when the printer never answers.
        return operateHelper.doOperatePrinter(operateType, operateInt);
    }

    public CheckPrinterStoreType doCheckPrinterStore() {
        return operateHelper.doCheckPrinterStore();
    }
}
