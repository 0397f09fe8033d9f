package com.elvobex.sketcher;

/**
 * Resource ID constants.
 */
public final class StringIds
{
	/**
	 * Values must stay equal to the generated string resource IDs. Entries are not in numeric
	 * order, so look them up by name.
	 */
	public static final int string00F7 = 2131689719;
	public static final int string04AD = 2131690669;
	public static final int string00F8 = 2131689720;
	public static final int string04AE = 2131690670;
	public static final int string00FD = 2131689725;
	public static final int string04AF = 2131690671;
	public static final int string00FE = 2131689726;
	public static final int string04B2 = 2131690674;
	public static final int string00FF = 2131689727;
	public static final int string04B3 = 2131690675;
	public static final int string0100 = 2131689728;
	public static final int string04B8 = 2131690680;
	public static final int string0101 = 2131689729;
	public static final int string04B9 = 2131690681;
	public static final int string0102 = 2131689730;
	public static final int string04BA = 2131690682;
	public static final int string0103 = 2131689731;
	public static final int string04BB = 2131690683;
	public static final int string0104 = 2131689732;
	public static final int string04BC = 2131690684;
	public static final int string0110 = 2131689744;
	public static final int string04BD = 2131690685;
	public static final int string0111 = 2131689745;
	public static final int string04BE = 2131690686;
	public static final int string011C = 2131689756;
	public static final int string04BF = 2131690687;
	public static final int string011D = 2131689757;
	public static final int string04C0 = 2131690688;
	public static final int string011E = 2131689758;
	public static final int string04C1 = 2131690689;
	public static final int string011F = 2131689759;
	public static final int string04C2 = 2131690690;
	public static final int string0120 = 2131689760;
	public static final int string04C3 = 2131690691;
	public static final int string0121 = 2131689761;
	public static final int string04C4 = 2131690692;
	public static final int string0122 = 2131689762;
	public static final int string04C5 = 2131690693;
	public static final int string0123 = 2131689763;
	public static final int string04C6 = 2131690694;
	public static final int string01C8 = 2131689928;
	public static final int string04C7 = 2131690695;
	public static final int string01C9 = 2131689929;
	public static final int string04C8 = 2131690696;
	public static final int string01CA = 2131689930;
	public static final int string04C9 = 2131690697;
	public static final int string01CB = 2131689931;
	public static final int string04CB = 2131690699;
	public static final int string01CC = 2131689932;
	public static final int string04CC = 2131690700;
	public static final int string01CD = 2131689933;
	public static final int string04CD = 2131690701;

	public static final int string0069 = 2131689577;
	public static final int string01CE = 2131689934;
	public static final int string04CE = 2131690702;
	public static final int string006A = 2131689578;
	public static final int string01D3 = 2131689939;
	public static final int string04CF = 2131690703;
	public static final int string0074 = 2131689588;
	public static final int string01D4 = 2131689940;
	public static final int string04D0 = 2131690704;
	public static final int string0075 = 2131689589;
	public static final int string01DA = 2131689946;
	public static final int string04D1 = 2131690705;
	public static final int string0076 = 2131689590;
	public static final int string01E7 = 2131689959;
	public static final int string04D2 = 2131690706;
	public static final int string0077 = 2131689591;
	public static final int string01E8 = 2131689960;
	public static final int string04D3 = 2131690707;
	public static final int string0078 = 2131689592;
	public static final int string01E9 = 2131689961;
	public static final int string04D4 = 2131690708;
	public static final int string0079 = 2131689593;
	public static final int string01F7 = 2131689975;
	public static final int string04D5 = 2131690709;
	public static final int string007A = 2131689594;
	public static final int string01F9 = 2131689977;
	public static final int string007C = 2131689596;
	public static final int string026A = 2131690090;
	public static final int string007E = 2131689598;
	public static final int string0466 = 2131690598;
	public static final int string007F = 2131689599;
	public static final int string0467 = 2131690599;
	public static final int string0080 = 2131689600;
	public static final int string0468 = 2131690600;
	public static final int string0081 = 2131689601;
	public static final int string0469 = 2131690601;
	public static final int string0082 = 2131689602;
	public static final int string046A = 2131690602;
	public static final int string0083 = 2131689603;
	public static final int string046C = 2131690604;
	public static final int string0084 = 2131689604;
	public static final int string046D = 2131690605;
	public static final int string0085 = 2131689605;
	public static final int string046E = 2131690606;
	public static final int string008D = 2131689613;
	public static final int string0470 = 2131690608;
	public static final int string008E = 2131689614;
	public static final int string0471 = 2131690609;
	public static final int string008F = 2131689615;
	public static final int string047C = 2131690620;
	public static final int string0090 = 2131689616;
	public static final int string047D = 2131690621;
	public static final int string00E3 = 2131689699;
	public static final int string04A9 = 2131690665;
	public static final int string00E6 = 2131689702;
	public static final int string04AA = 2131690666;
	public static final int string00F5 = 2131689717;
	public static final int string04AB = 2131690667;
	public static final int string00F6 = 2131689718;
	public static final int string04AC = 2131690668;
}
