/*
 * Reports facts about the provider from GammaCSP: its version, build and bit width, algorithm
 * names or OIDs from its ALGORITHMS table, and key store types or profiles. Every index argument
 * is range-checked first, so a bad value fails with an "Illegal argument" message before any table
 * is read.
 */
package kz.prilano.functions;

import java.util.ArrayList;
import java.util.List;

import kz.prilano.jce.provider.GammaCSP;

public class CSPInfoFunctions {

	public String getTumarCSPVersion() {
		return GammaCSP.getVersion();
	}

	public String getTumarCspBuild() {
		return GammaCSP.getBuild();
	}

	public Integer getTumarCspBit() {
		return GammaCSP.getBits();
	}

	/**
	 * algToSearchBy: 0 all, 1 signature, 2 digest algorithms; param: 0 the algorithms, 1 their
	 * parameter sets; infoVariantIndex: 0 names, 1 OIDs.
	 */
	public List<String> getAlgorithmsInfo(int infoVariantIndex, int param, int algToSearchBy) {
		check(infoVariantIndex, 1);
		check(param, 1);
		check(algToSearchBy, 2);
		List<String> info = new ArrayList<String>();
		for (String[] algorithm : GammaCSP.ALGORITHMS) {
			// Column 0 of a row holds the category as a digit string, so algToSearchBy 1 keeps
			// rows whose first cell is "1".
			if (algToSearchBy == 0 || algorithm[0].equals(String.valueOf(algToSearchBy))) {
				// Column 1 + 2*param + infoVariantIndex selects the cell: 1 is the algorithm name,
				// 2 its OID, 3 the parameter-set name and 4 its OID. For example, param 1 with
				// infoVariantIndex 1 gives column 4.
				info.add(algorithm[1 + 2 * param + infoVariantIndex]);
			}
		}
		return info;
	}

	/** typeIndex: 0 the key store types, 1 the profiles; infoVariantIndex: 0 names, 1 descriptions. */
	public List<String> getCspInfo(int typeIndex, int infoVariantIndex) throws Exception {
		check(typeIndex, 1);
		check(infoVariantIndex, 1);
		List<String> info = new ArrayList<String>();
		if (typeIndex == 0) {
			for (String[] type : GammaCSP.STORE_TYPES) {
				info.add(type[infoVariantIndex]);
			}
		} else {
			for (String name : GammaCSP.getProfiles()) {
				// A profile's description is PROFILE_PREFIX, the name, " on device " and its "dev"
				// setting, which is empty when the setting is absent.
				info.add(infoVariantIndex == 0 ? name : GammaCSP.PROFILE_PREFIX + name + " on device "
						+ GammaCSP.getProfileSettings(name).getProperty("dev", ""));
			}
		}
		return info;
	}

	private static void check(int value, int max) {
		// The allowed range is 0 to max, both ends included.
		if (value < 0 || value > max) {
			throw new IllegalArgumentException("Illegal argument: " + value);
		}
	}
}
