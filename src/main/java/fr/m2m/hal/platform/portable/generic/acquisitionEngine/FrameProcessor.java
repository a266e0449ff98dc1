/*
 * Turns raw firmware frames into post-processed frames, using a context chosen by the settings
 * major and minor ids that each frame carries. updatePostProcessing registers contexts: the first
 * becomes current and later ones queue in contextSettingsNext. When a frame arrives with other
 * ids, getCurrentContextSettings disposes the current context and walks the queue in order until
 * one matches. A frame info built from one frame is cached and rebuilt after the frame version or
 * the context changes. processFrame wraps the work in a throughput counter that reports to
 * PerformanceData about every two seconds.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.cea.impact.core.LogSettings;
import fr.cea.impact.core.utils.io.ByteBufferTools;
import fr.m2m.hal.IGeneralPlatformProperties;
import fr.m2m.hal.PerformanceData;
import fr.m2m.hal.access.CaptureFrameInfo;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IFrameGeneratorPool;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class FrameProcessor
{
	/**
	 * Read once when the class loads, from the KeepFwDataSlot system property; it is false when
	 * the property is unset.
	 */
	public static boolean KEEP_FW_DATA_SLOT = Boolean.parseBoolean(System.getProperty("KeepFwDataSlot", "false"));
	
	/**
	 * Starts at -1 as a marker for no frame seen yet; processFrame_internal overwrites it whenever
	 * a frame reports another version.
	 */
	private int fwFrameVersion;
	
	/**
	 * Cached across frames and set to null on a version or context change, so the next processed
	 * frame rebuilds it.
	 */
	private IFrameInfo frameInfo;
	
	private final IFrameGeneratorPool frameAvailable;
	private ContextSettings contextSettingsCurrent = null;
	/**
	 * Contexts registered while another was current, kept in registration order until a frame with
	 * their ids arrives or they are skipped.
	 */
	private final List<ContextSettings> contextSettingsNext = new LinkedList<ContextSettings>(); 
	private final PerformanceData performanceData;
	private final int instanceId;
	private final IGeneralPlatformProperties platformProperties;
	private EnumFirmwareCategory category;

	public FrameProcessor(IFrameGeneratorPool frameAvailable, PerformanceData performanceData, final IGeneralPlatformProperties platformProperties)
	{
		this(frameAvailable, performanceData, platformProperties, 0);
	}

	public FrameProcessor(IFrameGeneratorPool frameAvailable, PerformanceData performanceData, final IGeneralPlatformProperties platformProperties, int instanceId)
	{
		this.frameAvailable = frameAvailable;
		fwFrameVersion = -1;
		this.performanceData = performanceData;
		this.instanceId = instanceId;
		this.platformProperties = platformProperties;
		category = null;
	}

	/**
	 * Returns false when no context is current, and otherwise the context's own result.
	 */
	public synchronized boolean exportContext(String rootDir, String prefixId)
	{
		boolean result = false;
		if (contextSettingsCurrent != null)
			result = contextSettingsCurrent.exportContext(rootDir, prefixId);
		
		return result;
	}
	
	/**
	 * Disposes the current context and every queued one, then drops the cached frame info so that
	 * nothing built for the old settings survives.
	 */
	public synchronized void clearContextSettings()
	{
		if (contextSettingsCurrent != null)
		{
			contextSettingsCurrent.dispose();
			contextSettingsCurrent = null;
		}

		contextSettingsNext.forEach(x -> x.dispose());
		contextSettingsNext.clear();
		frameInfo = null;
	}

	protected IFrameInfo createFrameInfo(ByteBuffer frame)
	{
		// Mark and reset put the position back after characterization reads the buffer, so
		// processAll later reads the frame from its original start.
		frame.mark();
		// Uses the cached fwFrameVersion, so processFrame_internal updates that field before it
		// can reach this call.
		IFrameCharacteristics frameCharacteristics = FrameCharacterizer.characterizeFrame(frame, fwFrameVersion);
	    IFrameInfo result = new CaptureFrameInfo(frameCharacteristics, platformProperties);
	    frame.reset();

	    return result;
	}

	private long totalFrameCount = 0;
	private long tLastPrint = 0;
	public ByteBuffer processFrame(ByteBuffer frameFW) throws HALOutOfMemoryException, InterruptedException
	{
		ByteBuffer frameRes = null;
		// A value of 0 means no measuring window has started yet.
		if (tLastPrint == 0)
			tLastPrint = System.nanoTime();

		frameRes = processFrame_internal(frameFW);

		totalFrameCount++;
		
		long deltaT = System.nanoTime() - tLastPrint;
		// 2_000_000_000 ns is two seconds; for example, 120 frames over 2.1 s are reported, with
		// the size taken from the last output's limit, and then both counters restart.
		if (deltaT >= 2_000_000_000)
		{
			long frameSize = frameRes.limit();
			performanceData.updateSwStream(this.instanceId, totalFrameCount, frameSize, deltaT);
			tLastPrint = System.nanoTime();
			totalFrameCount = 0;
		}
		
		return frameRes;
	}
	
	/**
	 * Returns frameFW itself when no context needs post-processing, and otherwise a new pool
	 * buffer filled by processAll; callers tell the two apart by reference identity.
	 */
	public ByteBuffer processFrame_internal(ByteBuffer frameFW) throws HALOutOfMemoryException
	{
		ByteBuffer frameSW = null;
		try
		{
			IFrameCharacteristics frameCharacteristics = FrameCharacterizer.characterizeFrame(frameFW);
			short settingsMajorId = (short) frameCharacteristics.getSettingsMajorId();
			short settingsMinorId = (short) frameCharacteristics.getSettingsMinorId();
	
			if (fwFrameVersion != frameCharacteristics.getFrameVersion())
			{
				frameInfo = null;
				fwFrameVersion = frameCharacteristics.getFrameVersion();
			}

			// May swap the current context and clear frameInfo, so it runs before frameInfo is
			// rebuilt below.
			ContextSettings contextSettings = getCurrentContextSettings(settingsMajorId, settingsMinorId);
			if (contextSettings == null)
				return frameFW;
			
			if (frameInfo == null)
				frameInfo = createFrameInfo(frameFW);
			
			frameSW = getNewFrame();
			contextSettings.processAll(frameFW, frameInfo, frameSW);
			return frameSW;
			
		}
		catch (Throwable t)
		{
			// The output buffer taken for this frame goes back to the pool.
			if (frameSW != null)
				setFrameAsAvailable(frameSW);
			// Rewinds so that the dump covers the frame from position 0 to its limit, whatever the
			// failed processing had read. The original Throwable is then rethrown; the method's
			// throws clause allows this because the try block throws only HALOutOfMemoryException
			// and unchecked types.
			frameFW.rewind();
			File bbFile = new File(System.getenv("GEK_APP_HOME") + "/log/runtime", "frameFW.bin");
			ByteBufferTools.writeToFile(bbFile, frameFW, false);
			LogSettings.printLn("Write bad frame <" + bbFile.getAbsolutePath() + ">");
			throw t;
		}
		
		
	}
	
	protected ByteBuffer getNewFrame() throws HALOutOfMemoryException
	{
		return frameAvailable.getNewFrame();
	}
	
	protected void setFrameAsAvailable(ByteBuffer frame)
	{
		frameAvailable.setFrameAsAvailable(frame);
	}
	
	/**
	 * Does nothing when the current context already has these ids; otherwise the new context
	 * becomes current only if none exists, and is queued behind earlier ones if one does.
	 */
	public synchronized void updatePostProcessing(IFullSettingsDataGeneric settings, short currentSettingsMajorId, short currentSettingsMinorId, IFirmwareGenericSupport currentFwSupport)
	{
		if (contextSettingsCurrent != null && (contextSettingsCurrent.getSettingsMajorId() == currentSettingsMajorId && contextSettingsCurrent.getSettingsMinorId() == currentSettingsMinorId))
			return;
		
		ContextSettings csCurrent = new ContextSettings(currentSettingsMajorId, currentSettingsMinorId, settings, currentFwSupport, this.category);
		if (contextSettingsCurrent == null)
			contextSettingsCurrent = csCurrent;
		else
			contextSettingsNext.add(csCurrent);
	}

	/**
	 * Example: the current context is (1,0) and the queue holds (1,1) then (2,0); a frame with
	 * (2,0) disposes (1,0), removes and disposes (1,1), and makes (2,0) current. If nothing
	 * matches, the queue empties and this returns null. It also returns null when the matching
	 * context needs no post-processing; in both cases the frame passes through unchanged.
	 */
	private synchronized ContextSettings getCurrentContextSettings(int settingsMajorId, int settingsMinorId)
	{
		if (contextSettingsCurrent == null || (contextSettingsCurrent.getSettingsMajorId() != settingsMajorId || contextSettingsCurrent.getSettingsMinorId() != settingsMinorId))
		{
			frameInfo = null;
			if (contextSettingsCurrent != null)
			{
				contextSettingsCurrent.dispose();
				contextSettingsCurrent = null;
			}
			
			while (contextSettingsNext.size() > 0)
			{
				ContextSettings context = contextSettingsNext.remove(0);
				if (context.getSettingsMajorId() == settingsMajorId && context.getSettingsMinorId() == settingsMinorId)
				{
					contextSettingsCurrent = context;
					break;
				}
				context.dispose();
			}
		}

		if (contextSettingsCurrent != null && contextSettingsCurrent.needPostProcess() == true)
			return contextSettingsCurrent;
		return null;
	}

	protected int getFwFrameVersion()
	{
		return fwFrameVersion;
	}

	/**
	 * Only contexts created by later updatePostProcessing calls receive the new category.
	 */
	public void setFirmwareCategory(EnumFirmwareCategory category)
	{
		this.category = category;
	}

}
