/*
 * Keeps named int values as public static fields of an abstract class, which other code reads
 * through the class name. As in the other tables in this package, the fields are static but not
 * final. Callers therefore load one shared value at run time instead of having it copied into them
 * at compile time.
 */
package app.res;

public abstract class ColorIds {
    /**
     * The upper-case run ascends from 2131100448 to colorZ at 2131100644, with gaps such as colorE
     * at 2131100452 to colorF at 2131100457.
     */
    public static int colorA = 2131100448;
    public static int colorB = 2131100449;
    public static int colorC = 2131100450;
    public static int colorD = 2131100451;
    public static int colorE = 2131100452;
    public static int colorF = 2131100457;
    public static int colorG = 2131100458;
    public static int colorH = 2131100505;
    public static int colorI = 2131100506;
    public static int colorJ = 2131100508;
    public static int colorK = 2131100512;
    public static int colorL = 2131100513;
    public static int colorM = 2131100514;
    public static int colorN = 2131100526;
    public static int colorO = 2131100527;
    public static int colorP = 2131100528;
    public static int colorQ = 2131100529;
    public static int colorR = 2131100530;
    public static int colorS = 2131100551;
    public static int colorT = 2131100553;
    public static int colorU = 2131100582;
    public static int colorV = 2131100616;
    public static int colorW = 2131100629;
    public static int colorX = 2131100642;
    public static int colorY = 2131100643;
    public static int colorZ = 2131100644;
    /**
     * The single-letter lower-case run starts at 2131099759, below every upper-case value, and
     * ascends to colorLowerZ at 2131100447, one under colorA.
     */
    public static int colorLowerA = 2131099759;
    /**
     * Despite its place in the source, colorLowerA0 holds 2131100645, one past colorZ, which makes
     * it the largest value in the class.
     */
    public static int colorLowerA0 = 2131100645;
    public static int colorLowerB = 2131099769;
    public static int colorLowerC = 2131099784;
    public static int colorLowerD = 2131099785;
    public static int colorLowerE = 2131099791;
    public static int colorLowerF = 2131099824;
    public static int colorLowerG = 2131099825;
    public static int colorLowerH = 2131099828;
    public static int colorLowerI = 2131099829;
    public static int colorLowerJ = 2131099830;
    public static int colorLowerK = 2131099890;
    public static int colorLowerL = 2131099892;
    public static int colorLowerM = 2131099894;
    public static int colorLowerN = 2131099895;
    public static int colorLowerO = 2131100101;
    public static int colorLowerP = 2131100283;
    public static int colorLowerQ = 2131100427;
    public static int colorLowerR = 2131100428;
    public static int colorLowerS = 2131100429;
    public static int colorLowerT = 2131100435;
    public static int colorLowerU = 2131100438;
    public static int colorLowerV = 2131100443;
    public static int colorLowerW = 2131100444;
    public static int colorLowerX = 2131100445;
    public static int colorLowerY = 2131100446;
    public static int colorLowerZ = 2131100447;
}
