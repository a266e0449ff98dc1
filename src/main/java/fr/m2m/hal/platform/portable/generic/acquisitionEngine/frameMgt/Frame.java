/*
 * Holds one frame buffer at a time, with a flag saying whether releasing it hands it back to the
 * generator pool. setFrame releases whatever was held before. The move methods pass the buffer to
 * another holder or pool and drop this reference, so each buffer has one holder.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt;

import java.nio.ByteBuffer;

public class Frame implements IFrameEx {

    private final IFrameGeneratorPool frameGeneratorPool;

    private ByteBuffer frame;
    private boolean mustBeReleased;

    public Frame(IFrameGeneratorPool frameGeneratorPool) {
        this.frameGeneratorPool = frameGeneratorPool;
    }

    @Override
    public void setFrame(ByteBuffer frame, boolean mustBeReleased) {
        // Releasing first stops a previously held pooled buffer from being overwritten without
        // going back to the pool.
        releaseFrame();
        this.frame = frame;
        this.mustBeReleased = mustBeReleased;
    }

    @Override
    public ByteBuffer getFrame() {
        return this.frame;
    }

    @Override
    public void releaseFrame() {
        if (this.frame != null) {
            if(this.mustBeReleased) frameGeneratorPool.setFrameAsAvailable(this.frame);
            this.frame = null;
        }
    }

    @Override
    public void moveFrameTo(IFramePool dst) {
        dst.addFrame(this.frame);
        this.frame = null;
    }

    @Override
    public void moveFrameTo(IFrameEx dst) {
        dst.setFrame(this.frame, this.mustBeReleased);
        this.frame = null;
    }

    /**
     * Returns a read-only view of the frame.
     *
     * @param address start offset in the frame
     * @param size size of the view in bytes
     * @return
     */
    @Override
    public ByteBuffer getBufferView(long address, int size) {
        ByteBuffer buffer = frame.asReadOnlyBuffer();
        buffer.position((int) address);
        buffer.limit((int) (address + size));
        buffer = buffer.slice();
        // A slice comes back big-endian, so the frame's order is copied. For address 16 and size
        // 8, the view covers frame bytes 16 to 23 as positions 0 to 7.
        buffer.order(frame.order());
        return buffer;
    }

}
