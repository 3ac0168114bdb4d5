/*
 * Holds 51 compile-time int constants. Java inlines such constants into the code that reads them,
 * so a changed value only takes effect where that code is recompiled. All share the 0x7f05 upper
 * half. Their lower halves are distinct and fill 0x0000 to 0x0032 with no gap.
 */
package com.torsaria.dofcamera;

/**
 * View resource identifiers used by the application
 *
 */
public final class ResourceIds {
	/**
	 * Names run in letter order, not value order, so a constant's value cannot be inferred from
	 * its place in the list.
	 */
	public static final int idA = 0x7f05002e;
	public static final int idB = 0x7f05001b;
	public static final int idC = 0x7f050009;
	public static final int idD = 0x7f05000a;
	public static final int idE = 0x7f05000b;
	public static final int idF = 0x7f050021;
	public static final int idG = 0x7f050015;
	public static final int idH = 0x7f050022;
	public static final int idI = 0x7f05000f;
	public static final int idJ = 0x7f05002d;
	public static final int idK = 0x7f05000c;
	public static final int idL = 0x7f050025;
	public static final int idM = 0x7f050027;
	public static final int idN = 0x7f05001c;
	public static final int idO = 0x7f050018;
	public static final int idP = 0x7f050017;
	public static final int idQ = 0x7f050008;
	public static final int idR = 0x7f050031;
	public static final int idS = 0x7f050028;
	public static final int idT = 0x7f050029;
	public static final int idU = 0x7f05002a;
	public static final int idV = 0x7f05002b;
	public static final int idW = 0x7f050010;
	public static final int idX = 0x7f05001d;
	public static final int idY = 0x7f050020;
	public static final int idLowerA  = 0x7f050013;
	public static final int idLowerB  = 0x7f050014;
	public static final int idLowerC  = 0x7f05001a;
	public static final int idLowerD  = 0x7f050004;
	public static final int idLowerE  = 0x7f050012;
	public static final int idLowerF  = 0x7f050011;
	/**
	 * This constant holds the highest value in the block. A further unique value here would start
	 * at 0x7f050033.
	 */
	public static final int idLowerG  = 0x7f050032;
	public static final int idLowerH  = 0x7f05002f;
	public static final int idLowerI  = 0x7f050030;
	public static final int idLowerJ  = 0x7f05002c;
	public static final int idLowerK  = 0x7f05001f;
	public static final int idLowerL  = 0x7f050002;
	public static final int idLowerM  = 0x7f050003;
	/**
	 * This constant and the next one hold the two lowest values, 0x7f050000 and 0x7f050001.
	 */
	public static final int idLowerN  = 0x7f050000;
	public static final int idLowerO  = 0x7f050001;
	public static final int idLowerP  = 0x7f05000d;
	public static final int idLowerQ  = 0x7f050016;
	public static final int idLowerR  = 0x7f050019;
	public static final int idLowerS  = 0x7f05001e;
	public static final int idLowerT  = 0x7f050023;
	public static final int idLowerU  = 0x7f05000e;
	public static final int idLowerV  = 0x7f050005;
	public static final int idLowerW  = 0x7f050026;
	public static final int idLowerX  = 0x7f050006;
	public static final int idLowerY  = 0x7f050024;
	public static final int idLowerZ  = 0x7f050007;
}
