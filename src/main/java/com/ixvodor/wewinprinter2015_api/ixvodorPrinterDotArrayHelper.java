/*
 * Turns a label's blocks, or a background bitmap, into printable entries, each with a width,
 * height, left, top and byte payload. The font-area method scans the blocks first. When no image
 * is present and every text size is in its table, it emits each text block as GB18030 text at a
 * direction-adjusted corner. Otherwise it passes the label to the block method, which draws,
 * rotates, clips, sharpens and packs each block into one-bit-per-dot strips. The background method
 * runs a single bitmap through the same rotation, sharpening and packing, and every public method
 * prints the exception and returns null on failure.
 */
package com.ixvodor.wewinprinter2015_api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ixvodor.wewinprinter2015_api.ixvodorPrinterBlockParamHelper.ViewTypeEnum;

import java.math.BigDecimal;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;

/**
 * Holds no state: each method works only on its arguments, and the public methods share the
 * rounding helper and the same direction arithmetic.
 */
class ixvodorPrinterDotArrayHelper {

	/**
	 * Chooses between font-coded text output and raster output for a label. labelDirect 1, 2 and 3
	 * turn the label by 90, 180 and 270 degrees, and any other value is treated as 0. For 1 and 3
	 * the horizontal and vertical scales are swapped before use.
	 */
	public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromByteByFontArea(Context context ,ixvodorPrinterLabelParamHelper labelParam, int labelWidth, int labelHeight, int labelDirect, float laelHorScale, float laelVerScale ){
		try {
			// Set when any block cannot be sent as font text, either an image or a text size
			// outside the table below; once set, the raster path handles the whole label.
			boolean doCreateDotArrayByte = false;
			
			// Stops at the first block that forces rastering; blocks of other view types never set
			// the flag.
			for (ixvodorPrinterBlockParamHelper blockParam : labelParam.getBlockParamList()) {
				if(blockParam.getViewType() == ViewTypeEnum.imgae){
					//当字段元素中存在图像时，则需要图像转点阵
					doCreateDotArrayByte = true;
					break;
				} else if(blockParam.getViewType() == ViewTypeEnum.text){
					// Exact float comparison against fourteen sizes mapped to codes 0 to 13; a
					// size such as 30F matches none of them, so the code stays 0.
					float currTextSize = blockParam.getPaintTextSize();					
					byte currTextSizeByte = 0;
					if(currTextSize == 21.1260F){
						currTextSizeByte = 0;
					}
					if(currTextSize == 25.3944F){
						currTextSizeByte = 1;
					}
					if(currTextSize == 29.6268F){
						currTextSizeByte = 2;
					}
					if(currTextSize == 33.8592F){
						currTextSizeByte = 3;
					}
					if(currTextSize == 39.5024F){
						currTextSizeByte = 4;
					}
					if(currTextSize == 42.3240F){
						currTextSizeByte = 5;
					}
					if(currTextSize == 50.7888F){
						currTextSizeByte = 6;
					}
					if(currTextSize == 62.0752F){
						currTextSizeByte = 7;
					}
					if(currTextSize == 67.7184F){
						currTextSizeByte = 8;
					}
					if(currTextSize == 73.3616F){
						currTextSizeByte = 9;
					}
					if(currTextSize == 101.5776F){
						currTextSizeByte = 10;
					}
					if(currTextSize == 118.5072F){
						currTextSizeByte = 11;
					}
					if(currTextSize == 135.4368F){
						currTextSizeByte = 12;
					}
					if(currTextSize == 203.1552F){
						currTextSizeByte = 13;
					}
					// Code 0 means either the first listed size or no match, so the size itself is
					// tested again: 21.126F keeps font output while 30F forces raster.
					if(currTextSizeByte == 0 && currTextSize != 21.126F){
						doCreateDotArrayByte = true;
						break;
					}
				}
			}
			
			if(doCreateDotArrayByte){
				return getDotArrayFromByteByBlock(context, labelParam, labelWidth, labelHeight, labelDirect, laelHorScale, laelVerScale);				
			} else {
				ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<ixvodorPrinterByteArrayHelper>();
				
				// Label size in dots after scaling, where a quarter-turned label takes the
				// vertical scale for its width; e.g. width 50 at scale 8.0 gives 400.
				if(labelDirect == 1 || labelDirect == 3){
					labelWidth = Integer.parseInt(MathFloat(labelWidth * laelVerScale, 0).toString());
					labelHeight = Integer.parseInt(MathFloat(labelHeight * laelHorScale, 0).toString());
				} else {
					labelWidth = Integer.parseInt(MathFloat(labelWidth * laelHorScale, 0).toString());
					labelHeight = Integer.parseInt(MathFloat(labelHeight * laelVerScale, 0).toString());
				}
								
				for(int i = 0; i < labelParam.getBlockParamList().size() ; i++){
					ixvodorPrinterBlockParamHelper blockParam = labelParam.getBlockParamList().get(i);
					
					Paint mPaint = blockParam.getPaint();
					
					// Java keeps the sign of %, so -90 stays -90 and 450 becomes 90.
					float degree = (blockParam.getRotation()) %360; 
					
					// Block geometry is stored multiplied by the label's scale multiple; dividing
					// brings it back to label units.
					float width = blockParam.getWidth() / labelParam.getScaleMultiple();
					float height = blockParam.getHeight() / labelParam.getScaleMultiple();
					
					float left = ( blockParam.getLeft() )/ labelParam.getScaleMultiple();
					float top = ( blockParam.getTop() )/ labelParam.getScaleMultiple(); 
															
					if(blockParam.getViewType() == ViewTypeEnum.text){
						String[] tempStringList = blockParam.getBlockTextParamList();
						if(tempStringList == null){
							//文本列表为空时跳过该字段
							continue;
						} else {
							// Widens the block to its longest measured line so a narrower stored
							// width cannot cut text; null lines count as width 0.
							for(String tempText : tempStringList){
								float tempWidth = tempText == null ? 0 : mPaint.measureText(tempText);
								if(tempWidth > width){
									width = tempWidth;
								}								
							}
						}
					} 
					
					//将字段宽高与坐标取整
					int blockWidth = Integer.parseInt(MathFloat(width, 0).toString());
					int blockHeight = Integer.parseInt(MathFloat(height, 0).toString());
					int blockLeft = Integer.parseInt(MathFloat(left, 0).toString());
					int blockTop = Integer.parseInt(MathFloat(top, 0).toString());			
					
					if(labelDirect == 1 || labelDirect == 3){
						//90度或者270度时，交换水平与垂直缩放比
						blockWidth = Integer.parseInt(MathFloat(blockWidth * laelVerScale, 0).toString());
						blockHeight = Integer.parseInt(MathFloat(blockHeight * laelHorScale, 0).toString());						
						blockLeft = Integer.parseInt(MathFloat(blockLeft * laelVerScale, 0).toString());
						blockTop = Integer.parseInt(MathFloat(blockTop * laelHorScale, 0).toString());
					} else {
						blockWidth = Integer.parseInt(MathFloat(blockWidth * laelHorScale, 0).toString());
						blockHeight = Integer.parseInt(MathFloat(blockHeight * laelVerScale, 0).toString());						
						blockLeft = Integer.parseInt(MathFloat(blockLeft * laelHorScale, 0).toString());
						blockTop = Integer.parseInt(MathFloat(blockTop * laelVerScale, 0).toString());
					}
					
					//宽高向上取8的整数倍
					blockWidth = ((blockWidth + 7)/8 ) * 8 ;
					// E.g. 81 becomes 88 and 80 stays 80, so each row fills whole bytes.
					blockHeight = ((blockHeight + 7)/8 ) * 8 ;
					
					int[] xy = {blockLeft, blockTop};				
					// Center of the unturned block; the direction cases below recompute it from
					// the turned corner, with width and height exchanged for directions 1 and 3.
					int[] center = {xy[0] + blockWidth /2 ,xy[1] + blockHeight /2};
					//按标签方向计算字段旋转后的左上角坐标及中心点
					switch (labelDirect) {
					case 1:
						// The new x is the distance from the block's far edge to the label's
						// bottom and the new y is the old left, e.g. scaled label height 240, top
						// 16, height 32, left 40 gives (192, 40); a block at 90 or 270 degrees
						// subtracts its width instead.
						xy = new int[]{labelHeight - blockTop - (degree == 90f || degree == 270f ? blockWidth : blockHeight ) , blockLeft};
						center = new int[]{xy[0] + blockHeight /2 ,xy[1] + blockWidth /2};
						break;
					case 2:
						xy = new int[]{ labelWidth - blockLeft - (degree == 90f || degree == 270f ? blockHeight: blockWidth) , labelHeight - blockTop - (degree == 90f || degree == 270f ? blockWidth: blockHeight )};
						center = new int[]{xy[0] + blockWidth /2 ,xy[1] + blockHeight /2};
						break;
					case 3:
						xy = new int[]{blockTop, labelWidth - blockLeft - (degree == 90f || degree == 270f ? blockHeight : blockWidth)};
						center = new int[]{xy[0] + blockHeight /2 ,xy[1] + blockWidth /2};
						break;						
					default:
						break;
					}
					
					int[] xy_0 = xy;
					// Corners for a combined turn of 90, 180 or 270 degrees, offset from the
					// center by half the width or height.
					int[] xy_90 = { center[0] + blockHeight / 2, center[1] - blockWidth / 2};
					int[] xy_180 = { center[0] + blockWidth / 2, center[1] + blockHeight / 2};
					int[] xy_270 = { center[0] - blockHeight / 2, center[1] + blockWidth / 2};
					
					int printX = 0;
					int printY = 0;
									
					//根据标签旋转角度与字段旋转角度之和，选取对应的字段左上角打印坐标
					switch ((Math.round(degree) + labelDirect * 90) % 360) {
					// Block rotation 0 with direction 1 sums to 90, and 270 with direction 1 sums
					// to 0; negative sums and angles off multiples of 90 fall to the default
					// corner.
					case 90:
						printX = xy_90[0];
						printY = xy_90[1];
						break;
					case 180:
						printX = xy_180[0];
						printY = xy_180[1];
						break;
					case 270:
						printX = xy_270[0];
						printY = xy_270[1];
						break;
					default:
						printX = xy_0[0];
						printY = xy_0[1];
						break;
					}
					
					// Bounds in the turned frame: for directions 1 and 3 the scaled label width
					// becomes the vertical limit.
					int printMaxHeight = ( labelDirect == 1 || labelDirect == 3 ) ? labelWidth : labelHeight;
					int printMaxWidth = ( labelDirect == 1 || labelDirect == 3 ) ? labelHeight : labelWidth;
					
					//坐标超出标签范围时，替换为标签的边界
					if(printX < 0){
						printX = 0;
					}
					if(printY < 0){
						printY = 0;
					}
					// Only the corner is clamped; the block keeps its full width and height.
					if(printX > printMaxWidth){
						printX = printMaxWidth;
					}
					if(printY > printMaxHeight){
						printY = printMaxHeight;
					}
					

					// Each non-null line is followed by a newline, so ["A", null, "B"] becomes
					// "A\nB\n"; non-text blocks leave this empty.
					String printStr = "";
					if(blockParam.getViewType() == ViewTypeEnum.text){
						try {
							for(String tempText : blockParam.getBlockTextParamList()){
								if(tempText != null){

									printStr += tempText + "\n";
								}
							}
						} catch (Exception e) {
							
							System.out.println("重写文本至图片异常，原因：" + e.toString());
						}
					} 

					// Only blocks with at least one non-null line produce an entry, and the
					// payload is that text in the GB18030 charset rather than dots.
					if(!printStr.isEmpty()){
						ixvodorPrinterByteArrayHelper getBackBlockParam = new ixvodorPrinterByteArrayHelper();
						getBackBlockParam.setWidth(blockWidth);
						getBackBlockParam.setHeight(blockHeight);
						getBackBlockParam.setLeft(printX);
						getBackBlockParam.setTop(printY);
						getBackBlockParam.setByteArray(printStr.getBytes("gb18030"));
						printGetBack.add(getBackBlockParam);
					}
				}

				return printGetBack;
			}
		} catch (Exception e) {
			
			// Any failure, including a NumberFormatException from rounding or a charset error,
			// discards the whole result.
			System.out.println("生成字库内容异常，原因：" + e.toString());
			return null;
		}		
	}
	

