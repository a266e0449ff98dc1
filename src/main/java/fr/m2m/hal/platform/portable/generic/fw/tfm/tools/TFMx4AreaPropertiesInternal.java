package fr.m2m.hal.platform.portable.generic.fw.tfm.tools;

/**
 * Définition d'une classe portable contenant des attributs et des utilitaires permettant de qualifier une zone TFM
 * où toutes les données sont renseignées, en particulier les données internes des divisions.
 * <p>
 * Il est supposé ici une formalisation par quartier,
 * appelé A, B, C et D (respectivement top-left, top-right, bottom-left et bottom-right).
 * <p>
 * Par convention, les données X et PixelX sont communes à chaque quartier.
 * A l'inverse les données Z et PixelZ sont spécifiques à chaque quartier.
 * La lettre (a, b, c, d) en minuscule en suffixe indique alors la donnée spécifique à chaque zone (a, b, c, d) tout en
 * sous-entendant que les autres lettres sont associées aux autres quartiers.
 *
 * @see TFMAreaPropertiesInternal
 * @see ITFMAreaPropertiesInternal
 */
public class TFMx4AreaPropertiesInternal extends TFMAreaPropertiesInternal implements ITFMx4AreaPropertiesInternal{


	/**
	 *  The number of TOF (pixels) along the Z axis in the C zone (bottom-left);
	 *  must be defined such as 2 * tofZc * tofX <= TOF_COUNT_MAX.
	 *  The number of TOF (pixels) along the Z axis in the A (top-left) and B (top-right) zones. The total number
	 *  of active (digitalization) TOF pixels of the TFM zone must be even and lower or equal to constant tofCountMax.
	 */
	private final int tofZc;
	/**
	 *  The number of TOF (pixels) along the Z axis in the D zone (bottom-right);
	 *  must be defined such as 2 * tofZd * tofX <= TOF_COUNT_MAX.
	 *  The number of TOF (pixels) along the Z axis in the A (top-left) and B (top-right) zones. The total number
	 *  of active (digitalization) TOF pixels of the TFM zone must be even and lower or equal to constant tofCountMax.
	 */
	private final int tofZd;
	/**
	 * Nombre de pixels Z dans la zone C (isométrique à TofZa, pour la génération de la totalité de l'image Pixel)
	 * The number of image pixels along the Z axis in one C zone; the total number of image pixels along the Z axis
	 * is 2 * pixelZc (bte : by convention, no pixel pitch in Y)
	 *
	 * @see ITFMx4AreaPropertiesInternal#getPixelZc()
	 */
	private final int pixelZc;

	/**
	 * Nombre de pixels Z dans la zone D (isométrique à TofZb, pour la génération de la totalité de l'image Pixel)
	 * The maximum number of image pixels along the Z axis in one D zone; the total number of image pixels along the Z axis
	 * is 2 * pixelZd (bte : by convention, no pixel pitch in Y)
	 *
	 * @see ITFMx4AreaPropertiesInternal#getPixelZd()
	 */
	private final int pixelZd;

