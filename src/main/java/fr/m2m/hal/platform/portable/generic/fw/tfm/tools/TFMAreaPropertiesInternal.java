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
 * @see TFMAreaProperties
 * @see ITFMAreaProperties
 */
public class TFMAreaPropertiesInternal extends TFMAreaProperties implements ITFMAreaPropertiesInternal{

	/**
	 *  The number of TOF (pixels) along the Z axis in the A zone (top-left);
	 *  must be defined such as 2 * tofZa * tofX <= TOF_COUNT_MAX.
	 *  The number of TOF (pixels) along the Z axis in the A (top-left) and B (top-right) zones. The total number
	 *  of active (digitalization) TOF pixels of the TFM zone must be even and lower or equal to constant tofCountMax.
	 */
	protected final int tofZa;

	/**
	 * Nombre de pixels Z dans la zone B
	 * The number of TOF (pixels) along the Z axis in the B zone (top-right);
	 * must be defined such as 2 * tofZb * tofX <= TOF_COUNT_MAX.
	 *
	 * @see ITFMAreaPropertiesInternal#getTofZb
	 */
	protected final int tofZb;

	/**
	 * Nombre de pixels Z dans la zone A (isométrique à TofZa, pour la génération de la totalité de l'image Pixel)
	 * The number of image pixels along the Z axis in one A zone; the total number of image pixels along the Z axis
	 * is 2 * pixelZa (bte : by convention, no pixel pitch in Y)
	 *
	 * @see ITFMAreaPropertiesInternal#getPixelZa
	 */
	protected final int pixelZa;

	/**
	 * Nombre de pixels Z dans la zone B (isométrique à TofZb, pour la génération de la totalité de l'image Pixel)
	 * The maximum number of image pixels along the Z axis in one B zone; the total number of image pixels along the Z axis
	 * is 2 * pixelZb (bte : by convention, no pixel pitch in Y)
	 *
	 * @see #getPixelZb
	 */
	protected final int pixelZb;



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
	 * @param pixelZa      the maximum number of image pixels in the A zone; the total number of image pixels along the Z axis
	 *                     is 2 * pixelZa (bte : by convention, no pixel pitch in Y)
	 * @param pixelZb      the maximum number of image pixels in the B zone; the total number of image pixels along the Z axis
	 *                     is 2 * pixelZb (bte : by convention, no pixel pitch in Y)
	 * @param countOfTofMax Nombre maximum de TOFs
	 */
	public TFMAreaPropertiesInternal(final int tofX,
		final int tofZ,
		final int pixelX,
		final int pixelZ,
		final int tofZa,
		final int tofZb,
		final int pixelZa,
		final int pixelZb,
		final int countOfTofMax) {
		// No argument is checked on construction, so a split that exceeds the budget is only
		// caught when isValid is called.
		super(tofX, tofZ, pixelX, pixelZ, countOfTofMax);
		this.tofZa = tofZa;
		this.tofZb = tofZb;
		this.pixelZa = pixelZa;
		this.pixelZb = pixelZb;
	}

	@Override
	public int getTofZa() {
		return tofZa;
	}

	@Override
	public int getTofZb() {
		return tofZb;
	}

	@Override
	public int getPixelZa() {
		return pixelZa;
	}

	@Override
	public int getPixelZb() {
		return pixelZb;
	}


	@Override
	public boolean isValid() {

		// The total is taken from tofZa + tofZb, not from the tofZ given to the parent, so only
		// the zone split is checked against the budget.
		final int tofCount = getTofX()*(getTofZa()+getTofZb());
		final int tofCountA = getTofX()*getTofZa();
		final int tofCountB = getTofX()*getTofZb();
		// Each of the two zones may use at most half the TOF budget, and integer division floors
		// an odd maximum: 1025 allows 512 per zone.
		final int tofCountMaxAorB = countOfTofMax/2;

		boolean isValid;
		// The minimums differ by zone: pixelZa needs at least 1 and pixelZb at least 2, while tofX
		// needs at least 2.
		isValid = getTofX() >= 2
			&& getPixelZa() >= 1 && getPixelZb() >= 2
			&& tofCount <= countOfTofMax && tofCountA <= tofCountMaxAorB && tofCountB <= tofCountMaxAorB;

		return isValid;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(" countOfTofMax="+countOfTofMax);
		sb.append(" tofX="+getTofX());
		sb.append(" tofZ="+getTofZ());
		sb.append(" tofZa="+tofZa);
		sb.append(" tofZb="+tofZb);
		// tofA and tofB are the same per-zone products that isValid compares against half of
		// countOfTofMax.
		sb.append(" tofA="+tofZa*getTofX());
		sb.append(" tofB="+tofZb*getTofX());
		sb.append(" pixelX="+getPixelX());
		sb.append(" pixelZ="+getPixelZ());
		sb.append(" pixelZa="+pixelZa);
		sb.append(" pixelZb="+pixelZb);
		// pixel is pixelZ * pixelX, not a sum of the zone pixel counts pixelZa and pixelZb.
		sb.append(" pixel="+getPixelZ()*getPixelX());
		return sb.toString();
	}
}
