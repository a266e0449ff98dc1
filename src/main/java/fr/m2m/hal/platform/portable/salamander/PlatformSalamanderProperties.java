package fr.m2m.hal.platform.portable.salamander;

import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.portable.generic.PlatformGenericPropertiesGen1;

/**
 * Properties for Salamander Gen 1 platform
 *
 */
public class PlatformSalamanderProperties extends PlatformGenericPropertiesGen1 {
    /**
     * Default constructor.
     * @param enumMuxUS        Mux US.
     * @param useEmulationMode If <code>true</code>, the class works in emulation mode.
     */
    public PlatformSalamanderProperties(final EnumMuxUS enumMuxUS, final boolean useEmulationMode) {
        super(useEmulationMode, enumMuxUS);
    }

	/**
	 * See Interface definition
	 */
	public boolean  hasConvCrossTalk(final int rxCh, final int txCh) {
		// Cross talk is reported only between channels 1 and 2 and between 3 and 4, in either
		// direction.
		return (rxCh == 1 && txCh == 2) || //
			   (rxCh == 2 && txCh == 1) || //
			   (rxCh == 3 && txCh == 4) || //
			   (rxCh == 4 && txCh == 3);
	}

    /** 
     * @see fr.m2m.hal.platform.IPlatform#getPlatform()
     */
	public EnumPlatform getPlatform() {
		return this.useEmulation() ? EnumPlatform.SALAMANDER_EMU : EnumPlatform.SALAMANDER;
	}
	
	@Override
	protected double convertTemperatureCutSensorRevision(final int revision) {
		// Only revisions 0 and 1 are mapped, to 60 and 80. Any other revision throws.
		switch (revision) {
			case 0:
				return 60;
			case 1:
				return 80;
			default:
				throw new HALUnsupportedOperationException();
		}
	}
	
	

}
