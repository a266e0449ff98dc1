/*
 * Records acquisition frames to a file on a background thread. Frames are taken from a shared
 * FIFO, written whole to the file channel, and handed back to the generator pool for reuse. A
 * frame whose write fails because the disk is nearly full goes back onto the FIFO instead. Call
 * order is open, then start, then stop, then close. The thread and its callers share the running
 * and ssdFull flags and this object's monitor.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.cea.impact.core.LogSettings;
import fr.cea.impact.core.utils.io.ImpactIOUtils;
import fr.m2m.capture.zip.CaptureZipException;
import fr.m2m.hal.IPlatform;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IFrameGeneratorPool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IFramePool;
import fr.m2m.resources.IEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class SSDWriter {
  /**
   * Worker thread created by start(); stop() joins it and then clears it.
   */
  private Thread thSSD;
  private final IFramePool frameFifo;
  private final IFrameGeneratorPool frameAvailable;
  private File recordingFile;
  private FileOutputStream fsoRecordingFile;
  private FileChannel wChRecordingFile;
  private boolean running = false;
  /**
   * Written by the worker in its finally block and read by other threads through isSSDFull(),
   * hence volatile.
   */
  private volatile boolean ssdFull = false;
  private final IPlatform platform;

  public SSDWriter(IFramePool frameFifo, IFrameGeneratorPool frameAvailable, IPlatform platform) {
    this.frameFifo = frameFifo;
    this.frameAvailable = frameAvailable;
    this.platform = platform;
  }

  /**
   * Truncates any existing file, because append is false. open() must run before start(), since
   * the worker writes through the channel opened here.
   */
  public void open(File recordingFile) {
    this.recordingFile = recordingFile;
    try {
      this.fsoRecordingFile = new FileOutputStream(recordingFile, false);
    } catch (FileNotFoundException e) {
      throw new HALException("Fail to open recording file !", e);
    }
    this.wChRecordingFile = fsoRecordingFile.getChannel();
  }

  public void close() {
    try {
      // The channel is closed before the stream that produced it.
      this.wChRecordingFile.close();
      this.fsoRecordingFile.close();
    } catch (IOException e) {
      throw new HALException("Fail to close recording file !", e);
    }
  }

  public boolean acquisitionFileExists() {
    // A file that exists but is empty counts as absent.
    return this.recordingFile != null && this.recordingFile.exists() && this.recordingFile.length() > 0;
  }

  /**
   * Returns false when the copy fails with CaptureZipException; any other IOException is rethrown
   * unchecked.
   */
  public boolean saveAcquisitionFileTo(IEntry acquisitionFile) {
    try {
      ImpactIOUtils.copyStream(this.recordingFile, acquisitionFile);
      return true;
    } catch (CaptureZipException e) {
      return false;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public boolean deleteAcquisitionFile() {
    return this.recordingFile.delete();
  }

  /**
   * With wait the call blocks on takeFrame; without it popFrame is used, and false comes back at
   * once when nothing is queued. A frame that fails to write is put back with unpopFrame so it is
   * not lost, and false is returned.
   */
  private boolean processOneFrame(boolean wait) throws InterruptedException {
    ByteBuffer bb = wait ? frameFifo.takeFrame() : frameFifo.popFrame();
    if (bb == null) {
      return false;
    }
    if (addLosslessLockedFrameIdToRecording_write(bb)) {
      frameAvailable.setFrameAsAvailable(bb);
      return true;
    } else {
      frameFifo.unpopFrame(bb);
      return false;
    }
  }

  /**
   * Succeeds only if free space minus one frame is positive. For example, 10 MB free and a 4 MB
   * frame leave 6 MB, so it returns true.
   */
  private boolean isEnoughSpaceForOneFrame() {
    int frameSize = frameAvailable.getFrameSize();
    int frameCount = 1;
    long requiredSpace = frameCount * frameSize;
    long availableSpace = platform.getStorageFreeSpace() - requiredSpace;
    return availableSpace > 0;
  }

  private Runnable getThSSDRunnable() {
    return new Runnable() {
      @Override
      public void run() {
        // The frame budget is fixed once per run. For example, 1,000,000,000 free bytes /
        // 4,000,000-byte frames gives 250 writable frames, and neither loop writes more.
        long storageFreeSpace = platform.getStorageFreeSpace();
        int frameSize = frameAvailable.getFrameSize();
        long writableFrames = storageFreeSpace / frameSize;
        LogSettings.printLn(String.format("[SSDWriter] writableFrames=%s", writableFrames));
        int framesWritten = 0;
        try {
          // Cleaning fifo as fast as possible
          LogSettings.printLn("[SSDWriter] FIFO handling");
          // Blocking phase. stop() clears running and then interrupts, which wakes takeFrame; the
          // loop then re-checks running and leaves.
          while (running && framesWritten < writableFrames) {
            try {
              int sizeBefore = frameFifo.size();
              if (processOneFrame(true)) {
                framesWritten++;
                int sizeAfter = frameFifo.size();
                int sizeGrow = sizeAfter - sizeBefore;
                if (sizeGrow > 11) {
                  LogSettings.printLn(String.format("[SSDWriter] FIFO unstacking (with wait) lower than stacking: +%s (size=%s)", sizeGrow, sizeAfter));
                }
              } else {
                throw new RuntimeException("[SSDWriter] processOneFrameWithWait() has failed");
              }
            } catch (InterruptedException e) {
              LogSettings.printLn("[SSDWriter] processOneFrameWithWait() has been interrupted");
            }
          }

          // Once recording is finished freeing fifo as fast as possible
          LogSettings.printLn("[SSDWriter] FIFO cleaning");
          // Drain phase. It empties what is still queued without blocking and stops early if the
          // frame budget runs out.
          while (frameFifo.size() > 0 && framesWritten < writableFrames) {
            try {
              int sizeBefore = frameFifo.size();
              if (!processOneFrame(false)) {
                throw new RuntimeException("[SSDWriter] processOneFrameNoWait() has failed");
              }
              framesWritten++;
              int sizeAfter = frameFifo.size();
              int sizeGrow = sizeAfter - sizeBefore;
              if (sizeGrow > 11) {
                LogSettings.printLn(String.format("[SSDWriter] FIFO unstacking (no wait) lower than stacking: +%s (size=%s)", sizeGrow, sizeAfter));
              }
            } catch (InterruptedException e) {
              LogSettings.printLn("[SSDWriter] processOneFrameNoWait() has been interrupted");
              // Unlike the first loop, an interrupt here aborts the drain.
              throw new RuntimeException("[SSDWriter] processOneFrameNoWait() has been interrupted", e);
            }
            Thread.yield();
          }
        } finally {
          // Set even when a loop throws, so isSSDFull() reflects how far the run got.
          ssdFull = framesWritten >= writableFrames;
          LogSettings.printLn(
              String.format(
                  "[SSDWriter] framesWritten=%s writableFrames=%s ssdFull=%s running=%s", framesWritten, writableFrames, ssdFull, running));
        }
      }
    };
  }

  private long totalFrameCount = 0;
  private long frameSize = 0;
  private long tLastPrint = 0;

  /**
   * Logs throughput every 5 s and returns whether the frame was written. Example: a 4,000,000-byte
   * capacity with 10 frames over 5 s gives 4e6*10/1e6/4.0/5 = 2.00. A change in frame capacity
   * restarts the count.
   */
  private boolean addLosslessLockedFrameIdToRecording_write(ByteBuffer frame) {
    boolean added = false;
    if (tLastPrint == 0) {
      tLastPrint = System.nanoTime();
    }
    if (frameSize == 0 || frameSize != frame.capacity()) {
      frameSize = frame.capacity();
      totalFrameCount = 0;
    }

    if (addLosslessLockedFrameIdToRecording_Internal(frame)) {
      totalFrameCount++;
      added = true;
    }

    long deltaT = System.nanoTime() - tLastPrint;
    if (deltaT >= 5e9) {
      double stream = (frame.capacity() * totalFrameCount / 1e6 / 4.0) / (deltaT / 1e9); // MPixel/s

      LogSettings.printLn(String.format("[HALPP][SSD]: FrameSize = %d Stream=%.2f MPixel/s", frame.capacity(), stream));

      // Clearing the stamp makes the next call start a new window.
      tLastPrint = 0;
      totalFrameCount = 0;
    }
    return added;
  }

  /**
   * Shares this object's monitor with stop(), so stop's interrupt can only land between
   * whole-frame writes.
   */
  private synchronized boolean addLosslessLockedFrameIdToRecording_Internal(ByteBuffer frame) {
    frame.rewind();
    // stop() interrupts between writes only: an interrupt during a write closes the channel
    Thread.interrupted();
    try {
      // A single write may be partial, so it loops until the buffer is consumed.
      while (frame.remaining() > 0) {
        wChRecordingFile.write(frame);
      }
      return true;
    } catch (IOException e) {
      // An IOException counts as "disk full" only when less than one frame of space remains; then
      // false is returned and the frame is requeued. Otherwise the exception is rethrown.
      if (isEnoughSpaceForOneFrame()) { // enough place to store at least one image on disk
        throw new RuntimeException(e);
      } else {
        return false;
      }
    }
  }

  public void start() {
    // running is set before the thread starts so its first loop check sees true.
    this.running = true;
    this.ssdFull = false;
    thSSD = new Thread(getThSSDRunnable());
    thSSD.setName("Capture HALPP - SSD Writer");
    thSSD.start();
  }

  public void stop() {
    // Cleared before the interrupt so the woken worker exits its blocking loop. join then waits
    // for the drain phase to finish.
    this.running = false;
    try {
      synchronized (this) {
        thSSD.interrupt();
      }
      thSSD.join();
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    thSSD = null;
  }

  public boolean isSSDFull() {
    return ssdFull;
  }
}
