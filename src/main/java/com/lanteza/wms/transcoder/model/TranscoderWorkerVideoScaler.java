/*
 * Moves decoded video frames from the native decoder buffer into the encoder buffer, and first
 * applies any pending overlay, destination-rectangle and padding changes. addDecodedFrame and
 * markEncoderFrameDone feed it, both under the session video lock, which also guards the
 * bookkeeping in run. Each step of run takes the next encoder frame number and the next decoded
 * frame. It performs the native transfer outside the lock and serves pending frame grabs from the
 * decoder slot on the handler thread pool. Then, under the lock, it advances the decoder and
 * encoder counters and queues the frame to every non-pass-through encoder worker, recording how
 * many of them must finish it. A run ends on inactivity, an exceeded cycle budget, a negative
 * encoder frame number, or no decoded frame.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo 				sourceVideo 		= null;
	private TranscoderSessionVideo 						sessionVideo 		= null;
	private TranscoderWorkerVideoDecoder                videoDecoderWorker  = null;
	private List<TranscoderWorkerVideoEncoder> 			videoEncoderWorkers = null;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideo)
	{
    	super.init(liveStreamTranscoder);

    	sessionVideo = transcodingSession.getSessionVideo();
    	// The lock is the session video's, so every access to its frame queues and counters here
    	// is made under it.
    	lock = sessionVideo.getLock();
    	this.sourceVideo = sourceVideo;
    	
    	videoDecoderWorker = transcodingSession.getVideoDecoderWorker();
    	videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();
	}
	
	public void addDecodedFrame(TranscoderDecodedFrame frame)
	{
		synchronized(lock)
		{
			sessionVideo.addScalerDecodedFrame(frame);
			runIfNeeded();
		}
	}

	public void markEncoderFrameDone(long decoderFrame)
	{
		synchronized(lock)
		{
			// Called with a finished encoder frame. runIfNeeded then re-checks
			// isScalerWorkWaiting, since run stops whenever getEncoderNextFrame is negative.
			sessionVideo.markEncoderFrameDone(decoderFrame);
			runIfNeeded();
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;

			return (sessionVideo.isScalerWorkWaiting());
		}
	}


	public void run()
	{
		int cycleCount = 0;
		
		// If a step throws, the exception is logged and this loop re-enters the inner loop with
		// cycleCount kept.
		while (true)
		{
			try
			{
				TranscoderDecodedFrame frame;
		    	boolean doAbort = false;
		    	
		    	while (true)
		    	{
		    		frame = null;
		    		long encoderNextFrame = -1;
		    		
		    		synchronized(lock)
		    		{
		        		if (!active || cycleCount > maxCycleCount)
		        			doAbort = true;
		        		else
		        		{
		        			// checking out to see where we are at with the encoder
		    	    		encoderNextFrame = sessionVideo.getEncoderNextFrame();
		    	    		
		    	    		// A negative encoder frame number ends the run before any decoded
		    	    		// frame is popped, so queued frames are kept for a later run.
		    	    		if (encoderNextFrame < 0)
		    	    			doAbort = true;
		    	    		else
		    	    		{
			    	    		// Popped only after an encoder frame number has been obtained, so
			    	    		// a decoded frame is never consumed without a target slot.
			    	    		frame = sessionVideo.popScalerDecodedFrame();
			    	    		
			    	    		if (frame == null)
			    	    			doAbort = true;
			    	    		else
			    	    			cycleCount++;
		    	    		}
		        		}
		
		        		if (doAbort)
		        		{
		        			isRunning = false;
		        			runIfNeeded();
		        	    	return;
		        		}
		    		}
		    		
					sessionVideo.notifyOnBeforeScaleFrame(sourceVideo, frameCount);
					
					// setting overlay frames in the decoder's buffer
					if (sourceVideo.isOverlayAvailable())
		    		{
		    			// getAndClear applies each pending change once. A null entry passes null
		    			// for that overlay index, and a disabled entry is removed from the pending
		    			// set with no native call.
		    			Map<Integer,TranscoderVideoOverlayFrame> pendingOverlayMap = sourceVideo.getAndClearPendingOverlays();
		    			
		    			for(int index : pendingOverlayMap.keySet())
		    			{
							TranscoderVideoOverlayFrame pendingOverlayFrame = pendingOverlayMap.get(index);
			    			
		    				if (pendingOverlayFrame == null)
		    					nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, index, null);
		    				else if (!pendingOverlayFrame.isEnabled())
		    				{
		    					
		    				}
		    				else
		    				{
		    					pendingOverlayFrame.loadImage(liveStreamTranscoder.getAppInstance());
		    					TranscoderNativeVideoFrame videoFrame = pendingOverlayFrame.getVideoFrame();
		    					if (videoFrame.a())
		    						nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, index, videoFrame);
		    				}
		    			}
		    		}

		    		// setting the padding and destination rect for output frames in the encoder's buffer
		    		// setting overlay frames in the encoder's buffer
		    		for(TranscoderStreamDestination destination : liveStreamTranscoder.getTranscodingStream().getDestinations())
		    		{
		    			TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
		    			long frameSizeIndex = destinationVideo.getFrameSizeIndex();
		    			
		    			// Destinations with a negative frame size index receive no buffer updates.
		    			if (frameSizeIndex < 0)
		    				continue;

						if (destinationVideo.checkAndClearDidDstRectChange())
						{
							// The first four rectangle values are widened into a long[4] for the
							// native call, and a null rectangle is passed through as null.
							int destinationRect[] = destinationVideo.getDstRect();
							long nativeDestinationRect[] = null;
							if (destinationRect != null)
							{
								nativeDestinationRect = new long[4];
								for(int ii = 0; ii < 4; ii++)
									nativeDestinationRect[ii] = destinationRect[ii];
							}
							nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, frameSizeIndex, nativeDestinationRect);
						}

			    		if (destinationVideo.checkAndClearDidPaddingChange())
			    		{
			    			// Padding follows the same rule: four values are copied, or null is
			    			// passed on.
			    			int paddingValues[] = destinationVideo.getPadding();
			    			long nativePaddingValues[] = null;
			    			if (paddingValues != null)
			    			{
			    				nativePaddingValues = new long[4];
			    				for(int ii = 0; ii < 4; ii++)
			    					nativePaddingValues[ii] = paddingValues[ii];
			    			}
			    			nativeSession.videoEncoderBufferSetPadding(nativeObj, frameSizeIndex, nativePaddingValues);
			    		}

			    		if (destinationVideo.isOverlayAvailable())
			    		{
			    			Map<Integer,TranscoderVideoOverlayFrame> pendingOverlayMap = destinationVideo.getAndClearPendingOverlays();
			    			
			    			for(int index : pendingOverlayMap.keySet())
			    			{
								TranscoderVideoOverlayFrame pendingOverlayFrame = pendingOverlayMap.get(index);
								
			    				if (pendingOverlayFrame == null)
			    				{
			    					nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameSizeIndex, index, null);
			    				}
			    				else if (!pendingOverlayFrame.isEnabled())
			    				{
			    					
			    				}
			    				else
			    				{
			    					pendingOverlayFrame.loadImage(liveStreamTranscoder.getAppInstance());
			    					TranscoderNativeVideoFrame videoFrame = pendingOverlayFrame.getVideoFrame();
			    					if (videoFrame.a())
			    						nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameSizeIndex, index, videoFrame);
			    				}
			    			}
			    		}

		    		}
					
		    		// do the video scaling here
					try
					{
				    	// The modulo maps ever-growing frame counters onto ring-buffer slots. For
				    	// example, decoderNextFrame 37 with 16 decoder frames gives slot 5, and
				    	// encoderNextFrame 10 with 8 encoder frames gives slot 2. If the transfer
				    	// throws, it is logged and the frame is still counted and handed to the
				    	// encoders.
				    	nativeSession.videoDecoderTransferFrame(nativeObj, frame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderNextFrame % sessionVideo.getEncoderTotalFrames());
						doNativeLogging();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.startsWith(53 - -33, "") + e.toString());
					}
					
		    		if (sourceVideo.isFrameGrabAvailable())
		    		{
		    			List<TranscoderFrameGrabHolder> frameGrabList = sourceVideo.getAndClearPendingFrameGrabs();
		    			
		    			for(TranscoderFrameGrabHolder grabHolder : frameGrabList)
		    			{
	        	    		// A new frame is built for each grab request, sized from the request,
	        	    		// and the native call fills it from the same decoder slot. Requests
	        	    		// that come back with null bytes are skipped.
	        	    		TranscoderNativeVideoFrame reusableVideoFrame = new TranscoderNativeVideoFrame();
	        	    		reusableVideoFrame.setWidth(grabHolder.width);
	        	    		reusableVideoFrame.setHeight(grabHolder.height);
	        	    		
	        	    		nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, frame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), reusableVideoFrame);
	        	    		
	        	    		if (reusableVideoFrame.bytes == null)
	        	    			continue;
	           	    		
	        	    		TranscoderFrameGrabRunner grabRunner = new TranscoderFrameGrabRunner(grabHolder, reusableVideoFrame);
	        	    		// The grab runs on the handler thread pool, so its work does not hold
	        	    		// up this scaler loop.
	        	    		liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(grabRunner);
		    			}
		    		}
					
					sessionVideo.notifyOnAfterScaleFrame(sourceVideo, frameCount);
		    		
		    		// The notify hooks above both receive the value before this increment.
		    		frameCount++;
		    		
		    		synchronized(lock)
		    		{
		    			// assigning the encoder newly frame number for this slot
		    			videoDecoderWorker.incDecoderCurrentFrame();	    			
		    			sessionVideo.incEncoderSentFrames();
		
			    		// For example, with three encoder workers of which one is pass-through,
			    		// the frame is queued twice and the counter for encoderNextFrame is set to
			    		// 2. If none take the frame, no counter is recorded.
			    		int totalFrameAdds = 0;
			    		
			    		for(TranscoderWorkerVideoEncoder videoEncoderWorker : videoEncoderWorkers)
			    		{
			    			if (videoEncoderWorker.isPassThrough())
			    				continue;
			    			
			    			totalFrameAdds++;
			    			// The same frame object is stamped with its encoder slot and shared by
			    			// every encoder worker it is added to.
			    			frame.encoderNextFrame = encoderNextFrame;
			    			videoEncoderWorker.addEncoderFrame(frame);
			    		}
			    		
			    		if (totalFrameAdds > 0)
			    			sessionVideo.addEncoderFrameCounter(encoderNextFrame, totalFrameAdds);
		    		}
		    	}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.regionMatches("", 37 * 7) + e.toString());
		    	e.printStackTrace();
			}
		}
	}


}
