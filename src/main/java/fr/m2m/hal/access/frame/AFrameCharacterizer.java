/*
 * Answers questions about the layout and content of a binary frame by routing each query to one of
 * six part-specific characteristic objects that concrete subclasses supply: header, data slot, max
 * slot, FMC data slot, footer and software slot. Header and footer queries pass straight through.
 * Most data queries first ask whether the software-slot characteristics are empty, use them if
 * not, and otherwise fall back to the data slot; ATFM, max and FMC queries always go to their own
 * slot. Address methods turn slot-relative offsets into frame positions by adding the slot base
 * address read from the header, while size, count, flag and extract methods return the delegate's
 * value unchanged. The class holds no fields, so every answer is recomputed through the abstract
 * getters on each call.
 */
package fr.m2m.hal.access.frame;

import fr.m2m.hal.access.frame.dataSlot.IDataSlotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IMaxSlotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;
import fr.m2m.hal.access.frame.swSlot.ISwSlotCharacteristics;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

/**
 * Abstract base class of all frame characterizers.
 * <p>
 * It provides inner objects devoted to the characterization of frame parts,
 * and performs provided characterization operations by delegating the calls to
 * the appropriate inner object.
 */
public abstract class AFrameCharacterizer extends ACharacterizer
					      	implements IFrameCharacteristics {

   //---- Operations to be implemented by the concrete frame characterizers -

	protected abstract IHeaderCharacteristics getHeaderCharacteristics();

	/**
	 * Fallback for most data queries whenever the software slot is empty, and the only source for
	 * ATFM data and for peak and signal gate synchro values. Its isEmpty() is also checked by
	 * getDataIds to decide whether id 200 is offered for a software-slot TFM salvo.
	 */
	protected abstract IDataSlotCharacteristics getDataSlotCharacteristics();

	/**
	 * Sole source for max-gate queries; every offset it returns is relative to
	 * getMaxSlotAddress(), which the address methods add.
	 */
	protected abstract IMaxSlotCharacteristics getMaxSlotCharacteristics();

	/**
	 * Shares the IDataSlotCharacteristics type with the data slot but is queried only by the FMC
	 * methods; its isEmpty() alone decides hasFmcSignals.
	 */
	protected abstract IDataSlotCharacteristics getFmcDataSlotCharacteristics();

	/**
	 * Supplies footer padding, the firmware frame duration and, when there is no software slot,
	 * the frame statistics, whose offset is relative to the header's footer address.
	 */
	protected abstract IFooterCharacteristics getFooterCharacteristics();

	/**
	 * Consulted first by most data methods, which call isEmpty() on it before every delegation, so
	 * it must not be null even for frames without a software slot, and its emptiness must stay the
	 * same between the check and the call that follows it.
	 */
	protected abstract ISwSlotCharacteristics getSwSlotCharacteristics();

   //---- Header characteristics ---------------------------------------------

	@Override
	public int getFrameVersion() {
		
		// Header queries forward unchanged to the header characteristics; the addresses they
		// return are already frame positions, and several of them serve below as the bases that
		// slot-relative offsets are added to.
		return getHeaderCharacteristics().getFrameVersion();
	}

	@Override
	public int getFrameSize() {

		return getHeaderCharacteristics().getFrameSize();
	}

	@Override
	public int getFrameId() {

		return getHeaderCharacteristics().getFrameId();
	}

	@Override
	public int getSettingsMajorId() {

		return getHeaderCharacteristics().getSettingsMajorId();
	}

	@Override
	public int getSettingsMinorId() {

		return getHeaderCharacteristics().getSettingsMinorId();
	}

	@Override
	public int getCodeurCount() {

		return getHeaderCharacteristics().getCoderCount();
	}

	@Override
	public int getCoderDataAddress() {

		return getHeaderCharacteristics().getCoderDataAddress();
	}

	@Override
	public int getCoderDataSize() {

		return getHeaderCharacteristics().getCoderDataSize();
	}

	@Override
	public int getDataSlotAddress() {

		// Base added to every data-slot offset in the address methods below; for example a base of
		// 1024 and a shot offset of 64 give 1088.
		return getHeaderCharacteristics().getDataSlotAddress();
	}

	@Override
	public int getDataSlotSize() {

		return getHeaderCharacteristics().getDataSlotSize();
	}

	@Override
	public int getMaxSlotAddress() {

		// Base added to each max-slot offset in getMaxAddress and getMaxDataAddress.
		return getHeaderCharacteristics().getMaxSlotAddress();
	}

	@Override
	public int getMaxSlotSize() {

		return getHeaderCharacteristics().getMaxSlotSize();
	}

	@Override
	public int getFmcDataSlotAddress() {

		// Base added to FMC offsets in getFmcSignalAddress and getFmcSignalDataAddress.
		return getHeaderCharacteristics().getFmcDataSlotAddress();
	}

	@Override
	public int getFmcDataSlotSize() {

		return getHeaderCharacteristics().getFmcDataSlotSize();
	}

	@Override
	public int getSwSlotAddress() {

		// Base added to every software-slot offset; getShotAddress also adds the salvo's own
		// offset on top of it.
		return getHeaderCharacteristics().getSwSlotAddress();
	}

	@Override
	public int getSwSlotSize() {

		return getHeaderCharacteristics().getSwSlotSize();
	}

	@Override
	public int getFooterSlotAddress() {

		// Reads the header's getFooterAddress, the same value getFrameStatisticsDataAddress uses
		// as its base when the software slot is empty.
		return getHeaderCharacteristics().getFooterAddress();
	}

	@Override
	public int getFooterSlotSize() {

		return getHeaderCharacteristics().getFooterSize();
	}

	//---- Footer characteristics ---------------------------------------------

	@Override
	public int getFooterPaddingSize() {
		
		return getFooterCharacteristics().getFooterPaddingSize();
	}
	
	/**
	 * Footer padding is answered by the footer alone, whatever the software slot holds.
	 */
	@Override
	public boolean hasFooterPadding() {
		
		return getFooterCharacteristics().hasFooterPadding();
	}

   //---- Data characteristics -----------------------------------------------

	@Override
	public int getSalvoCount() {

		// With a software slot the count is the size of its salvo id set, so it counts distinct
		// ids whatever their values: ids {1, 3, 7} give 3. Without one, the data slot supplies its
		// own count.
		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().getSalvoIds().size();
		else
			return getDataSlotCharacteristics().getSalvoCount(); 
	} 

	@Override
	public int getShotCount(int salvoIndex) {

		// Uses the same emptiness test as getSalvoCount, so both counts describe the same slot.
		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().getShotCount(salvoIndex);
		else
			return getDataSlotCharacteristics().getShotCount(salvoIndex); 
	}

	/**
	 * Example with a software slot at 4096, a salvo offset of 256 and a shot offset of 16: 4096 +
	 * 256 + 16 = 4368; with only a data slot at 1024 and a shot offset of 16 the result is 1040.
	 */
	@Override
	public int getShotAddress(int salvoIndex, int shotIndex) {

		// The data-slot branch adds getDataSlotAddress() to its slot-relative offset. The
		// software-slot value is relative to its salvo, so the slot and salvo bases are added.
		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotAddress() + getSwSlotCharacteristics().getSalvoAddress(salvoIndex)
	    +  getSwSlotCharacteristics().getShotAddress(salvoIndex, shotIndex);
		else
		return getDataSlotAddress()
	    +  getDataSlotCharacteristics().getShotAddress(salvoIndex, shotIndex); 
	}

	/**
	 * Sizes carry no base address, so either source's value is returned unchanged.
	 */
	@Override
	public int getShotSize(int salvoIndex, int shotIndex) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().getShotSize(salvoIndex, shotIndex);
		else
			return getDataSlotCharacteristics().getShotSize(salvoIndex, shotIndex); 
	}

	/**
	 * The data-slot fallback takes no salvo argument, so without a software slot the answer is the
	 * same for every salvoId.
	 */
	@Override
	public boolean hasGainInfo(int salvoId) {
		
		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().hasGainData(salvoId);
		else
			return getDataSlotCharacteristics().hasGainInfo(); 
	}

	/**
	 * With a software slot, the salvo's shot type chooses the lookup: TFM gain data is located per
	 * salvo and shotIndex is ignored, GATE gain data is located per shot, and any other type,
	 * including null, throws UnsupportedOperationException. Either result gets the software-slot
	 * base; the fallback gets the data-slot base.
	 */
	@Override
	public int getGainDataAddress(int salvoId, int shotIndex) {

		if (!getSwSlotCharacteristics().isEmpty()) {
			// Goes through this.getShotType, so the type comes from the same slot that the
			// emptiness test just selected.
			IShotCharacteristics.EnumShotType shotType = this.getShotType(salvoId);
			if (shotType == IShotCharacteristics.EnumShotType.TFM)
				return getSwSlotAddress()
	    	+ getSwSlotCharacteristics().getGainDataAddress(salvoId);
			else if (shotType == IShotCharacteristics.EnumShotType.GATE)
				return getSwSlotAddress()
	    	+ getSwSlotCharacteristics().getGainDataAddress(salvoId, shotIndex);
			else
				throw new UnsupportedOperationException();
		}
		else
			return getDataSlotAddress()
	    	+ getDataSlotCharacteristics().getGainDataAddress(salvoId, shotIndex); 
	}

	/**
	 * Mirrors getGainDataAddress branch for branch but adds no base, so a caller pairing the two
	 * gets a matching position and length; unknown types throw here as well.
	 */
	@Override
	public int getGainDataSize(int salvoId, int shotIndex) {

		if (!getSwSlotCharacteristics().isEmpty()) {
			IShotCharacteristics.EnumShotType shotType = this.getShotType(salvoId);
			if (shotType == IShotCharacteristics.EnumShotType.TFM)
				return getSwSlotCharacteristics().getGainDataSize(salvoId);
			else if (shotType == IShotCharacteristics.EnumShotType.GATE)
				return getSwSlotCharacteristics().getGainDataSize(salvoId, shotIndex);
			else
				throw new UnsupportedOperationException();
		}
		else
			return getDataSlotCharacteristics().getGainDataSize(salvoId, shotIndex); 
	}

	/**
	 * getGainData*, getDataIds, the statistics methods and the gain and HV extractors all call
	 * this to split TFM from GATE, so their routing depends on it following the same emptiness
	 * rule.
	 */
	@Override
	public IShotCharacteristics.EnumShotType getShotType(int salvoId) {
		
		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().getShotType(salvoId);
		else
			return getDataSlotCharacteristics().getShotType(salvoId); 
	}

	/**
	 * Builds the set of data ids for a salvo. With a software slot and a TFM salvo, the image ids
	 * are copied and 200 is added when the data slot is non-empty; the TFM accessors below send
	 * dataId 200 to the data slot, so that id reaches the data slot's TFM data. Example: image ids
	 * {1, 2} with a non-empty data slot give {1, 2, 200}.
	 */
	@Override
    public Set<Integer> getDataIds(int salvoId) {
    	
        if(!getSwSlotCharacteristics().isEmpty()) {
            IShotCharacteristics.EnumShotType shotType = this.getShotType(salvoId);
            if (shotType == IShotCharacteristics.EnumShotType.TFM) {
                    // Copying into a new HashSet first keeps the addition of 200 out of the set
                    // the software slot returned.
                    Set<Integer> ids = new HashSet<Integer>(getSwSlotCharacteristics().getImageIds(salvoId));
                    if (!this.getDataSlotCharacteristics().isEmpty())
                            ids.add(200);
                    return ids;
            } else if (shotType == IShotCharacteristics.EnumShotType.GATE) {
                    // The GATE id set is returned as the software slot gives it, with no copy and
                    // no extra id.
                    return getSwSlotCharacteristics().getGateIds(salvoId);
            } else
                throw new UnsupportedOperationException();
        } else {
            // Without a software slot only GATE is tested; any other type, including null, falls
            // into the TFM branch instead of throwing.
            if (this.getShotType(salvoId) == IShotCharacteristics.EnumShotType.GATE)
                    return getDataSlotCharacteristics().getGateIds(salvoId);
            else /* TFM */ {
                // A data-slot TFM salvo is exposed under the single id 0. The set from
                // Collections.singleton is immutable, so callers must not add to it; with the
                // software slot empty, the TFM accessors send id 0 to the data slot anyway.
                return Collections.singleton(0);
            }
        }
    }

	/**
	 * Peak and signal gate id sets follow the plain emptiness rule with no shot-type check.
	 */
	@Override
	public Set<Integer> getPeakGateIds(int salvoIndex) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().getPeakGateIds(salvoIndex);
		else
			return getDataSlotCharacteristics().getPeakGateIds(salvoIndex); 
	}

	@Override
	public Set<Integer> getSignalGateIds(int salvoIndex) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().getSignalGateIds(salvoIndex);
		else
			return getDataSlotCharacteristics().getSignalGateIds(salvoIndex); 
	}

	/**
	 * Compression factors follow the same routing; whichever slot answers here must also answer
	 * the signal gate methods that take a compressionFactor, which they do under the same test.
	 */
	@Override
	public SortedSet<Integer> getGateCompressionFactors(int salvoIndex, int gateId) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().getGateCompressionFactors(salvoIndex, gateId);
		else
			return getDataSlotCharacteristics().getGateCompressionFactors(salvoIndex, gateId); 
	}

	@Override
	public boolean isGateSynchronized(int salvoIndex, int gateId) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().isGateSynchronized(salvoIndex, gateId);
		else
			return getDataSlotCharacteristics().isGateSynchronized(salvoIndex, gateId); 
	}

	@Override
	public int getGateLength(int salvoIndex, int shotIndex, int gateId) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().getGateLength(salvoIndex, shotIndex, gateId);
		else
			return getDataSlotCharacteristics().getGateLength(salvoIndex, shotIndex, gateId); 
	}

	@Override
	public int getCompressedGateLength(int salvoIndex, int shotIndex, int gateId, int compressionFactor) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().getCompressedGateLength(salvoIndex, shotIndex, gateId, compressionFactor);
		else
			return getDataSlotCharacteristics().getCompressedGateLength(salvoIndex, shotIndex, gateId, compressionFactor); 
	}

	/**
	 * Adds the base of whichever slot answered; a software-slot offset added to the data-slot
	 * base, or the reverse, would point into the wrong region.
	 */
	@Override
	public int getPeakGateAddress(int salvoIndex, int shotIndex, int gateId) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotAddress()
	    + getSwSlotCharacteristics().getPeakGateAddress(salvoIndex, shotIndex, gateId);
		else
			return getDataSlotAddress()
	    + getDataSlotCharacteristics().getPeakGateAddress(salvoIndex, shotIndex, gateId); 
	}

	/**
	 * Size only, so no base is added in either branch.
	 */
	@Override
	public int getPeakGateSize(int salvoIndex, int shotIndex, int gateId) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().getPeakGateSize(salvoIndex, shotIndex, gateId);
		else
			return getDataSlotCharacteristics().getPeakGateSize(salvoIndex, shotIndex, gateId); 
	}

	/**
	 * Same base rule as getPeakGateAddress, applied to the offset of the peak data.
	 */
	@Override
	public int getPeakGateDataAddress(int salvoIndex, int shotIndex, int gateId) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotAddress()
	    + getSwSlotCharacteristics().getPeakGateDataAddress(salvoIndex, shotIndex, gateId);
		else
			return getDataSlotAddress()
	    + getDataSlotCharacteristics().getPeakGateDataAddress(salvoIndex, shotIndex, gateId); 
	}

	@Override
	public int getPeakGateDataSize(int salvoIndex, int shotIndex, int gateId) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().getPeakGateDataSize(salvoIndex, shotIndex, gateId);
		else
			return getDataSlotCharacteristics().getPeakGateDataSize(salvoIndex, shotIndex, gateId); 
	}

	@Override
	public int getPeakGateCompressionFactor(int salvoIndex, int shotIndex, int gateId) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().getPeakGateCompressionFactor(salvoIndex, shotIndex, gateId);
		else
			return getDataSlotCharacteristics().getPeakGateCompressionFactor(salvoIndex, shotIndex, gateId); 
	}

	/**
	 * Unlike the other peak-gate queries, this never consults the software slot and always asks
	 * the data slot.
	 */
	@Override
	public int getPeakGateSynchro(int salvoIndex, int shotIndex, int gateId) {

		return getDataSlotCharacteristics().getPeakGateSynchro(salvoIndex, shotIndex, gateId); 
	}

	/**
	 * Routed by the usual emptiness test; compare getSignalGateSynchro below, which is not.
	 */
	@Override
	public int getSignalGateCompressionFactor(int salvoIndex, int shotIndex, int gateId, int compressionFactor) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().getSignalGateCompressionFactor(salvoIndex, shotIndex, gateId, compressionFactor);
		else
			return getDataSlotCharacteristics().getSignalGateCompressionFactor(salvoIndex, shotIndex, gateId, compressionFactor); 
	}

	@Override
	public int getSignalGateSynchro(int salvoIndex, int shotIndex, int gateId, int compressionFactor) {

		// Always asks the data slot, even when a software slot is present, like
		// getPeakGateSynchro.
		return getDataSlotCharacteristics().getSignalGateSynchro(salvoIndex, shotIndex, gateId, compressionFactor); 
	}

	/**
	 * Software-slot offsets get getSwSlotAddress(), data-slot offsets get getDataSlotAddress(), as
	 * in every routed address method.
	 */
	@Override
	public int getSignalGateAddress(int salvoIndex, int shotIndex, int gateId, int compressionFactor) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotAddress()
	    + getSwSlotCharacteristics().getSignalGateAddress(salvoIndex, shotIndex, gateId, compressionFactor);
		else
			return getDataSlotAddress()
	    + getDataSlotCharacteristics().getSignalGateAddress(salvoIndex, shotIndex, gateId, compressionFactor); 
	}

	@Override
	public int getSignalGateSize(int salvoIndex, int shotIndex, int gateId, int compressionFactor) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().getSignalGateSize(salvoIndex, shotIndex, gateId, compressionFactor);
		else
			return getDataSlotCharacteristics().getSignalGateSize(salvoIndex, shotIndex, gateId, compressionFactor); 
	}

	/**
	 * Same base rule as getSignalGateAddress, for the offset of the signal data.
	 */
	@Override
	public int getSignalGateDataAddress(int salvoIndex, int shotIndex, int gateId, int compressionFactor) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotAddress()
	    + getSwSlotCharacteristics().getSignalGateDataAddress(salvoIndex, shotIndex, gateId, compressionFactor);
		else
			return getDataSlotAddress()
	    + getDataSlotCharacteristics().getSignalGateDataAddress(salvoIndex, shotIndex, gateId, compressionFactor); 
	}

	@Override
	public int getSignalGateDataSize(int salvoIndex, int shotIndex, int gateId, int compressionFactor) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().getSignalGateDataSize(salvoIndex, shotIndex, gateId, compressionFactor);
		else
			return getDataSlotCharacteristics().getSignalGateDataSize(salvoIndex, shotIndex, gateId, compressionFactor); 
	}

	/**
	 * The software slot answers only when it is non-empty and dataId is not 200. Otherwise the
	 * data slot answers through a method that takes no dataId, so every such id reaches the same
	 * data-slot TFM image. This dual condition is shared by all the TFM accessors and extractors
	 * that take a dataId.
	 */
	@Override
	public int getTfmColumnCount(int salvoId, int dataId) {

		if (!getSwSlotCharacteristics().isEmpty() && dataId != 200)
			return getSwSlotCharacteristics().getColumnCount(salvoId, dataId);
		else
			return getDataSlotCharacteristics().getTfmColumnCount(salvoId); 
	}

	/**
	 * Row count follows the same dataId 200 rule as the column count, so the two always describe
	 * the same image.
	 */
	@Override
	public int getTfmRowCount(int salvoId, int dataId) {

		if (!getSwSlotCharacteristics().isEmpty() && dataId != 200)
			return getSwSlotCharacteristics().getRowCount(salvoId, dataId);
		else
			return getDataSlotCharacteristics().getTfmRowCount(salvoId); 
	}

	/**
	 * Pixel presence is routed by the same dataId 200 rule.
	 */
	@Override
	public boolean hasPixelData(int salvoId, int dataId) {

		if (!getSwSlotCharacteristics().isEmpty() && dataId != 200)
			return getSwSlotCharacteristics().hasPixelData(salvoId, dataId);
		else
			return getDataSlotCharacteristics().hasTfmPixelData(salvoId); 
	}

	/**
	 * The base follows the same condition as the offset: software-slot base for ids other than
	 * 200, data-slot base for 200 or when there is no software slot. Example: data slot at 1024,
	 * TFM pixel offset 32 and dataId 200 give 1056.
	 */
	@Override
	public int getPixelDataAddress(int salvoId, int dataId) {

		if (!getSwSlotCharacteristics().isEmpty() && dataId != 200)
			return getSwSlotAddress() + getSwSlotCharacteristics().getPixelDataAddress(salvoId, dataId);
		else
			return getDataSlotAddress() + getDataSlotCharacteristics().getTfmPixelDataAddress(salvoId); 
	}

	/**
	 * Size counterpart of getPixelDataAddress, with no base added.
	 */
	@Override
	public int getPixelDataSize(int salvoId, int dataId) {

		if (!getSwSlotCharacteristics().isEmpty() && dataId != 200)			
			return getSwSlotCharacteristics().getPixelDataSize(salvoId, dataId);
		else
			return getDataSlotCharacteristics().getTfmPixelDataSize(salvoId); 
	}

	/**
	 * H-echo presence uses the same routing as pixel data.
	 */
	@Override
	public boolean hasTfmHEcho(int salvoId, int dataId) {

		if (!getSwSlotCharacteristics().isEmpty() && dataId != 200)
			return getSwSlotCharacteristics().hasHEcho(salvoId, dataId);
		else
			return getDataSlotCharacteristics().hasTfmHEcho(salvoId); 
	}

	/**
	 * Same base rule as getPixelDataAddress, for the H-echo offset.
	 */
	@Override
	public int getTfmHEchoDataAddress(int salvoId, int dataId) {

		if (!getSwSlotCharacteristics().isEmpty() && dataId != 200)
			return getSwSlotAddress() + getSwSlotCharacteristics().getHEchoDataAddress(salvoId, dataId);
		else
			return getDataSlotAddress() + getDataSlotCharacteristics().getTfmHEchoDataAddress(salvoId); 
	}

	/**
	 * Size only, so no base is added.
	 */
	@Override
	public int getTfmHEchoDataSize(int salvoId, int dataId) {

		if (!getSwSlotCharacteristics().isEmpty() && dataId != 200)
			return getSwSlotCharacteristics().getHEchoDataSize(salvoId, dataId);
		else
			return getDataSlotCharacteristics().getTfmHEchoDataSize(salvoId);
	}

	/**
	 * V-echo presence uses the same routing as pixel data.
	 */
	@Override
	public boolean hasTfmVEcho(int salvoId, int dataId) {

		if (!getSwSlotCharacteristics().isEmpty() && dataId != 200)
			return getSwSlotCharacteristics().hasVEcho(salvoId, dataId);
		else
			return getDataSlotCharacteristics().hasTfmVEcho(salvoId); 
	}

	/**
	 * Same base rule as getPixelDataAddress, for the V-echo offset.
	 */
	@Override
	public int getTfmVEchoDataAddress(int salvoId, int dataId) {

		if (!getSwSlotCharacteristics().isEmpty() && dataId != 200)
			return getSwSlotAddress() + getSwSlotCharacteristics().getVEchoDataAddress(salvoId, dataId);
		else
			return getDataSlotAddress() + getDataSlotCharacteristics().getTfmVEchoDataAddress(salvoId); 
	}

	/**
	 * Size only, so no base is added.
	 */
	@Override
	public int getTfmVEchoDataSize(int salvoId, int dataId) {

		if (!getSwSlotCharacteristics().isEmpty() && dataId != 200)
			return getSwSlotCharacteristics().getVEchoDataSize(salvoId, dataId);
		else
			return getDataSlotCharacteristics().getTfmVEchoDataSize(salvoId); 
	}

	/**
	 * ATFM profile and specimen queries read only the data slot, even when a software slot is
	 * present.
	 */
	@Override
	public int getAtfmProfileColumnCount(int salvoIndex) {

		return getDataSlotCharacteristics().getAtfmProfileColumnCount(salvoIndex); 
	}

	@Override
	public int getAtfmProfileRowCount(int salvoIndex) {

		return getDataSlotCharacteristics().getAtfmProfileRowCount(salvoIndex); 
	}

	@Override
	public boolean hasAtfmProfilePixel(int salvoIndex) {

		return getDataSlotCharacteristics().hasAtfmProfilePixelData(salvoIndex); 
	}

	/**
	 * Among the ATFM methods, only the address methods add the data-slot base; counts, sizes and
	 * flags return the delegate's value.
	 */
	@Override
	public int getAtfmProfilePixelDataAddress(int salvoIndex) {

		return getDataSlotAddress() + getDataSlotCharacteristics().getAtfmProfilePixelDataAddress(salvoIndex); 
	}

	@Override
	public int getAtfmProfilePixelDataSize(int salvoIndex) {

		return getDataSlotCharacteristics().getAtfmProfilePixelDataSize(salvoIndex); 
	}

	@Override
	public boolean hasAtfmProfileCurve(int salvoIndex) {

		return getDataSlotCharacteristics().hasAtfmProfileCurve(salvoIndex); 
	}

	/**
	 * Curve offset plus the data-slot base, like the profile pixel address.
	 */
	@Override
	public int getAtfmProfileCurveDataAddress(int salvoIndex) {

		return getDataSlotAddress() + getDataSlotCharacteristics().getAtfmProfileCurveDataAddress(salvoIndex); 
	}

	@Override
	public int getAtfmProfileCurveDataSize(int salvoIndex) {

		return getDataSlotCharacteristics().getAtfmProfileCurveDataSize(salvoIndex); 
	}

	/**
	 * Specimen queries also bypass the software slot.
	 */
	@Override
	public int getAtfmSpecimenColumnCount(int salvoIndex) {

		return getDataSlotCharacteristics().getAtfmSpecimenColumnCount(salvoIndex); 
	}

	@Override
	public int getAtfmSpecimenRowCount(int salvoIndex) {

		return getDataSlotCharacteristics().getAtfmSpecimenRowCount(salvoIndex); 
	}

	@Override
	public boolean hasAtfmSpecimenPixel(int salvoIndex) {

		return getDataSlotCharacteristics().hasAtfmSpecimenPixelData(salvoIndex); 
	}

	/**
	 * Specimen pixel offset plus the data-slot base.
	 */
	@Override
	public int getAtfmSpecimenPixelDataAddress(int salvoIndex) {

		return getDataSlotAddress() + getDataSlotCharacteristics().getAtfmSpecimenPixelDataAddress(salvoIndex); 
	}

	@Override
	public int getAtfmSpecimenPixelDataSize(int salvoIndex) {

		return getDataSlotCharacteristics().getAtfmSpecimenPixelDataSize(salvoIndex); 
	}

	@Override
	public boolean hasAtfmSpecimenHEcho(int salvoIndex) {

		return getDataSlotCharacteristics().hasAtfmSpecimenHEcho(salvoIndex); 
	}

	/**
	 * H-echo offset plus the data-slot base; the ATFM echo methods take only a salvo index, with
	 * no dataId.
	 */
	@Override
	public int getAtfmHEchoDataAddress(int salvoIndex) {

		return getDataSlotAddress() + getDataSlotCharacteristics().getAtfmHEchoDataAddress(salvoIndex); 
	}

	@Override
	public int getAtfmHEchoDataSize(int salvoIndex) {

		return getDataSlotCharacteristics().getAtfmHEchoDataSize(salvoIndex); 
	}

	@Override
	public boolean hasAtfmSpecimenVEcho(int salvoIndex) {

		return getDataSlotCharacteristics().hasAtfmSpecimenVEcho(salvoIndex); 
	}

	/**
	 * V-echo offset plus the data-slot base.
	 */
	@Override
	public int getAtfmVEchoDataAddress(int salvoIndex) {

		return getDataSlotAddress() + getDataSlotCharacteristics().getAtfmVEchoDataAddress(salvoIndex); 
	}

	@Override
	public int getAtfmVEchoDataSize(int salvoIndex) {

		return getDataSlotCharacteristics().getAtfmVEchoDataSize(salvoIndex); 
	}

	/**
	 * Max queries use only the max slot and never check the software slot.
	 */
	@Override
	public Set<Integer> getMaxGateIds(int salvoIndex) {

		return getMaxSlotCharacteristics().getGateIds(salvoIndex);
	}

	@Override
	public int getMaxCount(int salvoIndex, int gateId) {

		return getMaxSlotCharacteristics().getMaxCount(salvoIndex, gateId);
	}

	@Override
	public int getMaxAddress(int salvoIndex, int gateId) {

		// Offset within the max slot plus getMaxSlotAddress(); for example a base of 2048 and an
		// offset of 12 give 2060.
		return getMaxSlotAddress()
	  + getMaxSlotCharacteristics().getMaxAddress(salvoIndex, gateId);
	}

	@Override
	public int getMaxSize(int salvoIndex, int gateId) {

		return getMaxSlotCharacteristics().getMaxSize(salvoIndex, gateId);
	}

	@Override
	public int getMaxDataAddress(int salvoIndex, int gateId) {

		// Same base as getMaxAddress, applied to the offset of the max data.
		return getMaxSlotAddress()
	  + getMaxSlotCharacteristics().getMaxDataAddress(salvoIndex, gateId);
	}

	@Override
	public int getMaxDataSize(int salvoIndex, int gateId) {

		return getMaxSlotCharacteristics().getMaxDataSize(salvoIndex, gateId);
	}

	/**
	 * salvoIndex is ignored: the answer depends only on whether the FMC slot is empty, so it is
	 * the same for every salvo.
	 */
	@Override
	public boolean hasFmcSignals(int salvoIndex) {

		return !getFmcDataSlotCharacteristics().isEmpty();
	}

	@Override
	public int getFmcShotCount(int salvoIndex) {

		// Counts shots in the FMC slot; this is independent of getShotCount, which reads the
		// software or data slot.
		return getFmcDataSlotCharacteristics().getShotCount(salvoIndex);
	}

	@Override
	public int getFmcChannelCount(int salvoIndex, int shotIndex) {

		return getFmcDataSlotCharacteristics().getFmcChannelCount(salvoIndex, shotIndex);
	}

	@Override
	public int getFmcLength(int salvoIndex, int shotIndex) {

		return getFmcDataSlotCharacteristics().getFmcLength(salvoIndex, shotIndex);
	}

	@Override
	public int getFmcSignalAddress(int salvoIndex, int shotIndex, int channelIndex) {

		// Offset within the FMC slot plus getFmcDataSlotAddress().
		return getFmcDataSlotAddress()
	  + getFmcDataSlotCharacteristics().getFmcSignalAddress(salvoIndex, shotIndex, channelIndex);
	}

	@Override
	public int getFmcSignalSize(int salvoIndex, int shotIndex, int channelIndex) {

		return getFmcDataSlotCharacteristics().getFmcSignalSize(salvoIndex, shotIndex, channelIndex);
	}

	@Override
	public int getFmcSignalDataAddress(int salvoIndex, int shotIndex, int channelIndex) {

		// Same base as getFmcSignalAddress, for the signal data offset.
		return getFmcDataSlotAddress()
	  + getFmcDataSlotCharacteristics().getFmcSignalDataAddress(salvoIndex, shotIndex, channelIndex);
	}

	@Override
	public int getFmcSignalDataSize(int salvoIndex, int shotIndex, int channelIndex) {

		return getFmcDataSlotCharacteristics().getFmcSignalDataSize(salvoIndex, shotIndex, channelIndex);
	}

	/**
	 * Sample counts and the saturation-enabled flag follow the plain emptiness rule.
	 */
	@Override
	public int getSampleCount(int salvoIndex, int shotIndex) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().getSampleCount(salvoIndex, shotIndex);
		else
			return getDataSlotCharacteristics().getSampleCount(salvoIndex, shotIndex);
	}

	@Override
	public boolean isSaturationEnabled(int salvoIndex, int shotIndex) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().isSaturationEnabled(salvoIndex, shotIndex);
		else
			return getDataSlotCharacteristics().isSaturationEnabled(salvoIndex, shotIndex);
	}

	/**
	 * The saturation methods route on emptiness alone and pass dataId through with no special case
	 * for 200, so with a software slot even id 200 is asked of the software slot.
	 */
	@Override
	public boolean hasChannelSaturationData(int salvoId, int dataId) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().hasChannelSaturationData(salvoId, dataId);
		else
			return getDataSlotCharacteristics().hasChannelSaturationData(salvoId, dataId);
	}

	@Override
	public int getChannelCount(int salvoId, int dataId) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().getChannelCount(salvoId, dataId);
		else
			return getDataSlotCharacteristics().getChannelCount(salvoId, dataId);
	}

	/**
	 * Channel count offset plus the base of the answering slot.
	 */
	@Override
	public int getChannelCountAddress(int salvoId, int shotIndex) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotAddress()
	  + getSwSlotCharacteristics().getChannelCountAddress(salvoId, shotIndex);
		else
			return getDataSlotAddress() + getDataSlotCharacteristics().getChannelCountAddress(salvoId, shotIndex);
	}

	@Override
	public int getChannelCountSize(int salvoId, int shotIndex) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().getChannelCountSize(salvoId, shotIndex);
		else
			return getDataSlotCharacteristics().getChannelCountSize(salvoId, shotIndex);
	}

	/**
	 * Channel id offset plus the base of the answering slot.
	 */
	@Override
	public int getChannelIdAddress(int salvoId, int shotIndex) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotAddress()
	  + getSwSlotCharacteristics().getChannelIdAddress(salvoId, shotIndex);
		else
			return getDataSlotAddress()
	  + getDataSlotCharacteristics().getChannelIdAddress(salvoId, shotIndex);
	}

	@Override
	public int getChannelIdSize(int salvoId, int shotIndex) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().getChannelIdSize(salvoId, shotIndex);
		else
			return getDataSlotCharacteristics().getChannelIdSize(salvoId, shotIndex);
	}

	/**
	 * The saturation data offset takes dataId and shotIndex, and gets the base of the answering
	 * slot.
	 */
	@Override
	public int getChannelSaturationDataAddress(int salvoId, int dataId, int shotIndex) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotAddress()
	  + getSwSlotCharacteristics().getChannelSaturationDataAddress(salvoId, dataId, shotIndex);
		else
			return getDataSlotAddress()
	  + getDataSlotCharacteristics().getChannelSaturationDataAddress(salvoId, dataId, shotIndex);
	}

	@Override
	public int getChannelSaturationDataSize(int salvoId, int dataId, int shotIndex) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().getChannelSaturationDataSize(salvoId, dataId, shotIndex);
		else
			return getDataSlotCharacteristics().getChannelSaturationDataSize(salvoId, dataId, shotIndex);
	}

	@Override
	public boolean hasSampleSaturationData(int salvoId, int dataId) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().hasSampleSaturationData(salvoId, dataId);
		else
			return getDataSlotCharacteristics().hasSampleSaturationData(salvoId, dataId);
	}

	/**
	 * Same base rule as the channel saturation address.
	 */
	@Override
	public int getSampleSaturationDataAddress(int salvoId, int dataId, int shotIndex) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotAddress()
	  + getSwSlotCharacteristics().getSampleSaturationDataAddress(salvoId, dataId, shotIndex);
		else
			return getDataSlotAddress()
	  + getDataSlotCharacteristics().getSampleSaturationDataAddress(salvoId, dataId, shotIndex);
	}

	@Override
	public int getSampleSaturationDataSize(int salvoId, int dataId, int shotIndex) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().getSampleSaturationDataSize(salvoId, dataId, shotIndex);
		else
			return getDataSlotCharacteristics().getSampleSaturationDataSize(salvoId, dataId, shotIndex);
	}

	/**
	 * Uses the software slot only when it is non-empty and dataId is not 200. A TFM salvo then
	 * reports image statistics, a GATE salvo reports shot statistics, and any other type throws
	 * UnsupportedOperationException.
	 */
	@Override
	public boolean hasShotStatistics(int salvoId, int dataId) {

		if (!getSwSlotCharacteristics().isEmpty() && dataId != 200) {
			IShotCharacteristics.EnumShotType shotType = this.getShotType(salvoId);
			if (shotType == IShotCharacteristics.EnumShotType.TFM)
				return getSwSlotCharacteristics().hasImageStatistics(salvoId, dataId);
			else if (shotType == IShotCharacteristics.EnumShotType.GATE)
				return getSwSlotCharacteristics().hasShotStatistics(salvoId, dataId);
			else
				throw new UnsupportedOperationException();
		}
		else
			return getDataSlotCharacteristics().hasShotStatistics(salvoId, dataId);
	}

	/**
	 * For TFM the image statistics offset takes no shotIndex, so every shot of the salvo resolves
	 * to the same address; GATE keeps a per-shot offset. The base follows the branch.
	 */
	@Override
	public int getShotStatisticsDataAddress(int salvoId, int dataId, int shotIndex) {

		if (!getSwSlotCharacteristics().isEmpty() && dataId != 200) {
			IShotCharacteristics.EnumShotType shotType = this.getShotType(salvoId);
			if (shotType == IShotCharacteristics.EnumShotType.TFM)
				return getSwSlotAddress()
	  + getSwSlotCharacteristics().getImageStatisticsDataAddress(salvoId, dataId);
			else if (shotType == IShotCharacteristics.EnumShotType.GATE)
				return getSwSlotAddress()
	  + getSwSlotCharacteristics().getShotStatisticsDataAddress(salvoId, dataId, shotIndex);
			else
				throw new UnsupportedOperationException();
		}
		else
			return getDataSlotAddress()
	  + getDataSlotCharacteristics().getShotStatisticsDataAddress(salvoId, dataId, shotIndex);
	}

	/**
	 * Size counterpart of getShotStatisticsDataAddress, with the same branches and no base.
	 */
	@Override
	public int getShotStatisticsDataSize(int salvoId, int dataId, int shotIndex) {

		if (!getSwSlotCharacteristics().isEmpty() && dataId != 200) {
			IShotCharacteristics.EnumShotType shotType = this.getShotType(salvoId);
			if (shotType == IShotCharacteristics.EnumShotType.TFM)
				return getSwSlotCharacteristics().getImageStatisticsDataSize(salvoId, dataId);
			else if (shotType == IShotCharacteristics.EnumShotType.GATE)
				return getSwSlotCharacteristics().getShotStatisticsDataSize(salvoId, dataId, shotIndex);
			else
				throw new UnsupportedOperationException();
		}
		else
			return getDataSlotCharacteristics().getShotStatisticsDataSize(salvoId, dataId, shotIndex);
	}

	/**
	 * Falls back to the footer, not the data slot, when there is no software slot.
	 */
	@Override
	public boolean hasFrameStatistics() {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().hasFrameStatistics();
		else
			return getFooterCharacteristics().hasFrameStatistics();
	}

	/**
	 * Without a software slot the base is the header's footer address, the same value
	 * getFooterSlotAddress returns; for example a footer at 8000 and a statistics offset of 4 give
	 * 8004.
	 */
	@Override
	public int getFrameStatisticsDataAddress() {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotAddress()
	+ getSwSlotCharacteristics().getFrameStatisticsDataAddress();
		else
			return getHeaderCharacteristics().getFooterAddress()
	+ getFooterCharacteristics().getFrameStatisticsDataAddress();
	}

	/**
	 * Size follows the same software-slot-or-footer choice, with no base.
	 */
	@Override
	public int getFrameStatisticsDataSize() {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().getFrameStatisticsDataSize();
		else
			return getFooterCharacteristics().getFrameStatisticsDataSize();
	}

   //---- Extraction methods -------------------------------------------------

	@Override
	public int extractCoderValue(ByteBuffer coderData, int coderIndex) {

		// Decoding of coder and timer values belongs to the header characteristics; the buffer is
		// handed over unchanged.
		return getHeaderCharacteristics().extractCoderValue(coderData, coderIndex);
	}
	
	@Override
	public float extractTimerValue(ByteBuffer coderData) {

		return getHeaderCharacteristics().extractTimerValue(coderData);
	}

	/**
	 * Same TFM/GATE split as getGainDataAddress: TFM extraction ignores shotIndex, GATE uses it,
	 * and any other type throws UnsupportedOperationException. Without a software slot the data
	 * slot decodes per shot.
	 */
	@Override
	public float extractGainAna(int salvoIndex, int shotIndex, ByteBuffer gainData) {
		
		if (!getSwSlotCharacteristics().isEmpty()) {
			IShotCharacteristics.EnumShotType shotType = this.getShotType(salvoIndex);
			if (shotType == IShotCharacteristics.EnumShotType.TFM)
				return getSwSlotCharacteristics().extractGainAna(salvoIndex, gainData);
			else if (shotType == IShotCharacteristics.EnumShotType.GATE)
				return getSwSlotCharacteristics().extractGainAna(salvoIndex, shotIndex, gainData);
			else
				throw new UnsupportedOperationException();
		}
		else
			return getDataSlotCharacteristics().extractGainAna(salvoIndex, shotIndex, gainData);
	}
	
	/**
	 * Same shot-type split as extractGainAna.
	 */
	@Override
	public float extractGainNum1(int salvoIndex, int shotIndex, ByteBuffer gainData) {
		
		if (!getSwSlotCharacteristics().isEmpty()) {
			IShotCharacteristics.EnumShotType shotType = this.getShotType(salvoIndex);
			if (shotType == IShotCharacteristics.EnumShotType.TFM)
				return getSwSlotCharacteristics().extractGainNum1(salvoIndex, gainData);
			else if (shotType == IShotCharacteristics.EnumShotType.GATE)
				return getSwSlotCharacteristics().extractGainNum1(salvoIndex, shotIndex, gainData);
			else
				throw new UnsupportedOperationException();
		}
		else
			return getDataSlotCharacteristics().extractGainNum1(salvoIndex, shotIndex, gainData);
	}

	/**
	 * Same shot-type split as extractGainAna.
	 */
	@Override
	public float extractGainNum2(int salvoIndex, int shotIndex, ByteBuffer gainData) {

		if (!getSwSlotCharacteristics().isEmpty()) {
			IShotCharacteristics.EnumShotType shotType = this.getShotType(salvoIndex);
			if (shotType == IShotCharacteristics.EnumShotType.TFM)
				return getSwSlotCharacteristics().extractGainNum2(salvoIndex, gainData);
			else if (shotType == IShotCharacteristics.EnumShotType.GATE)
				return getSwSlotCharacteristics().extractGainNum2(salvoIndex, shotIndex, gainData);
			else
				throw new UnsupportedOperationException();
		}
		else
		return getDataSlotCharacteristics().extractGainNum2(salvoIndex, shotIndex, gainData);
	}

	/**
	 * The gate signal and peak extractors follow the plain emptiness rule and pass every argument
	 * and the buffer through unchanged.
	 */
	@Override
	public int extractGateSignalGateStart(
		int salvoIndex, int shotIndex, int gateId, int compressionFactor,
		ByteBuffer signalData) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().extractGateSignalGateStart(salvoIndex, shotIndex, gateId, compressionFactor, signalData);
		else
			return getDataSlotCharacteristics().extractGateSignalGateStart(salvoIndex, shotIndex, gateId, compressionFactor, signalData);
	}
	
	@Override
	public float extractGateSignalValue(
		int salvoIndex, int shotIndex, int gateId, int compressionFactor,
		ByteBuffer signalData, int sampleIndex) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().extractGateSignalValue(salvoIndex, shotIndex, gateId, compressionFactor, signalData, sampleIndex);
		else
			return getDataSlotCharacteristics().extractGateSignalValue(salvoIndex, shotIndex, gateId, compressionFactor, signalData, sampleIndex);
	}

	/**
	 * Peak extraction is routed like the peak address methods, so the slot decoding the buffer is
	 * the one that located it.
	 */
	@Override
	public int extractGatePeakGateStart(int salvoIndex, int shotIndex, int gateId, ByteBuffer peakData) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().extractGatePeakGateStart(salvoIndex, shotIndex, gateId, peakData);
		else
		return getDataSlotCharacteristics().extractGatePeakGateStart(salvoIndex, shotIndex, gateId, peakData);
	}

	@Override
	public float extractGatePeakValue(int salvoIndex, int shotIndex, int gateId, ByteBuffer peakData) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().extractGatePeakValue(salvoIndex, shotIndex, gateId, peakData);
		else
			return getDataSlotCharacteristics().extractGatePeakValue(salvoIndex, shotIndex, gateId, peakData);
	}

	@Override
	public int extractGatePeakSampleIndex(int salvoIndex, int shotIndex, int gateId, ByteBuffer peakData) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().extractGatePeakSampleIndex(salvoIndex, shotIndex, gateId, peakData);
		else
		return getDataSlotCharacteristics().extractGatePeakSampleIndex(salvoIndex, shotIndex, gateId, peakData);
	}

	/**
	 * The validity, not-detected and synchro-loss flags are each decoded by the answering slot;
	 * none is derived here.
	 */
	@Override
	public boolean extractGatePeakValidity(int salvoIndex, int shotIndex, int gateId, ByteBuffer peakData) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().extractGatePeakValidity(salvoIndex, shotIndex, gateId, peakData);
		else
			return getDataSlotCharacteristics().extractGatePeakValidity(salvoIndex, shotIndex, gateId, peakData);
	}

	@Override
	public boolean extractGatePeakNotDetected(int salvoIndex, int shotIndex, int gateId, ByteBuffer peakData) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().extractGatePeakNotDetected(salvoIndex, shotIndex, gateId, peakData);
		else
			return getDataSlotCharacteristics().extractGatePeakNotDetected(salvoIndex, shotIndex, gateId, peakData);
	}

	@Override
	public boolean extractGatePeakSynchroLoss(int salvoIndex, int shotIndex, int gateId, ByteBuffer peakData) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().extractGatePeakSynchroLoss(salvoIndex, shotIndex, gateId, peakData);
		else
			return getDataSlotCharacteristics().extractGatePeakSynchroLoss(salvoIndex, shotIndex, gateId, peakData);
	}

	/**
	 * Ids other than 200 use the software slot's own pixel decoding. The fallback drops dataId,
	 * since the data-slot extractor takes none.
	 */
	@Override
	public float extractTfmPixelValue(
		int salvoIndex, int dataId, ByteBuffer pixelData,
		int columnIndex, int rowIndex) {

		if (!getSwSlotCharacteristics().isEmpty() && dataId != 200)
			return getSwSlotCharacteristics().extractPixelValue(salvoIndex, dataId, pixelData, columnIndex, rowIndex);
		else
			return getDataSlotCharacteristics().extractTfmPixelValue(salvoIndex, pixelData, columnIndex, rowIndex);
	}

	/**
	 * Same dataId 200 rule as extractTfmPixelValue, for H-echo values.
	 */
	@Override
	public float extractTfmHEchoValue(
		int salvoIndex, int dataId, ByteBuffer hEchoData, int columnIndex) {

		if (!getSwSlotCharacteristics().isEmpty() && dataId != 200)
			return getSwSlotCharacteristics().extractHEchoValue(salvoIndex, dataId, hEchoData, columnIndex);
		else
			return getDataSlotCharacteristics().extractTfmHEchoValue(salvoIndex, hEchoData, columnIndex);
	}

	/**
	 * The row index is routed the same way as the H-echo value, so the two stay paired.
	 */
	@Override
	public int extractTfmHEchoRowIndex(
		int salvoIndex, int dataId, ByteBuffer hEchoData, int columnIndex) {

		if (!getSwSlotCharacteristics().isEmpty() && dataId != 200)
			return getSwSlotCharacteristics().extractHEchoRowIndex(salvoIndex, dataId, hEchoData, columnIndex);
		else
			return getDataSlotCharacteristics().extractTfmHEchoRowIndex(salvoIndex, hEchoData, columnIndex);
	}

	/**
	 * Same dataId 200 rule, for V-echo values.
	 */
	@Override
	public float extractTfmVEchoValue(
		int salvoIndex, int dataId, ByteBuffer vEchoData, int rowIndex) {

		if (!getSwSlotCharacteristics().isEmpty() && dataId != 200)
			return getSwSlotCharacteristics().extractVEchoValue(salvoIndex, dataId, vEchoData, rowIndex);
		else
			return getDataSlotCharacteristics().extractTfmVEchoValue(salvoIndex, vEchoData, rowIndex);
	}

	/**
	 * The column index is routed the same way as the V-echo value.
	 */
	@Override
	public int extractTfmVEchoColumnIndex(
		int salvoIndex, int dataId, ByteBuffer vEchoData, int rowIndex) {

		if (!getSwSlotCharacteristics().isEmpty() && dataId != 200)
			return getSwSlotCharacteristics().extractVEchoColumnIndex(salvoIndex, dataId, vEchoData, rowIndex);
		else
			return getDataSlotCharacteristics().extractTfmVEchoColumnIndex(salvoIndex, vEchoData, rowIndex);
	}

	/**
	 * ATFM extraction, like the ATFM layout queries, always uses the data slot.
	 */
	@Override
	public float extractAtfmProfilePixelValue(
		int salvoIndex, ByteBuffer profilePixelData,
		int columnIndex, int rowIndex) {

		return getDataSlotCharacteristics().extractAtfmProfilePixelValue(salvoIndex, profilePixelData, columnIndex, rowIndex);
	}

	@Override
	public float extractAtfmProfileCurveDepth(int salvoIndex, ByteBuffer profileCurveData, int columnIndex) {

		return getDataSlotCharacteristics().extractAtfmProfileCurveDepth(salvoIndex, profileCurveData, columnIndex);
	}

	@Override
	public float extractAtfmSpecimenPixelValue(
		int salvoIndex, ByteBuffer specimenPixelData,
		int columnIndex, int rowIndex) {

		return getDataSlotCharacteristics().extractAtfmSpecimenPixelValue(salvoIndex, specimenPixelData, columnIndex, rowIndex);
	}

	@Override
	public float extractAtfmSpecimenHEchoValue(int salvoIndex, ByteBuffer hEchoData, int columnIndex) {

		return getDataSlotCharacteristics().extractAtfmSpecimenHEchoValue(salvoIndex, hEchoData, columnIndex);
	}

	@Override
	public int extractAtfmSpecimenHEchoRowIndex(int salvoIndex, ByteBuffer hEchoData, int columnIndex) {

		return getDataSlotCharacteristics().extractAtfmSpecimenHEchoRowIndex(salvoIndex, hEchoData, columnIndex);
	}

	@Override
	public float extractAtfmSpecimenVEchoValue(int salvoIndex, ByteBuffer vEchoData, int rowIndex) {

		return getDataSlotCharacteristics().extractAtfmSpecimenVEchoValue(salvoIndex, vEchoData, rowIndex);
	}

	@Override
	public int extractAtfmSpecimenVEchoColumnIndex(int salvoIndex, ByteBuffer vEchoData, int rowIndex) {

		return getDataSlotCharacteristics().extractAtfmSpecimenVEchoColumnIndex(salvoIndex, vEchoData, rowIndex);
	}
	
	/**
	 * Max extraction always uses the max slot.
	 */
	@Override
	public float extractMaxValue(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex) {

		return getMaxSlotCharacteristics().extractMaxValue(salvoIndex, gateId, maxData, maxIndex);
	}

	@Override
	public int extractMaxSampleIndex(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex) {

		return getMaxSlotCharacteristics().extractMaxSampleIndex(salvoIndex, gateId, maxData, maxIndex);
	}

	@Override
	public boolean extractMaxValidity(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex) {

		return getMaxSlotCharacteristics().extractMaxValidity(salvoIndex, gateId, maxData, maxIndex);
	}

	@Override
	public boolean extractMaxNotDetected(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex) {

		return getMaxSlotCharacteristics().extractMaxNotDetected(salvoIndex, gateId, maxData, maxIndex);
	}

	@Override
	public boolean extractMaxSynchroLoss(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex) {

		return getMaxSlotCharacteristics().extractMaxSynchroLoss(salvoIndex, gateId, maxData, maxIndex);
	}
	
	/**
	 * FMC signal samples are decoded only by the FMC slot.
	 */
	@Override
	public float extractFmcSignalValue(
		int salvoIndex, int shotIndex, int channelIndex,
		ByteBuffer signalData, int sampleIndex) {

		return getFmcDataSlotCharacteristics().extractFmcSignalValue(salvoIndex, shotIndex, channelIndex, signalData, sampleIndex);
	}

	/**
	 * Routed on emptiness alone, with dataId passed through and no case for 200, matching the
	 * saturation layout methods.
	 */
	@Override
	public boolean extractChannelSaturation(
		int salvoId, int dataId, int shotIndex,
		ByteBuffer channelSaturationdataBuffer, int channelIndex) {
		
		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().extractChannelSaturation(salvoId, dataId, shotIndex, channelSaturationdataBuffer, channelIndex);
		else
			return getDataSlotCharacteristics().extractChannelSaturation(salvoId, dataId, shotIndex, channelSaturationdataBuffer, channelIndex);
	}

	@Override
	public boolean extractSampleSaturation(
		int salvoId, int dataId, int shotIndex,
		ByteBuffer sampleSaturationDataBuffer, int sampleIndex) {
		
		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().extractSampleSaturation(salvoId, dataId, shotIndex, sampleSaturationDataBuffer, sampleIndex);
		else
			return getDataSlotCharacteristics().extractSampleSaturation(salvoId, dataId, shotIndex, sampleSaturationDataBuffer, sampleIndex);
	}

	/**
	 * A TFM salvo reads image HV status and ignores shotIndex; a GATE salvo reads shot HV status;
	 * other types throw UnsupportedOperationException. dataId 200 or an empty software slot goes
	 * to the data slot.
	 */
	@Override
	public boolean extractShotHVStatus(
		int salvoId, int dataId, int shotIndex, ByteBuffer shotStatisticsBuffer) {

		if (!getSwSlotCharacteristics().isEmpty() && dataId != 200) {
			IShotCharacteristics.EnumShotType shotType = this.getShotType(salvoId);
			if (shotType == IShotCharacteristics.EnumShotType.TFM)
				return getSwSlotCharacteristics().extractImageHVStatus(salvoId, dataId, shotStatisticsBuffer);
			else if (shotType == IShotCharacteristics.EnumShotType.GATE)
				return getSwSlotCharacteristics().extractShotHVStatus(salvoId, dataId, shotIndex, shotStatisticsBuffer);
			else
				throw new UnsupportedOperationException();
		}
		else
			return getDataSlotCharacteristics().extractShotHVStatus(salvoId, dataId, shotIndex, shotStatisticsBuffer);
	}

	/**
	 * Same branches as extractShotHVStatus: a TFM salvo gives the image duration, a GATE salvo
	 * gives the per-shot duration.
	 */
	@Override
	public float extractShotDuration(
		int salvoId, int dataId, int shotIndex, ByteBuffer shotStatisticsBuffer) {

		if (!getSwSlotCharacteristics().isEmpty() && dataId != 200) {
			IShotCharacteristics.EnumShotType shotType = this.getShotType(salvoId);
			if (shotType == IShotCharacteristics.EnumShotType.TFM)
				return getSwSlotCharacteristics().extractImageDuration(salvoId, dataId, shotStatisticsBuffer);
			else if (shotType == IShotCharacteristics.EnumShotType.GATE)
				return getSwSlotCharacteristics().extractShotDuration(salvoId, dataId, shotIndex, shotStatisticsBuffer);
			else
				throw new UnsupportedOperationException();
		}
		else
			return getDataSlotCharacteristics().extractShotDuration(salvoId, dataId, shotIndex, shotStatisticsBuffer);
	}

	/**
	 * Always decoded by the footer characteristics, even when a software slot exists.
	 */
	@Override
	public float extractFwFrameDuration(ByteBuffer frameStatisticsBuffer) {

		return getFooterCharacteristics().extractFrameDuration(frameStatisticsBuffer);
	}

	/**
	 * Returns 0 when there is no software slot, so a zero result alone cannot tell an empty
	 * software slot from a zero duration.
	 */
	@Override
	public float extractSwFrameDuration(ByteBuffer frameStatisticsBuffer) {

		if (!getSwSlotCharacteristics().isEmpty())
			return getSwSlotCharacteristics().extractFrameGenerationDuration(frameStatisticsBuffer);
		else
			return 0.f;
	}

}
