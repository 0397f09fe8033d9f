package com.elvobex.sketcher;

/**
 * Lists resource ids under mnemonic names, which makes the code using them more readable.
 */
public final class ResourceIds
{

    /**
     * Each value is a literal number, not a reference to a generated resource field, so it is only
     * correct while the build keeps assigning these same ids. Adding, removing or renaming
     * resources can shift them, and nothing in this class would notice. Because every field is a
     * static final int with a literal initializer, Java copies the value into each using class at
     * compile time. After any value here changes, those classes must be recompiled as well, or
     * they keep the old number.
     */
    public static final int resUpperA = 2131230877;
    public static final int resUpperA0 = 2131231243;
    public static final int resUpperA1 = 2131231413;
    public static final int resUpperA2 = 2131231823;
    public static final int resUpperB = 2131230879;
    public static final int resUpperB0 = 2131231251;
    public static final int resUpperB1 = 2131231441;
    public static final int resUpperB2 = 2131231824;
    public static final int resUpperC = 2131230880;
    public static final int resUpperC0 = 2131231253;
    public static final int resUpperC1 = 2131231442;
    public static final int resUpperC2 = 2131231826;
    public static final int resUpperD = 2131230881;
    public static final int resUpperD0 = 2131231255;
    public static final int resUpperD1 = 2131231448;
    public static final int resUpperD2 = 2131231827;
    public static final int resUpperE = 2131230882;
    public static final int resUpperE0 = 2131231261;
    public static final int resUpperE1 = 2131231450;
    public static final int resUpperE2 = 2131231854;
    public static final int resUpperF = 2131230883;
    public static final int resUpperF0 = 2131231276;
    public static final int resUpperF1 = 2131231453;
    public static final int resUpperF2 = 2131231856;
    public static final int resUpperG = 2131230885;
    public static final int resUpperG0 = 2131231303;
    public static final int resUpperG1 = 2131231454;
    public static final int resUpperG2 = 2131231867;
    public static final int resUpperH = 2131230887;
    public static final int resUpperH0 = 2131231304;
    public static final int resUpperH1 = 2131231455;
    public static final int resUpperH2 = 2131231872;
    public static final int resUpperI = 2131230889;
    public static final int resUpperI0 = 2131231305;
    public static final int resUpperI1 = 2131231470;
    public static final int resUpperI2 = 2131231874;
    public static final int resUpperJ = 2131230890;
    public static final int resUpperJ0 = 2131231306;
    public static final int resUpperJ1 = 2131231471;
    public static final int resUpperJ2 = 2131231876;
    /**
     * From K onward the upper-case letters have only three variants. There is no resUpperK2
     * through resUpperZ2, so a loop or table that expects four ids per upper-case letter fits only
     * A through J.
     */
    public static final int resUpperK = 2131230936;
    public static final int resUpperK0 = 2131231307;
    public static final int resUpperK1 = 2131231477;
    public static final int resUpperL = 2131230937;
    public static final int resUpperL0 = 2131231309;
    public static final int resUpperL1 = 2131231478;
    public static final int resUpperM = 2131230938;
    public static final int resUpperM0 = 2131231310;
    public static final int resUpperM1 = 2131231479;
    public static final int resUpperN = 2131230939;
    public static final int resUpperN0 = 2131231311;
    public static final int resUpperN1 = 2131231480;
    public static final int resUpperO = 2131230940;
    public static final int resUpperO0 = 2131231312;
    public static final int resUpperO1 = 2131231484;
    public static final int resUpperP = 2131230941;
    public static final int resUpperP0 = 2131231313;
    public static final int resUpperP1 = 2131231526;
    public static final int resUpperQ = 2131230942;
    public static final int resUpperQ0 = 2131231314;
    public static final int resUpperQ1 = 2131231527;
    public static final int resUpperR = 2131230943;
    public static final int resUpperR0 = 2131231315;
    public static final int resUpperR1 = 2131231528;
    public static final int resUpperS = 2131230945;
    public static final int resUpperS0 = 2131231316;
    public static final int resUpperS1 = 2131231529;
    public static final int resUpperT = 2131230946;
    public static final int resUpperT0 = 2131231317;
    public static final int resUpperT1 = 2131231535;
    public static final int resUpperU = 2131230948;
    public static final int resUpperU0 = 2131231318;
    public static final int resUpperU1 = 2131231603;
    public static final int resUpperV = 2131230949;
    public static final int resUpperV0 = 2131231319;
    public static final int resUpperV1 = 2131231604;
    public static final int resUpperW = 2131230950;
    public static final int resUpperW0 = 2131231321;
    public static final int resUpperW1 = 2131231659;
    public static final int resUpperX = 2131230951;
    public static final int resUpperX0 = 2131231323;
    public static final int resUpperX1 = 2131231661;
    public static final int resUpperY = 2131230952;
    public static final int resUpperY0 = 2131231325;
    public static final int resUpperY1 = 2131231666;
    public static final int resUpperZ = 2131230953;
    public static final int resUpperZ0 = 2131231326;
    public static final int resUpperZ1 = 2131231724;
    /**
     * The lower-case set is complete: every letter from a to z has all four variants, which gives
     * 26 times 4, or 104 ids.
     */
    public static final int resLowerA = 2131230780;
    public static final int resLowerA0 = 2131230954;
    public static final int resLowerA1 = 2131231327;
    public static final int resLowerA2 = 2131231725;
    public static final int resLowerB = 2131230789;
    public static final int resLowerB0 = 2131230956;
    public static final int resLowerB1 = 2131231328;
    public static final int resLowerB2 = 2131231726;
    public static final int resLowerC = 2131230800;
    public static final int resLowerC0 = 2131230957;
    public static final int resLowerC1 = 2131231329;
    public static final int resLowerC2 = 2131231727;
    public static final int resLowerD = 2131230805;
    public static final int resLowerD0 = 2131230958;
    public static final int resLowerD1 = 2131231331;
    public static final int resLowerD2 = 2131231730;
    public static final int resLowerE = 2131230806;
    public static final int resLowerE0 = 2131230959;
    public static final int resLowerE1 = 2131231333;
    public static final int resLowerE2 = 2131231745;
    public static final int resLowerF = 2131230815;
    public static final int resLowerF0 = 2131230971;
    public static final int resLowerF1 = 2131231335;
    public static final int resLowerF2 = 2131231746;
    public static final int resLowerG = 2131230818;
    public static final int resLowerG0 = 2131230978;
    public static final int resLowerG1 = 2131231340;
    public static final int resLowerG2 = 2131231750;
    public static final int resLowerH = 2131230825;
    public static final int resLowerH0 = 2131231000;
    public static final int resLowerH1 = 2131231347;
    public static final int resLowerH2 = 2131231754;
    public static final int resLowerI = 2131230827;
    public static final int resLowerI0 = 2131231001;
    public static final int resLowerI1 = 2131231348;
    public static final int resLowerI2 = 2131231755;
    public static final int resLowerJ = 2131230853;
    public static final int resLowerJ0 = 2131231002;
    public static final int resLowerJ1 = 2131231349;
    public static final int resLowerJ2 = 2131231756;
    public static final int resLowerK = 2131230854;
    public static final int resLowerK0 = 2131231003;
    public static final int resLowerK1 = 2131231350;
    public static final int resLowerK2 = 2131231757;
    public static final int resLowerL = 2131230855;
    public static final int resLowerL0 = 2131231050;
    public static final int resLowerL1 = 2131231351;
    public static final int resLowerL2 = 2131231759;
    public static final int resLowerM = 2131230856;
    public static final int resLowerM0 = 2131231076;
    public static final int resLowerM1 = 2131231352;
    public static final int resLowerM2 = 2131231760;
    public static final int resLowerN = 2131230857;
    public static final int resLowerN0 = 2131231077;
    public static final int resLowerN1 = 2131231353;
    public static final int resLowerN2 = 2131231773;
    public static final int resLowerO = 2131230858;
    public static final int resLowerO0 = 2131231078;
    public static final int resLowerO1 = 2131231354;
    public static final int resLowerO2 = 2131231774;
    public static final int resLowerP = 2131230859;
    public static final int resLowerP0 = 2131231079;
    public static final int resLowerP1 = 2131231358;
    public static final int resLowerP2 = 2131231787;
    public static final int resLowerQ = 2131230860;
    public static final int resLowerQ0 = 2131231087;
    public static final int resLowerQ1 = 2131231360;
    public static final int resLowerQ2 = 2131231789;
    public static final int resLowerR = 2131230863;
    public static final int resLowerR0 = 2131231088;
    public static final int resLowerR1 = 2131231362;
    public static final int resLowerR2 = 2131231790;
    public static final int resLowerS = 2131230864;
    public static final int resLowerS0 = 2131231089;
    public static final int resLowerS1 = 2131231365;
    public static final int resLowerS2 = 2131231791;
    public static final int resLowerT = 2131230865;
    public static final int resLowerT0 = 2131231090;
    public static final int resLowerT1 = 2131231368;
    public static final int resLowerT2 = 2131231792;
    public static final int resLowerU = 2131230866;
    public static final int resLowerU0 = 2131231092;
    public static final int resLowerU1 = 2131231372;
    public static final int resLowerU2 = 2131231812;
    public static final int resLowerV = 2131230870;
    public static final int resLowerV0 = 2131231093;
    public static final int resLowerV1 = 2131231373;
    public static final int resLowerV2 = 2131231813;
    public static final int resLowerW = 2131230871;
    public static final int resLowerW0 = 2131231094;
    public static final int resLowerW1 = 2131231374;
    public static final int resLowerW2 = 2131231816;
    public static final int resLowerX = 2131230872;
    public static final int resLowerX0 = 2131231095;
    public static final int resLowerX1 = 2131231375;
    public static final int resLowerX2 = 2131231817;
    public static final int resLowerY = 2131230873;
    public static final int resLowerY0 = 2131231238;
    public static final int resLowerY1 = 2131231376;
    public static final int resLowerY2 = 2131231821;
    public static final int resLowerZ = 2131230875;
    public static final int resLowerZ0 = 2131231242;
    public static final int resLowerZ1 = 2131231384;
    public static final int resLowerZ2 = 2131231822;

}
