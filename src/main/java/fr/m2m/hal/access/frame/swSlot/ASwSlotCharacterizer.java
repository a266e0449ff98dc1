/*
 * Answers layout and content queries about a software slot, one salvo at a time, by handing each
 * query to per-salvo characteristics that a subclass supplies through getSalvoCharacteristics.
 * Those characteristics expose two layers: a TFM layer for images and salvo-wide gain, and a Gate
 * layer for shots, gates, channels, saturation, shot statistics and shot-level gain. Absolute
 * addresses are built here by adding offsets: the salvo base from getSalvoAddress, then the shot's
 * offset within the salvo for shot data, then the field's offset within the shot or image. Sizes,
 * counts, formats and ByteBuffer decoding pass through unchanged, and no state is kept between
 * calls.
 */
package fr.m2m.hal.access.frame.swSlot;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.EDataFormat;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.SortedSet;

/**
 * Subclasses only map a salvo identifier to its characteristics. Every interface method below is
 * built on that one lookup, and many methods resolve it two or three times in a single call. The
 * mapping should therefore give consistent answers for repeated calls with the same identifier, or
 * the terms of one address sum could come from different salvos.
 */
public abstract class ASwSlotCharacterizer
            extends ACharacterizer
            implements ISwSlotCharacteristics {
        
    //----------------------------------------------------------------------
    // Accesseurs
    //----------------------------------------------------------------------
   /**
    * Accéder aux caractéristiques d'un salvo.
    * 
    * @param aSalvoId Identifiant du salvo.
    */
    protected abstract ISalvoCharacteristics getSalvoCharacteristics(int aSalvoId);

   /**
    * Accéder aux caractéristiques TFM d'un salvo.
    * 
    * @param aSalvoId Identifiant du salvo.
    */
    protected ITfmSalvoCharacteristics getTfmSalvoCharacteristics(int aSalvoId) {
        // Salvo-level layer behind image queries and salvo-wide gain. It is reached through the
        // salvo characteristics again on each call, with nothing cached here.
        return getSalvoCharacteristics(aSalvoId).getTfmSalvoCharacteristics();
    }

   /**
    * Accéder aux caractéristiques Gate d'un salvo.
    * 
    * @param aSalvoId Identifiant du salvo.
    */
    protected IGateSalvoCharacteristics getGateSalvoCharacteristics(int aSalvoId) {
        // Shot-and-gate layer behind every shot-indexed query. Its offsets are relative to the
        // start of a shot, or to the salvo in the case of getShotAddress, and the methods below
        // turn them into absolute addresses.
        return getSalvoCharacteristics(aSalvoId).getGateSalvoCharacteristics();
    }

    
    //----------------------------------------------------------------------
    // Methodes publiques
    //----------------------------------------------------------------------
    
    // DataId
    //---------------
    @Override
    public boolean hasGainData(int aSalvoId) {
        // Asked of the salvo characteristics themselves rather than of either layer, so it does
        // not depend on whether gain is then read salvo-wide or per shot.
        return getSalvoCharacteristics(aSalvoId).hasGainData();
    }

    // Gain shot data
    //---------------

    @Override
    public int getGainDataAddress(int aSalvoId) {
        // Salvo-wide gain block: the salvo base plus the gain offset held by the TFM layer, with
        // no shot term. For a salvo at 4096 and a gain offset of 16, the result is 4112.
        return getSalvoAddress(aSalvoId) 
                + getTfmSalvoCharacteristics(aSalvoId).getGainDataAddress(); 
    }

    @Override
    public int getGainDataSize(int aSalvoId) {
        // The size is returned as is; unlike the address, it needs no salvo base added.
        return getTfmSalvoCharacteristics(aSalvoId).getGainDataSize();
    }

    @Override
    public int getGainDataAddress(int aSalvoId, int aShotIndex) {
        // Shot-level gain block: three offsets are summed, the salvo base, the shot offset within
        // the salvo, then the gain offset within that shot. For example, 4096 + 512 + 24 gives
        // 4632. The Gate layer is resolved twice, once inside getShotAddress and once here.
        return getSalvoAddress(aSalvoId)
                + getShotAddress(aSalvoId, aShotIndex)
                + getGateSalvoCharacteristics(aSalvoId).getGainDataAddress(aShotIndex); 
    }

    @Override
    public int getGainDataSize(int aSalvoId, int aShotIndex) {
        // Taken from the Gate layer for the given shot index, so shots of one salvo can report
        // different gain sizes.
        return getGateSalvoCharacteristics(aSalvoId).getGainDataSize(aShotIndex);
    }

    // Gate
    //-----

    @Override
    public Set<Integer> getGateIds(int aSalvoId) {
        return getGateSalvoCharacteristics(aSalvoId).getGateIds();
    }

    @Override
    public Set<Integer> getSignalGateIds(int aSalvoId) {
        return getGateSalvoCharacteristics(aSalvoId).getSignalGateIds();
    }

    @Override
    public Set<Integer> getPeakGateIds(int aSalvoId) {
        return getGateSalvoCharacteristics(aSalvoId).getPeakGateIds();
    }

    // Shot
    //-----
    @Override
    public int getShotAddress(int aSalvoId, int aShotIndex) {
         // Unlike the other address getters, this one is not absolute: it is the shot's offset
         // inside the salvo. The absolute getters below add it after getSalvoAddress, so adding
         // the salvo base here as well would count the base twice in each of them.
         return getGateSalvoCharacteristics(aSalvoId).getShotAddress(aShotIndex);
    }

    @Override
    public int getShotSize(int aSalvoId, int aShotIndex) {
        // Shot size for the given index, with no salvo term, matching the salvo-relative shot
        // address above.
        return getGateSalvoCharacteristics(aSalvoId).getShotSize(aShotIndex);
    }

    @Override
    public boolean extractChannelSaturation(int aSalvoId, int aDataId, int aShotIndex,
                                            ByteBuffer aChannelSaturationdataContainer,
                                            int aChannelIndex) {
        // Only the salvo identifier is used here. The data identifier, shot index, buffer and
        // channel index go to the Gate layer in the same order, and its result is returned
        // unchanged.
        return getGateSalvoCharacteristics(aSalvoId)
                .extractChannelSaturation(aDataId, aShotIndex, aChannelSaturationdataContainer, aChannelIndex);
    }

    @Override
    public boolean extractSampleSaturation(int aSalvoId, int aDataId, int aShotIndex,
                                           ByteBuffer aSampleSaturationDataContainer, 
                                           int aSampleIndex) {
        // Same pass-through as the channel variant, with a sample index in place of the channel
        // index.
        return getGateSalvoCharacteristics(aSalvoId)
                .extractSampleSaturation(aDataId, aShotIndex, aSampleSaturationDataContainer, aSampleIndex);
    }
    
    // Gate metadata
    //--------------

    @Override
    public SortedSet<Integer> getGateCompressionFactors(int aSalvoId, int aGateId) {
        // Returned as a sorted set, so iteration follows the set's ordering rather than insertion
        // order. These factors are the values the signal gate methods take as aCompressionFactor.
        return getGateSalvoCharacteristics(aSalvoId).getGateCompressionFactors(aGateId);
    }

    @Override
    public boolean isGateSynchronized(int aSalvoId, int aGateId) {
        // Synchronisation is looked up per gate only; no shot index is involved.
        return getGateSalvoCharacteristics(aSalvoId).isGateSynchronized(aGateId);
    }

    @Override
    public int getGateLength(int aSalvoId, int aShotIndex, int aGateId) {
        // The length is keyed by both shot and gate, so one gate can have different lengths in
        // different shots.
        return getGateSalvoCharacteristics(aSalvoId).getGateLength(aShotIndex, aGateId);
    }

    @Override
    public int getCompressedGateLength(int aSalvoId, int aShotIndex, int aGateId, int aCompressionFactor) {
        // The compressed length is asked of the Gate layer for each factor rather than derived
        // here from getGateLength.
        return getGateSalvoCharacteristics(aSalvoId).getCompressedGateLength(aShotIndex, aGateId, aCompressionFactor);
    }
    
    // Shot metadata
    //--------------
    @Override
    public int getSampleCount(int aSalvoId, int aShotIndex) {
        // The sample count is per shot, read from the Gate layer.
        return getGateSalvoCharacteristics(aSalvoId).getSampleCount(aShotIndex);
    }

   /**
    * @return l'activation ou non de la saturation pour le shot
    */
    @Override
    public boolean isSaturationEnabled(int aSalvoId, int aShotIndex) {
        return getGateSalvoCharacteristics(aSalvoId).isSaturationEnabled(aShotIndex);
    }

   /**
    * @return la présence ou non de données de saturation de voie
    */
    @Override
    public boolean hasChannelSaturationData(int aSalvoId, int aDataId) {
        return getGateSalvoCharacteristics(aSalvoId)
                .hasChannelSaturationData(aDataId);
    }

   /**
    * @return nombre de voies
    */
    @Override
    public int getChannelCount(int aSalvoId, int aDataId) {
        return getGateSalvoCharacteristics(aSalvoId)
                .getChannelCount(aDataId);
    }

    

    // # of channels
    @Override
    public int getChannelCountAddress(int aSalvoId, int aShotIndex) {
        // Absolute address of the channel count field: salvo base + shot offset + field offset
        // within the shot. The shot-level address getters below all follow this same three-term
        // sum and differ only in the last term.
        return getSalvoAddress(aSalvoId) 
                + getShotAddress(aSalvoId, aShotIndex)
                + getGateSalvoCharacteristics(aSalvoId).getChannelCountAddress(aShotIndex); 
    }

    @Override
    public int getChannelCountSize(int aSalvoId, int aShotIndex) {
        return getGateSalvoCharacteristics(aSalvoId).getChannelCountSize(aShotIndex);
    }

    // channel ID
    @Override
    public int getChannelIdAddress(int aSalvoId, int aShotIndex) {
        // Same sum as the channel count address; only the last term, the in-shot offset of the
        // channel identifier field, changes.
        return getSalvoAddress(aSalvoId) 
                + getShotAddress(aSalvoId, aShotIndex)
                + getGateSalvoCharacteristics(aSalvoId).getChannelIdAddress(aShotIndex); 
    }

    @Override
    public int getChannelIdSize(int aSalvoId, int aShotIndex) {
        return getGateSalvoCharacteristics(aSalvoId).getChannelIdSize(aShotIndex);
    }

 // octet de saturation
    @Override
    public int getChannelSaturationDataAddress(int aSalvoId, int aDataId, int aShotIndex) {
        // The last term depends on both aDataId and the shot index. The first two terms ignore
        // aDataId, so every data identifier of one shot shares the same shot base.
        return getSalvoAddress(aSalvoId) 
                + getShotAddress(aSalvoId, aShotIndex)
                + getGateSalvoCharacteristics(aSalvoId).getChannelSaturationDataAddress(aDataId, aShotIndex); 
    }

    @Override
    public int getChannelSaturationDataSize(int aSalvoId, int aDataId, int aShotIndex) {
        // The size is keyed the same way as the address, by data identifier and shot index.
        return getGateSalvoCharacteristics(aSalvoId).getChannelSaturationDataSize(aDataId, aShotIndex);
    }
    
    // SampleSaturationMap
    //----------------------------------
    @Override
    public boolean hasSampleSaturationData(int aSalvoId, int aDataId) {
        // Presence is keyed by data identifier only, not by shot.
        return getGateSalvoCharacteristics(aSalvoId).hasSampleSaturationData(aDataId);
    }

    @Override
    public int getSampleSaturationDataAddress(int aSalvoId, int aDataId, int aShotIndex) {
        // Same three-term sum as the channel saturation address. For example, a salvo at 0, a shot
        // at 1024 and a field offset of 40 give 1064.
        return getSalvoAddress(aSalvoId) 
                + getShotAddress(aSalvoId, aShotIndex)
                + getGateSalvoCharacteristics(aSalvoId).getSampleSaturationDataAddress(aDataId, aShotIndex); 

    }

    @Override
    public int getSampleSaturationDataSize(int aSalvoId, int aDataId, int aShotIndex) {
        return getGateSalvoCharacteristics(aSalvoId).getSampleSaturationDataSize(aDataId, aShotIndex); 
    }

    // Peak gate
    //----------

    @Override
    public int getPeakGateAddress(int aSalvoId, int aShotIndex, int aGateId) {
        // Absolute address of the peak gate for this gate in this shot, built from the usual salvo
        // base and shot offset plus the Gate layer's in-shot offset.
        return getSalvoAddress(aSalvoId) 
                + getShotAddress(aSalvoId, aShotIndex)
                + getGateSalvoCharacteristics(aSalvoId).getPeakGateAddress(aShotIndex, aGateId); 
    }

    @Override
    public int getPeakGateSize(int aSalvoId, int aShotIndex, int aGateId) {
        // The size is keyed by shot and gate, like the address.
        return getGateSalvoCharacteristics(aSalvoId).getPeakGateSize(aShotIndex, aGateId);
    }

   /**
    * Accéder au facteur de compression appliqué aux '<i>Peak Gate</i>'.
    *
    * @param aShotIndex Index du shot.
    * @param aGateId Identifiant de la gate.
    */
    @Override
    public int getPeakGateCompressionFactor(int aSalvoId, int aShotIndex, int aGateId) {
        // Peak gates are keyed by shot and gate only; unlike signal gates, no compression factor
        // is passed in.
        return getGateSalvoCharacteristics(aSalvoId).getPeakGateCompressionFactor(aShotIndex, aGateId);
    }

    @Override
    public int getPeakGateDataAddress(int aSalvoId, int aShotIndex, int aGateId) {
        // Computed like getPeakGateAddress, except that the last term comes from the Gate layer's
        // peak gate data offset. The two results differ only by the gap between those two in-shot
        // offsets.
        return getSalvoAddress(aSalvoId) 
                + getShotAddress(aSalvoId, aShotIndex)
                + getGateSalvoCharacteristics(aSalvoId).getPeakGateDataAddress(aShotIndex, aGateId); 
    }

    @Override
    public int getPeakGateDataSize(int aSalvoId, int aShotIndex, int aGateId) {
        return getGateSalvoCharacteristics(aSalvoId).getPeakGateDataSize(aShotIndex, aGateId);
    }

    // Signal gate
    //------------

    @Override
    public int getSignalGateAddress(int aSalvoId, int aShotIndex, int aGateId,
                                    int aCompressionFactor) {
        // Signal gates take the compression factor as an extra key, so each factor of one gate in
        // one shot has its own address. The sum is the salvo base + shot offset + Gate layer
        // offset.
        return getSalvoAddress(aSalvoId) 
                + getShotAddress(aSalvoId, aShotIndex)
                + getGateSalvoCharacteristics(aSalvoId)
                    .getSignalGateAddress(aShotIndex, aGateId, aCompressionFactor); 
    }

    @Override
    public int getSignalGateSize(int aSalvoId, int aShotIndex, int aGateId,
                                 int aCompressionFactor) {
        // The size is keyed by shot, gate and compression factor, matching the address above.
        return getGateSalvoCharacteristics(aSalvoId)
                .getSignalGateSize(aShotIndex, aGateId, aCompressionFactor);
    }
    
   /**
    * Accéder au facteur de compression appliqué à une '<i>Signal Gate</i>'.
    *
    * @param aShotIndex Index du shot.
    * @param aGateId Identifiant de la gate.
    */
    @Override
    public int getSignalGateCompressionFactor(int aSalvoId, int aShotIndex,
                                              int aGateId, int aCompressionFactor) {
        // The compression factor argument is forwarded as a key, and the Gate layer's value for
        // that key is returned unchanged.
        return getGateSalvoCharacteristics(aSalvoId)
                .getSignalGateCompressionFactor(aShotIndex, aGateId, aCompressionFactor);  
    }

    @Override
    public int getSignalGateDataAddress(int aSalvoId, int aShotIndex, int aGateId,
                                        int aCompressionFactor) {
        // Same three-term sum as getSignalGateAddress, with the last term taken from the Gate
        // layer's signal gate data offset.
        return getSalvoAddress(aSalvoId) 
                + getShotAddress(aSalvoId, aShotIndex)
                + getGateSalvoCharacteristics(aSalvoId)
                   .getSignalGateDataAddress(aShotIndex, aGateId, aCompressionFactor); 

    }

    @Override
    public int getSignalGateDataSize(int aSalvoId, int aShotIndex, int aGateId,
                                     int aCompressionFactor) {
        return getGateSalvoCharacteristics(aSalvoId)
                .getSignalGateDataSize(aShotIndex, aGateId, aCompressionFactor);
    }

    //-----
    // Extractions
    //-----

    // Signal Gate
    @Override
    public int extractGateSignalGateStart(int aSalvoId, int aShotIndex,
                                          int aGateId, int aCompressionFactor,
                                          ByteBuffer aSignalData) {
        // The caller must pass a buffer holding the signal gate data of the same shot, gate and
        // compression factor, because the Gate layer uses those keys to decide how to read it.
        return getGateSalvoCharacteristics(aSalvoId)
                .extractGateSignalGateStart(aShotIndex, aGateId, aCompressionFactor, aSignalData);
    }

    @Override
    public float extractGateSignalValue(int aSalvoId, int aShotIndex, 
                                        int aGateId, int aCompressionFactor,
                                        ByteBuffer aSignalData, 
                                        int aSampleIndex) {
        // Decodes one value, as a float, at aSampleIndex from the signal buffer. The Gate layer
        // does the reading, using the same keys as the address and size getters.
        return getGateSalvoCharacteristics(aSalvoId)
                .extractGateSignalValue(aShotIndex, aGateId, aCompressionFactor, aSignalData, aSampleIndex);
    }

    //Gate Peak
    @Override
    public int extractGatePeakGateStart(int aSalvoId, int aShotIndex, int aGateId, ByteBuffer aPeakData) {
        // Peak extractions take no compression factor. The buffer should hold the peak gate data
        // of the given shot and gate.
        return getGateSalvoCharacteristics(aSalvoId).extractGatePeakGateStart(aShotIndex, aGateId, aPeakData);
    }

    @Override
    public float extractGatePeakValue(int aSalvoId, int aShotIndex, int aGateId, ByteBuffer aPeakData) {
        // The peak value is decoded as a float by the Gate layer from the peak buffer.
        return getGateSalvoCharacteristics(aSalvoId).extractGatePeakValue(aShotIndex, aGateId, aPeakData);
    }

    @Override
    public int extractGatePeakSampleIndex(int aSalvoId, int aShotIndex, int aGateId,
                                          ByteBuffer aPeakData) {
        // Gives the sample index at which the peak lies, read from the same peak buffer as the
        // value.
        return getGateSalvoCharacteristics(aSalvoId).extractGatePeakSampleIndex(aShotIndex, aGateId, aPeakData);
    }

    @Override
    public boolean extractGatePeakValidity(int aSalvoId, int aShotIndex, int aGateId,
                                           ByteBuffer aPeakData) {
        // The validity, not-detected and synchro-loss flags are three separate boolean reads, each
        // handed to the Gate layer with the same shot, gate and buffer.
        return getGateSalvoCharacteristics(aSalvoId).extractGatePeakValidity(aShotIndex, aGateId, aPeakData);
    }

    @Override
    public boolean extractGatePeakNotDetected(int aSalvoId, int aShotIndex, int aGateId,
                                              ByteBuffer aPeakData) {
        return getGateSalvoCharacteristics(aSalvoId).extractGatePeakNotDetected(aShotIndex, aGateId, aPeakData);
    }

    @Override
    public boolean extractGatePeakSynchroLoss(int aSalvoId, int aShotIndex, int aGateId,
                                              ByteBuffer aPeakData) {
        return getGateSalvoCharacteristics(aSalvoId).extractGatePeakSynchroLoss(aShotIndex, aGateId, aPeakData);
    }

    // Shot Metadata
    @Override
    public int getShotCount(int aSalvoId) {
        // The shot count is asked of the Gate layer and has no shot index, so it describes the
        // whole salvo.
        return getGateSalvoCharacteristics(aSalvoId).getShotCount();
    }

    // Image
    //------

    @Override
    public Set<Integer> getImageIds(int aSalvoId) {
        // Image identifiers come from the TFM layer, and every image-keyed method below resolves
        // the image through that same layer.
        return getTfmSalvoCharacteristics(aSalvoId).getImageIds();
    }

    @Override
    public int getImageAddress(int aSalvoId, int aImageId) {
        // Image address: salvo base + image offset from the TFM layer, with no shot term because
        // images belong to the salvo as a whole. For example, 2048 + 300 = 2348.
        return getSalvoAddress(aSalvoId) 
                + getTfmSalvoCharacteristics(aSalvoId).getImageAddress(aImageId); 
    }

    @Override
    public int getImageSize(int aSalvoId, int aImageId) {
        return getTfmSalvoCharacteristics(aSalvoId).getImageSize(aImageId);
    }

    @Override
    public int getColumnCount(int aSalvoId, int aImageId) {
        // The column and row counts are read from the image's own characteristics, found by image
        // identifier in the TFM layer.
        return getTfmSalvoCharacteristics(aSalvoId).getImageCharacteristics(aImageId).getColumnCount();
    }

    @Override
    public int getRowCount(int aSalvoId, int aImageId) {
        return getTfmSalvoCharacteristics(aSalvoId).getImageCharacteristics(aImageId).getRowCount();
    }

    // Pixel map
    //----------

    @Override
    public boolean hasPixelData(int aSalvoId, int aImageId) {
        // Guarded by shot type: for a salvo whose type is not TFM the answer is false, and the TFM
        // layer is not consulted at all. The pixel address, size and format getters have no such
        // guard, so call this first.
        return (getShotType(aSalvoId) == IShotCharacteristics.EnumShotType.TFM)
                   ? getTfmSalvoCharacteristics(aSalvoId).getImageCharacteristics(aImageId).hasPixelData()
                   : false;
    }

    // H Echo map
    //-----------

    @Override
    public boolean hasHEcho(int aSalvoId, int aImageId) {
        // Same TFM shot-type guard as hasPixelData, applied to the H echo.
        return (getShotType(aSalvoId) == IShotCharacteristics.EnumShotType.TFM)
                   ? getTfmSalvoCharacteristics(aSalvoId).getImageCharacteristics(aImageId).hasHEcho()
                   : false;
    }

    // V Echo map
    //-----------

    @Override
    public boolean hasVEcho(int aSalvoId, int aImageId) {
        // Same TFM shot-type guard as hasPixelData, applied to the V echo.
        return (getShotType(aSalvoId) == IShotCharacteristics.EnumShotType.TFM)
                   ? getTfmSalvoCharacteristics(aSalvoId).getImageCharacteristics(aImageId).hasVEcho()
                   : false;
    }

    // Statistiques d'image
    //---------------------

    @Override
    public boolean hasImageStatistics(int aSalvoId, int aImageId) {
        // Same TFM shot-type guard as hasPixelData, applied to image statistics.
        return (getShotType(aSalvoId) == IShotCharacteristics.EnumShotType.TFM)
                   ? getTfmSalvoCharacteristics(aSalvoId).getImageCharacteristics(aImageId).hasImageStatistics()
                   : false;
    }

    // Statistiques de tir
    //--------------------

    @Override
    public boolean hasShotStatistics(int aSalvoId, int aDataId) {
        // Shot statistics are keyed by data identifier and answered by the Gate layer, whereas
        // image statistics belong to an image in the TFM layer.
        return getGateSalvoCharacteristics(aSalvoId).hasShotStatistics(aDataId);
    }

    // Statistiques de tir
    //--------------------
    @Override
    public int getShotStatisticsDataAddress(int aSalvoId, int aDataId, int aShotIndex) {
        // Absolute address of the shot statistics: salvo base + shot offset + Gate layer offset
        // for this data identifier and shot.
        return getSalvoAddress(aSalvoId)
                + getShotAddress(aSalvoId, aShotIndex)
                + getGateSalvoCharacteristics(aSalvoId)
                    .getShotStatisticsDataAddress(aDataId, aShotIndex); 
    }

    @Override
    public int getShotStatisticsDataSize(int aSalvoId, int aDataId, int aShotIndex) {
        return getGateSalvoCharacteristics(aSalvoId)
                .getShotStatisticsDataSize(aDataId, aShotIndex);
    }

    // Statistiques d'image
    //--------------------

    @Override
    public int getImageStatisticsDataAddress(int aSalvoId, int aImageId) {
        // Image statistics address: salvo base + image offset + statistics offset within the
        // image. For a salvo at 2048, an image offset of 300 and a statistics offset of 12, the
        // result is 2360. The TFM layer is resolved twice here.
        return getSalvoAddress(aSalvoId) 
                + getTfmSalvoCharacteristics(aSalvoId).getImageAddress(aImageId)
                + getTfmSalvoCharacteristics(aSalvoId).getImageCharacteristics(aImageId)
                   .getImageStatisticsDataAddress(); 
    }

    @Override
    public int getImageStatisticsDataSize(int aSalvoId, int aImageId) {
        // The size comes from the image's characteristics alone, with no salvo or image offset
        // involved.
        return getTfmSalvoCharacteristics(aSalvoId).getImageCharacteristics(aImageId)
                .getImageStatisticsDataSize();
    }

    // Pixel map
    //----------

    @Override
    public int getPixelDataAddress(int aSalvoId, int aImageId) {
        // Same image-relative three-term sum as the statistics address, with the pixel data offset
        // within the image as the last term.
        return getSalvoAddress(aSalvoId) 
                + getTfmSalvoCharacteristics(aSalvoId).getImageAddress(aImageId)
                + getTfmSalvoCharacteristics(aSalvoId).getImageCharacteristics(aImageId)
                   .getPixelDataAddress(); 
    }

    @Override
    public int getPixelDataSize(int aSalvoId, int aImageId) {
        return getTfmSalvoCharacteristics(aSalvoId).getImageCharacteristics(aImageId).getPixelDataSize();
    }

    @Override
    public EDataFormat getPixelDataFormat(int aSalvoId, int aImageId) {
        // The format is held per image, so two images of one salvo may store pixels in different
        // formats.
        return getTfmSalvoCharacteristics(aSalvoId).getImageCharacteristics(aImageId).getPixelDataFormat();
    }

    // H Echo map
    //-----------

    @Override
    public int getHEchoDataAddress(int aSalvoId, int aImageId) {
        // Same image-relative sum again, with the H echo offset within the image as the last term.
        return getSalvoAddress(aSalvoId) 
                + getTfmSalvoCharacteristics(aSalvoId).getImageAddress(aImageId)
                + getTfmSalvoCharacteristics(aSalvoId).getImageCharacteristics(aImageId)
                   .getHEchoDataAddress(); 
    }

    @Override
    public int getHEchoDataSize(int aSalvoId, int aImageId) {
        return getTfmSalvoCharacteristics(aSalvoId).getImageCharacteristics(aImageId).getHEchoDataSize();
    }

   /**
    * Accéder au format des valeurs de l'écho H.
    *
    * @param aImageId Identifiant de l'image.
    * @return Format des valeurs.
    */
    @Override
    public EDataFormat getHEchoValueDataFormat(int aSalvoId, int aImageId) {
        // The H echo has separate formats for values and for indexes, matching extractHEchoValue
        // and extractHEchoRowIndex below.
        return getTfmSalvoCharacteristics(aSalvoId).getImageCharacteristics(aImageId)
                .getHEchoValueDataFormat();
    }

    /**
     * Accéder au format des index de l'écho H.
     *
     * @param aImageId Identifiant de l'image.
     * @return Format des index.
     */
    @Override
    public EDataFormat getHEchoIndexDataFormat(int aSalvoId, int aImageId) {
        return getTfmSalvoCharacteristics(aSalvoId).getImageCharacteristics(aImageId)
                .getHEchoIndexDataFormat();
    }

    // V Echo map
    //-----------

    @Override
    public int getVEchoDataAddress(int aSalvoId, int aImageId) {
        // Same image-relative sum, with the V echo offset within the image as the last term.
        return getSalvoAddress(aSalvoId) 
                + getTfmSalvoCharacteristics(aSalvoId).getImageAddress(aImageId)
                + getTfmSalvoCharacteristics(aSalvoId).getImageCharacteristics(aImageId)
                   .getVEchoDataAddress(); 
    }

    @Override
    public int getVEchoDataSize(int aSalvoId, int aImageId) {
        return getTfmSalvoCharacteristics(aSalvoId).getImageCharacteristics(aImageId).getVEchoDataSize();
    }

    /**
     * Accéder au format des valeurs de l'écho V.
     *
     * @param aImageId Identifiant de l'image.
     * @return Format des valeurs.
     */
    @Override
    public EDataFormat getVEchoValueDataFormat(int aSalvoId, int aImageId) {
        // As with the H echo, the value format and the index format are reported separately, here
        // for the V echo.
        return getTfmSalvoCharacteristics(aSalvoId).getImageCharacteristics(aImageId)
                .getVEchoValueDataFormat();
    }

    /**
     * Accéder au format des index de l'écho V.
     *
     * @param aImageId Identifiant de l'image.
     * @return Format des index.
     */
    @Override
    public EDataFormat getVEchoIndexDataFormat(int aSalvoId, int aImageId) {
        return getTfmSalvoCharacteristics(aSalvoId).getImageCharacteristics(aImageId)
                .getVEchoIndexDataFormat();
    }

    //----------------------------------------------------------------------
    // Extraction des informations dans un buffer nio
    //----------------------------------------------------------------------

    // Extraction des données de gain
    @Override
    public float extractGainAna(int aSalvoId, ByteBuffer aGainData) {
        // Salvo-wide gain: the TFM layer decodes the buffer with no shot index. The three
        // overloads that take a shot index read shot-level gain through the Gate layer instead.
        return getTfmSalvoCharacteristics(aSalvoId).extractGainAna(aGainData);
    }

    @Override
    public float extractGainNum1(int aSalvoId, ByteBuffer aGainData) {
        // Decodes the first numeric gain from the same salvo-wide gain buffer.
        return getTfmSalvoCharacteristics(aSalvoId).extractGainNum1(aGainData);
    }

    @Override
    public float extractGainNum2(int aSalvoId, ByteBuffer aGainData) {
        // Decodes the second numeric gain from the same salvo-wide gain buffer.
        return getTfmSalvoCharacteristics(aSalvoId).extractGainNum2(aGainData);
    }

    // # Extraction des données de gain #
    @Override
    public float extractGainAna(int aSalvoId, int aShotIndex, ByteBuffer aGainData) {
        // These shot-indexed overloads go to the Gate layer. Their buffer corresponds to the block
        // located by getGainDataAddress and getGainDataSize with the same salvo and shot.
        return getGateSalvoCharacteristics(aSalvoId).extractGainAna(aShotIndex, aGainData);
    }

    @Override
    public float extractGainNum1(int aSalvoId, int aShotIndex, ByteBuffer aGainData) {
        return getGateSalvoCharacteristics(aSalvoId).extractGainNum1(aShotIndex, aGainData);
    }

    @Override
    public float extractGainNum2(int aSalvoId, int aShotIndex, ByteBuffer aGainData) {
        return getGateSalvoCharacteristics(aSalvoId).extractGainNum2(aShotIndex, aGainData);
    }

    // Statistiques d'image
    //---------------------

    @Override
    public float extractImageDuration(int aSalvoId, int aImageId, ByteBuffer aImageStatisticsBuffer) {
        // Image statistics are decoded by the image's characteristics from the block located by
        // getImageStatisticsDataAddress and getImageStatisticsDataSize.
        return getTfmSalvoCharacteristics(aSalvoId).getImageCharacteristics(aImageId)
                .extractImageDuration(aImageStatisticsBuffer);
    }


    @Override
    public boolean extractImageHVStatus(int aSalvoId, int aImageId, ByteBuffer aImageStatisticsBuffer) {
        // The HV status is a boolean read from the same image statistics buffer as the duration.
        return getTfmSalvoCharacteristics(aSalvoId).getImageCharacteristics(aImageId)
                .extractImageHVStatus(aImageStatisticsBuffer);
    }


    //----------------------------------------------------------------------
    // Méthodes d'extraction des valeurs de l'image ou des échos
    //----------------------------------------------------------------------

    @Override
    public float extractPixelValue(int aSalvoId, int aImageId, ByteBuffer aPixelData, 
                                   int aColumnIndex, int aRowIndex) {
        // The pixel at the given column and row is decoded by the image's characteristics.
        // getColumnCount and getRowCount give the dimensions those indexes refer to.
        return getTfmSalvoCharacteristics(aSalvoId).getImageCharacteristics(aImageId)
                .extractPixelValue(aPixelData, aColumnIndex, aRowIndex);
    }

    @Override
    public float extractHEchoValue(int aSalvoId, int aImageId, 
                                   ByteBuffer aHEchoData, int aColumnIndex) {
        // The H echo is indexed by column: for a column, this returns the value, and
        // extractHEchoRowIndex returns the row it relates to.
        return getTfmSalvoCharacteristics(aSalvoId).getImageCharacteristics(aImageId)
                .extractHEchoValue(aHEchoData, aColumnIndex);
    }

    @Override
    public int extractHEchoRowIndex(int aSalvoId, int aImageId, 
                                    ByteBuffer aHEchoData, int aColumnIndex) {
        return getTfmSalvoCharacteristics(aSalvoId).getImageCharacteristics(aImageId)
                .extractHEchoRowIndex(aHEchoData, aColumnIndex);
    }

    @Override
    public float extractVEchoValue(int aSalvoId, int aImageId,
                                   ByteBuffer aVEchoData, int aRowIndex) {
        // The V echo mirrors the H echo: it is indexed by row, and extractVEchoColumnIndex returns
        // the matching column.
        return getTfmSalvoCharacteristics(aSalvoId).getImageCharacteristics(aImageId)
                .extractVEchoValue(aVEchoData, aRowIndex);
    }

    @Override
    public int extractVEchoColumnIndex(int aSalvoId, int aImageId, ByteBuffer aVEchoData, int aRowIndex) {
        return getTfmSalvoCharacteristics(aSalvoId).getImageCharacteristics(aImageId)
                .extractVEchoColumnIndex(aVEchoData, aRowIndex);
    }

    
    // Statistiques de tir
    //--------------------

    @Override
    public float extractShotDuration(int aSalvoId, int aDataId, int aShotIndex,
                                     ByteBuffer aShotStatisticsBuffer) {
        // The shot duration is decoded by the Gate layer from the block located by
        // getShotStatisticsDataAddress and getShotStatisticsDataSize.
        return getGateSalvoCharacteristics(aSalvoId)
                .extractShotDuration(aShotIndex, aShotStatisticsBuffer);
    }


    @Override
    public boolean extractShotHVStatus(int aSalvoId, int aDataId, int aShotIndex,
                                       ByteBuffer aShotStatisticsBuffer) {
        // The HV status is a boolean read by the Gate layer from the same shot statistics buffer
        // as the duration.
        return getGateSalvoCharacteristics(aSalvoId)
                .extractShotHVStatus(aShotIndex, aShotStatisticsBuffer);
    }

}
