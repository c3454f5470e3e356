package com.ixvodor.wewinprinter2015_api;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Xml;

import com.ixvodor.wewinprinter2015_api.ixvodorPrinterOperateAPI.CheckPrinterStoreType;
import com.ixvodor.wewinprinter2015_api.ixvodorPrinterOperateAPI.OperatePrinterType;

import java.io.File;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import jxl.CellType;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.xmlpull.v1.XmlSerializer;

/**
 * One instance serves one context and one connection; its job fields are plain instance fields
 * read from the caller's thread, the producer threads and the print thread, and the constructor
 * already runs doClearPrinterParam, so a new instance starts in the reset state.
 */
class ixvodorPrinterOperateHelper
{	
	/**
	 * Hands out the list itself, not a copy; doWriteLogs relies on that to clone it and then clear
	 * the original.
	 */
	private ArrayList<String> getListPrintNum()
	{
        return listPrintNum;
    }
    /**
     * Holds, as decimal strings, the zero-based index of each label whose last frame got an
     * accepted reply; doWriteLogs parses each entry back to an int to find the label in
     * labelParamList, so the entries make sense only while that list is still filled.
     */
    private ArrayList<String> listPrintNum = new ArrayList<String>();
    private void setListPrintNum(String _listPrintNum)
    {
        if(listPrintNum == null) { return; }
        listPrintNum.add(_listPrintNum);
    }
    
    /**
     * Held weakly so the helper does not keep the context alive; once it is collected,
     * context.get() returns null, and that null is what the dot helpers and a recreated connection
     * helper receive.
     */
    private WeakReference<Context> context;
    /**
     * Producer of the current dot job; a new one is made for each job and the field is set to null
     * by doClearPrinterParam, which both print loops and doOperatePrinterThread check against.
     */
    private MyDotArrayThread dotArrayThreadClass;
    /**
     * Producer side of the dot pipeline. printWaitCount counts labels that are converted but not
     * yet printed. The producer adds one for each label it attempts, and the print loop subtracts
     * one when it removes the queue head. The queue is a synchronized list, and each change of the
     * counter is made under the lock of this object.
     */
    class MyDotArrayThread
    {
    	/***************************************** 属性 *****************************************/
    	private int printWaitCount = 0;
        /**
         * The print loop spins until this value is at least 1 before it reads the queue head, and
         * doClearPrinterParam sets it back to 0 when the job is torn down.
         */
        public synchronized int getPrintWaitCount() {
			return printWaitCount;
		}
		public synchronized void setPrintWaitCount(int printWaitCount) {
			this.printWaitCount = printWaitCount;
		}
		
		private Thread dotArrayThread = null;
        public Thread getDotArrayThread()
        {
            return dotArrayThread;
        }
        
        private Thread labelParamThread = null;
        public Thread getLabelParamThread()
        {
            return labelParamThread;
        }
        
        private boolean startDotArrayThread = false;
        public boolean isStartDotArrayThread()
        {
            return startDotArrayThread;
        }
        
        /**
         * Queue of converted labels in print order; each entry is one label's list of dot blocks,
         * or null when conversion failed. The print loop reads entry 0 and removes it only after
         * the label's end frame, and DotArrayReSetThreadStart replaces entry 0 in place.
         */
        private List<ArrayList<ixvodorPrinterByteArrayHelper>> currDotByteArrayList = null;
        public List<ArrayList<ixvodorPrinterByteArrayHelper>> getCurrDotByteArrayList()
        {
        	// Created lazily because doClearPrinterParam sets the field to null; a later caller
        	// then gets a new empty list instead of a NullPointerException.
        	if(currDotByteArrayList == null)
            {
        		currDotByteArrayList = Collections.synchronizedList(new ArrayList<ArrayList<ixvodorPrinterByteArrayHelper>>());
            }
            return currDotByteArrayList;
        }
        public void setCurrDotByteArrayList(List<ArrayList<ixvodorPrinterByteArrayHelper>> dotByteArrayList)
        {
        	currDotByteArrayList = dotByteArrayList;
        }
        /**
         * Once the print thread has been told to stop, new results are dropped instead of queued,
         * so the queue stops growing during cancellation.
         */
        public void addCurrDotByteArray(ArrayList<ixvodorPrinterByteArrayHelper> dotByteArrayList)
        {
            if(isStopPrintThread())
            {
                return;
            }
            
            getCurrDotByteArrayList().add(dotByteArrayList);
        }
        
    	/***************************************** 方法 *****************************************/
        public MyDotArrayThread()
        {
            // dotHelper is the outer helper's field, normally set by the outer constructor; this
            // covers only the case where it is still null.
            if (dotHelper == null)
            {
                dotHelper = new ixvodorPrinterDotArrayHelper();
            }
            
            currDotByteArrayList = Collections.synchronizedList(new ArrayList<ArrayList<ixvodorPrinterByteArrayHelper>>());
        }

        /**
         * The outer labelParamList object is passed to the callback, whose thread is started
         * before DotArrayThread so labels can arrive while conversion runs. Without a callback
         * neither thread starts and isStartDotArrayThread stays false.
         */
        public void DotArrayThreadStart()
        {
            if(isetLabelParamListThread != null)
            {
                labelParamThread = isetLabelParamListThread.setLabelParamListThread(getLabelParamList());
                labelParamThread.start();
                
                dotArrayThread = DotArrayThread();
                dotArrayThread.start(); 
            }
            else
            {
                System.out.println("未设置标签参数列表回调对象！");
            }
        }
        
        /**
         * Only interrupts and forgets the threads; DotArrayThread swallows the interrupt in its
         * sleeps and leaves at its next stop-flag check, and the stop routine additionally calls
         * Thread.stop on both threads for a bounded time.
         */
        public void StopDotArrayThread()
        {
            if(dotArrayThread != null)
            {
                dotArrayThread.interrupt();
            }
            dotArrayThread = null;
            
            if(labelParamThread != null)
            {
                labelParamThread.interrupt();
            }
            labelParamThread = null;
        }
        
