package fr.m2m.hal.access.frame;

import java.nio.ByteBuffer;

/**
 * Base of every frame part characterizer.
 */
public abstract class ACharacterizer {

	/**
	 * @param buffer source buffer
	 * @param offset absolute index of the view start
	 * 
	 * @return a view from offset to the limit of buffer, at position 0 and in the byte order of
	 *         buffer; the position of buffer is left unchanged
	 */
	protected static ByteBuffer subBufferView(final ByteBuffer buffer, final int offset) {
		final ByteBuffer view = buffer.duplicate();
		view.position(offset);
		return view.slice().order(buffer.order());
	}
}
