/*
 * Holds one overlay image for the transcoder, given either as a file path with an opacity or as
 * raw pixel bytes, inside a native video frame whose destination position, size and alignment this
 * class reads and sets. loadImage expands variables in the path using the application instance and
 * its vhost, reads the file with ImageIO and packs its pixels into the frame. The byte-array
 * constructor fills the frame directly, so no load step is needed for it. Load failures are
 * logged, not thrown.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{

	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	public boolean enabled = true;
	public int index = 0;
	public String imagePath = null;
	/**
	 * Percentage applied to each pixel's alpha in loadImage; 100 or more leaves alpha as read.
	 */
	public int opacity = 100;

	public boolean isGood()
	{
		return videoFrame.a();
	}

	public TranscoderVideoOverlayFrame()
	{
	}

	public TranscoderVideoOverlayFrame(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public TranscoderVideoOverlayFrame(String imagePath, int opacity)
	{
		this.imagePath = imagePath;
		this.opacity = opacity;
	}
	
	/**
	 * The bytes must hold width*height four-byte pixels, row after row with no padding, because
	 * the stride is width*4 and the start offset is zero. For example, a 2x3 image needs 24 bytes
	 * and has a stride of 8. The destination size starts as the source size.
	 */
	public TranscoderVideoOverlayFrame(int width, int height, byte[] bytes)
	{
		videoFrame.setFourcc(1095911234L);
		videoFrame.setBytes(bytes);
		videoFrame.setStride(width*4);
		videoFrame.setFrameStartOffset(0L);
		videoFrame.setWidth(width);
		videoFrame.setHeight(height);
		videoFrame.setDstWidth(width);
		videoFrame.setDstHeight(height);
	}

	public void loadImage(IApplicationInstance appInstance)
	{
		int x, y, width, height, rgba, pixels, byteindex;
		int byteval;
		File imageFile;
		BufferedImage bi;
		Map<String, String> envMap;
		try
		{
			if (videoFrame.a())
				return;

			if (imagePath == null)
				return;

			String filePath = imagePath;
			if (filePath.indexOf("") >= 0)
			{
				// Variable values come from the vhost name and home path when a vhost exists, plus
				// the application and instance names.
				envMap = new HashMap<String, String>();
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{
					envMap.put(Base64.regionMatches("", 173), vhost.getName());
					envMap.put(FileChunk.startsWith(33, ""), vhost.getHomePath());
				}
				envMap.put(Base64.regionMatches("", 513), appInstance.getApplication().getName());
				envMap.put(FileChunk.startsWith(5, ""), appInstance.getName());
				filePath = SystemUtils.expandEnvironmentVariables(filePath, envMap);
			}

			imageFile = new File(filePath);
			if (!imageFile.exists())
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 111) + appInstance.getContextStr() + FileChunk.startsWith(1845, "") + filePath);
				return;
			}
			
			// ImageIO.read returns null when no installed reader handles the file's format.
			bi = ImageIO.read(imageFile);
			if (bi == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(273, "") + appInstance.getContextStr() + Base64.regionMatches("", 130) + filePath);
				return;
			}

			width = bi.getWidth();
			height = bi.getHeight();

			// Pack each pixel as four bytes: blue, green, red, alpha (alpha scaled by opacity)
			byte[] bytes = new byte[width * height * 4];
			// pixels keeps counting across rows, so byteindex is (y*width + x)*4. With width 10,
			// pixel (3,2) starts at byte 92.
			for (pixels = 0, y = 0; y < height; y++)
			{
				for (x = 0; x < width; x++, pixels++)
				{
					rgba = bi.getRGB(x, y);
					byteindex = pixels * 4;

					// getRGB returns a packed ARGB int in the default color model, so the lowest
					// byte is blue, then green, then red, with alpha on top.
					bytes[byteindex + 0] = (byte) (rgba & 0x000000FF);
					bytes[byteindex + 1] = (byte) ((rgba >> 8) & 0x000000FF);
					bytes[byteindex + 2] = (byte) ((rgba >> 16) & 0x000000FF);

					byteval = (rgba >> 24) & 0x000000FF;
					// Integer scaling truncates: alpha 255 at opacity 50 gives 127.
					if (opacity < 100)
						byteval = byteval * opacity / 100;
					bytes[byteindex + 3] = (byte) byteval;
				}
			}

			// A destination size set before loading is kept. Only a dimension that is zero or
			// negative falls back to the image size.
			if (videoFrame.getDstWidth() <= 0)
				videoFrame.setDstWidth(width);
			if (videoFrame.getDstHeight() <= 0)
				videoFrame.setDstHeight(height);

			videoFrame.setFourcc(1095911234L);
			videoFrame.setBytes(bytes);
			videoFrame.setStride(width * 4);
			videoFrame.setFrameStartOffset(0L);
			videoFrame.setWidth(width);
			videoFrame.setHeight(height);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 18) + e.toString());
		}
		return;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public TranscoderNativeVideoFrame getVideoFrame()
	{
		return videoFrame;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public int getOpacity()
	{
		return opacity;
	}

	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}

	/**
	 * Destination geometry lives on the native frame rather than on this object, so these
	 * accessors share state with the frame returned by getVideoFrame.
	 */
	public int getDstX()
	{
		return videoFrame.getDstX();
	}

	public void setDstX(int dstX)
	{
		videoFrame.setDstX(dstX);
	}

	public int getDstY()
	{
		return videoFrame.getDstY();
	}

	public void setDstY(int dstY)
	{
		videoFrame.setDstY(dstY);
	}

	public int getDstWidth()
	{
		return videoFrame.getDstWidth();
	}

	public void setDstWidth(int dstWidth)
	{
		videoFrame.setDstWidth(dstWidth);
	}

	public int getDstHeight()
	{
		return videoFrame.getDstHeight();
	}

	public void setDstHeight(int dstHeight)
	{
		videoFrame.setDstHeight(dstHeight);
	}

	public int getDstAlign()
	{
		return videoFrame.getDstAlign();
	}

	public void setDstAlign(int dstAlign)
	{
		videoFrame.setDstAlign(dstAlign);
	}
}
