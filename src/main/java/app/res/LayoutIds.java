/*
 * Lists named int values as public static fields of an abstract class, which callers read by class
 * and field name. Because the fields are non-final, they are loaded at run time rather than
 * inlined into callers.
 */
package app.res;

public abstract class LayoutIds {
    /**
     * Values ascend from layoutA at 2131427362 to layoutS at 2131427422.
     */
    public static int layoutA = 2131427362;
    public static int layoutB = 2131427373;
    public static int layoutC = 2131427374;
    public static int layoutD = 2131427375;
    public static int layoutE = 2131427391;
    public static int layoutF = 2131427392;
    public static int layoutG = 2131427393;
    public static int layoutH = 2131427395;
    public static int layoutI = 2131427396;
    public static int layoutJ = 2131427397;
    public static int layoutK = 2131427406;
    public static int layoutL = 2131427407;
    public static int layoutM = 2131427408;
    public static int layoutN = 2131427410;
    public static int layoutO = 2131427412;
    public static int layoutP = 2131427415;
    public static int layoutQ = 2131427416;
    public static int layoutR = 2131427421;
    public static int layoutS = 2131427422;
}