	/**
	 * <p>
	 * Initialisation des variables membres
	 *
	 * @param tofX         the number of acquisition channels in X
	 * @param tofZ         the number of acquisition channels in Z;
	 *                     must be defined such as 2 * tofZ * tofX <= TOF_COUNT_MAX.
	 * @param pixelX       the number of image pixels in X
	 * @param pixelZ       the maximum number of image pixels in Z (zone A + zone B)
	 * @param tofZa        the number of acquisition channels in the A zone (top-left);
	 *                     must be defined such as 2 * tofZa * tofX <= TOF_COUNT_MAX.
	 *                     The number of TOF (pixels) along the Z axis in the A (top-left) and B (top-right) zones. The total number
	 *                     of active (digitalization) TOF pixels of the TFM zone must be even and lower or equal to constant tofCountMax.
	 * @param tofZb        the number of acquisition channels in the B zone (top-right);
	 *                     must be defined such as 2 * tofZb * tofX <= TOF_COUNT_MAX.
	 *                     The number of TOF (pixels) along the Z axis in the A (top-left) and B (top-right) zones. The total number
	 *                     of active (digitalization) TOF pixels of the TFM zone must be even and lower or equal to constant tofCountMax.
	 * @param tofZc        the number of acquisition channels in the C zone (bottom-left);
	 *                     must be defined such as 2 * tofZc * tofX <= TOF_COUNT_MAX.
	 *                     The number of TOF (pixels) along the Z axis in the A (top-left) and B (top-right) zones. The total number
	 *                     of active (digitalization) TOF pixels of the TFM zone must be even and lower or equal to constant tofCountMax.
	 * @param tofZd        the number of acquisition channels in the D zone (bottom-right);
	 *                     must be defined such as 2 * tofZd * tofX <= TOF_COUNT_MAX.
	 *                     The number of TOF (pixels) along the Z axis in the A (top-left) and B (top-right) zones. The total number
	 *                     of active (digitalization) TOF pixels of the TFM zone must be even and lower or equal to constant tofCountMax.
	 * @param pixelZa      the maximum number of image pixels in the A zone; the total number of image pixels along the Z axis
	 *                     is 2 * pixelZa (bte : by convention, no pixel pitch in Y)
	 * @param pixelZb      the maximum number of image pixels in the B zone; the total number of image pixels along the Z axis
	 *                     is 2 * pixelZb (bte : by convention, no pixel pitch in Y)
	 * @param pixelZc      the maximum number of image pixels in the C zone; the total number of image pixels along the Z axis
	 *                     is 2 * pixelZc (bte : by convention, no pixel pitch in Y)
	 * @param pixelZd      the maximum number of image pixels in the D zone; the total number of image pixels along the Z axis
	 *                     is 2 * pixelZd (bte : by convention, no pixel pitch in Y)
	 * @param countOfTofMax Nombre maximum de TOFs
	 */
	public TFMx4AreaPropertiesInternal(final int tofX,
		final int tofZ,
		final int pixelX,
		final int pixelZ,
		final int tofZa,
		final int tofZb,
		final int tofZc,
		final int tofZd,
		final int pixelZa,
		final int pixelZb,
		final int pixelZc,
		final int pixelZd,
		final int countOfTofMax) {
		// The parent keeps zones A and B. The C and D values are kept here and are not checked
		// until isValid.
		super(tofX,tofZ,pixelX,pixelZ,tofZa,tofZb, pixelZa,pixelZb,countOfTofMax);
		this.tofZc = tofZc;
		this.tofZd = tofZd;
		this.pixelZc = pixelZc;
		this.pixelZd = pixelZd;
	}

	@Override
	public int getTofZc() {
		return tofZc;
	}

	@Override
	public int getTofZd() {
		return tofZd;
	}

	@Override
	public int getPixelZc() {
		return pixelZc;
	}

	@Override
	public int getPixelZd() {
		return pixelZd;
	}

	@Override
	public boolean isValid() {

		// The total counts all four zones and does not depend on the tofZ passed to the
		// constructor.
		final int tofCount = getTofX()*(getTofZa()+getTofZb()+getTofZc()+getTofZd());
		final int tofCountA = getTofX()*getTofZa();
		final int tofCountB = getTofX()*getTofZb();
		final int tofCountC = getTofX()*getTofZc();
		final int tofCountD = getTofX()*getTofZd();
		// The four zones share the budget a quarter each, floored: a maximum of 1024 allows 256
		// per zone, for example tofX 16 with tofZc 16.
		final int tofCountMaxAorBorCorD = countOfTofMax/4;

		boolean isValid;
		// This replaces the two-zone rule rather than adding to it, because super.isValid is not
		// called. Here B, C and D each need at least 2 Z pixels and A needs at least 1.
		isValid = getTofX() >= 2
			&& getPixelZa() >= 1 && getPixelZb() >= 2 && getPixelZc() >= 2 && getPixelZd() >= 2 &&
			tofCount <= countOfTofMax
			&& tofCountA <= tofCountMaxAorBorCorD && tofCountB <= tofCountMaxAorBorCorD && tofCountC <= tofCountMaxAorBorCorD && tofCountD <=
			tofCountMaxAorBorCorD;

		return isValid;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		// The parent's text is rebuilt here rather than appended, so any field added to the
		// parent's toString must also be added here.
		sb.append(" countOfTofMax="+countOfTofMax);
		sb.append(" tofX="+getTofX());
		sb.append(" tofZ="+getTofZ());
		// tofZa and tofZb are read from the inherited protected fields. The C and D fields are
		// private, so a further subclass has to use getTofZc and getTofZd.
		sb.append(" tofZa="+tofZa);
		sb.append(" tofZb="+tofZb);
		sb.append(" tofA="+tofZa*getTofX());
		sb.append(" tofB="+tofZb*getTofX());
		sb.append(" tofC="+tofZc*getTofX());
		sb.append(" tofD="+tofZd*getTofX());
		sb.append(" pixelX="+getPixelX());
		sb.append(" pixelZ="+getPixelZ());
		sb.append(" pixelZa="+pixelZa);
		sb.append(" pixelZb="+pixelZb);
		sb.append(" pixelZc="+pixelZc);
		sb.append(" pixelZd="+pixelZd);
		// pixel is still pixelZ * pixelX; the C and D pixel counts do not enter it.
		sb.append(" pixel="+getPixelZ()*getPixelX());
		return sb.toString();
	}
}
