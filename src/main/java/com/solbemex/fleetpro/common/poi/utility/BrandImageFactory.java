/*
 * Maps a brand name from site data to the drawable resource used as its logo, falling back to the
 * fuelman image for anything it does not recognise.
 */
package com.solbemex.fleetpro.common.poi.utility;

import com.solbemex.fleetpro.common.R;

/**
 * Holds no state; its one static method can be called from any code that has a brand string.
 */
public class BrandImageFactory {
	/**
	 * Compares the brand against a fixed list of names in order and returns the first matching
	 * drawable id. The result is a resource id, not an image, so callers still load it through the
	 * app's resources; an id is returned for every input, so callers need no null check.
	 */
	public static int resolveResourceId(String brand) {
		// Every branch assigns result, so the compiler accepts the single return at the end.
		int result;
		
		// Null and empty names get the fallback image directly; checking for null first also keeps
		// the string calls below from running on a null reference.
		if ((brand == null) || (brand.length() == 0))
			result = R.drawable.fuelman;
		else {
			// Matching ignores case, so "exxon" and "EXXON" both give the exxon image, but spacing
			// and punctuation must match exactly: "Mr. Tire" does not match "Mr Tire" and falls
			// through to the fuelman image. Only the first matching branch counts, and a brand
			// with no branch gets the final fallback. A new brand needs a drawable of that name in
			// the resources plus its own else-if here.
			if (brand.equalsIgnoreCase("Maverik"))
				result = R.drawable.maverick;
			else if (brand.equalsIgnoreCase("Goodyear National Acct"))
				result = R.drawable.goodyear;
			else if (brand.equalsIgnoreCase("Coastal"))
				result = R.drawable.coastal;
			else if (brand.equalsIgnoreCase("Giant"))
				result = R.drawable.giant;
			else if (brand.equalsIgnoreCase("Speedy"))
				result = R.drawable.speedy;
			else if (brand.equalsIgnoreCase("Merchants Tire"))
				result = R.drawable.merchants_tire;
			else if (brand.equalsIgnoreCase("Clark"))
				result = R.drawable.clark;
			else if (brand.equalsIgnoreCase("Wesco"))
				result = R.drawable.wesco;
			else if (brand.equalsIgnoreCase("Valvoline"))
				result = R.drawable.valvoline;
			else if (brand.equalsIgnoreCase("Conoco"))
				result = R.drawable.conoco;
			else if (brand.equalsIgnoreCase("Exxon"))
				result = R.drawable.exxon;
			else if (brand.equalsIgnoreCase("Mobil"))
				result = R.drawable.mobil;
			else if (brand.equalsIgnoreCase("Tesoro"))
				result = R.drawable.tesoro;
			else if (brand.equalsIgnoreCase("Kangaroo"))
				result = R.drawable.kangaroo;
			else if (brand.equalsIgnoreCase("Mapco"))
				result = R.drawable.mapco;
			else if (brand.equalsIgnoreCase("Spur"))
				result = R.drawable.spur;
			else if (brand.equalsIgnoreCase("Getty"))
				result = R.drawable.getty;
			else if (brand.equalsIgnoreCase("Speedway"))
				result = R.drawable.speedway;
			else if (brand.equalsIgnoreCase("Hess"))
				result = R.drawable.hess;
			else if (brand.equalsIgnoreCase("Phillips"))
				result = R.drawable.phillips;
			else if (brand.equalsIgnoreCase("Shamrock"))
				result = R.drawable.shamrock;
			else if (brand.equalsIgnoreCase("Fina"))
				result = R.drawable.fina;
			else if (brand.equalsIgnoreCase("76"))
				result = R.drawable.seventy_six;
			else if (brand.equalsIgnoreCase("Marathon"))
				result = R.drawable.marathon;
			else if (brand.equalsIgnoreCase("Fuelman"))
				result = R.drawable.fuelman;
			else if (brand.equalsIgnoreCase("NTB"))
				result = R.drawable.ntb;
			else if (brand.equalsIgnoreCase("Gulf"))
				result = R.drawable.gulf;
			else if (brand.equalsIgnoreCase("Tire Kingdom"))
				result = R.drawable.tirekingdom;
			else if (brand.equalsIgnoreCase("Mr Tire"))
				result = R.drawable.mrtire;
			else if (brand.equalsIgnoreCase("Shell"))
				result = R.drawable.shell;
			else if (brand.equalsIgnoreCase("Texaco"))
				result = R.drawable.texaco;
			else if (brand.equalsIgnoreCase("Maaco Autobody"))
				result = R.drawable.maaco;
			else if (brand.equalsIgnoreCase("Meineke"))
				result = R.drawable.meineke;
			else if (brand.equalsIgnoreCase("Monro"))
				result = R.drawable.monroe;
			else if (brand.equalsIgnoreCase("Cottman Transmission"))
				result = R.drawable.cottman;
			else if (brand.equalsIgnoreCase("Firestone National Acct"))
				result = R.drawable.firestone;
			else if (brand.equalsIgnoreCase("Arco"))
				result = R.drawable.arco;
			else if (brand.equalsIgnoreCase("BP"))
				result = R.drawable.bp;
			else if (brand.equalsIgnoreCase("Chevron"))
				result = R.drawable.chevron;
			else if (brand.equalsIgnoreCase("AAMCO"))
				result = R.drawable.aamco;
			else if (brand.equalsIgnoreCase("CFN"))
				result = R.drawable.cfn;
			else if (brand.equalsIgnoreCase("Petro"))
				result = R.drawable.petro;
			else if (brand.equalsIgnoreCase("TA"))
				result = R.drawable.ta;
			else if (brand.equalsIgnoreCase("Kangaroo"))
				result = R.drawable.kangaroo;
			else if (brand.equalsIgnoreCase("FLYING J"))
				result = R.drawable.flying;
			else if (brand.equalsIgnoreCase("LOVES"))
				result = R.drawable.loves;
			else if (brand.equalsIgnoreCase("Pilot"))
				result = R.drawable.pilot_tc;
			else if (brand.equalsIgnoreCase("Valero"))
				result = R.drawable.valero;
			else if (brand.equalsIgnoreCase("Citgo"))
				result = R.drawable.citgo;
			else if (brand.equalsIgnoreCase("Sheetz"))
				result = R.drawable.sheetz;
			else if (brand.equalsIgnoreCase("Sinclair"))
				result = R.drawable.sinclair;
			else if (brand.equalsIgnoreCase("Sunoco"))
				result = R.drawable.sunoco;
			else
				result = R.drawable.fuelman;
		}
		
		// Always one of the drawable ids named in the branches above.
		return result;
	}
}