	/**
	 * 将背景图按标签方向旋转、缩放后转换为点阵数据
	 * @param context
	 * @param backgroundBitmap
	 * @param labelWidth
	 * @param labelHeight
	 * @param labelDirect
	 * @param laelHorScale 打印实际宽度放大倍数
	 * @param laelVerScale 打印实际高度放大倍数
	 * @return
	 */
	public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromByteByBackground(Context context ,Bitmap backgroundBitmap ,int labelWidth, int labelHeight, int labelDirect, float laelHorScale, float laelVerScale ){
		// On success the caller's bitmap is recycled along with the working bitmap, so it cannot
		// be drawn again afterward; if anything throws, null is returned before any recycling.
		try {
			ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<ixvodorPrinterByteArrayHelper>();
			
			String xyPoint = "";
			
			if(labelDirect == 1 || labelDirect == 3){
				labelWidth = Integer.parseInt(MathFloat(labelWidth * laelVerScale, 0).toString());
				labelHeight = Integer.parseInt(MathFloat(labelHeight * laelHorScale, 0).toString());
			} else {
				labelWidth = Integer.parseInt(MathFloat(labelWidth * laelHorScale, 0).toString());
				labelHeight = Integer.parseInt(MathFloat(labelHeight * laelVerScale, 0).toString());
			}
			
			Paint mPaint = new Paint();
			mPaint.setStrokeWidth(1);
			mPaint.setAntiAlias(false);
			mPaint.setStyle(Paint.Style.FILL);
			
			float width = labelWidth;
			float height = labelHeight;
			float left = 0;
			float top = 0;
			
			// With left and top fixed at 0 the block spans the whole scaled label, so the corner
			// formulas reduce to label size minus block size.
			int blockWidth = Integer.parseInt(MathFloat(width, 0).toString());
			int blockHeight = Integer.parseInt(MathFloat(height, 0).toString());
			int blockLeft = Integer.parseInt(MathFloat(left, 0).toString());
			int blockTop = Integer.parseInt(MathFloat(top, 0).toString());			
			
			if(labelDirect == 1 || labelDirect == 3){
				//90度或者270度时，交换水平与垂直缩放比
				blockWidth = Integer.parseInt(MathFloat(blockWidth * laelVerScale, 0).toString());
				blockHeight = Integer.parseInt(MathFloat(blockHeight * laelHorScale, 0).toString());						
				blockLeft = Integer.parseInt(MathFloat(blockLeft * laelVerScale, 0).toString());
				blockTop = Integer.parseInt(MathFloat(blockTop * laelHorScale, 0).toString());
			} else {
				blockWidth = Integer.parseInt(MathFloat(blockWidth * laelHorScale, 0).toString());
				blockHeight = Integer.parseInt(MathFloat(blockHeight * laelVerScale, 0).toString());						
				blockLeft = Integer.parseInt(MathFloat(blockLeft * laelHorScale, 0).toString());
				blockTop = Integer.parseInt(MathFloat(blockTop * laelVerScale, 0).toString());
			}
				
			//宽高向上取8的整数倍
			blockWidth = ((blockWidth + 7)/8 ) * 8 ;
			blockHeight = ((blockHeight + 7)/8 ) * 8 ;
			// The label direction is the only rotation applied to the background.
			float degree = 0f; 
			switch (labelDirect) {
			case 1:
				
				degree = 90f;					
				break;
			case 2:
				degree = 180f;
				break;
			case 3:
				degree = 270f;
				break;
			default:
				degree = 0f;
				break;
			}

			
			// Top-left corners for directions 0, 3, 2 and 1 respectively, using the same formulas
			// as the block method.
			int[] xy1 = {blockLeft, blockTop};
			int[] xy2 = {blockTop, labelWidth - blockLeft - (degree == 90f || degree == 270f ? blockHeight : blockWidth)};
			int[] xy3 = {labelWidth - blockLeft - (degree == 90f || degree == 270f ? blockHeight: blockWidth) , labelHeight - blockTop - (degree == 90f || degree == 270f ? blockWidth: blockHeight )};
			int[] xy4 = {labelHeight - blockTop - (degree == 90f || degree == 270f ? blockWidth : blockHeight ) , blockLeft};
			
			
			Matrix m1 = new Matrix();
			// Rotation about the center; createBitmap with a matrix sizes the result to the
			// rotated bounds, so a 90 degree turn exchanges width and height.
			m1.setRotate(degree, backgroundBitmap.getWidth() /2,  backgroundBitmap.getHeight() /2);					
			Bitmap print_bitmap = Bitmap.createBitmap(backgroundBitmap, 0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), m1, true);
			
			//再放大图像至指定大小
			if(laelHorScale != 1 ||laelVerScale != 1){
				//需要放大
				print_bitmap = Bitmap.createScaledBitmap(print_bitmap, Integer.parseInt(MathFloat(print_bitmap.getWidth() * laelHorScale , 0).toString()), Integer.parseInt(MathFloat(print_bitmap.getHeight() * laelVerScale , 0).toString()), true);
			}
			
			
			//图像旋转算法后，重新计算图像的左上方坐标
			switch (labelDirect) {
			// The corner is kept as an "x_y" string and split back into integers for every strip.
			case 1:
				xyPoint = xy4[0] + "_" + xy4[1];
				break;
			case 2:
				xyPoint = xy3[0] + "_" + xy3[1];
				break;
			case 3:
				xyPoint = xy2[0] + "_" + xy2[1];
				break;
			default:
				xyPoint = xy1[0] + "_" + xy1[1];
				break;
			}		
			
			// Sharpens the turned and scaled image before thresholding; the GPUImage buffer is
			// released once the filtered bitmap is taken.
			GPUImage gpuImage = new GPUImage(context);
			gpuImage.setImage(print_bitmap);
			gpuImage.setFilter(new GPUImageSharpenFilter(4));
			print_bitmap = gpuImage.getBitmapWithFilterApplied();
			gpuImage.deleteImage();
			gpuImage = null;
			
			// The packed area is the image clipped to the turned label, and an image smaller than
			// the label keeps its own size.
			int printMaxHeight = ( labelDirect == 1 || labelDirect == 3 ) ? labelWidth : labelHeight;
			int printMaxWidth = ( labelDirect == 1 || labelDirect == 3 ) ? labelHeight : labelWidth;	
			
			if(print_bitmap.getWidth() > printMaxWidth){
				printMaxWidth = printMaxWidth;
			} else {
				printMaxWidth = print_bitmap.getWidth();
			}

			if(print_bitmap.getHeight() > printMaxHeight){
				printMaxHeight = printMaxHeight;
			}else{
				printMaxHeight = print_bitmap.getHeight();
			}
			
			// Bytes per row, rounded up: a 203-dot row needs 26 bytes, the last holding 3 dots and
			// 5 zero bits.
			int maxSendWidth = 8; //每字节8个点
			int currLineByte = printMaxWidth/maxSendWidth;
			if(printMaxWidth%maxSendWidth>0){
				currLineByte++;
			}

			// Rows go out in strips of at most 200; a 450-row image yields strips of 200, 200 and
			// 50 rows.
			int maxSendHeight =200;
			int currPrintBlocks = printMaxHeight / maxSendHeight; //发送图片的次数
			if(printMaxHeight % maxSendHeight >0){
				currPrintBlocks++;
			}
			

			for(int currSendNum = 0; currSendNum < currPrintBlocks ;currSendNum++){
				int currSendHeight = maxSendHeight;

				if(currSendNum == (currPrintBlocks - 1)){
					currSendHeight = printMaxHeight - currSendNum * maxSendHeight ;

				}

				// Row-major buffer at one byte per 8 dots, zero-initialized so any byte not
				// written prints blank.
				byte[] tempByte = new byte[currLineByte * currSendHeight];
				//开始加工点阵信息
				int[] pixels = new int[printMaxWidth * currSendHeight];

				/* 将彩色点阵转换为黑白点阵*/
				print_bitmap.getPixels(pixels, 0, printMaxWidth, 0, currSendNum * maxSendHeight, printMaxWidth, currSendHeight);
				// tmp is the per-channel threshold: 128 and above rounds a channel to 255,
				// anything below rounds it to 0.
				int alpha = 0xFF << 24;
				int tmp = 0x80;
				for (int i = 0; i < currSendHeight; i++) {
					String tempIntStr = "";
					for (int k = 0; k < printMaxWidth; k++) {
						int i1 = i * printMaxWidth + k;
						if(i1 > pixels.length){
							break;
						}
						// 获得Bitmap 图片中每一个点的color颜色值
						int tempPixel = pixels[i1];

						// The shift is arithmetic, so an opaque pixel gives alpha -1 and alpha <<
						// 24 restores 0xFF000000 in tempF.
						alpha = ((0xFF000000 & tempPixel) >> 24);
						int red = ((0x00FF0000 & tempPixel) >> 16);
						int green = ((0x0000FF00 & tempPixel) >> 8);
						int blue = (0x000000FF & tempPixel);
						if (red >= tmp) {
							red = 0xFF;
						} else {
							red = 0x00;
						}
						if (blue >= tmp) {
							blue = 0xFF;
						} else {
							blue = 0x00;
						}
						if (green >= tmp) {
							green = 0xFF;
						} else {
							green = 0x00;
						}
						int tempF = ((alpha << 24) | (red << 16) | (green << 8) | blue);
						// A dot prints unless the pixel thresholds to opaque white (-1) or to all
						// zero (fully transparent with dark channels); opaque black gives
						// 0xFF000000 and prints, and partly transparent pixels print as well.
						if(tempF != 0 && tempF != -1){
							tempIntStr += "1";		
						} else {
							tempIntStr += "0";		
						}
						// At the row's last dot, pending bits are padded with zeros to a full
						// byte.
						if(k == printMaxWidth-1){
							if(tempIntStr.length() < 8){
								for (int z = tempIntStr.length(); z < 8; z++) {
									tempIntStr += "0";		
								}
							}
						}
						// Bits are appended left to right, so the leftmost dot is the high bit.
						// For a row 10 dots wide, byte 0 is written at k = 7 and byte 1 at k = 9.
						// If both of the last two dots are dark, byte 1 comes from "11" padded to
						// "11000000" (0xC0).
						if(tempIntStr.length() == 8){
							int tempInt = Integer.parseInt(tempIntStr,2);

							int byteArrayNum = k / 8 + currLineByte * i;

							tempByte[byteArrayNum] = (byte)( tempInt & 0xff);
							tempIntStr = "";
						}
					}
				}
					
				ixvodorPrinterByteArrayHelper getBackBlockParam = new ixvodorPrinterByteArrayHelper();
				getBackBlockParam.setWidth(printMaxWidth);
				getBackBlockParam.setHeight(currSendHeight);
				//计算新的数据点位
				int blockNewLeft = Integer.parseInt(xyPoint.split("_", 2)[0]);
				int blockNewTop = Integer.parseInt(xyPoint.split("_", 2)[1]) + currSendNum * maxSendHeight;
				
				blockNewLeft = blockNewLeft < 0 ? 0 : blockNewLeft;
				blockNewTop = blockNewTop < 0 ? 0 : blockNewTop;
				
				getBackBlockParam.setLeft(blockNewLeft);
				getBackBlockParam.setTop(blockNewTop);
				
				getBackBlockParam.setByteArray(tempByte);
				printGetBack.add(getBackBlockParam);
			}			
			
			if(null != backgroundBitmap){
				backgroundBitmap.recycle();
				backgroundBitmap = null;
			}
			
			if(null != print_bitmap){
				print_bitmap.recycle();
				print_bitmap = null;
				
			}
			
			return printGetBack;                                                
		} catch (Exception e) {
			
			System.out.println("生成背景点阵内容异常，原因：" + e.toString());
			return null;
		}
	}	
	
	/**
	 * Raster path: each block is drawn into its own bitmap, turned by its own angle, clipped to
	 * the label and turned by the label direction. It is then grayed, sharpened and cut into
	 * strips of packed dots. Blocks with a null text list, a failed image draw, or no part on the
	 * label produce no entry.
	 */
	public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromByteByBlock(Context context, ixvodorPrinterLabelParamHelper labelParam, int labelWidth, int labelHeight, int labelDirect, float laelHorScale, float laelVerScale ){
		try {
			ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<ixvodorPrinterByteArrayHelper>();
			// imgList and xyPoint are appended together, so index ii in the packing loop pairs
			// each image with its own corner.
			ArrayList<Bitmap> imgList = new ArrayList<Bitmap>();
			ArrayList<String> xyPoint = new ArrayList<String>();			
			
			if(labelDirect == 1 || labelDirect == 3){
				labelWidth = Integer.parseInt(MathFloat(labelWidth * laelVerScale, 0).toString());
				labelHeight = Integer.parseInt(MathFloat(labelHeight * laelHorScale, 0).toString());
			} else {
				labelWidth = Integer.parseInt(MathFloat(labelWidth * laelHorScale, 0).toString());
				labelHeight = Integer.parseInt(MathFloat(labelHeight * laelVerScale, 0).toString());
			}
			
			for(int i = 0; i < labelParam.getBlockParamList().size() ; i++){
				ixvodorPrinterBlockParamHelper blockParam = labelParam.getBlockParamList().get(i);
				
				Paint mPaint = blockParam.getPaint();
				
				float degree = (blockParam.getRotation()) %360; 
				
				float width = blockParam.getWidth() / labelParam.getScaleMultiple();
				float height = blockParam.getHeight() / labelParam.getScaleMultiple();
				
				float left = ( blockParam.getLeft() )/ labelParam.getScaleMultiple();
				float top = ( blockParam.getTop() )/ labelParam.getScaleMultiple(); 
														
				if(blockParam.getViewType() == ViewTypeEnum.text){
					String[] tempStringList = blockParam.getBlockTextParamList();
					if(tempStringList == null){
						//文本列表为空时跳过该字段
						continue;
					} else {
						for(String tempText : tempStringList){
							float tempWidth = tempText == null ? 0 : mPaint.measureText(tempText);
							if(tempWidth > width){
								width = tempWidth;
							}
						}
					}
				} 
				
				//程序运行时，乘以字段元素放大缩小的倍数
				float blockWidthScale = blockParam.getWidthScale();
				float blockHeightScale = blockParam.getHeightScale();
				
				//将字段宽高与坐标取整
				int blockWidth = Integer.parseInt(MathFloat(width, 0).toString());
				int blockHeight = Integer.parseInt(MathFloat(height, 0).toString());			
				// The unscaled size is kept for text layout and image centering, because the
				// canvas below applies the label scale itself.
				int blockInitialWidth = blockWidth;
				int blockInitialHeight = blockHeight;
				int blockLeft = Integer.parseInt(MathFloat(left, 0).toString());
				int blockTop = Integer.parseInt(MathFloat(top, 0).toString());			
				
				if(labelDirect == 1 || labelDirect == 3){
					//90度或者270度时，交换水平与垂直缩放比
					blockWidth = Integer.parseInt(MathFloat(blockWidth * laelVerScale, 0).toString());
					blockHeight = Integer.parseInt(MathFloat(blockHeight * laelHorScale, 0).toString());						
					blockLeft = Integer.parseInt(MathFloat(blockLeft * laelVerScale, 0).toString());
					blockTop = Integer.parseInt(MathFloat(blockTop * laelHorScale, 0).toString());
				} else {
					blockWidth = Integer.parseInt(MathFloat(blockWidth * laelHorScale, 0).toString());
					blockHeight = Integer.parseInt(MathFloat(blockHeight * laelVerScale, 0).toString());						
					blockLeft = Integer.parseInt(MathFloat(blockLeft * laelHorScale, 0).toString());
					blockTop = Integer.parseInt(MathFloat(blockTop * laelVerScale, 0).toString());
				}
					
				//宽高向上取8的整数倍
				blockWidth = ((blockWidth + 7)/8 ) * 8 ;
				blockHeight = ((blockHeight + 7)/8 ) * 8 ;					
				Bitmap temp_print_bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);
				Canvas canvas  = new Canvas(temp_print_bitmap);
				// Scaling the canvas lets drawing use label units while filling the scaled bitmap,
				// e.g. a block 40 wide at scale 2 draws 40 units across an 80-dot bitmap.
				if(labelDirect == 1 || labelDirect == 3){
					canvas.scale(laelVerScale, laelHorScale);
				} else {
					canvas.scale(laelHorScale, laelVerScale);
				}
				

				// Corner after the label turns: xy1 for direction 0, xy4 for 1, xy3 for 2 and xy2
				// for 3; a block at 90 or 270 degrees contributes its swapped extent.
				int[] xy1 = {blockLeft, blockTop};
				int[] xy2 = {blockTop, labelWidth - blockLeft - (degree == 90f || degree == 270f ? blockHeight : blockWidth)};
				int[] xy3 = {labelWidth - blockLeft - (degree == 90f || degree == 270f ? blockHeight: blockWidth) , labelHeight - blockTop - (degree == 90f || degree == 270f ? blockWidth: blockHeight )};
				int[] xy4 = {labelHeight - blockTop - (degree == 90f || degree == 270f ? blockWidth : blockHeight ) , blockLeft};
				
				System.out.println("a1:" + xy1[0] + "===" + xy1[1]);
				System.out.println("a2:" + xy2[0] + "===" + xy2[1]);
				System.out.println("a3:" + xy3[0] + "===" + xy3[1]);
				System.out.println("a4:" + xy4[0] + "===" + xy4[1]);
				
				

				
				//对文本进行放大
				if(blockParam.getViewType() == ViewTypeEnum.text){
					// Each line gets an equal slot of blockInitialHeight divided by the line
					// count, so height 60 with two lines gives 30-unit slots. An empty array
					// divides by zero, which is caught here and leaves the block blank but still
					// printed.
					try {
						//计算每个字符串显示的高度，于具体字段元素高度相除
						Rect   targetRect   =   new   Rect(0,   0,   blockInitialWidth,   blockInitialHeight/blockParam.getBlockTextParamList().length);   
						//获取字体度量
						Paint.FontMetrics   fm   =   mPaint.getFontMetrics();   
						//计算baseline   
						float baseline = (float)(targetRect.top   +   (targetRect.bottom   -   targetRect.top   -   fm.bottom   +   fm.top)   /   2   -   fm.top);   
						//计算y方向的空白   
						float margin = (float)(targetRect.height() - baseline );   	
						

						// baseline plus margin equals the slot height, so each drawn line moves
						// down exactly one slot, and null lines take no slot.
						float contentLeft = 0;
						float contentTop = baseline ;
						for(String tempText : blockParam.getBlockTextParamList()){
							if(tempText != null){
								
								// The x passed to drawText is 0, the middle or the right edge of
								// the unscaled block, according to the block's text alignment.
								switch (blockParam.getPaintTextAlign()) {
								case LEFT:
									break;
								case CENTER:
									contentLeft = blockInitialWidth / 2 ;
									break;
								case RIGHT:
									contentLeft = blockInitialWidth;
									break;
								default:
									break;
								}								
								
								canvas.drawText(tempText, contentLeft, contentTop, mPaint);
								
								contentTop += baseline + margin ;
							}
						}
					} catch (Exception e) {
						
						System.out.println("重写文本至图片异常，原因：" + e.toString());
					} 
				} 
				
				
				if(blockParam.getViewType() == ViewTypeEnum.imgae){
					//如果为图片元素，重新画本图片至 指定的大小
					Paint imgPaint = new Paint();
					imgPaint.setStrokeWidth(1);
					imgPaint.setAntiAlias(true);
					imgPaint.setStyle(Paint.Style.FILL);					
					
					Bitmap show_Img = blockParam.getBitmap();					
					if(null != show_Img){
						boolean drawImageSuccess = true;
						try {
							// Scales by the block's own factor over the scale multiple, then
							// shifts the image's reduced size to the block's center; e.g. block
							// 100 wide, image 160 wide and multiple 2 give a shift of (100 - 80) /
							// 2 = 10.
							Matrix matrix = new Matrix();
							matrix.postScale(blockWidthScale / labelParam.getScaleMultiple(), blockHeightScale / labelParam.getScaleMultiple());
							float bitmapMoveX = (blockInitialWidth - show_Img.getWidth() / labelParam.getScaleMultiple() ) / 2 ;
							float bitmapMoveY = (blockInitialHeight - show_Img.getHeight() / labelParam.getScaleMultiple() ) / 2 ;
							matrix.postTranslate(bitmapMoveX, bitmapMoveY);
							canvas.drawBitmap(show_Img, matrix, imgPaint);
							matrix.postTranslate(-bitmapMoveX, -bitmapMoveY);
						} catch (Exception e) {
							
							System.out.println("重写图像至图片异常，原因：" + e.toString());
							drawImageSuccess = false;
						} finally{
							// The block's bitmap is recycled whether drawing succeeds or fails.
							show_Img.recycle();
							show_Img = null;
						}
						
						// A failed image draw drops the block entirely, so no bitmap or corner is
						// queued for it.
						if(!drawImageSuccess){
							continue;
						}
					}
				}
				
				
				

				// Turns the drawn block by its own rotation about its center, and the result grows
				// to the rotated bounds.
				Matrix m1 = new Matrix();
				m1.setRotate(degree, temp_print_bitmap.getWidth() /2,  temp_print_bitmap.getHeight() /2);
				temp_print_bitmap = Bitmap.createBitmap(temp_print_bitmap, 0, 0, temp_print_bitmap.getWidth(), temp_print_bitmap.getHeight(), m1, true);
				
				//获取字段在标签中显示的部分
				Rect newBlockRect = getNewBlockRect(
												new Rect(0, 0, labelWidth, labelHeight), 
												new Rect(blockLeft,
														blockTop,
														temp_print_bitmap.getWidth() + blockLeft, 
														temp_print_bitmap.getHeight() + blockTop));
				
				// The clip's right and bottom are passed to createBitmap as width and height. A
				// non-positive value means no part of the block lies on the label, so the bitmap
				// is recycled instead.
				if(newBlockRect.right > 0 && newBlockRect.bottom > 0){
					Bitmap print_bitmap = Bitmap.createBitmap(temp_print_bitmap, newBlockRect.left, newBlockRect.top, newBlockRect.right, newBlockRect.bottom, null, true);
					
					if(null != temp_print_bitmap){
						temp_print_bitmap.recycle();
						temp_print_bitmap = null;
					}
					
					//对方向和点位进行调整
					Matrix m2 = new Matrix();
					// The clipped piece is turned by the label direction so it lines up with the
					// corner chosen below for that direction.
					m2.setRotate(90 * labelDirect, print_bitmap.getWidth() /2,  print_bitmap.getHeight() /2);
					print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(), m2, true);				
					
					//设置点位信息
					switch (labelDirect) {
					case 1:
						xyPoint.add(xy4[0] + "_" + xy4[1]);	
						break;
					case 2:
						xyPoint.add(xy3[0] + "_" + xy3[1]);
						break;
					case 3:
						xyPoint.add(xy2[0] + "_" + xy2[1]);
						break;
					default:
						xyPoint.add(xy1[0] + "_" + xy1[1]);
						break;
					}
			
					//将彩色图片转灰色
					print_bitmap = ixvodorPrinterBitmapHelper.convertGrayImg(print_bitmap);
					
					// Same sharpening as the background path, applied after the gray conversion.
					GPUImage gpuImage = new GPUImage(context);
					gpuImage.setImage(print_bitmap);
					gpuImage.setFilter(new GPUImageSharpenFilter(4));
					print_bitmap = gpuImage.getBitmapWithFilterApplied();
					gpuImage.deleteImage();
					gpuImage = null;
					
															
					// The bitmap and its corner are both added in this branch, keeping the two
					// lists aligned.
					imgList.add(print_bitmap);	
				}else{
					temp_print_bitmap.recycle();
					temp_print_bitmap = null;
				}
			}
			
			// Clip bounds in the turned frame; each queued image is cut to at most this size
			// before packing.
			int printMaxHeight = ( labelDirect == 1 || labelDirect == 3 ) ? labelWidth : labelHeight;
			int printMaxWidth = ( labelDirect == 1 || labelDirect == 3 ) ? labelHeight : labelWidth;
			
			int currPrintBlocks = 0;
			for(int ii = 0 ; ii < imgList.size() ; ii ++){
				Bitmap image = imgList.get(ii);
				
				int tempImageWidth;
				if(image.getWidth() > printMaxWidth){
					tempImageWidth = printMaxWidth;
				} else {
					tempImageWidth = image.getWidth();
				}

				int tempImageHeight;
				if(image.getHeight() > printMaxHeight){
					tempImageHeight = printMaxHeight;
				}else{
					tempImageHeight = image.getHeight();
				}				
				
				int maxSendWidth = 8; //每字节8个点
				
				int currLineByte = tempImageWidth/maxSendWidth;
				if(tempImageWidth%maxSendWidth>0){
					currLineByte++;
				}
				
				// Strip height follows the scaled label height: 8 * 400 / 20 = 160 rows for a
				// 400-dot label. A height below 3 makes it 0, so the division below throws and the
				// method returns null.
				int maxSendHeight = 8 * labelHeight / 20;
				currPrintBlocks = tempImageHeight / maxSendHeight; //发送图片的次数
				if(tempImageHeight % maxSendHeight >0){
					currPrintBlocks++;
				}
				

				for(int currSendNum = 0; currSendNum < currPrintBlocks ;currSendNum++){
					int currSendHeight = maxSendHeight;
					
					if(currSendNum == (currPrintBlocks - 1)){
						currSendHeight = tempImageHeight - (currSendNum * maxSendHeight) ;
					}
					
					// Copies one strip out of the image, and the last strip takes the remaining
					// rows, e.g. 350 rows in 160-row strips end with 30.
					Bitmap tempImage = Bitmap.createBitmap(image, 0, currSendNum * maxSendHeight, tempImageWidth, currSendHeight);
					
					// Strip position is the block's corner shifted down by the rows already sent,
					// raised to 0 below if negative.
					int blockLeft = Integer.parseInt(xyPoint.get(ii).split("_", 2)[0]);
					int blockTop = Integer.parseInt(xyPoint.get(ii).split("_", 2)[1]) + (currSendNum * maxSendHeight);
					//开始加工点阵信息
					byte[] tempByte = new byte[currLineByte * currSendHeight];
					
					
					
					// Pixels are read from the strip's own origin with a stride equal to its
					// width, so index i * width + k is row i, column k.
					int[] pixels = new int[tempImageWidth * currSendHeight];
					tempImage.getPixels(pixels, 0, tempImageWidth, 0, 0, tempImageWidth, tempImage.getHeight());
					
					int alpha = 0xFF << 24;
					int tmp = 0x80;
					
					// Same dot rule and high-bit-first byte packing as the background path, with
					// rows of currLineByte bytes.
					for (int i = 0; i < currSendHeight; i++) {
						String tempIntStr = "";
						for (int k = 0; k < tempImageWidth; k++) {
							int i1 = i * tempImageWidth + k;
							if(i1 > pixels.length){
								break;
							}
							// 获得Bitmap 图片中每一个点的color颜色值
							int tempPixel = pixels[i1];

							alpha = ((0xFF000000 & tempPixel) >> 24);
							int red = ((0x00FF0000 & tempPixel) >> 16);
							int green = ((0x0000FF00 & tempPixel) >> 8);
							int blue = (0x000000FF & tempPixel);
							if (red >= tmp) {
								red = 0xFF;
							} else {
								red = 0x00;
							}
							if (blue >= tmp) {
								blue = 0xFF;
							} else {
								blue = 0x00;
							}
							if (green >= tmp) {
								green = 0xFF;
							} else {
								green = 0x00;
							}
							int tempF = ((alpha << 24) | (red << 16) | (green << 8) | blue);
							if(tempF != 0 && tempF != -1){
								tempIntStr += "1";		
							} else {
								tempIntStr += "0";	
							}
							if(k == tempImageWidth-1){
								if(tempIntStr.length() < 8){
									for (int z = tempIntStr.length(); z < 8; z++) {
										tempIntStr += "0";		
									}
								}
							}
							if(tempIntStr.length() == 8){
								int tempInt = Integer.parseInt(tempIntStr,2);
								
								int byteArrayNum = k / 8 + currLineByte * i;
								
								tempByte[byteArrayNum] = (byte)( tempInt & 0xff);
								tempIntStr = "";
							}
						}
					}					
					ixvodorPrinterByteArrayHelper getBackBlockParam = new ixvodorPrinterByteArrayHelper();
					getBackBlockParam.setWidth(tempImageWidth);
					getBackBlockParam.setHeight(currSendHeight);
					
					blockLeft = blockLeft < 0 ? 0 : blockLeft;
					blockTop = blockTop < 0 ? 0 : blockTop;
					
					getBackBlockParam.setLeft(blockLeft);
					getBackBlockParam.setTop(blockTop);
					
					getBackBlockParam.setByteArray(tempByte);
					printGetBack.add(getBackBlockParam);
					// Each strip, and then each queued image, is recycled once its bytes are
					// stored.
					tempImage.recycle();
				}
				
				image.recycle();
			}
			return printGetBack;                                                
		} catch (Exception e) {
			
			System.out.println("生成块点阵内容异常，原因：" + e.toString());
			return null;
		}
	}

	/**
	 * Finds the part of blockRect inside labelRect in the block's own coordinates: left and top
	 * are offsets into the block bitmap, and right and bottom are the visible width and height.
	 * E.g. label 400 by 300 and a block from (-20, 10) to (180, 110) give (20, 0, 180, 100). On
	 * failure it returns an all-zero rect.
	 */
	private Rect getNewBlockRect(Rect labelRect, Rect blockRect){
		try {
			int blockLeft = blockRect.left;
			int blockTop = blockRect.top;
			int blockRight = blockRect.right;
			int blockBottom = blockRect.bottom;
			
			int labelLeft = labelRect.left;
			int labelTop = labelRect.top;
			int labelRight = labelRect.right;
			int labelBottom = labelRect.bottom;
			
			
			// A block lying fully inside keeps its whole bitmap.
			if(labelRect.contains(blockRect)){
				return new Rect(0, 0, blockRect.width(), blockRect.height());
			}
			
			int newBlockLeft = 0;
			int newBlockTop = 0;
			int newBlockRight = 0;
			int newBlockBottom = 0;
			
			//获取新图片左上角的坐标在区域中的位置
			if(!labelRect.contains(blockLeft, blockTop)){
				// Only a corner outside the label yields an offset, measured from the edge it
				// crosses.
				if(blockLeft < labelLeft){
					newBlockLeft = labelLeft - blockLeft;
				}
				if(blockTop < labelTop){
					newBlockTop = labelTop - blockTop;
				}
			}
			
			// Rect.contains treats right and bottom as exclusive, so a corner exactly on the
			// label's right or bottom edge takes this branch yet keeps its own value.
			if(!labelRect.contains(blockRight, blockBottom)){
				if(blockRight > labelRight){
					newBlockRight = labelRight ;
				} else {
					newBlockRight = blockRight ;
				}
				if(blockBottom > labelBottom){
					newBlockBottom = labelBottom ;
				} else {
					newBlockBottom = blockBottom ;
				}
			} else {
				newBlockRight = blockRight;
				newBlockBottom = blockBottom;
			}
			
			// Subtracting a positive origin turns label coordinates into widths; a negative origin
			// is already counted in the offset.
			return new Rect(newBlockLeft, newBlockTop, newBlockRight - (blockLeft > 0 ? blockLeft : 0), newBlockBottom - (blockTop > 0 ? blockTop : 0));
		} catch (Exception e) {
			
			System.out.println("获取块在模板中的区域异常，原因：" + e.getMessage());
			return new Rect(0, 0, 0, 0);
		}
	}

	/**
	 * Rounds half away from zero through the float's decimal string, so 12.5F gives 13, 2.4F gives
	 * 2 and -2.5F gives -3. With numRound 0, toString yields a plain integer that Integer.parseInt
	 * accepts.
	 */
	private BigDecimal MathFloat(float inpurNum, int numRound) {
		//四舍五入保留指定位数的小数
		 return new BigDecimal(inpurNum + "").setScale(numRound, BigDecimal.ROUND_HALF_UP);
	}

}
