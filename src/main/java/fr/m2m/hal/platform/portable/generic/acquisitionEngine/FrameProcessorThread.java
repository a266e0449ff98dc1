/*
 * Runs the frame processing of FrameProcessor on its own thread. The thread blocks on the
 * unprocessed pool, processes each frame and adds the result to the processed pool. When the
 * output is a new buffer, the input buffer goes back to the available pool. After an interrupt,
 * the thread drains the remaining unprocessed frames without blocking and then exits.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.IGeneralPlatformProperties;
import fr.m2m.hal.PerformanceData;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IFrameGeneratorPool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IFramePool;

import java.nio.ByteBuffer;

public class FrameProcessorThread extends FrameProcessor
{
	/**
	 * Incremented in createInstance before use, so instance ids start at 1.
	 */
	private static int instanceCount = 0;
	
	private final int instanceId;
	private final IFramePool frameProcessed;
	private final IFramePool frameUnprocessed;
	private Thread thExecutor;
	private Runnable runnable;
	private boolean started = false;

	public static FrameProcessorThread createInstance(IFrameGeneratorPool frameAvailable, IFramePool frameUnprocessed, IFramePool frameProcessed, PerformanceData performanceData, final IGeneralPlatformProperties platformProperties)
	{
		return new FrameProcessorThread(frameAvailable, frameUnprocessed, frameProcessed, performanceData, platformProperties, ++instanceCount);
	}

	private FrameProcessorThread(IFrameGeneratorPool frameAvailable,	IFramePool frameUnprocessed, IFramePool frameProcessed, PerformanceData performanceData, final IGeneralPlatformProperties platformProperties, int instanceId)
	{
		super(frameAvailable, performanceData, platformProperties, instanceId);
		this.frameUnprocessed = frameUnprocessed;
		this.frameProcessed = frameProcessed;
		this.instanceId = instanceId;
	}

	/**
	 * started is set before the check, so a second start call throws but leaves started true; once
	 * stop() has cleared the thread, a new one may be started.
	 */
	public void start()
	{
		started = true;
		if (this.thExecutor != null)
			throw new RuntimeException();

		thExecutor = new Thread(getRunnable());
		thExecutor.setName("Capture HALPP - FrameProcessor" + " #" + instanceId);
		thExecutor.start();
	}

	public boolean isStarted()
	{
		return started;
	}

	/**
	 * Interrupts the worker, then waits for it to finish its drain loop before clearing state.
	 */
	public void stop()
	{
		if (thExecutor == null)
			return;

		thExecutor.interrupt();
		try
		{
			thExecutor.join();
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}

		thExecutor = null;
		started = false;
	}
	
	private void setFrameAsProcessed(ByteBuffer frame)
	{
		frameProcessed.addFrame(frame);
	}

	/**
	 * With wait true the call blocks in takeFrame; with false, popFrame may return null and the
	 * call then does nothing. The finally block returns to the available pool any buffer still
	 * held; when processing throws, that is the input frame, because processFrame_internal already
	 * released its own output buffer.
	 */
	private void process_internal(boolean wait) throws HALOutOfMemoryException, InterruptedException
	{
		ByteBuffer frameFW = null;
		ByteBuffer frameSW = null;

		try
		{
			frameFW = wait ? frameUnprocessed.takeFrame() : frameUnprocessed.popFrame();
			if (frameFW != null)
			{
				frameSW = this.processFrame(frameFW);
				// Reference identity tells a new output buffer from a pass-through; on
				// pass-through the frame itself is forwarded and neither variable remains set for
				// release.
				if (frameSW != frameFW)
				{
					setFrameAsProcessed(frameSW);
					frameSW = null;
				}
				else
				{
					setFrameAsProcessed(frameFW);
					frameFW = null;
					frameSW = null;
				}
			}
		}
		finally
		{
			if (frameFW != null)
			{
				this.setFrameAsAvailable(frameFW);
			}

			if (frameSW != null)
			{
				this.setFrameAsAvailable(frameSW);
			}
		}
	}

	private Runnable getRunnable()
	{
		if (runnable == null)
		{
			runnable = new Runnable()
			{
				public void run()
				{
					try 
					{
						while (true)
						{
							process_internal(true);
						}
					}
					catch (InterruptedException ie)
					{
						LogSettings.printLn("FrameProcessThread interrupted.");
						// Processes what is still queued, so frames that were already captured are
						// not lost on shutdown.
						while (frameUnprocessed.size() > 0)
						{
							try
							{
								process_internal(false);
							}
							catch (InterruptedException e)
							{
								throw new RuntimeException();
							}
							catch (HALOutOfMemoryException e)
							{
								throw new IllegalStateException();
							}
						}
						return;
					}
					catch (HALOutOfMemoryException hale)
					{
						LogSettings.printLn("FrameProcessThread interrupted: " + hale.getMessage());
						return;
				    }
					catch (Exception e)
					{
						e.printStackTrace();
						throw new RuntimeException();
					}
				}
			};
		}
		return runnable;
 	}

}