        /**
         * Rebuilds the queue head as point data for a label the printer would not take in
         * font-area mode. The head is removed and its replacement inserted at index 0, so the
         * queue length and printWaitCount stay unchanged; on failure a null takes the head's
         * place, which the print loop later skips.
         */
        public void DotArrayReSetThreadStart(final ixvodorPrinterLabelParamHelper labelParam, final CheckPrinterStoreType tempType)
        {
        	// Set on the caller's thread before the worker starts, so the print loop, which waits
        	// on isDotArrayReseting right after this call, cannot see false and read the old head
        	// before the swap.
        	DotArrayReseting = true;
            
        	Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        //删除错误队列数据
                        getCurrDotByteArrayList().remove(0);
                        
                        float horizontalScale = 1.0f;
                        float verticalScale = 1.0f;
                        // Only check_Store300Point widens the horizontal scale here; the print
                        // loop passes that type for a label that was in 300 font-area mode and
                        // check_StorePointArea_Empty otherwise.
                        if(tempType == CheckPrinterStoreType.check_Store300Point)
                        {
                        	horizontalScale = 1.4778326f;
                        }
                        //重新生成点阵数据
                        ArrayList<ixvodorPrinterByteArrayHelper> blockByteArray = dotHelper.getDotArrayFromByteByBlock(context.get()
                                        , labelParam
                        		        , getLabelWidth()
                        		        , getLabelHeight()
                        		        , getPrintDirect()
                                        , horizontalScale
                        		        , verticalScale);
                        
                        // Inserted at 0 rather than appended, because later labels may already be
                        // queued behind it.
                        getCurrDotByteArrayList().add(0, blockByteArray);
                    }
                    catch (Exception ex)
                    {
                    	// A null is inserted at the head so the number of entries still matches
                    	// printWaitCount; the point-mode loop removes a null head and skips that
                    	// label.
                    	System.out.println("生成打印点阵队列异常，原因：" + ex.getMessage());
                    	//出现错误的数据，加入null值
                    	getCurrDotByteArrayList().add(0, null);
                    }
                    // Cleared on both the success and the exception path, so the print loop's wait
                    // on this flag ends either way.
                    DotArrayReseting = false;
                }
            });
        	thread.start();
        }
        
        /**
         * True only between DotArrayReSetThreadStart and the end of its worker thread.
         */
        private boolean DotArrayReseting = false;
        /**
         * 检测当前打印队列是否在重算点阵的过程中；false:不在 ；true:正在
         * @return 返回布尔值
         */
        public boolean isDotArrayReseting()
        {
            return DotArrayReseting;
        }
        
        /**
         * Producer loop. Without a preset printListCount it waits for the label list thread to end
         * and takes the list size as the count; with a preset count it starts at once and, for
         * each index, polls until the list has grown past that index, so labels are converted
         * while they are still being supplied.
         */
        private Thread DotArrayThread()
        {
            return new Thread(new Runnable(){
                @Override
                public void run()
                {
                    // Asked once per job, so every label of the job is converted for the store
                    // type the printer reported at start; a null result, as after a missing reply,
                    // falls through to block conversion at scale 1.
                    CheckPrinterStoreType tempType = doCheckPrinterStore();//检测打印机的暂存模式                  
                    if(getPrintListCount() <= 0){
                    	 //等待获取标签的队列
                        while(true){
                            // A null thread also ends the wait, as after StopDotArrayThread has
                            // run.
                            if(labelParamThread == null || !labelParamThread.isAlive()){break;}
                            try{Thread.sleep(100);}catch (Exception ex){}
                        }
                        
                        //获取打印数目
                        setPrintListCount(getLabelParamList().size());
                    }
                    
                    // Still zero means the callback supplied no labels; the start flag stays false
                    // and the print loop reports No_Printing_Content after its one-second wait.
                    if(getPrintListCount() <= 0)
                    {
                        startDotArrayThread = false;
                        System.out.println("待打印标签数为0！");
                        return;
                    }
                    // The count is assigned before this flag, and the print loop reads the count
                    // only after its wait on this flag.
                    startDotArrayThread = true;
                    // Refreshed here because the count, and with it the total shown in the
                    // progress text, was unknown when the progress started.
                    ixvodorPrinterAsyncProgress.showMessage = showAsyncProcess();
                    
                    // getPrintListCount is read on every pass, so a count changed by
                    // setPrintListCount during the job changes how many labels are converted.
                    for(int tempInt = 0; tempInt < getPrintListCount(); tempInt++)
                    {
                        try{
                            if(isStopDotArrayThread())
                            {
                                System.out.println("取消点阵换算！");
                                return;
                            }
                            
                            //点阵暂停检测
                            while(true)
                            {
                                // A pause only holds back new conversions; in this class only
                                // doClearPrinterParam sets the pause flag back to false, so a
                                // paused producer leaves this loop when the stop flag is raised.
                                if(!isPauseDotArrayThread())
                                {
                                    break;
                                }
                                
                                if(isStopDotArrayThread())
                                {
                                    break;
                                }
                                
                                try{Thread.sleep(500);}catch (Exception ex){}
                            }
                            
                            //标签参数列表是否包含队列值
                            while(true)
                            {
                                // Waits for the label list thread to supply entry tempInt; this
                                // wait and the pause wait both end on the stop flag, which the
                                // check below turns into a return.
                                if(getLabelParamList().size() > tempInt)
                                {
                                    break;
                                }
                                if(isStopDotArrayThread())
                                {
                                    break;
                                }
                                try{Thread.sleep(100);}catch (Exception ex){}
                            }
                            if(isStopDotArrayThread())
                            {
                                System.out.println("取消点阵换算！");
                                return;
                            }
                            
                            // An exception for one label is logged and the loop moves to the next
                            // index, so one bad label does not end the producer.
                            PrivateDotArrayThread(tempInt, tempType);
                        }catch(Exception ex){System.out.println("启动线程失败，原因：" + ex.getMessage());}
                    }
                }
            });
        }
        /**
         * Converts label tempInt and queues the result. The count is raised even when conversion
         * throws and a null is queued, so the print loop's wait for the count still ends for a
         * failed label; when the list is too short it returns before the increment.
         */
        private void PrivateDotArrayThread(int tempInt, CheckPrinterStoreType tempType)//tempInt是当前的index从0开始
        {
            try
            {       	
            	if(getLabelParamList().size() <= tempInt)
                {
                    System.out.println("待生成标签数不足！");
                    return;
                }else{
                ixvodorPrinterLabelParamHelper labelParam = getLabelParamList().get(tempInt);
                float horizontalScale = 1.0f;
                float verticalScale = 1.0f;
                // Both 300 store types widen the horizontal scale by the same factor, which is
                // passed to the dot helper together with an unchanged vertical scale of 1.
                if(tempType == CheckPrinterStoreType.check_Store300Point
                		|| tempType == CheckPrinterStoreType.check_Store300FontArea)
                {
                	horizontalScale = 1.4778326f;
                }
                
                ArrayList<ixvodorPrinterByteArrayHelper> blockByteArray = null;
                // Font-area conversion is used only when the printer reported a font-area store
                // and no background is set; every other case, a null store type included, uses
                // block conversion.
                if(tempType == CheckPrinterStoreType.check_Store200FontArea
                		|| tempType == CheckPrinterStoreType.check_Store300FontArea)
                {
                	if(!hasBackground)
                	{
                		//通过字体区进行点阵数据转换
                		blockByteArray = dotHelper.getDotArrayFromByteByFontArea(context.get()
                                                                                , labelParam
                				                                                , getLabelWidth()
                				                                                , getLabelHeight()
                				                                                , getPrintDirect()
                                                                                , horizontalScale
                				                                                , verticalScale);
                	}
                	else
                	{
                		//通过区块进行输出；使用此方法，可以实现背景与内容同时打印
                		 blockByteArray = dotHelper.getDotArrayFromByteByBlock(context.get()
                                                                              , labelParam
                	                                                          , getLabelWidth()
                	                                                          , getLabelHeight()
                	                                                          , getPrintDirect()
                                                                              , horizontalScale
                	                                                          , verticalScale);
                	}
                }
                else
                {
                	//通过区块进行输出；使用此方法，可以实现背景与内容同时打印
                	 blockByteArray = dotHelper.getDotArrayFromByteByBlock(context.get()
                                                                      , labelParam
            	                                                          , getLabelWidth()
            	                                                          , getLabelHeight()
            	                                                          , getPrintDirect()
                                                                      , horizontalScale
            	                                                          , verticalScale);
                }
                
                // Queue order follows tempInt, which lets the print loop pair queue entry 0 with
                // labelParamList.get(xx) as long as no index is skipped.
                addCurrDotByteArray(blockByteArray);
                }
            }
            catch (Exception ex)
            {
            	System.out.println("生成打印点阵队列异常，原因：" + ex.getMessage());
            	addCurrDotByteArray(null);
            }
            
            synchronized(this){ setPrintWaitCount(getPrintWaitCount() + 1); }//输入已经转化为点阵生成列表中的标签数目
        }
    }
	
    private MyXmlDataArrayThread xmlDataArrayThreadClass;
    /**
     * XML counterpart of MyDotArrayThread for "p70" printers: the same two threads, the same
     * waiting counter and the same stop and pause flags, but each queue entry is one label's UTF-8
     * XML bytes, or null when building it failed.
     */
    class MyXmlDataArrayThread
    {
    	/***************************************** 属性 *****************************************/
    	private int printWaitCount = 0;
        public synchronized int getPrintWaitCount() {
			return printWaitCount;
		}
		public synchronized void setPrintWaitCount(int printWaitCount) {
			this.printWaitCount = printWaitCount;
		}
		
		private Thread xmlDataArrayThread = null;
        public Thread getXmlDataArrayThread()
        {
            return xmlDataArrayThread;
        }
        
        private Thread labelParamThread = null;
        public Thread getLabelParamThread()
        {
            return labelParamThread;
        }
        
        private boolean startXmlDataArrayThread = false;
        public boolean isStartXmlDataArrayThread()
        {
            return startXmlDataArrayThread;
        }
        
        /**
         * Synchronized list shared with the print loop, which reads entry 0 and removes it only
         * after the printer accepts the label.
         */
        private List<byte[]> xmlDataArrayList = null;
        public List<byte[]> getXmlDataArrayList()
        {
        	if(xmlDataArrayList == null)
            {
        		xmlDataArrayList = Collections.synchronizedList(new ArrayList<byte[]>());
            }
            return xmlDataArrayList;
        }
        public void setXmlDataArrayList(List<byte[]> _xmlDataArrayList)
        {
            xmlDataArrayList = _xmlDataArrayList;
        }
        /**
         * Like the dot queue, drops new entries once the print thread has been told to stop.
         */
        public void addXmlDataArray(byte[] _xmlDataArray)
        {
            if(isStopPrintThread())
            {
                return;
            }
            
            getXmlDataArrayList().add(_xmlDataArray);
        }
        
    	/***************************************** 方法 *****************************************/
        public MyXmlDataArrayThread()
        {
        }

        /**
         * Started the same way as the dot producer: the callback's thread fills labelParamList
         * while XmlDataArrayThread converts it.
         */
        public void XmlDataArrayThreadStart()
        {
            if(isetLabelParamListThread != null)
            {
                labelParamThread = isetLabelParamListThread.setLabelParamListThread(getLabelParamList());
                labelParamThread.start();
                
                xmlDataArrayThread = XmlDataArrayThread();
                xmlDataArrayThread.start(); 
            }
            else
            {
                System.out.println("未设置标签参数列表回调对象！");
            }
        }
        
        public void StopXmlDataArrayThread()
        {
            if(xmlDataArrayThread != null)
            {
                xmlDataArrayThread.interrupt();
            }
            xmlDataArrayThread = null;
            
            if(labelParamThread != null)
            {
                labelParamThread.interrupt();
            }
            labelParamThread = null;
        }
        
        private Thread XmlDataArrayThread()
        {
            return new Thread(new Runnable(){
                @Override
                public void run()
                {                          
                    // Same count rules as the dot producer: without a preset count it waits for
                    // the label thread, otherwise it polls the list for each index.
                    if(getPrintListCount() <= 0)
                    {
                        //等待获取标签的队列
                        while(true)
                        {
                            if(labelParamThread == null || !labelParamThread.isAlive()){break;}
                            try{Thread.sleep(100);}catch (Exception ex){}
                        }
                        
                        //获取打印数目
                        setPrintListCount(getLabelParamList().size());
                    }
                    
                    if(getPrintListCount() <= 0)
                    {
                        startXmlDataArrayThread = false;
                        System.out.println("待打印标签数为0！");
                        return;
                    }
                    startXmlDataArrayThread = true;
                    ixvodorPrinterAsyncProgress.showMessage = showAsyncProcess();
                    
                    for(int tempInt = 0; tempInt < getPrintListCount(); tempInt++)
                    {
                        try{
                            // The XML producer obeys the dot producer's stop and pause flags;
                            // doStopOperatePrinter and doPauseOperatePrinter set only those, so
                            // renaming or splitting the flags must keep both producers covered.
                            if(isStopDotArrayThread())
                            {
                                System.out.println("取消Xml内容换算！");
                                return;
                            }
                            
                            //暂停检测
                            while(true)
                            {
                                if(!isPauseDotArrayThread())
                                {
                                    break;
                                }
                                
                                if(isStopDotArrayThread())
                                {
                                    break;
                                }
                                
                                try{Thread.sleep(500);}catch (Exception ex){}
                            }
                            
                            //标签参数列表是否包含队列值
                            while(true)
                            {
                                if(getLabelParamList().size() > tempInt)
                                {
                                    break;
                                }
                                if(isStopDotArrayThread())
                                {
                                    break;
                                }
                                try{Thread.sleep(100);}catch (Exception ex){}
                            }
                            if(isStopDotArrayThread())
                            {
                                System.out.println("取消Xml内容换算！");
                                return;
                            }
                            
                            PrivateXmlDataArrayThread(tempInt);
                        }catch(Exception ex){System.out.println("启动线程失败，原因：" + ex.getMessage());}
                    }
                }
            });
        }
        /**
         * Like the dot producer, a label whose XML comes back null is queued as null and counted, so
         * the print loop skips it instead of waiting for it.
         */
        private void PrivateXmlDataArrayThread(int tempInt)
        {
            try
            {
                if(getLabelParamList().size() <= tempInt)
                {
                    System.out.println("待生成标签数不足！");
                    return;
                }
            	
                ixvodorPrinterLabelParamHelper labelParam = getLabelParamList().get(tempInt);
                
                // The XML is built here on the producer thread, and building can block: with a
                // background set, getXmlDataArray waits until backgroundBitmap is filled.
                byte[] tempXmlDataArray = getXmlDataArray(labelParam);
                addXmlDataArray(tempXmlDataArray);
                synchronized(this){ setPrintWaitCount(getPrintWaitCount() + 1); }
            }
            catch (Exception ex)
            {
                System.out.println("生成打印XML内容队列异常，原因：" + ex.getMessage());
            }
        }
        
        /**
         * Builds one label as an XML document: a label root holding an info element with width,
         * height and gap, then a data element with one content element per background, text block
         * or image block. Each tag is followed by the platform line separator as text, so the
         * bytes depend on the device's line.separator. Block sizes and positions are divided by
         * the label's scale multiple, rounded half up and mapped for the print direction.
         */
        private byte[] getXmlDataArray(ixvodorPrinterLabelParamHelper labelParam)
        {
        	byte[] reByteArray = null;
        	
        	String enterString = System.getProperty("line.separator"); 
        	
            StringWriter stringWriter = new StringWriter();
            
            try
			{
			    // The serializer writes into the StringWriter, whose whole content is encoded once
			    // at the end.
			    XmlSerializer serializer = Xml.newSerializer();
			    serializer.setOutput(stringWriter);
			    
			    //声明编码格式
			    serializer.startDocument("UTF-8", null);
			    
			    serializer.text(enterString);
			    
			    //根节点
			    serializer.startTag(null, "label");
			    
			    serializer.text(enterString);

			    //标签属性信息
			    serializer.startTag(null, "info");
			    
			    serializer.text(enterString);

			    int labelWidth = getLabelWidth();
			    int labelHeight = getLabelHeight();
			    // Directions 1 and 3 are quarter turns, so width and height swap; e.g. a 400 by
			    // 240 label at direction 1 is written as width 240, height 400.
			    if(getPrintDirect() == 1 || getPrintDirect() == 3)
                {
			    	labelWidth = getLabelHeight();
			    	labelHeight = getLabelWidth();
                }
			    
			    serializer.startTag(null, "width");
			    serializer.text(Integer.toString(labelWidth));
			    serializer.endTag(null, "width");
			    
			    serializer.text(enterString);

			    serializer.startTag(null, "height");
			    serializer.text(Integer.toString(labelHeight));
			    serializer.endTag(null, "height");
			    
			    serializer.text(enterString);

			    // getDdfGap multiplies a set gap by 8 and passes -1 through, so an unset gap is
			    // written as -1, and setDdfGap(3) is written as 24.
			    serializer.startTag(null, "gap");
			    serializer.text(Integer.toString(getDdfGap()));
			    serializer.endTag(null, "gap");
			    
			    serializer.text(enterString);
			    
			    //标签属性信息
			    serializer.endTag(null, "info");
			    
			    serializer.text(enterString);
			    
			    serializer.startTag(null, "data");
			    
			    serializer.text(enterString);
			    
			    // With a background, the XML waits here until backgroundBitmap is set; only
			    // setBackgroundArray's worker sets it, and only when the printer name starts with
			    // "p70".
			    if (hasBackground)
                {
                    //等待背景图片就绪
                    while(true)
                    {
                    	if(backgroundBitmap != null)
                    	{
                    		break;
                    	}
                    	try
                        {
                            Thread.sleep(100);
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                    int blockWidth = backgroundBitmap.getWidth();
                	int blockHeight = backgroundBitmap.getHeight();
                	
                	//重写标签背景
                	Bitmap print_bitmap = backgroundBitmap;
                	
                	//设置旋转角度
                	Matrix matrix = new Matrix();
                	// Rotates the whole background about its centre by 90 degrees per direction
                	// step; createBitmap with this matrix returns the rotated pixel size, e.g. 400
                	// by 240 at direction 1 becomes 240 by 400, which is why w and h below are
                	// read from print_bitmap.
                	matrix.setRotate(90 * getPrintDirect(), blockWidth / 2 , blockHeight / 2);
            		print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, blockWidth, blockHeight, matrix, true);
                    
            		serializer.startTag(null, "content");
                    serializer.text(enterString);
                    
                    //元素类型，类型修改为6，图片
                    serializer.startTag(null, "type");
                    serializer.text("6");
                    serializer.endTag(null, "type");
                    serializer.text(enterString);
                    
                    //左顶点坐标X轴坐标
                    serializer.startTag(null, "x");
                    serializer.text("0");
                    serializer.endTag(null, "x");
                    serializer.text(enterString);
                    
                    //左顶点坐标Y轴坐标
                    serializer.startTag(null, "y");
                    serializer.text("0");
                    serializer.endTag(null, "y");
                    serializer.text(enterString);
                    
                    //宽
                    serializer.startTag(null, "w");
                    serializer.text(Integer.toString(print_bitmap.getWidth()));
                    serializer.endTag(null, "w");
                    serializer.text(enterString);
                    
                    //高
                    serializer.startTag(null, "h");
                    serializer.text(Integer.toString(print_bitmap.getHeight()));
                    serializer.endTag(null, "h");
                    serializer.text(enterString);
                    
                    //图片转字符串
                    serializer.startTag(null, "msg");
                    serializer.text(ixvodorPrinterBitmapHelper.Bitmap2Base64String(print_bitmap));
                    serializer.endTag(null, "msg");
                    serializer.text(enterString);
                    
                    //单个元素参数
                    serializer.endTag(null, "content");
                    serializer.text(enterString);
                    
                    // createBitmap hands back an immutable background itself at direction 0; the
                    // kept background is needed again for the next label.
                    if (print_bitmap != null && print_bitmap != backgroundBitmap)
                    {
                        print_bitmap.recycle();
                        print_bitmap = null;
                    }
                }
			    
		        // Blocks are written in list order, each as text (type 1) or image (type 6); any
		        // other view type produces no content element.
		        for (int i = 0; i < labelParam.getBlockParamList().size(); i++)
			    {
                    ixvodorPrinterBlockParamHelper blockParam = labelParam.getBlockParamList().get(i);
                    
                    Paint mPaint = blockParam.getPaint(); //画笔对象

			    	// For non-negative input the rotation is reduced to 0 to 359; only 90 and 270
			    	// swap the block's width and height in the position formulas below.
			    	float degree = blockParam.getRotation() % 360;

			    	// Block geometry is stored at the editor's scale; dividing by getScaleMultiple
			    	// returns it to label units, e.g. a width of 200 at multiple 2 becomes 100.
			    	float width = blockParam.getWidth() / labelParam.getScaleMultiple();
			    	float height = blockParam.getHeight() / labelParam.getScaleMultiple();
			    	float left = blockParam.getLeft() / labelParam.getScaleMultiple();
			    	float top = blockParam.getTop() / labelParam.getScaleMultiple();
			    	
			    	// 按文字宽度调整区块宽度
		            if(blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text)
		            {
		                // A text block is widened to its widest line as measured by its own Paint,
		                // so long text is not clipped by a narrower stored width; a text block
		                // with no lines is left out of the XML entirely.
		                float tempWidth = 0f;
                        String[] tempStringList = blockParam.getBlockTextParamList();
                        if (tempStringList == null || tempStringList.length <= 0)
                        {
                        	continue;
                        }
                        
		                for(String tempText : tempStringList)
		                {
		                	tempWidth = tempText == null ? 0 : mPaint.measureText(tempText);
		                	if(tempWidth > width)
		                	{
		                		width = tempWidth;
		                	}
		                }
		            }
			    	
			    	// MathFloat with scale 0 rounds half up to whole units, e.g. 12.5 becomes 13
			    	// and 12.49 becomes 12; the result is parsed back to float before the int
			    	// casts below.
			    	width = Float.parseFloat(MathFloat(width, 0).toString());
			    	height = Float.parseFloat(MathFloat(height, 0).toString());
			    	left = Float.parseFloat(MathFloat(left, 0).toString());
			    	top = Float.parseFloat(MathFloat(top, 0).toString());

			    	//标签原点为：左顶点
			    	int _left = 0;
			    	int _top = 0;
			    	
			    	int[] xyPoint = null;
			    	// The four candidates map the block's top-left corner into the rotated label;
			    	// e.g. label 400 by 240, block left 10, top 20, width 100, height 30, degree
			    	// 0: direction 1 gives (240-20-30, 10) = (190, 10), direction 2 gives (290,
			    	// 190), direction 3 gives (20, 290).
			    	int[] xy1 = { (int)left, (int)top };
			    	int[] xy2 = { (int)top, (int)(getLabelWidth() - left - (((degree == 90) || (degree == 270)) ? height : width)) };
			    	int[] xy3 = { (int)(getLabelWidth() - left - (((degree == 90) || (degree == 270)) ? height : width))
			                    , (int)(getLabelHeight() - top - (((degree == 90) || (degree == 270)) ? width : height)) };
			    	int[] xy4 = { (int)(getLabelHeight() - top - (((degree == 90) || (degree == 270)) ? width : height))
			                    , (int)left };

                    // Any direction outside 1 to 3, 0 included, keeps the unrotated corner.
                    switch (getPrintDirect())
                    {
                        case 3:
                            xyPoint = xy2;
                            break;
                        case 2:
                            xyPoint = xy3;
                            break;
                        case 1:
                            xyPoint = xy4;
                            break;
                        default:
                            xyPoint = xy1;
                            break;
                    }
			    	
                    _left = xyPoint[0];
                    _top = xyPoint[1];
			    	
			    	if(blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text)
			    	{
			    		// The quarter-turn count adds the block's own rotation to the direction
			    		// turn before dividing; e.g. degree 90 at direction 1 gives (90 + 90) / 90
			    		// = 2, and degree 90 at direction 3 gives 4.
			    		int rotation = (int)(degree + 90 * getPrintDirect()) / 90;
			    		
			    		float contentLeft = _left;
			    	    float contentTop = _top;
			    		
			    		serializer.startTag(null, "content");
	                    serializer.text(enterString);
	                    
	                    //元素类型，类型修改为1，文字
	                    serializer.startTag(null, "type");
	                    serializer.text("1");
	                    serializer.endTag(null, "type");
	                    serializer.text(enterString);
	                    
	                    //左顶点坐标X轴坐标
	                    serializer.startTag(null, "x");
	                    // Negative coordinates are clamped to 0; text coordinates are written as
	                    // floats of the already rounded ints, so they read like "190.0", while
	                    // image coordinates below are written as ints.
	                    serializer.text(Float.toString(contentLeft < 0 ? 0 : contentLeft));
	                    serializer.endTag(null, "x");
	                    serializer.text(enterString);
	                    
	                    //左顶点坐标Y轴坐标
	                    serializer.startTag(null, "y");
	                    serializer.text(Float.toString(contentTop < 0 ? 0 : contentTop));
	                    serializer.endTag(null, "y");
	                    serializer.text(enterString);
	                    
	                    //宽
	                    serializer.startTag(null, "w");
	                    serializer.text(Integer.toString((int)width));
	                    serializer.endTag(null, "w");
	                    serializer.text(enterString);
	                    
	                    //高
	                    serializer.startTag(null, "h");
	                    serializer.text(Integer.toString((int)height));
	                    serializer.endTag(null, "h");
	                    serializer.text(enterString);
	                    
	                    //内容位置 1:居左；2：居中；3：居右
	                    serializer.startTag(null, "center");
	                    switch (blockParam.getPaintTextAlign())
	                    {
	                        case CENTER:
	                            serializer.text("2");
	                            break;
	                        case RIGHT:
	                            serializer.text("3");
	                            break;
	                        default:
	                            serializer.text("1");
	                            break;
	                    }
	                    
	                    serializer.endTag(null, "center");
	                    serializer.text(enterString);
	                    
	                    //文字风格
	                    //字体
						String fontPath = blockParam.getPaintFontPath();
						// The font name comes from parsing the font file at the block's path; when
						// the parser yields no name, "3" is written instead.
						ixvodorPrinterTTFAttributesParser ttfParser = new ixvodorPrinterTTFAttributesParser();
				        ttfParser.parse(fontPath);
				        String fontName = ttfParser.getFontName();
				        serializer.startTag(null, "fontName");
				        serializer.text(fontName == null ? "3" : fontName);
	                    serializer.endTag(null, "fontName");
					    serializer.text(enterString);
					    
	                    //样式
	                    serializer.startTag(null, "style");
	                    // Style code from the block's two flags: 0 plain, 1 bold, 2 italic, 3 bold
	                    // and italic.
	                    String textStyle = "0";
	                    if (blockParam.getPaintTextBold() && !blockParam.getPaintTextItalic())
                        {
                            textStyle = "1";
                        }
                        else if (!blockParam.getPaintTextBold() && blockParam.getPaintTextItalic())
                        {
                            textStyle = "2";
                        }
                        else if (blockParam.getPaintTextBold() && blockParam.getPaintTextItalic())
                        {
                            textStyle = "3";
                        }
                        else
                        {
                            textStyle = "0";
                        }
	                    serializer.text(textStyle);
	                    serializer.endTag(null, "style");
					    serializer.text(enterString);
	                    
	                    //字号
	                    serializer.startTag(null, "size");
	                    // The size is written as the Paint reports it, without the scale-multiple
	                    // division applied to the geometry above.
	                    serializer.text(Float.toString(mPaint.getTextSize()));
	                    serializer.endTag(null, "size");
	                    serializer.text(enterString);
	                    
	                    //旋转角度，四分之一圆的倍数
	                    serializer.startTag(null, "rotation");
	                    serializer.text(Integer.toString(rotation));
	                    serializer.endTag(null, "rotation");
	                    serializer.text(enterString);
	                    
	                    //文字内容，换行处理：\r\n
	                    String textString = "";
	                    // Null and empty lines are dropped and the rest joined with CR LF; e.g.
	                    // the lines "A", "", "B" become "A\r\nB".
	                    for (String tempText : blockParam.getBlockTextParamList())
                        {
                            if (tempText == null || tempText.isEmpty())
                            {
                                continue;
                            }
                            
                            if(!textString.isEmpty())
                            {
                                textString = textString + "\r\n";
                            }
                            
                            textString = textString + tempText;
                        }
	                    serializer.startTag(null, "msg");
	                    serializer.text(textString);
	                    serializer.endTag(null, "msg");
	                    serializer.text(enterString);
	                    
	                    //单个元素参数
	                    serializer.endTag(null, "content");
	                    serializer.text(enterString);
			    	}
			    	
			    	if(blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.imgae)
			    	{
			    		// An image block without a bitmap produces no content element.
			    		Bitmap show_Img = blockParam.getBitmap();
                        if (show_Img != null)
                        {
                            // The image is redrawn onto a new canvas of the rounded block size, so
                            // the XML carries exactly the block's area.
                            Bitmap print_bitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(print_bitmap);

                            // 新建画笔
                            Paint imgPaint = new Paint();
                            imgPaint.setStrokeWidth(1); // 线条宽度
                            imgPaint.setAntiAlias(true);
                            imgPaint.setStyle(Paint.Style.FILL); // 填充效果
                            
                            boolean drawImageSuccess = true;
                            // The source is scaled by the block's width and height scale over the
                            // multiple and shifted by half the difference between the block size
                            // and the source size over the multiple; e.g. block width 100, source
                            // width 160, multiple 2 give a shift of (100 - 80) / 2 = 10.
                            try
                            {
                                //获取缩放倍数
                                float blockScaleWidth = blockParam.getWidthScale();
                                float blockScaleHeight = blockParam.getHeightScale();
                                
                                //定义Matrix对象        
                                Matrix matrix = new Matrix();
                                //缩放原图
                                matrix.postScale(blockScaleWidth / labelParam.getScaleMultiple(), blockScaleHeight / labelParam.getScaleMultiple());
                                //向X轴方向移动距离
                                float bitmapMoveX = (width - show_Img.getWidth() / labelParam.getScaleMultiple()) / 2;
                                //向Y轴方向移动距离       
                                float bitmapMoveY = (height - show_Img.getHeight() / labelParam.getScaleMultiple()) / 2;   
                                //沿XY轴移动
            	                matrix.postTranslate(bitmapMoveX, bitmapMoveY);    
                                //绘制图片
            	                canvas.drawBitmap(show_Img, matrix, imgPaint);
            	                //将bitmap在X/Y坐标轴重新设置位置
            	                matrix.postTranslate(-bitmapMoveX, -bitmapMoveY);
                            }
                            catch (Exception ex)
                            {
                                System.out.println("重写图像至图片异常，原因：" + ex.toString());
                                drawImageSuccess = false;
                            }
                            finally
                            {
                            	// The bitmap object returned by getBlockParam's getBitmap is
                            	// recycled whether drawing succeeded or not, so that same object
                            	// can no longer be drawn afterwards.
                            	if (show_Img != null)
                                {
                            		show_Img.recycle();
                            		show_Img = null;
                                }
                            }
                          

                            if(drawImageSuccess)
                            {
                            	//设置旋转角度
                            	Matrix matrix = new Matrix();
                            	// Rotation adds the block's own degree to the direction turn,
                            	// unlike the background, which turns by the direction only; a
                            	// total of 90 or 270 swaps the bitmap's width and height, which is
                            	// why w and h are read from the rotated bitmap.
                            	matrix.setRotate(90 * getPrintDirect() + degree, print_bitmap.getWidth() / 2 , print_bitmap.getHeight() / 2);
                        		print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(), matrix, true);
                    			
                        		serializer.startTag(null, "content");
                                serializer.text(enterString);
                                
                                //元素类型，类型修改为6，图片
                                serializer.startTag(null, "type");
                                serializer.text("6");
                                serializer.endTag(null, "type");
                                serializer.text(enterString);
                                
                                //左顶点坐标X轴坐标
                                serializer.startTag(null, "x");
                                serializer.text(Integer.toString(_left < 0 ? 0 : _left));
                                serializer.endTag(null, "x");
                                serializer.text(enterString);
                                
                                //左顶点坐标Y轴坐标
                                serializer.startTag(null, "y");
                                serializer.text(Integer.toString(_top < 0 ? 0 : _top));
                                serializer.endTag(null, "y");
                                serializer.text(enterString);
                                
                                //宽
                                serializer.startTag(null, "w");
                                serializer.text(Integer.toString(print_bitmap.getWidth()));
                                serializer.endTag(null, "w");
                                serializer.text(enterString);
                                
                                //高
                                serializer.startTag(null, "h");
                                serializer.text(Integer.toString(print_bitmap.getHeight()));
                                serializer.endTag(null, "h");
                                serializer.text(enterString);
                                
                                //图片转字符串
                                serializer.startTag(null, "msg");
                                serializer.text(ixvodorPrinterBitmapHelper.Bitmap2Base64String(print_bitmap));
                                serializer.endTag(null, "msg");
                                serializer.text(enterString);
                                
                                //单个元素参数
                                serializer.endTag(null, "content");
                                serializer.text(enterString);
                                if (print_bitmap != null)
                                {
                                	print_bitmap.recycle();
                                	print_bitmap = null;
                                }
                            
                            }
                        }
			    	}
			    }
			    
			    //标签数据
			    serializer.endTag(null, "data");
			    serializer.text(enterString);
			    
			    //根节点
			    serializer.endTag(null, "label");
			    
			    // endDocument closes open tags and flush pushes the serializer's buffer into the
			    // StringWriter before it is read.
			    serializer.endDocument();
			    serializer.flush();
                
                reByteArray = stringWriter.toString().getBytes("UTF-8");
			}
            catch (Exception ex)
            {
                System.out.println("生成标签Xml内容异常，原因：" + ex.getMessage());
            }
            
            return reByteArray;
        }
        
        /**
         * Rounds through the float's decimal string, so its printed form is rounded rather than
         * its exact binary value; ROUND_HALF_UP rounds .5 away from zero, e.g. 2.5 becomes 3 and
         * -2.5 becomes -3.
         */
        private BigDecimal MathFloat(float number, int scaleMultiple)
	    {
	        BigDecimal decNumber = new BigDecimal("" + number);
	        return decNumber.setScale(scaleMultiple, BigDecimal.ROUND_HALF_UP);
	    }
    }

    /**
     * The handler is bound to the context's main looper, so toasts run on the UI thread whichever
     * thread posts a code. The constructor ends with doClearPrinterParam, so a new instance starts
     * with all flags false, counts reset and no background.
     */
    public ixvodorPrinterOperateHelper(Context _context) {
        myhandler =new MyHandler(_context, _context.getMainLooper());
		
    	context = new WeakReference<Context>(_context);
    	
    	ixvodorPrinterLanguageHelper languageHelper = new ixvodorPrinterLanguageHelper();
    	setChinese(languageHelper.isChineseLanguage());
    	
    	if(connection == null){connection = new ixvodorPrinterConnectionHelper(_context);}
    	if(dotHelper == null){dotHelper = new ixvodorPrinterDotArrayHelper();}
    	
    	
    	doClearPrinterParam();
	}
    private Handler myhandler;
    /**
     * Turns a posted message code into localized text and shows it as a short toast; the text is
     * kept in the static getMessage, shared by all instances. Codes with no case, such as
     * Printer_Error, get the generic failure text.
     */
    class MyHandler extends Handler
    {
    	 private WeakReference<Context> context;
    	 public MyHandler(Context _context, Looper looper)
         {
             super(looper);
             context = new WeakReference<Context>(_context);
         }
    	 
    	@Override
    	public void handleMessage(Message msg)
    	{
    		switch (msg.what)
            {
    			case Message_Empty:
    				getMessage = isChinese() ? "请输入您要打印的内容！" : "Please enter the content you want to print!";
    				break;
                case OperateError:
                    getMessage = isChinese() ? "发送控制指令至打印机失败！" : "Failed to send control commands to the printer!";
                    break;
                case Connect_Error:
                    getMessage = isChinese() ? "打印机已断开！" : "Printer is disconnected!";
                    break;
                case Address_Error:
                	getMessage = isChinese() ? "系统检测到尚未与打印机连接，现在进入系统设置？" : "The system detects the printer has not been connected, and now enter the system settings?";
                	break;
                case Socket_Error:
                    getMessage = isChinese() ? "通信错误，请重试！" : "Communication error, please try again!";
                    break;
                case Switch_Not_In_Place_Error:
                    getMessage = isChinese() ? "请合上锁紧杆！" : "Please Close the lock lever!";
                    break;
                case EEPRom_Failed_Error:
                    getMessage = isChinese() ? "数据存储器失效，请重试！" : "Data memory lapse, please try again!";
                    break;
                case Ribbon_Lost_Error:
                    getMessage = isChinese() ? "没有插入碳带，请插入碳带后重试！" : "No insert with carbon, with carbon insert retry!";
                    break;
                case Ribbon_Over_Error:
                    getMessage = isChinese() ? "碳带已用完或碳带检测出错，请尝试更换碳带或整理碳带后重新插入！" : "Carbon with carbon tape has run out or detect an error, please try reinsert or replace charcoal with charcoal belt after finishing!";
                    break;
                case Label_Lost_Error:
                    getMessage = isChinese() ? "没有放入标签，请放入标签后重试！" : "Do not put the label, place the label retry!";
                    break;
                case Printer_Busy_Error:
                    getMessage = isChinese() ? "打印机繁忙，请稍候重试！" : "The printer is busy, please try again!";
                    break;
                case Printing_Error:
                    getMessage = isChinese() ? "打印机正在打印，请稍候重试！" : "The printer is printing, please try again later!";
                    break;
                case No_Printing_Content:
                    getMessage = isChinese() ? "无打印内容！" : "No print content!";
                    break;
                case Label_Over_Error:
                    getMessage = isChinese() ? "标签用完请解锁更换！" : "Label has been exhausted, please replace after unlock!";
                    break;
                case Label_Template_Error:
                    getMessage = isChinese() ? "标签与模板不相符，请更换模板！" : "Label does not match with the template, please replace the template!";
                    break;
                case Label_Input_Error:
                    getMessage = isChinese() ? "请放入标签盒！" : "Please put the label cassette!";
                    break;
                case MemoryCard_Error:
                    getMessage = isChinese() ? "存储卡检测出问题！" : "Memory card detected problems!";
                    break;
                case Label_Fake_Error:
                    getMessage = isChinese() ? "不能识别标签！" : "Unrecognized tag!";
                    break;
                case Label_Unlock_Error:
                    getMessage = isChinese() ? "请解锁放入标签盒！" : "Unlock, and put the cassette!";
                    break;
                case Chip_Wrong_Error:
                    getMessage = isChinese() ? "芯片故障请联系客服！" : "Chip Error, contact customer service!";
                    break;
                case Ribbon_Fake_Error:
                    getMessage = isChinese() ? "碳带检测异常！" : "Ribbon detect abnormal!";
                    break;
                case Check_Connect_Error:
                    getMessage = isChinese() ? "请检查当前打印连接模式！" : "Please check the current print mode of connection!";
                    break;
                case Cutter_Error:
                    getMessage = isChinese() ? "切刀未到位！" : "The cutter is not in place!";
                    break;
                case Cover_Error:
                    getMessage = isChinese() ? "盖板未打开！" : "The cover is not open!";
                    break;
                default:
                    getMessage = isChinese() ? "操作打印机异常！" : "Abnormal operation of the printer!";
                    break;
            }
            
            if(getMessage.length() > 0)
            {
            	ixvodorPrinterMessageBox.ToastMessage(getMessage, context.get(), ixvodorPrinterMessageBox.timeType.shortTime);
            }
    	}
    }
    
    private ixvodorPrinterDotArrayHelper dotHelper;    
	private ixvodorPrinterConnectionHelper connection;
	/**
	 * These status getters treat a missing connection as not connected, not working and nameless;
	 * doCloseConnection sets connection to null, so they report that until a new open.
	 */
	public boolean isConnected()
	{
		if(connection != null)
		{
			return connection.isConnected();
		}
		else
		{
			return false;
		}
	}
	public boolean isConnecting()
	{
		if(connection != null)
		{
			return connection.isConnecting();
		}
		else
		{
			return false;
		}
	}
	public boolean isSerialWorking(){
		if(connection != null)
		{
			return connection.isWorking();
		}
		else
		{
			return false;
		}
	}
	/**
	 * The lowercase prefix of this name steers the job: "p70" selects the XML pipeline, "p1200"
	 * skips the pre-print checks, and "p30" uses its own status codes and label-name rule.
	 */
	public String getPrinterName()
	{
		if(connection != null)
		{
			return connection.getPrinterName();
		}
		else
		{
			return "";
		}
	}
	
	/**
	 * 打开打印机连接
	 * @param operatePrinterType:连接类型
	 * @param deviceObject:设备对象
	 * @return 是否连接成功
	 */
	public boolean doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType operatePrinterType, Object deviceObject)
	{
		// Any type other than bluetooth, wifi and wifi_direct falls back to serial port. A helper
		// closed by doCloseConnection is recreated here from the weak context, which is null if
		// the context has been collected.
		ixvodorPrinterConnectionHelper.ixvodorPrinterOperateType operateType = ixvodorPrinterConnectionHelper.ixvodorPrinterOperateType.serialport;
		switch (operatePrinterType)
		{
			case bluetooth:
				operateType = ixvodorPrinterConnectionHelper.ixvodorPrinterOperateType.bluetooth;
				break;
			case wifi:
				operateType = ixvodorPrinterConnectionHelper.ixvodorPrinterOperateType.wifi;
				break;
			case wifi_direct:
				operateType = ixvodorPrinterConnectionHelper.ixvodorPrinterOperateType.wifi_direct;
				break;
			default:
				operateType = ixvodorPrinterConnectionHelper.ixvodorPrinterOperateType.serialport;
				break;
		}
		
		if(connection == null)
		{
			connection = new ixvodorPrinterConnectionHelper(context.get());
		}
		return connection.openSocket(operateType, deviceObject);
	}
	
	public boolean doOpenConnectionByBluetooth(String macAddress)
	{
		if(connection == null)
		{
			connection = new ixvodorPrinterConnectionHelper(context.get());
		}
		return connection.openBluetoothSocket(macAddress);
	}
	
	public void doContinueOpenWifiDirectSocket()
	{
		if(connection != null)
		{
			connection.continueOpenWifiDirectSocket();
		}
	}
	
	/**
	 * After closing, connection is null, so sendMessage posts Connect_Error for every later
	 * command until a new open creates a helper.
	 */
	public void doCloseConnection()
	{
		if(connection != null)
		{
			connection.closeSocket();
			connection = null;
		}
	}
	
	/**
	 * Only sets a flag on the helper; the connection object stays, unlike doCloseConnection.
	 */
	public void doStopConnection()
	{
		if(connection != null)
		{
			connection.setStopConnection(true);
		}
	}
	
	/**
	 * These radio toggles need an existing helper; after doCloseConnection they do nothing.
	 */
	public void doOpenBluetooth()
	{
		if(connection != null)
		{
			connection.openBluetooth();
		}
	}
	
	public void doCloseBluetooth()
	{
		if(connection != null)
		{
			connection.closeBluetooth();
		}
	}
	
	public void doOpenWifi()
	{
		if(connection != null)
		{
			connection.openWifi();
		}
	}
	
	public void doCloseWifi()
	{
		if(connection != null)
		{
			connection.closeWifi();
		}
	}
	
	/**
	 * Set true by a print runnable once its content checks pass and set false only by
	 * doClearPrinterParam, so after an early return it stays true until the stop routine or
	 * doOperatePrinterThread resets the job.
	 */
	private boolean isPrinting = false;
    private void setPrinting(boolean isPrinting)
    {
        this.isPrinting = isPrinting;
    }
    /**
     *  检测是否正在打印(true:是)
     * @return 布尔值
     */
    public boolean isPrinting()
    {
        return isPrinting;
    }
    
    /**
     * One-based number of the label the print loop is on; the index recorded for the log is this
     * minus 1, and the end frame marks the last label when it equals printListCount.
     */
    private int currPrintNum= 1;
    public int getCurrPrintNum()
    {
        return currPrintNum;
    }
    private void setCurrPrintNum(int currPrintNum)
    {
        this.currPrintNum = currPrintNum;
    }
    
    private boolean isChinese = false;
    private boolean isChinese()
    {
        return isChinese;
    }
    /**
     * 设置当前语言为中文
     * @param isChinese:true:中文;false:英文
     */
    public void setChinese(boolean isChinese)
    {
        this.isChinese = isChinese;
    }
    
    /**
     * Shared by reference between the callback thread that fills it, both producers, both print
     * loops and doWriteLogs; the getter creates a plain ArrayList when none is set, so callers of
     * the getter always get a list.
     */
    private List<ixvodorPrinterLabelParamHelper> labelParamList = null;
    private List<ixvodorPrinterLabelParamHelper> getLabelParamList()
    {
        if(labelParamList == null)
        {
            labelParamList = new ArrayList<ixvodorPrinterLabelParamHelper>();
        }
        return labelParamList;
    }
    /**
     * 将标签参数集合传入打印类
     * @param _labelParamList:标签参数集合
     */
    public void setLabelParamList(List<ixvodorPrinterLabelParamHelper> _labelParamList)
    {
        labelParamList = _labelParamList;
    }
    
    /**
     * Label size as the caller sets it, before the direction is applied; directions 1 and 3 swap
     * it in the XML info, in the gap frame, in the XML header and in the busy timeout.
     */
    private int labelWidth = 0;
    private int getLabelWidth()
    {
    	return labelWidth;
    }
    /**
     * 设置标签宽度值
     * @param labelWidth:标签宽度值
     */
    public void setLabelWidth(int labelWidth)
    {
    	this.labelWidth = labelWidth;
    }
    
    private int labelHeight = 0;
    private int getLabelHeight()
    {
    	return labelHeight;
    }
    /**
     * 设置标签高度值
     * @param labelHeight:标签高度值
     */
    public void setLabelHeight(int labelHeight)
    {
    	this.labelHeight = labelHeight;
    }
    
    /**
     * Zero means the count is unknown: the producer then waits for the label thread and sets it
     * from the list size. doClearPrinterParam sets it back to 0 after each job.
     */
    private int printListCount = 0;
    private int getPrintListCount()
    {
        return printListCount;
    }
    /**
     * A count set before the job lets printing start while labels are still being supplied; it
     * must match the number the callback delivers, because both the producer and the print loop
     * wait for every index below it.
     */
    public void setPrintListCount(int printListCount)
    {
        this.printListCount = printListCount;
    }

    private int printCounts = 1;
    private int getPrintCounts()
    {
        return printCounts;
    }
    /**设置打印份数
     * @param printCounts:打印份数
     */
    public void setPrintCounts(int printCounts)
    {
        // Values below 1 become 1, e.g. 0 or -5 print one copy.
        this.printCounts = printCounts >= 1 ? printCounts : 1;
    }
    
    private int printDirect = 0;
    private int getPrintDirect()
    {
        return printDirect;
    }
    /**设置标签打印方向旋转角度
     * @param printDirect:打印方向旋转角度；0:0度（默认）；1:90度；2:180度；3:270度
     */
    public void setPrintDirect(int printDirect)
    {
        this.printDirect =printDirect;
    }
    
    /**
     * -1 means no gap: getDdfGap returns it unchanged, the dot job then sends no gap frame and the
     * XML header sets its gap flag to 0 with a default value of 16. A set value is multiplied by 8
     * on every read.
     */
    private int ddfGap = -1;
    private int getDdfGap()
    {
        if (ddfGap >= 0)
        {
            return ddfGap * 8;
        }
        else
        {
            return ddfGap;
        }
    }
    /**智能间隙
     * @param ddfGap:智能间距
     */
    public void setDdfGap(int ddfGap)
    {
        this.ddfGap = ddfGap;
    }
    
    private String labelName = "";
    private String getLabelName()
    {
        return labelName;
    }
    /**标签名称
     * @param labelName:标签名称
     */
    public void setLabelName(String labelName)
    {
        this.labelName = labelName;
    }
    
    /**
     * Used only by the XML header, at byte 9; its low 8 bits are sent without the 1 to 20 check
     * that operateDarkness applies.
     */
    private int darkness = 10;
    private int getDarkness()
    {
    	return darkness;
    }
    /**标签浓度
     * @param darkness:标签浓度
     */
    public void setDarkness(int darkness)
    {
    	this.darkness = darkness;
    }
    
    /**
     * Used only by the XML header, at byte 15; e.g. a 4-label job with type 3 sends 1, 1, 1 and
     * then 3.
     */
    private int labelCutType = 0;
    private int getLabelCutType()
    {
        return labelCutType;
    }
    /**标签切刀设置
     * @param labelCutType:标签切刀设置；3:仅最后一张按3发送，其余按1发送
     */
    public void setLabelCutType(int labelCutType)
    {
        this.labelCutType = labelCutType;
    }
    
    /**
     * True once a non-null background is set; both print loops and the XML builder then wait for
     * the converted background, and doClearPrinterParam keeps the background only while this is
     * true.
     */
    private boolean hasBackground = false;
    private void setHasBackground(boolean hasBackground)
    {
    	this.hasBackground = hasBackground;
    }
    
    /**
     * backgroundArray is the dot form used for non-"p70" printers and backgroundBitmap the bitmap
     * kept for "p70" printers; setBackgroundArray's worker fills one of them depending on the
     * printer name.
     */
    private ArrayList<ixvodorPrinterByteArrayHelper> backgroundArray = null;
    private Bitmap backgroundBitmap = null;
    /**
     * Pending retry of setBackgroundArray while no connection exists.
     */
    private Timer backgroundArrayTimer=null;
    /**标签背景
     * @param _backgroundBitmap:标签背景，请传入合适的图片
     */
    public synchronized void setBackgroundArray(final Bitmap _backgroundBitmap)//接收返回的图片获取点阵
    {
        // Any pending retry is cancelled first, so repeated calls keep at most one timer.
        if(backgroundArrayTimer!=null){
        	try{
        		backgroundArrayTimer.cancel();
        		backgroundArrayTimer = null;
        	}catch (Exception e){}
        }
        if(_backgroundBitmap != null)
        {
        	setHasBackground(true);
            // While not connected the call schedules itself again after 100 ms; each run cancels
            // the old timer and makes a new one, so it keeps polling every 100 ms until
            // isConnected turns true, the background is cleared or doClearPrinterParam cancels the
            // timer.
            if(isConnected() == false)
            {
                backgroundArrayTimer =new Timer();
                backgroundArrayTimer.schedule( new TimerTask()
                {
                    @Override
                    public void run()
                    {
                    	setBackgroundArray(_backgroundBitmap);
                    }
                }, 100);
            }
            else
            {
            	new Thread (new Runnable(){
					@Override
					public void run() 
					{
						// The stored form is decided only once connected, because the printer name
						// comes from the connection.
						if(getPrinterName().toLowerCase(Locale.US).startsWith("p70")){
							//P70直接使用背景图片
							backgroundBitmap = _backgroundBitmap;
						}else{
	                        // This asks the printer for its store type through the synchronized
	                        // sendMessage, so during a job it takes turns on the connection with
	                        // the print loop; the 300 store types widen the horizontal scale as in
	                        // the producer.
	                        CheckPrinterStoreType tempType = doCheckPrinterStore();//检测打印机的暂存模式
	                        float horizontalScale = 1f;
						    float verticalScale = 1f;
						    if(tempType == CheckPrinterStoreType.check_Store300Point
					        		|| tempType == CheckPrinterStoreType.check_Store300FontArea)
					        {
					        	horizontalScale = 1.4778326f;
					        }
	                        if (dotHelper == null) 
	                        {
	                            dotHelper = new ixvodorPrinterDotArrayHelper();
	                        }
	                        backgroundArray = dotHelper.getDotArrayFromByteByBackground(context.get()
	                                                                                  , _backgroundBitmap
	                        		                                                      , getLabelWidth()
	                        		                                                      , getLabelHeight()
	                                                                                      , getPrintDirect()
	                                                                                      , horizontalScale
	                        		                                                      , verticalScale);
						}
					}
            	}).start();
                
            }
        }
        else
        {
            // Clearing drops both forms and recycles the kept bitmap, which for a "p70" printer is
            // the caller's own object, so the caller cannot draw that bitmap afterwards.
            setHasBackground(false);
            if(backgroundArray != null)
            {
                backgroundArray.clear();
                backgroundArray = null;
            }
            
            if(backgroundBitmap != null)
            {
            	backgroundBitmap.recycle();
            	backgroundBitmap = null;
            }
        }
    }
    
    /**
     * Stop and pause flags are plain booleans written by the caller's thread and polled by the
     * producer and print threads; doClearPrinterParam resets all four to false.
     */
    private boolean isStopDotArrayThread = false;
    private boolean isStopDotArrayThread()
    {
        return isStopDotArrayThread;
    }
    private void setStopDotArrayThread(boolean isStopDotArrayThread)
    {
        this.isStopDotArrayThread = isStopDotArrayThread;
    }
    private boolean isPauseDotArrayThread = false;
    private boolean isPauseDotArrayThread()
    {
        return isPauseDotArrayThread;
    }
    private void setPauseDotArrayThread(boolean isPauseDotArrayThread)
    {
        this.isPauseDotArrayThread = isPauseDotArrayThread;
    }
   
    /**
     * Besides ending the print loops, this flag makes both queues drop new entries.
     */
    private boolean isStopPrintThread = false;
    private boolean isStopPrintThread()
    {
        return isStopPrintThread;
    }
    private void setStopPrintThread(boolean isStopPrintThread)
    {
        this.isStopPrintThread = isStopPrintThread;
    }
    private boolean isPausePrintThread = false;
    private boolean isPausePrintThread()
    {
        return isPausePrintThread;
    }
    private void setPausePrintThread(boolean isPausePrintThread)
    {
        this.isPausePrintThread = isPausePrintThread;
    }
    
    /**
     * Passed to the progress call when a job starts and set back to false by doClearPrinterParam,
     * so it must be set again before each job.
     */
    private boolean canCancelProgress = false;
    private boolean isCanCancelProgress(){
	    return canCancelProgress;
    }
    /**设置是否可以取消等待打印进度，以便取消打印等待
     * @param canCancelProgress：打印进度是否可以取消；true:可以 false：不可以
     */
    public void setCanCancelProgress(boolean canCancelProgress){
	    this.canCancelProgress = canCancelProgress;
    }
    
    /**
     * Each callback runs at most once: the stop progress's dismiss listener and the job progress's
     * cancel listener run it and then set it to null.
     */
    private Runnable dismissRunnable = null;
    private Runnable cancalRunnable = null;
    /**设置对话框关闭时的回调
     * @param dismissRunnable:回调接口Runnable
     */
    public void setDismissRunnable(Runnable dismissRunnable){
        this.dismissRunnable = dismissRunnable;
    }
    public void setCancalRunnable(Runnable cancalRunnable){
        this.cancalRunnable = cancalRunnable;
    }
    
    /**
     * Without this callback no producer thread starts and nothing is converted.
     */
    private ixvodorPrinterOperateAPI.ISetLabelParamListThread isetLabelParamListThread = null;
    /**设置标签参数列表回调对象
     * @param _isetLabelParamListThread:回调对象
     */
    public void setISetLabelParamListThread(ixvodorPrinterOperateAPI.ISetLabelParamListThread _isetLabelParamListThread)
    {
        isetLabelParamListThread = _isetLabelParamListThread;
    }
    
    /**
     * 操作打印机
     * @param context：引用对象
     * @return 由于返回类型为无值类型，操作结果将使用Message消息的方式返回
     */
    public synchronized void doOperatePrinter(final Context context)
    {
    	// The printer name read at start picks the pipeline; with no connection getPrinterName
    	// returns "" and the dot pipeline is used.
    	try
        {
		    Runnable printRunnable = null;
			if(getPrinterName().toLowerCase(Locale.US).startsWith("p70"))
            {
				xmlDataArrayThreadClass = new MyXmlDataArrayThread();
		        xmlDataArrayThreadClass.XmlDataArrayThreadStart();
			    printRunnable = printXmlDataArrayRunnable();
            }
            else
            {
            	dotArrayThreadClass = new MyDotArrayThread();
		        dotArrayThreadClass.DotArrayThreadStart();
			    printRunnable = printDotArrayRunnable();
            }
		    
        	// The print runnable and the two listeners go to the progress helper; its dismiss
        	// listener calls doStopOperatePrinter, so the stop routine runs on every dismissal,
        	// also after a print that already reset itself.
        	ixvodorPrinterAsyncProgress.indeterminate(context,
        			new Handler(),
        			showAsyncProcess(),
        			printRunnable,
        			new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							doStopOperatePrinter(context);
						}
					},
                    new OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if(cancalRunnable != null){
                                cancalRunnable.run();
                                setCancalRunnable(null);
                            }
                        }
                    }, isCanCancelProgress());
        }
        catch (Exception ex)
        {
            System.out.println("操作打印机失败，原因：" + ex.getMessage());
        }
    }
    /**
     * 操作打印机(子线程)
     * @return 由于返回类型为无值类型，操作结果将使用Message消息的方式返回
     */
    public synchronized void doOperatePrinterThread()
    {
    	// Same job without a dialog. On success the print runnable resets the state itself. After
    	// an early return the stop routine's end-of-job work runs here: the labels printed are
    	// logged and the job is reset, unless a newer job has replaced it.
    	try
        {
    		Runnable printRunnable = null;
			if(getPrinterName().toLowerCase(Locale.US).startsWith("p70"))
            {
				xmlDataArrayThreadClass = new MyXmlDataArrayThread();
		        xmlDataArrayThreadClass.XmlDataArrayThreadStart();
			    printRunnable = printXmlDataArrayRunnable();
            }
            else
            {
            	dotArrayThreadClass = new MyDotArrayThread();
		        dotArrayThreadClass.DotArrayThreadStart();
			    printRunnable = printDotArrayRunnable();
            }
    		final Runnable job = printRunnable;
    		// The producers of this job are captured here; the print runnable's own reset sets the
    		// fields to null, so a changed field at the end shows that a reset or a newer job has
    		// already taken over.
    		final MyDotArrayThread dots = dotArrayThreadClass;
    		final MyXmlDataArrayThread xml = xmlDataArrayThreadClass;
    		Thread printThread = new Thread(new Runnable(){
				@Override
				public void run()
				{
					job.run();
					// The end-of-job work holds the helper's lock, as doClearPrinterParam and both
					// start methods do, so it cannot overlap a reset or the start of a new job.
					synchronized(ixvodorPrinterOperateHelper.this)
					{
						if(dotArrayThreadClass == dots && xmlDataArrayThreadClass == xml)
						{
							doWriteLogs();
							doClearPrinterParam();
						}
					}
				}
			});
	        printThread.start();
        }
        catch (Exception ex)
        {
            System.out.println("操作打印机失败，原因：" + ex.getMessage());
        }
    }
 
    /**取消打印操作
     * @param context：引用对象
     * @return 由于返回类型为无值类型，操作结果将使用Message消息的方式返回
     */
    public void doStopOperatePrinter(Context context)
    {
        // Flags are raised before the progress call, so the producer and print loops start leaving
        // at their next check while the stop progress is shown.
        setStopDotArrayThread(true);
        setStopPrintThread(true);
        
		ixvodorPrinterAsyncProgress.indeterminate(context,
				myhandler,
				isChinese() ? "正在取消打印..." : "Canceling Printing...",
						new Runnable()
				{
					//取消打印操作
					@Override
					public void run()
					{
						//点阵队列结束
						try
			            {
							// For each producer, the label thread and then the converting thread
							// are interrupted and stopped every 100 ms until dead or until the
							// whole seconds elapsed exceed 2: at 2999 ms (2999 / 1000 = 2) it
							// keeps trying, at 3000 ms it gives up.
							if(dotArrayThreadClass != null){
								long endTimeLong = 0;
				                
								Date startTime = new Date();
				                long startTimeLong = startTime.getTime();
				                while(dotArrayThreadClass.getLabelParamThread() != null && dotArrayThreadClass.getLabelParamThread().isAlive())
				                {
				                    try
				                    {
				                        dotArrayThreadClass.getLabelParamThread().interrupt();
				                        dotArrayThreadClass.getLabelParamThread().stop();
				                        Thread.sleep(100);
				                    }
				                    catch (Exception ex){}
				                    
				                    Date endTime = new Date();
				                    endTimeLong = endTime.getTime();
				                    if((endTimeLong - startTimeLong) / 1000 > 2)
				                    {
				                        break;
				                    }
				                }
				                
				                startTime = new Date();
				                startTimeLong = startTime.getTime();
				                while(dotArrayThreadClass.getDotArrayThread() != null && dotArrayThreadClass.getDotArrayThread().isAlive())
				                {
				                    try
				                    {
				                        dotArrayThreadClass.getDotArrayThread().interrupt();
				                        dotArrayThreadClass.getDotArrayThread().stop();
				                        Thread.sleep(100);
				                    }
				                    catch (Exception ex){}
				                    
				                    Date endTime = new Date();
				                    endTimeLong = endTime.getTime();
				                    if((endTimeLong - startTimeLong) / 1000 > 2)
				                    {
				                        break;
				                    }
				                }
							}
							
							// The same bounded wait runs for the XML producer's two threads.
							if(xmlDataArrayThreadClass != null){
								long endTimeLong = 0;
				                
								Date startTime = new Date();
				                long startTimeLong = startTime.getTime();
				                while(xmlDataArrayThreadClass.getLabelParamThread() != null && xmlDataArrayThreadClass.getLabelParamThread().isAlive())
				                {
				                    try
				                    {
				                    	xmlDataArrayThreadClass.getLabelParamThread().interrupt();
				                    	xmlDataArrayThreadClass.getLabelParamThread().stop();
				                        Thread.sleep(100);
				                    }
				                    catch (Exception ex){}
				                    
				                    Date endTime = new Date();
				                    endTimeLong = endTime.getTime();
				                    if((endTimeLong - startTimeLong) / 1000 > 2)
				                    {
				                        break;
				                    }
				                }
				                
				                startTime = new Date();
				                startTimeLong = startTime.getTime();
				                while(xmlDataArrayThreadClass.getXmlDataArrayThread() != null && xmlDataArrayThreadClass.getXmlDataArrayThread().isAlive())
				                {
				                    try
				                    {
				                    	xmlDataArrayThreadClass.getXmlDataArrayThread().interrupt();
				                    	xmlDataArrayThreadClass.getXmlDataArrayThread().stop();
				                        Thread.sleep(100);
				                    }
				                    catch (Exception ex){}
				                    
				                    Date endTime = new Date();
				                    endTimeLong = endTime.getTime();
				                    if((endTimeLong - startTimeLong) / 1000 > 2)
				                    {
				                        break;
				                    }
				                }
							}
			            }
			            catch (Exception ex){}
						
						//导出日志
						doWriteLogs();
						
						//初始化必要的参数
				        doClearPrinterParam();
		                
		                // Pending message codes are dropped after the reset, so codes posted
		                // during cancellation but not yet handled show no toast.
		                myhandler.removeCallbacksAndMessages(null);
					}
				}, new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if(dismissRunnable != null){
					    	dismissRunnable.run();
					    	setDismissRunnable(null);
					    }
					}
				}, false);
    }
    /**暂停打印操作
     * @return 由于返回类型为无值类型，操作结果将使用Message消息的方式返回
     */
    public void doPauseOperatePrinter()
    {
        // Sets both pause flags; in this class only doClearPrinterParam sets them back to false.
        setPauseDotArrayThread(true);
        setPausePrintThread(true);
    }
    /**
     * 操作打印机
     * @param operateType:操作类型 
     * @param operateInt:操作类型值 
     * @return 打印机返回的数据；切刀操作返回null
     */
    public byte[] doOperatePrinter(OperatePrinterType operateType, int operateInt)
    {
        // Builds the frame for the requested command and returns the raw reply. A type no branch
        // handles leaves the frame null, so sendMessage posts OperateError and null comes back.
        byte[] reSendByte = null;
        
        if(operateType == OperatePrinterType.operateIntoPaper
        		|| operateType == OperatePrinterType.operateBackPaper)
        {
            reSendByte = operatePaper(operateInt, operateType);
        }
        if(operateType == OperatePrinterType.operateDarkness)
        {
            reSendByte = operateDarkness(operateInt);
        }
        if(operateType == OperatePrinterType.operateShakeHand)
        {
            reSendByte = operateShakeHand();
        }
        if(operateType == OperatePrinterType.operateCheck)
        {
            reSendByte = operateCheck();
        }
        if(operateType == OperatePrinterType.operatePrinterName)
        {
            reSendByte = operatePrinterName();
        }
        
        //切刀专门处理
        if((operateType == OperatePrinterType.operateTearPaper)
        		|| (operateType == OperatePrinterType.operateManualCuttingPaper)
        		|| (operateType == OperatePrinterType.operateAutoCuttingPaper))
        {
           // Cutting is sent through sendMessagePro without reading a reply, so the method returns
           // null even when the send worked.
           reSendByte = operateCuttingPaper(operateType);
           sendMessagePro(reSendByte);
           return null;
        }
        
        return sendMessage(reSendByte);
    }
    
    /**
     * Static, so the last message text is shared by every instance and every handler.
     */
    private static String getMessage = "";
    /**
     * Message codes for myhandler; each maps to one text in MyHandler, except 11, which has no
     * case there.
     */
    private static final int Message_Empty = 1;
    private static final int OperateError = 2;
    private static final int Connect_Error = 3;
    private static final int Address_Error = 4;
    private static final int Socket_Error = 5;
    private static final int Switch_Not_In_Place_Error = 6;
    private static final int EEPRom_Failed_Error = 7;
    private static final int Ribbon_Lost_Error = 8;
    private static final int Ribbon_Over_Error = 9;
    private static final int Label_Lost_Error = 10;
    private static final int Printer_Error = 11;
    private static final int Printer_Busy_Error = 12;
    private static final int Printing_Error = 13;
    private static final int No_Printing_Content = 14;
    private static final int Label_Over_Error = 15;
    private static final int Label_Template_Error = 16;
    private static final int Label_Input_Error = 17;
    private static final int MemoryCard_Error = 18;
    private static final int Label_Fake_Error = 19;
    private static final int Label_Unlock_Error = 20;
    private static final int Chip_Wrong_Error = 21;
    private static final int Ribbon_Fake_Error = 22;
    private static final int Check_Connect_Error = 23;
    private static final int Cutter_Error = 24;
    private static final int Cover_Error=25;
    
    /**检测打印机暂存相关状态
     * @return CheckPrinterStoreType返回结果类型；暂存区状态
     */
    public synchronized CheckPrinterStoreType doCheckPrinterStore()
    {
        // Sends the 4-byte AE frame, whose checksum is 0x66 + 0x04 + 0xAE = 280, low byte 24, 256
        // - 24 = 232 (0xE8), and classifies the reply. With at least 6 bytes, byte 4 picks the
        // store type; when byte 4 matches no type, byte 3 decides between empty (0x00) and full. A
        // null reply returns null.
        CheckPrinterStoreType tempType = null;
        
        byte[] sendByte = new byte[4];
        sendByte[0] = 0x66;
        sendByte[1] = 0x04;
        sendByte[2] = (byte)(0xAE & 0xFF);
        sendByte[3] = getCheckNum(sendByte);
        
        byte[] rebyte = sendMessage(sendByte);
        if(rebyte != null)
        {
            if(rebyte.length >= 6)
            {
                //点阵区
                if(rebyte[4] == 0x01)
                {
                    if(rebyte[3] == 0x00)
                    {
                        //空的
                        tempType = CheckPrinterStoreType.check_StorePointArea_Empty;
                    }
                    else
                    {
                        //溢出
                        tempType = CheckPrinterStoreType.check_StorePointArea_Full;
                    }
                }
                
                //200点字符串
                if(rebyte[4] == 0x04)
                {
                    tempType = CheckPrinterStoreType.check_Store200FontArea;
                }
                
                //300点阵
                if(rebyte[4] == 0x02)
                {
                    tempType = CheckPrinterStoreType.check_Store300Point;
                }
                
                //300点阵字符串
                if(rebyte[4] == 0x03)
                {
                    tempType = CheckPrinterStoreType.check_Store300FontArea;
                }
            }
            
            if(tempType == null)
            {
                if(rebyte.length >= 4)
                {
                    if(rebyte[3] == 0x00)
                    {
                        //空的
                        tempType = CheckPrinterStoreType.check_StorePointArea_Empty;
                    }
                    else
                    {
                        //溢出
                        tempType = CheckPrinterStoreType.check_StorePointArea_Full;
                    }
                }
                else
                {
                    tempType = CheckPrinterStoreType.check_StorePointArea_Full;
                }
            }
        }
        
        return tempType;
    }
    
	/**
	 * Resets the job. It empties the very list passed to setLabelParamList, so the caller's list
	 * is empty afterwards. A background set with a non-null bitmap survives the reset and is used
	 * again by the next job; the background fields are cleared only when none is set. Producer
	 * threads are interrupted and their queues dropped. The stop flags are cleared here as well,
	 * so this must run only after the job's threads have ended. The dismiss and cancel callbacks
	 * are kept: the dialogs' listeners run after this reset, and each clears its own callback once
	 * it has run. A job started once isPrinting is false waits until this reset has ended.
	 */
	private synchronized void doClearPrinterParam()
	{
		setStopDotArrayThread(false);
        setStopPrintThread(false);
        setPauseDotArrayThread(false);
        setPausePrintThread(false);
        setPrinting(false);
        setCanCancelProgress(false);
        
        //线程对象销毁，在此得销毁点阵队列线程，不然点阵队列列表得不到释放
        if(dotArrayThreadClass != null)
        {
            dotArrayThreadClass.setPrintWaitCount(0);
            dotArrayThreadClass.StopDotArrayThread();
            if(dotArrayThreadClass.getCurrDotByteArrayList() != null)
            {
                dotArrayThreadClass.getCurrDotByteArrayList().clear();
                dotArrayThreadClass.setCurrDotByteArrayList(null);
            }
            dotArrayThreadClass = null;
        }
        
        //线程对象销毁，在此得销毁Xml队列线程，不然Xml队列列表得不到释放
        if(xmlDataArrayThreadClass != null)
        {
            xmlDataArrayThreadClass.setPrintWaitCount(0);
            xmlDataArrayThreadClass.StopXmlDataArrayThread();
            if(xmlDataArrayThreadClass.getXmlDataArrayList() != null)
            {
            	xmlDataArrayThreadClass.getXmlDataArrayList().clear();
            	xmlDataArrayThreadClass.setXmlDataArrayList(null);
            }
            xmlDataArrayThreadClass = null;
        }
        
        //标签参数列表清空操作
        if(getLabelParamList() != null)
        {
            getLabelParamList().clear();
            setLabelParamList(null);
        }
        // Printed indices must be logged before this, since doWriteLogs returns at once on an
        // empty list; each job-ending caller runs doWriteLogs first.
        getListPrintNum().clear();
        
        // Label size, direction, gap, darkness, label name and cut type are not reset and carry
        // over to the next job, while the count, current number and copies return to 0, 1 and 1.
        setPrintListCount(0);
        setCurrPrintNum(1);
        setPrintCounts(1);
        
        if(!hasBackground)
        {
        	setBackgroundArray(null);
        	if(backgroundBitmap != null)
            {
            	backgroundBitmap.recycle();
            	backgroundBitmap = null;
            }
        	setHasBackground(false);
        }
        if(backgroundArrayTimer!=null){
        	backgroundArrayTimer.cancel();
        	backgroundArrayTimer = null;
        }
        
        // Requests a garbage collection after the dot and XML queues have been dropped.
        System.gc();
	}
    
	private byte[] operatePaper(int inputValue, OperatePrinterType operateType)
	{
	    // Paper frame: byte 3 is 0x00 for operateIntoPaper and 0x01 for operateBackPaper, byte 4
	    // is 0x01, byte 5 the amount, then the checksum.
	    byte[] sendDataByte = new byte[7];
        sendDataByte[0] = 0x66;
        sendDataByte[1] = 0x07;
        sendDataByte[2] = (byte)0xA2;
        if(operateType == OperatePrinterType.operateIntoPaper)
        {
            sendDataByte[3] = 0x00;
        }
        else
        {
            sendDataByte[3] = 0x01;
        }
        sendDataByte[4] = 0x01;
        // Only the low 8 bits of the amount are sent, e.g. 300 becomes 300 & 0xFF = 44.
        sendDataByte[5] = (byte) (inputValue & 0xFF);
        sendDataByte[6] = getCheckNum(sendDataByte);
		return sendDataByte;
	}
	
	private byte[] operateDarkness(int getTemperature)
	{
		// Values outside 1 to 20 fall back to 10, e.g. 0 or 25 both send 10.
		if(getTemperature<1 || getTemperature> 20){
			getTemperature = 10;
		}
	    byte[] sendDataByte = new byte[5];
        sendDataByte[0] = 0x66;
        sendDataByte[1] = 0x05;
        sendDataByte[2] = (byte)0xA5;
        sendDataByte[3] = (byte) (getTemperature & 0xFF);
        sendDataByte[4] = getCheckNum(sendDataByte);
		return sendDataByte;
	}
	private byte[] operateCuttingPaper(OperatePrinterType operateType)
	{
		// Cutter frame: byte 4 is 0x00 for tear, 0x01 for manual cutting and 0x02 for any other
		// type, auto cutting included.
		byte[] sendDataByte = new byte[6];
	    sendDataByte[0] = 0x66;
		sendDataByte[1] = 0x06;
		sendDataByte[2] = (byte)0xE5;
		sendDataByte[3] = 0x01;
		if(operateType == OperatePrinterType.operateTearPaper)
		{
			sendDataByte[4] = 0x00;
		}
		else if(operateType == OperatePrinterType.operateManualCuttingPaper){
			sendDataByte[4] = 0x01;
		}else{
			sendDataByte[4] = 0x02;
		}
		
		sendDataByte[5] = getCheckNum(sendDataByte);
		return sendDataByte;
	}
	
	private byte[] operateShakeHand()
	{
	    // The checksum is written as a constant here; getCheckNum gives the same value: 0x66 +
	    // 0x05 + 0xA0 = 267, low byte 11, 256 - 11 = 245 = 0xF5.
	    byte[] sendDataByte = new byte[5];
        sendDataByte[0] = 0x66;
        sendDataByte[1] = 0x05;
        sendDataByte[2] = (byte)0xA0;
        sendDataByte[3] = 0x00; //参数总数目为0
        sendDataByte[4] = (byte)0xF5;
        return sendDataByte;
	}
	private byte[] operateCheck()
	{
	    // Likewise 0x66 + 0x05 + 0xA1 = 268, low byte 12, 256 - 12 = 244 = 0xF4.
	    byte[] sendDataByte = new byte[5];
        sendDataByte[0] = 0x66;
        sendDataByte[1] = 0x05;
        sendDataByte[2] = (byte)0xA1;
        sendDataByte[3] = 0x00; //参数总数目为0
        sendDataByte[4] = (byte)0xF4;
        return sendDataByte;
	}
	private byte[] operatePrinterName()
    {
        // 0x66 + 0x05 + 0xB5 = 288, low byte 32, 256 - 32 = 224 = 0xE0.
        byte[] sendDataByte = new byte[5];
        sendDataByte[0] = 0x66;
        sendDataByte[1] = 0x05;
        sendDataByte[2] = (byte)0xB5;
        sendDataByte[3] = 0x00; //参数总数目为0
        sendDataByte[4] = (byte)0xE0;
        return sendDataByte;
    }
	
    
    private synchronized byte[] sendMessage(byte[] sendByte)
	{
        // Sends one frame and returns the reply, or null after posting a code: OperateError for a
        // null frame, Connect_Error without a connection, Socket_Error for a missing or
        // under-4-byte reply. All senders lock the helper, so their exchanges on the connection
        // happen one at a time.
        byte[] _callbackByte = null;
	    try
        {
            if(sendByte == null)
            {
            	myhandler.sendEmptyMessage(OperateError);
                return _callbackByte;
            }
            if(connection == null)
            {
            	myhandler.sendEmptyMessage(Connect_Error);
            	return _callbackByte;
            }
            
            byte[] tempSendByte = null;//防止太长，只打印32的
            if(sendByte.length > 32)
            {
                tempSendByte = new byte[32];
                System.arraycopy(sendByte, 0, tempSendByte, 0, 32);
            }
            else
            {
                tempSendByte = new byte[sendByte.length];
                System.arraycopy(sendByte, 0, tempSendByte, 0, sendByte.length);
            }
            ixvodorPrinterByteHelper.printHexString(tempSendByte);
            
            // Serial connections use the serial send call, every other connection type the byte
            // send call.
            if(connection.getOperateType() == ixvodorPrinterConnectionHelper.ixvodorPrinterOperateType.serialport)
            {
            	_callbackByte = connection.SendSerialData(sendByte);
            }
            else
            {
            	_callbackByte = connection.SendByteData(sendByte);
            }
            ixvodorPrinterByteHelper.printHexString(_callbackByte);
            
            int reError = 0;
            // The exemption is chosen by byte 2, the command byte of the 0x66 frames; handshake
            // and check replies of any length, null included, are returned without an error code
            // and judged by the caller.
            if(sendByte[2] == (byte)0xA1 || sendByte[2] == (byte)0xA0)
            {
            	//握手及检测指令特殊化
            }
            else
            {
                if(_callbackByte == null || _callbackByte.length < 4)
                {
                    reError = Socket_Error;
                }
            }

            
            if(reError != 0)
            {
            	myhandler.sendEmptyMessage(reError);
                _callbackByte = null;
            }
        }
        catch (Exception ee)
        {
            System.out.println("异步返回打印消息异常，原因：" + ee.getMessage());
        }
	    
	    return _callbackByte;
	}

    private synchronized byte[] sendMessage(byte[] sendByte,int recLen)
    {
        // Variant with a known reply length: recLen is passed only to non-serial sends, and any
        // reply shorter than recLen, with no command exemption, posts Socket_Error and returns
        // null; the XML print loop uses 13 for its status frame and 10 for its data frame.
        byte[] _callbackByte = null;
        try
        {
            if(sendByte == null)
            {
                myhandler.sendEmptyMessage(OperateError);
                return _callbackByte;
            }
            if(connection == null)
            {
                myhandler.sendEmptyMessage(Connect_Error);
                return _callbackByte;
            }
            
            byte[] tempSendByte = null;//防止太长，只打印32的
            if(sendByte.length > 32)
            {
                tempSendByte = new byte[32];
                System.arraycopy(sendByte, 0, tempSendByte, 0, 32);
            }
            else
            {
                tempSendByte = new byte[sendByte.length];
                System.arraycopy(sendByte, 0, tempSendByte, 0, sendByte.length);
            }
            ixvodorPrinterByteHelper.printHexString(tempSendByte);
            
            if(connection.getOperateType() == ixvodorPrinterConnectionHelper.ixvodorPrinterOperateType.serialport)
            {
                _callbackByte = connection.SendSerialData(sendByte);
            }
            else
            {
                _callbackByte = connection.SendByteData(sendByte,recLen);
            }
            ixvodorPrinterByteHelper.printHexString(_callbackByte);
            
            int reError = 0;
            if(_callbackByte == null || _callbackByte.length < recLen)
            {
                reError = Socket_Error;
            }
            
            if(reError != 0)
            {
                myhandler.sendEmptyMessage(reError);
                _callbackByte = null;
            }
        }
        catch (Exception ee)
        {
            System.out.println("异步返回打印消息异常，原因：" + ee.getMessage());
        }
        
        return _callbackByte;
    }
   
    
    private synchronized void sendMessagePro(byte[] sendByte)
    {
        // Sends without reading a reply, so failures show only as OperateError, Connect_Error or a
        // log line.
        try
        {
            if(sendByte == null)
            {
                myhandler.sendEmptyMessage(OperateError);
                return;
            }
            if(connection == null)
            {
                myhandler.sendEmptyMessage(Connect_Error);
                return;
            }
            
            byte[] tempSendByte = null;//防止太长，只打印32的
            if(sendByte.length > 32)
            {
                tempSendByte = new byte[32];
                System.arraycopy(sendByte, 0, tempSendByte, 0, 32);
            }
            else
            {
                tempSendByte = new byte[sendByte.length];
                System.arraycopy(sendByte, 0, tempSendByte, 0, sendByte.length);
            }
            ixvodorPrinterByteHelper.printHexString(tempSendByte);
            
            if(connection.getOperateType() == ixvodorPrinterConnectionHelper.ixvodorPrinterOperateType.serialport)
            {
                connection.SendSerialDataPro(sendByte);
            }
            else
            {
                connection.SendByteDataPro(sendByte);
            }            
        }
        catch (Exception ee)
        {
            System.out.println("发送打印消息异常，原因：" + ee.getMessage());
        }
    }
    
	
	private byte getCheckNum(byte[] getByteNum)
	{
	    // Makes all bytes of the frame, checksum included, sum to a multiple of 256: each byte
	    // goes through its hex string and Integer.parseInt(..., 16), is added, and the sum keeps
	    // only its low 8 bits.
	    int currTotalNum = 0;
	    int temp;

        // The last slot is skipped because the checksum goes there; callers fill it only after
        // this returns.
        for(int i = 0; i < getByteNum.length - 1; i++)
        {
        	temp = Integer.parseInt(ixvodorPrinterByteHelper.Bytes2HexString(new byte[]{getByteNum[i]}),16);
            currTotalNum = currTotalNum + temp;
            currTotalNum = currTotalNum & 0xff;
        }
        
        // Subtraction binds before &, so this is (256 - sum) & 0xFF; a sum of 0 gives 0 rather
        // than 256.
        int tempHex = (256 - currTotalNum & 0xff);
        
    	return ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(tempHex))[0];
	}
	
	private String showAsyncProcess()
	{
		// Both the current and the total figure are multiplied by the copies; e.g. label 2 of 5 at
		// 3 copies shows [6/15].
		return (isChinese()
                ? "操作打印机[" + (getCurrPrintNum() * getPrintCounts()) + "/" + (getPrintListCount() * getPrintCounts()) + "]..."
                : "Operation of the printer[" + (getCurrPrintNum() * getPrintCounts())+ "/" + (getPrintListCount() * getPrintCounts()) + "]...");
	}
	
	/**
	 * 将已打印标签的文本内容写入日志表格
	 */
	private void doWriteLogs()
	{
		try
		{
			// Appends one row per printed label to the day's log file, one column per block, in a
			// sheet named after the label name. The index list is copied and cleared first, so a
			// second call for the same job writes nothing.
			ArrayList<String> tempListPrintNum = null;
			if(getListPrintNum() != null && getListPrintNum().size() > 0)
			{
				tempListPrintNum = (ArrayList<String>) getListPrintNum().clone();
				getListPrintNum().clear();
			}
			
			if(tempListPrintNum == null || tempListPrintNum.size() <= 0)
			{
				return;
			}
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
			Date date = new Date();
			// One file per day, named log_ followed by the yyyyMMdd form of the current date.
			String storageFileName = "log_" + sdf.format(date);
			
			File rootDir = null;
			// External storage is used when its state is "mounted", the system root directory
			// otherwise.
			if(Environment.getExternalStorageState().equals("mounted"))
			{
				rootDir = Environment.getExternalStorageDirectory();
			}
			else
			{
				rootDir = Environment.getRootDirectory();
			}
			File dir = new File(rootDir.getAbsolutePath() + "/wewinprinter2015/logs");
			if(!dir.exists())
			{
				dir.mkdirs();
			}
			
			String filePath = dir.getPath() + "/" + storageFileName + ".xls";
			String sheetName = getLabelName();
			// A new file is created with one sheet named after the label name, or Sheet1 when that
			// is empty; sheetName keeps that value for the lookup below.
			if(!new File(filePath).exists())
			{
				if(sheetName.length() == 0)
				{
					sheetName = "Sheet1";
				}
				ixvodorPrinterJXLExcelHelper.createExcel(filePath, new String[][]{{sheetName, "0"}}, null);
			}
			
			WritableWorkbook wwb = null;
			WritableSheet ws = null;
			int getRowTotal = 0;
			// The file is first opened for reading to learn its sheets and row counts.
			Workbook rwb = Workbook.getWorkbook(new File(filePath));
			if(rwb != null)
			{
				String[] sheetNameList = null;
				int sheetCount = rwb.getNumberOfSheets();
				if(sheetCount > 0)
				{
					sheetNameList = rwb.getSheetNames();
				}
				int sheetNum = sheetNameList != null ? sheetNameList.length : 0;
				// For an existing file and an empty label name, a name one past the sheet count is
				// used; e.g. with 2 sheets it is "Sheet3", which matches only a sheet already
				// named so, otherwise a new sheet is added at index 2.
				if(sheetName.length() == 0)
				{
					sheetName = "Sheet" + (sheetNum + 1);
				}
				for(int x = 0; x < sheetNameList.length; x++)
				{
					if(sheetName.equals(sheetNameList[x]))
					{
						sheetNum = x;
						break;
					}
				}
				// When the name was found, rows continue after the sheet's last row; e.g. a sheet
				// with 7 rows gets the first new label in row index 7.
				if(sheetNum < sheetNameList.length && sheetCount > 0)
				{
					Sheet sheet = rwb.getSheet(sheetNum);
					getRowTotal = sheet.getRows() > 0 ? sheet.getRows() : 0;
				}
				
				// A jxl workbook read from a file cannot be edited, so a writable copy over the
				// same file is made from it before the read workbook is closed.
				wwb = Workbook.createWorkbook(new File(filePath), rwb);
				// An index at or past the sheet count means no sheet had the name, so one is
				// created at that index.
				if(sheetNum >= rwb.getNumberOfSheets())
				{
					ws = wwb.createSheet(sheetName, sheetNum);
				}
				else
				{
					ws = wwb.getSheet(sheetNum);
				}
				rwb.close();
			}
			
			// Each entry is a label index; the row counter advances after each entry, also after a
			// caught exception, but not for a null label or block list, whose continue skips it,
			// and an index past the list ends the loop.
			for(String _tempInt : tempListPrintNum)
			{
				try
				{
					int tempInt = Integer.parseInt(_tempInt);
					if(getLabelParamList().size() < tempInt + 1)
					{
						break;
					}
					
					ixvodorPrinterLabelParamHelper labelParam = getLabelParamList().get(tempInt);
					if(labelParam == null)
					{
						continue;
					}
					
					ArrayList<ixvodorPrinterBlockParamHelper> blockParamList = labelParam.getBlockParamList();
					if(blockParamList == null)
					{
						continue;
					}
					
					for(int i = 0; i < blockParamList.size(); i++)
					{
						ixvodorPrinterBlockParamHelper blockParam = blockParamList.get(i);
						if(blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text)
						{
							String printText = "";
							// Lines are concatenated with no separator; the column is the block's
							// position in the list, so image blocks leave their columns empty.
							for(String tempText : blockParam.getBlockTextParamList())
							{
								printText = printText + tempText;
							}
							
							Map<ixvodorPrinterJXLExcelHelper.cellType, Object> tempMap = new HashMap<ixvodorPrinterJXLExcelHelper.cellType, Object>();
							tempMap.put(ixvodorPrinterJXLExcelHelper.cellType.label, printText);
							updateExcelForCell(ws, i, getRowTotal, tempMap);
						}
					}
				}
				catch (Exception ex)
				{
					System.out.println("写入打印记录异常，原因：" + ex.getMessage());
				}
				getRowTotal++;
			}
			
			// Nothing reaches the file until write; close then releases it.
			wwb.write();
			wwb.close();
			tempListPrintNum.clear();
			tempListPrintNum = null;
		}
		catch (Exception ex)
		{
			System.out.println("写入打印日志异常，原因：" + ex.getMessage());
		}
	}
	
	private boolean updateExcelForCell(WritableSheet ws, int colNum, int rowNum, Map<ixvodorPrinterJXLExcelHelper.cellType, Object> contentMap)
	{
		// Writes one cell by its current type: an empty cell gets a new cell for each key in
		// contentMap, and a cell already holding a label, number or date is updated only for the
		// matching key; other combinations stay as they are. Returns false when anything throws.
		boolean updateBool = true;
		try
		{
			WritableCell wc = ws.getWritableCell(colNum, rowNum);
			if(wc.getType() == CellType.EMPTY)
			{
				if(contentMap.containsKey(ixvodorPrinterJXLExcelHelper.cellType.label))
				{
					Label label = new Label(colNum, rowNum, contentMap.get(ixvodorPrinterJXLExcelHelper.cellType.label).toString());
					ws.addCell(label);
				}
				if(contentMap.containsKey(ixvodorPrinterJXLExcelHelper.cellType.number))
				{
					jxl.write.Number number = new jxl.write.Number(colNum, rowNum,
							Float.parseFloat(contentMap.get(ixvodorPrinterJXLExcelHelper.cellType.number).toString()));
					ws.addCell(number);
				}
				if(contentMap.containsKey(ixvodorPrinterJXLExcelHelper.cellType.date))
				{
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:fff", Locale.US);
					DateTime date = new DateTime(colNum, rowNum,
							sdf.parse(contentMap.get(ixvodorPrinterJXLExcelHelper.cellType.date).toString()));
					ws.addCell(date);
				}
			}
			else
			{
				if(wc.getType() == CellType.LABEL && contentMap.containsKey(ixvodorPrinterJXLExcelHelper.cellType.label))
				{
					Label label = (Label) wc;
					label.setString(contentMap.get(ixvodorPrinterJXLExcelHelper.cellType.label).toString());
				}
				if(wc.getType() == CellType.NUMBER && contentMap.containsKey(ixvodorPrinterJXLExcelHelper.cellType.number))
				{
					String numStr = contentMap.get(ixvodorPrinterJXLExcelHelper.cellType.number).toString();
					jxl.write.Number number = (jxl.write.Number) wc;
					number.setValue(Float.parseFloat(numStr));
				}
				if(wc.getType() == CellType.DATE && contentMap.containsKey(ixvodorPrinterJXLExcelHelper.cellType.date))
				{
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:fff", Locale.US);
					DateTime date = (DateTime) wc;
					date.setDate(sdf.parse(contentMap.get(ixvodorPrinterJXLExcelHelper.cellType.date).toString()));
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("更新Excel异常，原因：" + e.getMessage());
			updateBool = false;
		}
		return updateBool;
	}
	
	 /**
	  * Consumer of the dot pipeline. For each label it waits until the printer reports ready (AE
	  * reply byte 3 = 0x00) and sends background blocks if there are any. It then sends either
	  * font-area frames (AF, D1, D2, AB) or point-mode frames (AA, AB), then the AD end frame, and
	  * only then dequeues. Any null reply returns at once, and the caller's stop routine or
	  * doOperatePrinterThread then logs and resets the job.
	  */
	 private Runnable printDotArrayRunnable()
	    {
		 	Runnable currRunnable = new Runnable()
	        {
	            @Override
	            public void run()
	            {
		         	try
			        {
		         		int checkNums = 0;
		         		
		                // Without a connection helper the job returns with no message; with one,
		                // it waits up to 10 checks of 100 ms for isConnected before posting
		                // Check_Connect_Error.
		                if(connection == null)
		                {
		                    System.out.println("尚未建立连接！");
		                    return;
		                }
		                
		            	//等待连接建立
		                while(connection.isConnected() == false)
		                {
		                	if(checkNums >= 10)
		                	{
		                		myhandler.sendEmptyMessage(Check_Connect_Error);
		                		return;
		                	}
		                	
		                	checkNums ++;
		                	
		                	try{Thread.sleep(100);}catch (Exception ex){}
		                }
		             
		             //等待队列填充
		                Date waitDotArrayTimeStart = new Date();
		                long longWaitDotArrayTimeStart = waitDotArrayTimeStart.getTime();
		                // Waits at most about a second for the producer's start flag; when no
		                // count was preset and the label thread takes longer, printListCount is
		                // still 0 below and the job reports No_Printing_Content.
		                while(!dotArrayThreadClass.isStartDotArrayThread())
		                {
		                    Date waitDotArrayTimeEnd = new Date();
		                    long longWaitDotArrayTimeEnd = waitDotArrayTimeEnd.getTime();
		                    if(longWaitDotArrayTimeEnd - longWaitDotArrayTimeStart > 1000)
		                    {
		                        //等待1秒
		                        break;
		                    }
		                    try{Thread.sleep(100);}catch (Exception ex){}
		                }
		                
		                // Returning here leaves isPrinting false.
		                if(getPrintListCount() == 0)
		                {
		                    myhandler.sendEmptyMessage(No_Printing_Content);
		                    return;
		                }
		             
		             setPrinting(true);
		                            
		             // Printers whose name starts with "p1200" skip the status check, the
		             // handshake and the label and paper checks below and go straight to the gap
		             // frame.
		             byte[] rebyte = null;
		             //P1200直接打印
                        if (!getPrinterName().toLowerCase(Locale.US).startsWith("p1200"))
                        {
                        	//指令前的检测
    		            	rebyte = doOperatePrinter(OperatePrinterType.operateCheck, 0);
    		            	// Only a reply of at least 4 bytes with 0xA1 at byte 2 is examined;
    		            	// any other reply, null included, passes the check.
    		            	if(rebyte != null && rebyte.length >= 4 && rebyte[2]== (byte)0xA1)
    		            	{
    		            		byte tempByte = rebyte[3];
    		            		if(tempByte != 0)
    		            		{
    		            			int reError = 0;
    		            			// Byte 3 is read with a separate code table for "p30"
    		            			// printers; an unlisted code posts Socket_Error in both
    		            			// tables, and any nonzero code ends the job.
    		            			if(getPrinterName().toLowerCase(Locale.US).startsWith("p30"))
    		            			{
    		            				switch (tempByte)
        		                        {
            		                        case 0x01:
            		                            reError = Label_Input_Error;
            		                            break;
                                            case 0x02:
                                                reError = MemoryCard_Error;
                                                break;
                                            case 0x03:
                                                reError = Label_Over_Error;
                                                break;
            		                        case 0x04:
            		                        	reError = Label_Fake_Error;
            		                        	break;
            		                        case 0x05:
            		                        	reError = Label_Unlock_Error;
            		                        	break;
            		                        case 0x06:
            		                        	reError = Switch_Not_In_Place_Error;
            		                        	break;
            		                        case 0x07:
            		                        	reError = Chip_Wrong_Error;
            		                        	break;
            		                        default:
            		                            reError = Socket_Error;
            		                            break;
                                        }
    		            			}
    		            			else
    		            			{
    		            				switch (tempByte)
            		                    {
            		                        case 0x01:
            		                            reError = Switch_Not_In_Place_Error;
            		                            break;
                                            case 0x02:
                                                reError = EEPRom_Failed_Error;
                                                break;
            		                        case 0x03:
            		                        	reError = Ribbon_Lost_Error;
            		                        	break;
            		                        case 0x04:
            		                        	reError = Ribbon_Over_Error;
            		                        	break;
            		                        case 0x05:
            		                        	reError = Label_Lost_Error;
            		                        	break;
            		                        case 0x08:
            		                        	reError = Ribbon_Fake_Error;
            		                        	break;
            		                        default:
            		                            reError = Socket_Error;
            		                            break;
                                        }
    		            			}
    		            			
    		            			myhandler.sendEmptyMessage(reError);
        		                    return;
    		            		}
    		            		else
    		            		{
    		            			//尝试获取标签型号
    	        		            rebyte = doOperatePrinter(OperatePrinterType.operateShakeHand,0);
    	        		            // The handshake reply is used only at exactly 26 bytes; byte 5
    	        		            // is the length of the name that starts at byte 6, and 0xFF
    	        		            // there skips both label checks.
    	        		            if(rebyte != null && rebyte.length == 26)
    	        		            {
    	        		            	if(rebyte[5] != (byte)0xFF)
    	        		            	{
    	        		            		byte[] tempByteArray = new byte[(int)(rebyte[5]&0xFF)];
    		        		            	
    		        		            	for(int x = 0;x<tempByteArray.length;x++){
    		        		            		tempByteArray[x] = rebyte[6+x];
    		        		            	}    		        		            		
    		        		            	
    		        		            	String hexString = ixvodorPrinterByteHelper.Bytes2HexString(tempByteArray);
    		        		            	// The printer's name is lowercased with spaces removed
    		        		            	// and must contain the job's lowercased label name; an
    		        		            	// empty label name is contained in any string and
    		        		            	// passes.
    		        		            	String printerLabelName = ixvodorPrinterByteHelper.decode(hexString).toLowerCase(Locale.US).replace(" ", "");
    		        		            	String modelName = getLabelName().toLowerCase(Locale.US);
    		        		            	// For "p30" printers reporting a name starting with
    		        		            	// "vd", only the part of the label name before the
    		        		            	// first '-' is compared; e.g. "ABC-40" is compared as
    		        		            	// "abc".
    		        		            	if(getPrinterName().toLowerCase(Locale.US).startsWith("p30") && printerLabelName.startsWith("vd"))
                                                {
                                                    //型号名称只取到-前面
                                                    modelName = modelName.indexOf("-") >= 0
                                                            ? modelName.substring(0, modelName.indexOf("-"))
                                                            : modelName;
                                                }
    		        		            	if(printerLabelName.indexOf(modelName) < 0)
    		        		            	{
    		        		            		myhandler.sendEmptyMessage(Label_Template_Error);
    		                                    return;
    		        		            	}
    		        		            	
    		        		            	// Bytes 20 and 21 form a 16-bit value with byte 20 as
    		        		            	// the low byte; e.g. 0x10 and 0x01 give 0x0110 = 272,
    		        		            	// and 0 ends the job with Label_Over_Error.
    		        		            	int paperCount = (rebyte[20] & 0xFF) | (rebyte[21] << 8 & 0xFF00);
    		        		            	if(paperCount == 0)
    		        		            	{
    		        		            		myhandler.sendEmptyMessage(Label_Over_Error);
    		                                    return;
    		        		            	}
    	        		            	}
    	        		            }
    		            		}
    		            	}
    		            	
    		            	if(rebyte != null)
    		            	{
    		            		rebyte = null;
    		            	}
                            
                        }
		            	
		             // With a set gap, one 8-byte A7 frame is sent before the first label,
		             // carrying the label height (width at directions 1 and 3) and the gap already
		             // multiplied by 8.
		             if (getDdfGap() >= 0)
                        {
                            byte[] sendDDFGapByte = new byte[8];
                            sendDDFGapByte[0] = (byte)0x66;
                            sendDDFGapByte[1] = (byte)0x08;
                            sendDDFGapByte[2] = (byte)0xA7;
                            int tempByteNum = 3;
                            
                            int ByteArrayModelHeight = 0;
                            if (getPrintDirect() == 0
                            		|| getPrintDirect() == 2)
                            {
                                ByteArrayModelHeight = getLabelHeight();
                            }
                            else
                            {
                                ByteArrayModelHeight = getLabelWidth();
                            }
                            byte[] tempModelHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(
                            		ixvodorPrinterByteHelper.Integer2HexString(ByteArrayModelHeight));
                            // A value up to 255 is sent as its single byte followed by 0x00, a
                            // larger one as the helper's two bytes in index order 1 then 0; the
                            // AD, AA and AB frames below use the same layout.
                            if (ByteArrayModelHeight > 255)
                            {
                                sendDDFGapByte[tempByteNum++] = tempModelHeightByteArray[1];
                                sendDDFGapByte[tempByteNum++] = tempModelHeightByteArray[0];
                            }
                            else
                            {
                                sendDDFGapByte[tempByteNum++] = tempModelHeightByteArray[0];
                                sendDDFGapByte[tempByteNum++] = 0x00;
                            }
                            
                            byte[] tempDDFGapHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(
                            		ixvodorPrinterByteHelper.Integer2HexString(getDdfGap()));
                            if (getDdfGap() > 255)
                            {
                                sendDDFGapByte[tempByteNum++] = tempDDFGapHeightByteArray[1];
                                sendDDFGapByte[tempByteNum++] = tempDDFGapHeightByteArray[0];
                            }
                            else
                            {
                                sendDDFGapByte[tempByteNum++] = tempDDFGapHeightByteArray[0];
                                sendDDFGapByte[tempByteNum++] = 0x00;
                            }
                            
                            sendDDFGapByte[tempByteNum] = getCheckNum(sendDDFGapByte);
                            
                            rebyte = sendMessage(sendDDFGapByte);
                            if (rebyte == null)
                            {
                                return;
                            }
                            rebyte = null;
                        } 
		                
		             // xx is the zero-based label index, used for labelParamList and, through
		             // currPrintNum, for the log.
		             for(int xx = 0; xx < getPrintListCount(); xx++)
		             {
		            	 setCurrPrintNum(xx + 1);
		                
		            	 if(isStopPrintThread())
                            {
                                System.out.println("取消打印操作！");
                                return;
                            }
                        
                        while(isPausePrintThread())
                        {
                            try{Thread.sleep(500);} catch (Exception ex){}
                        }
                        
                        //等待换算完成
                        while(dotArrayThreadClass.getPrintWaitCount() == 0)
                        {

                            // Spins in 5 ms steps until the producer has counted at least one
                            // label, converted or failed.
                            try{Thread.sleep(5);} catch (Exception ex){}
                        }

                        //检测数据可用量
                        while (((getCurrPrintNum() - 1) % 5 == 0 &&  dotArrayThreadClass.getPrintWaitCount() < 5))
                        {
                            // At labels 1, 6, 11 and so on it waits until five labels are ready,
                            // unless fewer than five labels follow the current one; e.g. in a
                            // 12-label job label 6 waits (12 - 6 = 6) but label 11 does not (12 -
                            // 11 = 1).
                            ixvodorPrinterAsyncProgress.showMessage = isChinese()
                                                                   ? "等待生成..."
                                                                   : "Waiting to generate...";
                            if (getPrintListCount() - getCurrPrintNum() >= 5)
                            {
                                try{Thread.sleep(5);} catch (Exception ex){}
                            }
                            else
                            {
                                break;
                            }
                        }
                        
                        //发送检测状态指令
                        byte[] sendByte = new byte[4];
                        // The AE frame is built per label; the point-mode status wait below sends
                        // this same array again.
                        sendByte[0] = 0x66;
                        sendByte[1] = 0x04;
                        sendByte[2] = (byte)(0xAE & 0xFF);
                        sendByte[3] = getCheckNum(sendByte);
                        
                        boolean isGoNext = false;
                        
                        Date tempDate1 = new Date();
                        long tempDateLong1 = tempDate1.getTime();   
                        // A null reply or a timeout ends the poll, and both end the job with
                        // Printer_Busy_Error; for a null reply sendMessage has already posted its
                        // own code.
                        while(!isGoNext)
                        {
                            if(isStopPrintThread())
                            {
                                System.out.println("取消打印操作！");
                                return;
                            }
                            
                            rebyte = sendMessage(sendByte);
                            if(rebyte == null)
                            {
                                break;
                            }
                            else if(rebyte.length >= 4 && rebyte[2] == (byte)0xAE && rebyte[3] == (byte)0x00)
                            {
                                isGoNext = true;
                                break;
                            }
                            else
                            {
                                ixvodorPrinterAsyncProgress.showMessage = isChinese()
                                                                       ? "等待打印..."
                                                                       : "Waiting to print...";
                                
                                while(isPausePrintThread())
                                {
                                    try{Thread.sleep(500);}catch (Exception ex){}
                                }
                                
                                Date tempDate2 = new Date();
                                long tempDateLong2 = tempDate2.getTime();
                                int currLabelHeight = 0;
                                if(getPrintDirect() == 0 || getPrintDirect() == 2)
                                {
                                    currLabelHeight = getLabelHeight();
                                }
                                else
                                {
                                    currLabelHeight = getLabelWidth();
                                }
                                // The timeout grows with label length and copies: 300 × ((length +
                                // 400) / 8) × copies ms, at least 10 s; e.g. length 240 and one
                                // copy give 300 × 80 = 24000 ms.
                                int sleepTime = 300 * ((currLabelHeight + 400) / 8) * getPrintCounts();
                                sleepTime = sleepTime < 10000 ? 10000 : sleepTime;
                                if((tempDateLong2 - tempDateLong1) > sleepTime)
                                {
                                    //超时后判定打印机繁忙
                                    break;
                                }
                            }
                        }
                        
                        if(!isGoNext)
                        {
                        	myhandler.sendEmptyMessage(Printer_Busy_Error);
                            return;
                        }

                        ixvodorPrinterAsyncProgress.showMessage = showAsyncProcess();
                        
                        // The label's mode comes from the same AE reply: byte 4 of 0x04 or 0x03
                        // selects a 200 or 300 font area, anything else point mode.
                        CheckPrinterStoreType chkPrinterStoreType = CheckPrinterStoreType.check_StorePointArea_Empty;
                        if(rebyte != null && rebyte.length >= 6)
                        {
                        	if(rebyte[2] == (byte)0xAE)
                            {
	                            if(rebyte[4] == 0x04)//200点阵字符串
	                            {
	                                chkPrinterStoreType = CheckPrinterStoreType.check_Store200FontArea;
	                            }
	                            if(rebyte[4] == 0x03)//300点阵字符串
	                            {
	                            	chkPrinterStoreType = CheckPrinterStoreType.check_Store300FontArea;
	                            }
                            }
                        }
                        

                        // labelParamList.get(xx) and the queue head describe the same label
                        // because both advance one step for each printed or skipped label.
                        ixvodorPrinterLabelParamHelper labelParam = getLabelParamList().get(xx);
                        boolean printByFontArea = true;
                        
                        // A background forces point mode: every background block is sent first,
                        // then the label's blocks go through the point-mode section without a
                        // second status check.
                        if(hasBackground)
                        {
                            //使用区块进行输出；使用此方法，可以实现背景与内容同时打印
                        	printByFontArea = false;
                        	chkPrinterStoreType = CheckPrinterStoreType.check_StorePointArea_Empty;
                        	
                            //等待背景点阵就绪
                            while(true)
                            {
                            	// Waits with no time limit for setBackgroundArray's worker to
                            	// store the converted background.
                            	if(backgroundArray == null)
                            	{
                            		try
	                                {
	                                    Thread.sleep(100);
	                                }
	                                catch (Exception ex)
	                                {
	                                }
                            	}
                            	else
                            	{
                            		break;
                            	}
                            }

                            // Each background block is an AA position frame and an AB data frame.
                            // A rejected AB, a reply without 0xAB at byte 2 or with a nonzero byte
                            // 3, repeats the whole block through i-- up to 5 more times after a
                            // random 0 to 40 ms pause; after that the block is passed over and the
                            // budget reset for the next one.
                            int reSendTimes = 5;
                            for (int i = 0; i < backgroundArray.size(); i++)
                            {
                            	ixvodorPrinterByteArrayHelper blockParam = backgroundArray.get(i);
                                //发送点阵位置数据
                                byte[] sendByte2 = new byte[10];
                                sendByte2[0] = 0x66;
                                sendByte2[1] = 0x0A;
                                sendByte2[2] = (byte)0xAA;
                                int tempByteNum = 3;
                                
                                // AA frame: left as left / 8 rounded down in one byte, top in two
                                // bytes, width in bytes rounded up, height in two bytes; e.g. left
                                // 50 and width 100 give 6 and 13.
                                int left = blockParam.getLeft() / 8;
                                sendByte2[tempByteNum++] = (byte)(left & 0xFF);
                                
                                int currY = blockParam.getTop();
                                byte[] currYByteArray = ixvodorPrinterByteHelper.HexString2Bytes(
                                		ixvodorPrinterByteHelper.Integer2HexString(currY));
                                if (currY > 255)
                                {
                                    sendByte2[tempByteNum++] = currYByteArray[1];
                                    sendByte2[tempByteNum++] = currYByteArray[0];
                                }
                                else
                                {
                                    sendByte2[tempByteNum++] = currYByteArray[0];
                                    sendByte2[tempByteNum++] = 0x00;
                                }
                                
                                int tempTxtByteWidth = blockParam.getWidth() / 8;
                                tempTxtByteWidth += blockParam.getWidth() % 8 > 0 ? 1 : 0;//宽度按字节向上取整
                                sendByte2[tempByteNum++] = (byte)(tempTxtByteWidth & 0xFF);

                                int tempTxtByteHeght = blockParam.getHeight();
                                byte[] tempTxtByteHygtht = ixvodorPrinterByteHelper.HexString2Bytes(
                                		ixvodorPrinterByteHelper.Integer2HexString(tempTxtByteHeght));
                                if (tempTxtByteHeght > 255)
                                {
                                    sendByte2[tempByteNum++] = tempTxtByteHygtht[1];
                                    sendByte2[tempByteNum++] = tempTxtByteHygtht[0];
                                }
                                else
                                {
                                    sendByte2[tempByteNum++] = tempTxtByteHygtht[0];
                                    sendByte2[tempByteNum++] = 0x00;
                                }

                                sendByte2[tempByteNum] = getCheckNum(sendByte2);
                                
                                rebyte = sendMessage(sendByte2);
                                if (rebyte == null)
                                {
                                    return;
                                }
                                rebyte = null;

                                //发送点阵内容
                                byte[] currDotByte = blockParam.getByteArray();
                                int getDotByteLen = currDotByte.length;
                                // AB frame: 0x66, 0xAB, the total length including these 4 header
                                // bytes in two bytes, then the raw dot bytes with no checksum;
                                // e.g. 1000 data bytes give a length of 1004.
                                byte[] sendByte3 = new byte[getDotByteLen + 4];
                                sendByte3[0] = 0x66;
                                sendByte3[1] = (byte)0xAB;
                                
                                byte[] sendByteCount_Temp = ixvodorPrinterByteHelper.HexString2Bytes(
                                		ixvodorPrinterByteHelper.Integer2HexString(getDotByteLen + 4));
                                if (getDotByteLen + 4 > 255)
                                {
                                    sendByte3[2] = sendByteCount_Temp[1];
                                    sendByte3[3] = sendByteCount_Temp[0];
                                }
                                else
                                {
                                    sendByte3[2] = sendByteCount_Temp[0];
                                    sendByte3[3] = 0;
                                }
                                
                                int x = 4;
                                for (int ii = 0; ii < getDotByteLen; ii++)
                                {
                                    sendByte3[x++] = currDotByte[ii];
                                }

                                rebyte = sendMessage(sendByte3);
                                if (rebyte == null)
                                {
                                    return;
                                }
                                
                                boolean reSendAB = false;
                                byte tempByteStart = rebyte.length > 2 ? rebyte[2] : null;
                                if (tempByteStart == (byte)0xAB)
                                {
                                	byte tempByte = rebyte.length > 3 ? rebyte[3] : null;
                                    if (tempByte != 0x00)
                                    {
                                        reSendAB = true;
                                    }
                                }
                                else
                                {
                                    reSendAB = true;
                                }
                                if (reSendAB)
                                {
                                    if (reSendTimes > 0)
                                    {
                                        reSendTimes--;
                                        i--;
                                    }
                                    else
                                    {
                                        reSendTimes = 5;
                                    }
                                    
                                    try
                                    {
                                        Thread.sleep(new Random().nextInt(5) * 10);
                                    }
                                    catch (Exception ex)
                                    {
                                    }
                                }
                                else
                                {
                                    reSendTimes = 5;
                                }
                                
                                rebyte = null;
                            }
                        }
                        else if(chkPrinterStoreType != CheckPrinterStoreType.check_StorePointArea_Empty)
                        {
                            //仅有指定字号的文字时才使用字体区模式
                            for(ixvodorPrinterBlockParamHelper blockParam : labelParam.getBlockParamList())
                            {
                               	// Font-area mode is kept only when every block is text in one of
                               	// the 14 sizes below; one image block or one text size outside the
                               	// table switches this label to point mode without anything being
                               	// sent yet.
                               	if(blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.imgae)
                               	{
                               		printByFontArea = false;
                               		break;
                               	}
                                
                               	if(blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text)
                               	{
                               		// Sizes are compared with exact float equality, so a size must
                               		// be exactly one of these constants to map to its index 0x00
                               		// to 0x0D.
                               		float currTextSize = blockParam.getPaintTextSize();
                                    
                                    byte currTextSizeByte = 0x00;
                                    if(currTextSize == 21.1260f)
                                    {
                                        currTextSizeByte = 0x00;
                                    }
                                    if(currTextSize == 25.3944f)
                                    {
                                        currTextSizeByte = 0x01;
                                    }
                                    if(currTextSize == 29.6268f)
                                    {
                                        currTextSizeByte = 0x02;
                                    }
                                    if(currTextSize == 33.8592f)
                                    {
                                        currTextSizeByte = 0x03;
                                    }
                                    if(currTextSize == 39.5024f)
                                    {
                                        currTextSizeByte = 0x04;
                                    }
                                    if(currTextSize == 42.3240f)
                                    {
                                        currTextSizeByte = 0x05;
                                    }
                                    if(currTextSize == 50.7888f)
                                    {
                                        currTextSizeByte = 0x06;
                                    }
                                    if(currTextSize == 62.0752f)
                                    {
                                        currTextSizeByte = 0x07;
                                    }
                                    if(currTextSize == 67.7184f)
                                    {
                                        currTextSizeByte = 0x08;
                                    }
                                    if(currTextSize == 73.3616f)
                                    {
                                        currTextSizeByte = 0x09;
                                    }
                                    if(currTextSize == 101.5776f)
                                    {
                                        currTextSizeByte = 0x0A;
                                    }
                                    if(currTextSize == 118.5072f)
                                    {
                                        currTextSizeByte = 0x0B;
                                    }
                                    if(currTextSize == 135.4368f)
                                    {
                                        currTextSizeByte = 0x0C;
                                    }
                                    if(currTextSize == 203.1552f)
                                    {
                                        currTextSizeByte = 0x0D;
                                    }
                                    // 0x00 is also the value for no match, so the first size is
                                    // told apart by comparing it again.
                                    if(currTextSizeByte == 0x00 && currTextSize != 21.1260f)
                                    {
                                        printByFontArea = false;
                                        break;
                                    }
                               	}
                            }
                             
                            if(!printByFontArea)
                            {
                            	chkPrinterStoreType = CheckPrinterStoreType.check_StorePointArea_Empty;
                            }
                        }
                        else
                        {
                        	// A store reply that is neither font-area type goes straight to point
                        	// mode.
                        	printByFontArea = false;
                        }
                        
                        // printDTNum records a 300 font-area printer, so a later fall back to
                        // point mode rebuilds the dots with the 300 scale.
                        int printDTNum = 200;
                        if(printByFontArea && chkPrinterStoreType == CheckPrinterStoreType.check_Store300FontArea)
                        {
                        	printDTNum = 300;
                        }
                        
                        //字体区模式
                        if (chkPrinterStoreType == CheckPrinterStoreType.check_Store200FontArea
                        		|| chkPrinterStoreType == CheckPrinterStoreType.check_Store300FontArea)
                        {
                            // The 5-byte AF frame with parameter 0x01 is repeated until reply byte
                            // 3 is 0x00, with the same timeout formula and Printer_Busy_Error as
                            // the status poll.
                            byte[] sendAFByte = new byte[5];
                            sendAFByte[0] = 0x66;
                            sendAFByte[1] = 0x05;
                            sendAFByte[2] = (byte)0xAF;
                            sendAFByte[3] = 0x01;
                            sendAFByte[4] = getCheckNum(sendAFByte);
                            
                            isGoNext = false;
                            Date tempDate3 = new Date();
                            long tempDateLong3 = tempDate3.getTime();
                            while (!isGoNext)
                            {
                                if(isStopPrintThread())
                                {
                                    System.out.println("取消打印操作！");
                                    return;
                                }
                                
                                rebyte = sendMessage(sendAFByte);
                                
                                if (rebyte == null)
                                {
                                    break;
                                }
                                else if (rebyte.length >= 4 && rebyte[2] == (byte)0xAF && rebyte[3] == 0x00)
                                {
                                    isGoNext = true;
                                    break;
                                }
                                
                                ixvodorPrinterAsyncProgress.showMessage = isChinese() ? "等待打印..." : "Waiting to print...";
                                        
                                while(isPausePrintThread())
                                {
                                    try{Thread.sleep(500);}catch (Exception ex){}
                                }
                                
                                Date tempDate2 = new Date();
                                long tempDateLong2 = tempDate2.getTime();
                                int currLabelHeight = 0;
                                if(getPrintDirect() == 0 || getPrintDirect() == 2)
                                {
                                    currLabelHeight = getLabelHeight();
                                }
                                else
                                {
                                    currLabelHeight = getLabelWidth();
                                }
                                int sleepTime = 300 * ((currLabelHeight + 400) / 8) * getPrintCounts();
                                sleepTime = sleepTime < 10000 ? 10000 : sleepTime;
                                if((tempDateLong2 - tempDateLong3) > sleepTime)
                                {
                                    //超时后判定打印机繁忙
                                    break;
                                }
                            }
                            
                            if(!isGoNext)
                            {
                            	myhandler.sendEmptyMessage(Printer_Busy_Error);
                                return;
                            }
                            
                            ixvodorPrinterAsyncProgress.showMessage = showAsyncProcess();
                            
                            // An empty queue ends the job; a null or empty head switches the label
                            // to point mode, where the head is rebuilt.
                            if(dotArrayThreadClass != null && dotArrayThreadClass.getCurrDotByteArrayList().size()>0)
                            {
                                ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = dotArrayThreadClass.getCurrDotByteArrayList().get(0);
                                if(blockParamList != null && blockParamList.size() > 0)
                                {
                                	// Dot entry i is paired with label block i, and the loop stops
                                	// at the shorter list.
                                	for (int i = 0; i < blockParamList.size()
                                			&& labelParam.getBlockParamList().size() > i; i++)
                                	{
                                        //发送点阵位置定位数据
                                		ixvodorPrinterByteArrayHelper blockParam = blockParamList.get(i);
                                		
                                        // D1 frame: x and y in two bytes each, then 0x01 and the
                                        // checksum; unlike the AA frame, a value up to 255 is sent
                                        // as 0x00 followed by its byte, and a larger one as the
                                        // helper's bytes in index order 0 then 1.
                                        byte[] sendD1Byte = new byte[9];
                                        sendD1Byte[0] = 0x66;
                                        sendD1Byte[1] = 0x09;
                                        sendD1Byte[2] = (byte)0xD1;
                                        int tempD1ByteNum = 3;
                                        
                                        int currX = blockParam.getLeft();
                                        byte[] currXByteArray = ixvodorPrinterByteHelper.HexString2Bytes(
                                        		ixvodorPrinterByteHelper.Integer2HexString(currX));
                                        if (currX > 255)
                                        {
                                            sendD1Byte[tempD1ByteNum++] = currXByteArray[0];
                                            sendD1Byte[tempD1ByteNum++] = currXByteArray[1];
                                        }
                                        else
                                        {
                                            sendD1Byte[tempD1ByteNum++] = 0;
                                            sendD1Byte[tempD1ByteNum++] = currXByteArray[0];
                                        }
                                        
                                        int currY = blockParam.getTop();
                                        byte[] currYByteArray = ixvodorPrinterByteHelper.HexString2Bytes(
                                        		ixvodorPrinterByteHelper.Integer2HexString(currY));
                                        if (currY > 255)
                                        {
                                            sendD1Byte[tempD1ByteNum++] = currYByteArray[0];
                                            sendD1Byte[tempD1ByteNum++] = currYByteArray[1];
                                        }
                                        else
                                        {
                                            sendD1Byte[tempD1ByteNum++] = 0;
                                            sendD1Byte[tempD1ByteNum++] = currYByteArray[0];
                                        }
                                        
                                        sendD1Byte[tempD1ByteNum++] = 0x01;
                                        sendD1Byte[tempD1ByteNum] = getCheckNum(sendD1Byte);
                                        
                                        rebyte = sendMessage(sendD1Byte);
                                        if(rebyte == null)
                                        {
                                            return;
                                        }
                                        rebyte = null;

                                        //发送点阵位置属性数据
                                        byte[] sendD2Byte = new byte[7];
                                        sendD2Byte[0] = 0x66;
                                        sendD2Byte[1] = 0x07;
                                        sendD2Byte[2] = (byte)0xD2;
                                        
                                        byte currTextSizeByte = 0x00;
                                        // D2 frame: the size index from the table above, the font
                                        // type and the quarter-turn code, then the checksum.
                                        float currTextSize = labelParam.getBlockParamList().get(i).getPaintTextSize();
                                        
                                        if(currTextSize == 21.1260f)
                                        {
                                            currTextSizeByte = 0x00;
                                        }
                                        if(currTextSize == 25.3944f)
                                        {
                                            currTextSizeByte = 0x01;
                                        }
                                        if(currTextSize == 29.6268f)
                                        {
                                            currTextSizeByte = 0x02;
                                        }
                                        if(currTextSize == 33.8592f)
                                        {
                                            currTextSizeByte = 0x03;
                                        }
                                        if(currTextSize == 39.5024f)
                                        {
                                            currTextSizeByte = 0x04;
                                        }
                                        if(currTextSize == 42.3240f)
                                        {
                                            currTextSizeByte = 0x05;
                                        }
                                        if(currTextSize == 50.7888f)
                                        {
                                            currTextSizeByte = 0x06;
                                        }
                                        
                                        if(currTextSize == 62.0752f)
                                        {
                                            currTextSizeByte = 0x07;
                                        }
                                        if(currTextSize == 67.7184f)
                                        {
                                            currTextSizeByte = 0x08;
                                        }
                                        if(currTextSize == 73.3616f)
                                        {
                                            currTextSizeByte = 0x09;
                                        }
                                        if(currTextSize == 101.5776f)
                                        {
                                            currTextSizeByte = 0x0A;
                                        }
                                        if(currTextSize == 118.5072f)
                                        {
                                            currTextSizeByte = 0x0B;
                                        }
                                        if(currTextSize == 135.4368f)
                                        {
                                            currTextSizeByte = 0x0C;
                                        }
                                        if(currTextSize == 203.1552f)
                                        {
                                            currTextSizeByte = 0x0D;
                                        }
                                        
                                        sendD2Byte[3] = currTextSizeByte; //字号
                                        
                                        byte currFontTypeByte = 0x01;
                                        // Font type is 0x00 when the block's font path contains
                                        // "songti", 0x01 otherwise.
                                        if(labelParam.getBlockParamList().get(i).getPaintFontPath().indexOf("songti") >= 0)
                                        {
                                            currFontTypeByte = 0x00;
                                        }
                                        sendD2Byte[4] = currFontTypeByte; //字体
                                        
                                        byte currRotationByte = 0x00;
                                        
                                        // Quarter-turn code from the rounded block rotation plus
                                        // 90 per direction step, modulo 360: 90, 180 and 270 give
                                        // 1, 2 and 3, anything else 0; e.g. rotation 270 at
                                        // direction 1 gives 360 % 360 = 0.
                                        int currRotation = (int) (Math.round(labelParam.getBlockParamList().get(i).getRotation()) + 90 * getPrintDirect()) % 360;
                                        if(currRotation == 90)
                                        {
                                            currRotationByte = 0x01;
                                        }
                                        if(currRotation == 180)
                                        {
                                            currRotationByte = 0x02;
                                        }
                                        if(currRotation == 270)
                                        {
                                            currRotationByte = 0x03;
                                        }
                                        
                                        sendD2Byte[5] = currRotationByte; //旋转
                                        
                                        sendD2Byte[6] = getCheckNum(sendD2Byte);
                                        
                                        rebyte = sendMessage(sendD2Byte);
                                        if(rebyte == null)
                                        {
                                            return;
                                        }
                                        rebyte = null;

                                        //发送点阵数据
                                        byte[] currDotByte = blockParam.getByteArray();
                                        int getDotByteLen = currDotByte.length;
                                        byte[] sendABByte = new byte[getDotByteLen + 4];
                                        sendABByte[0] = 0x66;
                                        sendABByte[1] = (byte)0xAB;
                                        
                                        byte[] sendByteCount_Temp2 = ixvodorPrinterByteHelper.HexString2Bytes(
                                        		ixvodorPrinterByteHelper.Integer2HexString(getDotByteLen + 4));
                                        if (getDotByteLen + 4 > 255)
                                        {
                                            sendABByte[2] = sendByteCount_Temp2[1];
                                            sendABByte[3] = sendByteCount_Temp2[0];
                                        }
                                        else
                                        {
                                            sendABByte[2] = sendByteCount_Temp2[0];
                                            sendABByte[3] = 0;
                                        }
                                        
                                        int x = 4;
                                        for (int ii = 0; ii < getDotByteLen; ii++)
                                        {
                                        	sendABByte[x++] = currDotByte[ii];
                                        }
                                        
                                        //最多尝试发送5次
                                        int reSendTimes = 5;
                                        // Up to 5 sends, with a random 0 to 40 ms pause after each
                                        // rejection. Reply byte 3 of 0x01 counts as a rejection;
                                        // 0x02 is accepted but switches the label to point mode,
                                        // so the point-mode section below also runs and rebuilds
                                        // the head.
                                        while(reSendTimes > 0)
                                        {
                                            rebyte = sendMessage(sendABByte);
                                            if (rebyte == null)
                                            {
                                                return;
                                            }
                                            
                                            boolean reSendAB = false;
                                            byte tempByteStart = rebyte.length > 2 ? rebyte[2] : null;
                                            if (tempByteStart == (byte)0xAB)
                                            {
                                            	byte tempByte = rebyte.length > 3 ? rebyte[3] : null;
	                                            if (tempByte == 0x01)
	                                            {
                                                    reSendAB = true;
	                                            }
	                                            
                                                if (tempByte == 0x02)
                                                {
                                                    //改为点阵模式进行打印
                                                    chkPrinterStoreType = CheckPrinterStoreType.check_StorePointArea_Empty;
                                                }
                                            }
                                            else
                                            {
                                                reSendAB = true;
                                            }

                                            if (reSendAB)
                                            {
                                            	reSendTimes--;
                                                
                                                try
                                                {
                                                    Thread.sleep(new Random().nextInt(5) * 10);
                                                }
                                                catch (Exception ex)
                                                {
                                                }
                                            }
                                            else
                                            {
                                            	reSendTimes = 0;
                                            }
                                            
                                            rebyte = null;
                                        }
                                    }
                                }
                                else
                                {
                                    chkPrinterStoreType = CheckPrinterStoreType.check_StorePointArea_Empty;
                                }
                            }
                            else
                            {
                                return;
                            }
                        }
                        
                        //点阵模式
                        if(chkPrinterStoreType == CheckPrinterStoreType.check_StorePointArea_Empty)
                        {
                            // Point mode needs a queued head; an empty queue ends the job.
                            if(dotArrayThreadClass == null || dotArrayThreadClass.getCurrDotByteArrayList().size() <= 0)
                            {
                                return;
                            }
                            
                            // printByFontArea is still true here only after a font-area attempt,
                            // so the head holds font-area data and is rebuilt as point data, after
                            // which the status is polled again as at the start of the label.
                            if(printByFontArea == true)
                            {
                                if(printDTNum == 300)
                                {
                                	chkPrinterStoreType = CheckPrinterStoreType.check_Store300Point;
                                }
                                
                                //按点阵模式重新生成点阵数据
                                dotArrayThreadClass.DotArrayReSetThreadStart(labelParam, chkPrinterStoreType);
                                
                                // Waits in 50 ms steps for the rebuild worker; because the
                                // reseting flag was set before that worker started, this wait
                                // cannot pass before the old head is removed.
                                while(true)
                                {
                                	if(dotArrayThreadClass.isDotArrayReseting() == true)
                                	{
                                		try{Thread.sleep(50);}catch (Exception ex){}
                                	}
                                	else
                                	{
                                		break;
                                	}
                                }
                                
                                //发送检测状态指令
                                byte[] sendTempAEByte = new byte[4];
                                sendTempAEByte[0] = 0x66;
                                sendTempAEByte[1] = 0x04;
                                sendTempAEByte[2] = (byte)(0xAE & 0xFF);
                                sendTempAEByte[3] = getCheckNum(sendTempAEByte);
                                
                                boolean isGoNextTemp = false;
                                long tempDateLongTemp1 = new Date().getTime();
                                while(!isGoNextTemp)
                                {
                                    if(isStopPrintThread())
                                    {
                                        System.out.println("取消打印操作！");
                                        return;
                                    }
                                    
                                    // Sends the AE array built at the start of the label, which
                                    // has the same bytes as sendTempAEByte.
                                    rebyte = sendMessage(sendByte);
                                    if(rebyte == null)
                                    {
                                        break;
                                    }
                                    else if(rebyte.length >= 4 && rebyte[2] == (byte)0xAE && rebyte[3] == (byte)0x00)
                                    {
                                        isGoNextTemp = true;
                                        break;
                                    }
                                    else
                                    {
                                        ixvodorPrinterAsyncProgress.showMessage = isChinese()
                                                                               ? "等待打印..."
                                                                               : "Waiting to print...";
                                        
                                        while(isPausePrintThread())
                                        {
                                            try{Thread.sleep(500);}catch (Exception ex){}
                                        }
                                        
                                        Date tempDate2 = new Date();
                                        long tempDateLong2 = tempDate2.getTime();
                                        int currLabelHeight = 0;
                                        if(getPrintDirect() == 0 || getPrintDirect() == 2)
                                        {
                                            currLabelHeight = getLabelHeight();
                                        }
                                        else
                                        {
                                            currLabelHeight = getLabelWidth();
                                        }
                                        int sleepTime = 300 * ((currLabelHeight + 400) / 8) * getPrintCounts();
                                        sleepTime = sleepTime < 10000 ? 10000 : sleepTime;
                                        if((tempDateLong2 - tempDateLongTemp1) > sleepTime)
                                        {
                                            //超时后判定打印机繁忙
                                            break;
                                        }
                                    }
                                }
                                
                                if(!isGoNextTemp)
                                {
                                	myhandler.sendEmptyMessage(Printer_Busy_Error);
                                    return;
                                }
                                
                                ixvodorPrinterAsyncProgress.showMessage = showAsyncProcess();
                            }
                            
                            int reSendTimes = 5;
                            // A null head (failed conversion) or an empty one is removed, the
                            // counter lowered and the label skipped with no end frame and no log
                            // entry.
                            ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = dotArrayThreadClass.getCurrDotByteArrayList().get(0);
                            if(blockParamList == null || blockParamList.size() <= 0)
                            {
                                //无可用点阵数据，跳过当前标签
                                dotArrayThreadClass.getCurrDotByteArrayList().remove(0);
                                synchronized(dotArrayThreadClass){ dotArrayThreadClass.setPrintWaitCount(dotArrayThreadClass.getPrintWaitCount() - 1); }
                                continue;
                            }
                            
                        	for (int i = 0; i < blockParamList.size(); i++)
                            {
                            	ixvodorPrinterByteArrayHelper blockParam = blockParamList.get(i);
                                //发送点阵位置数据
                                byte[] sendByte2 = new byte[10];
                                sendByte2[0] = 0x66;
                                sendByte2[1] = 0x0A;
                                sendByte2[2] = (byte)0xAA;
                                int tempByteNum = 3;
                                
                                int left = blockParam.getLeft() / 8;
                                sendByte2[tempByteNum++] = (byte)(left & 0xFF);
                                
                                int currY = blockParam.getTop();
                                byte[] tempByteArray = ixvodorPrinterByteHelper.HexString2Bytes(
                                		ixvodorPrinterByteHelper.Integer2HexString(currY));
                                if (currY > 255)
                                {
                                    sendByte2[tempByteNum++] = tempByteArray[1];
                                    sendByte2[tempByteNum++] = tempByteArray[0];
                                }
                                else
                                {
                                    sendByte2[tempByteNum++] = tempByteArray[0];
                                    sendByte2[tempByteNum++] = 0x00;
                                }
                                
                                int tempTxtByteWidth = blockParam.getWidth() / 8;
                                tempTxtByteWidth += blockParam.getWidth() % 8 > 0 ? 1 : 0;//宽度按字节向上取整
                                sendByte2[tempByteNum++] = (byte)(tempTxtByteWidth & 0xFF);

                                int tempTxtByteHeght = blockParam.getHeight();
                                byte[] tempTxtByteHygtht = ixvodorPrinterByteHelper.HexString2Bytes(
                                		ixvodorPrinterByteHelper.Integer2HexString(tempTxtByteHeght));
                                if (tempTxtByteHeght > 255)
                                {
                                    sendByte2[tempByteNum++] = tempTxtByteHygtht[1];
                                    sendByte2[tempByteNum++] = tempTxtByteHygtht[0];
                                }
                                else
                                {
                                    sendByte2[tempByteNum++] = tempTxtByteHygtht[0];
                                    sendByte2[tempByteNum++] = 0x00;
                                }

                                sendByte2[tempByteNum] = getCheckNum(sendByte2);
                                
                                rebyte = sendMessage(sendByte2);
                                if (rebyte == null)
                                {
                                    return;
                                }
                                // Unlike the background path, the AA reply is checked as well: a
                                // reply without 0xAA at byte 2 or with a nonzero byte 3 repeats
                                // the block up to 5 times, then the block is passed over.
                                boolean reSendAA = false;
                                byte tempByteStart = rebyte.length > 2 ? rebyte[2] : null;
                                if (tempByteStart == (byte)0xAA)
                                {
                                	byte tempByte = rebyte.length > 3 ? rebyte[3] : null;
                                    if (tempByte != 0x00)
                                    {
                                        reSendAA = true;
                                    }
                                }
                                else
                                {
                                    reSendAA = true;
                                }

                                if (!reSendAA)
                                {
                                	reSendTimes = 5;
                                	rebyte = null;
                                    //发送点阵内容
                                    byte[] currDotByte = blockParam.getByteArray();
                                    int getDotByteLen = currDotByte.length;
                                    byte[] sendByte3 = new byte[getDotByteLen + 4];
                                    sendByte3[0] = 0x66;
                                    sendByte3[1] = (byte)0xAB;

                                    byte[] sendByteCount_Temp = ixvodorPrinterByteHelper.HexString2Bytes(
                                    		ixvodorPrinterByteHelper.Integer2HexString(getDotByteLen + 4));
                                    if (getDotByteLen + 4 > 255)
                                    {
                                    	sendByte3[2] = sendByteCount_Temp[1];
                                    	sendByte3[3] = sendByteCount_Temp[0];
                                    }
                                    else
                                    {
                                    	sendByte3[2] = sendByteCount_Temp[0];
                                    	sendByte3[3] = 0;
                                    }
                                    
                                    int x = 4;
                                    for (int ii = 0; ii < getDotByteLen; ii++)
                                    {
                                    	sendByte3[x++] = currDotByte[ii];
                                    }

                                	rebyte = sendMessage(sendByte3);
                                    if (rebyte == null)
                                    {
                                        return;
                                    }
                                    boolean reSendAB = false;
                                    byte tempByteStart2 = rebyte.length > 2 ? rebyte[2] : null;
                                    if (tempByteStart2 == (byte)0xAB)
                                    {
                                    	byte tempByte = rebyte.length > 3 ? rebyte[3] : null;
                                        if (tempByte != 0x00)
                                        {
                                        	reSendAB = true;
                                        }
                                    }
                                    else
                                    {
                                        reSendAB = true;
                                    }

                                    // A rejected AB repeats the whole block, AA frame first,
                                    // through i-- and continue.
                                    if (reSendAB)
                                    {
                                        //重新发送当前数据块
                                        if (reSendTimes > 0)
                                        {
                                        	reSendTimes--;
                                            i--;
                                            
                                            try
                                            {
                                                Thread.sleep(new Random().nextInt(5) * 10);
                                            }
                                            catch (Exception ex)
                                            {
                                            }
                                            continue;
                                        }
                                        reSendTimes = 5;
                                    }
                                    else
                                    {
                                    	reSendTimes = 5;
                                        rebyte = null;
                                    }
                                }
                                else if (reSendTimes > 0)
                                {
                                	reSendTimes--;
                                    i--;
                                    try
                                    {
                                        Thread.sleep(new Random().nextInt(5) * 10);
                                    }
                                    catch (Exception ex)
                                    {
                                    }
                                }
                                else
                                {
                                	reSendTimes = 5;
                                }
                            }
                        }
                        
                        //发送打印结束标识
                        int labelSize = getPrintListCount();
                        // AD end frame: the job's label count in two bytes, the copies in two
                        // bytes, then 0x01 for the last label and 0x00 otherwise, then the
                        // checksum; e.g. label 3 of 3 sends 0x01.
                        byte[] sendByte3 = new byte[9];
                        sendByte3[0] = 0x66;
                        sendByte3[1] = 0x09;
                        sendByte3[2] = (byte)0xAD;
                        
        				byte[] seqNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(labelSize));
        				if(labelSize > 255)
        				{
        					sendByte3[3] = seqNumTemp[1];
        					sendByte3[4] = seqNumTemp[0];
        				}else{
        					sendByte3[3] = seqNumTemp[0];
        					sendByte3[4] = 0;
        				}
        				
        				byte[] printCountTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(getPrintCounts()));
        				if(getPrintCounts() > 255)
        				{
        					sendByte3[5] = printCountTemp[1];
        					sendByte3[6] = printCountTemp[0];
        				}else{
        					sendByte3[5] = printCountTemp[0];
        					sendByte3[6] = 0;
        				}
        				sendByte3[7] = getCurrPrintNum() == getPrintListCount() ? (byte)0x01 : (byte)0x00;
        				sendByte3[8] = getCheckNum(sendByte3);
        				
        				rebyte = sendMessage(sendByte3);
        				// A null reply ends the job before the head is removed, so the label is
        				// not recorded as printed.
        				if(rebyte == null)
		                {
		                    return;
		                }
				     	rebyte = null;
				     	
		                if(dotArrayThreadClass == null || dotArrayThreadClass.getCurrDotByteArrayList().size() <= 0)
		                {
		                    return;
		                }
		                // The head leaves the queue and the counter drops only after the end frame
		                // was answered, which keeps the queue head and labelParamList.get(xx) in
		                // step.
		                dotArrayThreadClass.getCurrDotByteArrayList().remove(0);
		                synchronized(dotArrayThreadClass){ dotArrayThreadClass.setPrintWaitCount(dotArrayThreadClass.getPrintWaitCount() - 1); }
		                
                        // Only here is a dot label recorded for the log, as index currPrintNum -
                        // 1.
                        setListPrintNum(Integer.toString((getCurrPrintNum() - 1)));
				     }
			        
			        // Logging must come before the reset, which empties both the index list and
			        // the label list that doWriteLogs reads.
			        doWriteLogs();
			        
			        doClearPrinterParam();
				    
				    System.out.println("打印操作完成！");
			        } 
			        catch (Exception ex)
			        {
			            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
			            // An exception posts OperateError and skips this logging and reset; those
			            // then come from the stop routine or from doOperatePrinterThread.
			            myhandler.sendEmptyMessage(OperateError);
			        } 
	            }//重写run方法
		 	};
		 return currRunnable;
	    }
	 /**
	  * Consumer of the XML pipeline: the same connection wait, producer wait and batch wait as the
	  * dot loop, then per label one status frame and one data frame made of a 25-byte header
	  * followed by the XML bytes.
	  */
	 private Runnable printXmlDataArrayRunnable()
	    {
		 	Runnable currRunnable = new Runnable()
	        {
	            @Override
	            public void run()
	            {
		         	try
			        {
		         		int checkNums = 0;
		         		
		                if(connection == null)
		                {
		                    System.out.println("尚未建立连接！");
		                    return;
		                }
		                
		            	//等待连接建立
		                while(connection.isConnected() == false)
		                {
		                	if(checkNums >= 10)
		                	{
		                		myhandler.sendEmptyMessage(Check_Connect_Error);
		                		return;
		                	}
		                	
		                	checkNums ++;
		                	
		                	try{Thread.sleep(100);}catch (Exception ex){}
		                }
		             
		             //等待队列填充
		                Date waitXmlDataArrayTimeStart = new Date();
		                long longWaitXmlDataArrayTimeStart = waitXmlDataArrayTimeStart.getTime();
		                while(!xmlDataArrayThreadClass.isStartXmlDataArrayThread())
		                {
		                    Date waitXmlDataArrayTimeEnd = new Date();
		                    long longWaitXmlDataArrayTimeEnd = waitXmlDataArrayTimeEnd.getTime();
		                    if(longWaitXmlDataArrayTimeEnd - longWaitXmlDataArrayTimeStart > 1000)
		                    {
		                        //等待1秒
		                        break;
		                    }
		                    try{Thread.sleep(100);}catch (Exception ex){}
		                }
		                
		                if(getPrintListCount() == 0)
		                {
		                    myhandler.sendEmptyMessage(No_Printing_Content);
		                    return;
		                }
		             
		             setPrinting(true);
		                            
		             byte[] rebyte = null;

                        // No gap frame or pre-print check is sent; gap, copies, darkness, cut type
                        // and label length travel in each label's header instead.
                        for (int x = 0; x < getPrintListCount(); x++)
                        {
                        	setCurrPrintNum(x + 1);
		                    
                        	if (isStopPrintThread())
                            {
                                System.out.println("取消打印操作！");
                                return;
                            }
                            
                            while (isPausePrintThread())
                            {
                                try{Thread.sleep(500);}catch (Exception ex){}
                            }
                            
                            //等待换算完成
                            while(xmlDataArrayThreadClass.getPrintWaitCount() == 0)
		                    {
	                            try{Thread.sleep(5);} catch (Exception ex){}
		                    }
		
		                    //检测数据可用量
		                    while (((getCurrPrintNum() - 1) % 5 == 0 &&  xmlDataArrayThreadClass.getPrintWaitCount() < 5))
		                    {
		                        ixvodorPrinterAsyncProgress.showMessage = isChinese()
		                                                               ? "等待生成..."
		                                                               : "Waiting to generate...";
		                        if (getPrintListCount() - getCurrPrintNum() >= 5)
		                        {
		                        	try{Thread.sleep(5);} catch (Exception ex){}
		                        }
		                        else
		                        {
		                            break;
		                        }
		                    }
		                    
                            //检测打印状态
			                byte[] sendA1Byte = new byte[9];
	                        // Status frame with the same four-byte prefix as the data frame and
	                        // 0xA1 as its last byte; a reply shorter than 13 bytes ends the job
	                        // after sendMessage posts Socket_Error.
	                        sendA1Byte[0] = 0x06;
	                        sendA1Byte[1] = 0x0a;
	                        sendA1Byte[2] = 0x16;
	                        sendA1Byte[3] = 0x0f;
	                        sendA1Byte[4] = 0x00;
	                        sendA1Byte[5] = 0x00;
	                        sendA1Byte[6] = 0x00;
	                        sendA1Byte[7] = 0x00;                 
	                        sendA1Byte[8] = (byte)0xA1;                            
	                        rebyte = sendMessage(sendA1Byte, 13);
	                        if(rebyte == null)
			                {
			                    return;
			                }
	                        
		                	// The status byte is reply index 9 and is read only when index 8
		                	// echoes 0xA1; otherwise the label is sent without a status check.
		                	if(rebyte.length >= 10 && rebyte[8]== (byte)0xA1)
		                	{
		                		boolean isWaiting = false;
		                		byte tempByte = rebyte[9];
		                		// Each character of the binary string is one status bit, and the
		                		// first '0' decides: positions 0 to 3, 5 and 7 end the job with
		                		// their message, position 4 waits and asks again, and position 6
		                		// is passed over. E.g. "10111111" stops at position 1 and posts
		                		// Label_Lost_Error.
		                		String binString = ixvodorPrinterByteHelper.Bytes2Bin(new byte[]{tempByte});
		                		if(binString.indexOf("0") >= 0)
		                    	{
		                    		int reError = 0;
		                    		int i = 0;
		                    		for(i = 0;i <binString.length();i++)
		                    		{
		                    			String singleBin = binString.substring(i, i+1);
		                    			//状态位为0时表示异常
		                    			if(singleBin.equals("1"))
		                    			{
		                    				continue;
		                    			}
		                    			
		                    			switch (i)
		                    			{
			                    			case 0:
			                                    reError = Switch_Not_In_Place_Error;
			                                    break;
			                                case 1:
			                                    reError = Label_Lost_Error;
			                                    break;
			                                case 2:
			                                	reError = Ribbon_Lost_Error;
			                                	break;
			                                case 3:
			                                	reError = Ribbon_Fake_Error;
			                                	break;
			                                case 4:
			                                	//等待重试
			                                	isWaiting = true;
			                                	break;
			                                case 5:
			                                	reError = Cover_Error;
			                                	break;
			                                case 7:
			                                	reError = Cutter_Error;
			                                	break;
			                                default:
			                                    break;
		                    			}
		                    			
		                    			if(reError != 0 || isWaiting == true)
		                    			{
		                    				break;
		                    			}
		                    		}
        		                    
        		                    if(reError != 0)
	        		            	{
	        		            		myhandler.sendEmptyMessage(reError);
			                            return;
	        		            	}
                    			}
		                		
		                		// A waiting status repeats the same label after 50 ms: x-- cancels
		                		// the loop's increment, so currPrintNum is set to the same number
		                		// again.
		                		if(isWaiting)
		                		{
		                			try{Thread.sleep(50);} catch (Exception ex){}
		                			x--;
		                			continue;
		                		}
		                	}
		                	else
		                	{
		                		rebyte = null;
		                	}
                            
		                	ixvodorPrinterAsyncProgress.showMessage = showAsyncProcess();
		                            
		                	// The head is this label's XML; an empty queue ends the job with no
		                	// message.
		                	if(xmlDataArrayThreadClass!= null && xmlDataArrayThreadClass.getXmlDataArrayList().size()>0)
		                	{
		                		byte[] blockParamArray = xmlDataArrayThreadClass.getXmlDataArrayList().get(0);
		                		// A null entry, left by a failed XML, is dropped and the label is
		                		// skipped, unsent and not logged, as in point mode.
		                		if(blockParamArray == null)
		                		{
		                			xmlDataArrayThreadClass.getXmlDataArrayList().remove(0);
		                			synchronized(xmlDataArrayThreadClass){ xmlDataArrayThreadClass.setPrintWaitCount(xmlDataArrayThreadClass.getPrintWaitCount() - 1); }
		                			continue;
		                		}
		                        int getXmlDataByteLen = blockParamArray.length;
		                        // Header: bytes 0-3 the fixed prefix, 4-7 the XML length, 8 0xAB,
		                        // 9 darkness, 10-11 copies, 12 gap flag, 13-14 gap, 15 cut type,
		                        // 16 zero, 17-18 label length, 19-20 label count, 21-24 zero.
		                        // Unlike the 0x66 frames, a two-byte value up to 255 is written as
		                        // 0x00 followed by its byte.
		                        byte[] sendABByte = new byte[25];
		                        sendABByte[0] = 0x06;
		                        sendABByte[1] = 0x0a;
		                        sendABByte[2] = 0x16;
		                        sendABByte[3] = 0x0f;
		                        int tempByteNum = 4;
		                        // The length is right-aligned in four bytes; e.g. 1234 is hex
		                        // "4d2", padded to "04d2", whose two converted bytes go to
		                        // positions 6 and 7 while 4 and 5 stay 0.
		                        String sendByteCount_hexString = Integer.toHexString(getXmlDataByteLen & 0xFFFFFFFF);
		                        if(sendByteCount_hexString.length()==1 || sendByteCount_hexString.length()%2 == 1){//位数为奇数时补0
		                        	sendByteCount_hexString = '0' + sendByteCount_hexString;
	                            }
		                        byte[] sendByteCount_Temp = ixvodorPrinterByteHelper.HexString2Bytes(sendByteCount_hexString);
		                        for (int i = 0; i < 4 - sendByteCount_Temp.length; i++)
		                        {
		                            sendABByte[tempByteNum++] = 0;
		                        }
		                        for(int i = 0; i < sendByteCount_Temp.length; i++)
		                        {
		                            sendABByte[4 + i + 4 - sendByteCount_Temp.length] = sendByteCount_Temp[i];
		                        }
		                        sendABByte[8] = (byte) 0xAB;
		                        sendABByte[9] = (byte)(getDarkness() & 0xFF);
		                        
		                        byte[] printCountTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(getPrintCounts()));
		        				if(getPrintCounts() > 255)
		        				{
		        					sendABByte[10] = printCountTemp[0];
		        					sendABByte[11] = printCountTemp[1];
		        				}else{
		        					sendABByte[10] = 0;
		        					sendABByte[11] = printCountTemp[0];
		        				}
		        				
		        				// With no gap set the flag is 0x00 and 16 is still written as the
		        				// value; with a set gap the flag is 0x01 and the value is the gap
		        				// times 8.
		        				int ddfGap = 16;
		        				if(getDdfGap() >= 0)
		        				{
		        					sendABByte[12] = 0x01;
		        					ddfGap =getDdfGap();
		        				}
		        				else
		        				{
		        					sendABByte[12] = 0x00;
		        				}
		                        byte[] tempDDFGapHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(ddfGap));
	                            if (ddfGap > 255)
	                            {
	                                sendABByte[13] = tempDDFGapHeightByteArray[0];
	                                sendABByte[14] = tempDDFGapHeightByteArray[1];
	                            }
	                            else
	                            {
	                                sendABByte[13] = 0x00;
	                                sendABByte[14] = tempDDFGapHeightByteArray[0];
	                            }
	                            
	                            int labelCutTupe = getLabelCutType();
	                            if(labelCutTupe == 3)
	                            {
	                            	labelCutTupe = getPrintListCount() == getCurrPrintNum() ? 3 : 1;
	                            }
	                            sendABByte[15] = (byte) (labelCutTupe & 0xFF);
	                            sendABByte[16] = 0x00;
	                            
	                            // The label length is the height at directions 0 and 2 and the
	                            // width at 1 and 3, as in the dot job's gap frame.
	                            int ByteArrayModelHeight = 0;
	                            if (getPrintDirect() == 0 || getPrintDirect() == 2)
	                            {
	                                ByteArrayModelHeight = getLabelHeight();
	                            }
	                            else
	                            {
	                                ByteArrayModelHeight = getLabelWidth();
	                            }
	                            byte[] tempModelHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(
	                            		ixvodorPrinterByteHelper.Integer2HexString(ByteArrayModelHeight));
	                            if (ByteArrayModelHeight > 255)
	                            {
	                                sendABByte[17] = tempModelHeightByteArray[0];
	                            	sendABByte[18] = tempModelHeightByteArray[1];
	                            }
	                            else
	                            {
	                                sendABByte[17] = 0x00;
	                                sendABByte[18] = tempModelHeightByteArray[0];
	                            }
	                            
	                            byte[] seqNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(getPrintListCount()));
	            				if(getPrintListCount() > 255)
	            				{
	            					sendABByte[19] = seqNumTemp[0];
	            					sendABByte[20] = seqNumTemp[1];
	            				}else{
	            					sendABByte[19] = 0;
	            					sendABByte[20] = seqNumTemp[0];
	            				}
	            				
	            				sendABByte[21] = 0;
	            				sendABByte[22] = 0;
	            				sendABByte[23] = 0;
	            				sendABByte[24] = 0;
	            				
	            				// The XML bytes follow the 25-byte header in the frame given to
	            				// sendMessage.
	            				sendABByte = ixvodorPrinterByteHelper.byteArrayMerger(sendABByte, blockParamArray);
	            				
	                            int reSendTimes = 5;
		                        // Success here is reply byte 9 equal to 0x01, unlike the 0x00 of
		                        // the 0x66 frames. After five rejected tries the job ends with an
		                        // error message, and the label is not logged.
		                        while(reSendTimes > 0)
		                        {
		                        	// The reply must be at least 10 bytes and echo 0xAB at byte 8;
		                        	// random pauses of 0 to 40 ms separate the tries.
		                        	rebyte = sendMessage(sendABByte, 10);
		                            if (rebyte == null)
		                            {
		                                return;
		                            }
		                            
		                            boolean reSendAB = false;
		                            byte tempByteStart = rebyte.length > 8 ? rebyte[8] : null;
		                            if (tempByteStart == (byte)0xAB)
		                            {
		                            	byte tempByte = rebyte.length > 9 ? rebyte[9] : null;
		                                if (tempByte != 0x01)
		                                {
		                                    reSendAB = true;
		                                }
		                            }
		                            else
		                            {
		                                reSendAB = true;
		                            }
		
		                            if (reSendAB)
		                            {
		                                if (reSendTimes > 0)
		                                {
		                                	reSendTimes--;
		                                }
		                                else
		                                {
		                                	reSendTimes = 5;
		                                }
		                                
		                                try
		                                {
		                                    Thread.sleep(new Random().nextInt(5) * 10);
		                                }
		                                catch (Exception ex)
		                                {
		                                }
		                            }
		                            else
		                            {
		                            	reSendTimes = 5;
		                            	rebyte = null;
		                                break;
		                            }
		                        }
		                        // reSendTimes is 0 here only after the fifth rejection, since an
		                        // accepted reply sets it to 5 before breaking out.
		                        if (reSendTimes == 0)
		                        {
		                            myhandler.sendEmptyMessage(OperateError);
		                            return;
		                        }
		                        
		                		if(xmlDataArrayThreadClass == null || xmlDataArrayThreadClass.getXmlDataArrayList().size() <= 0)
				                {
				                    return;
				                }
				                // The head is removed and the counter lowered only after
				                // acceptance, then the label's index is recorded for the log.
				                xmlDataArrayThreadClass.getXmlDataArrayList().remove(0);
				                synchronized(xmlDataArrayThreadClass){ xmlDataArrayThreadClass.setPrintWaitCount(xmlDataArrayThreadClass.getPrintWaitCount() - 1); }
				                
				                setListPrintNum(Integer.toString((getCurrPrintNum() - 1)));
		                	}
		                	else
		                	{
		                		return;
		                	}
                        }
                        
                        // Same order as the dot loop: log first, then reset.
                        doWriteLogs();
			        
			            doClearPrinterParam();
				        
				        System.out.println("打印操作完成！");
			        } 
			        catch (Exception ex)
			        {
			            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
			            myhandler.sendEmptyMessage(OperateError);
			        } 
	            }//重写run方法
		 	};
		 return currRunnable;
	    }
	
}
