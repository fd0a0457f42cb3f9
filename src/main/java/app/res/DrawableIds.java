/*
 * Gathers named int values as public static fields of an abstract class with no methods, so
 * callers read them by class and field name. The fields are not final, so each read loads the
 * current shared value. None of them can be used where Java requires a constant expression, such
 * as a case label.
 */
package app.res;

public abstract class DrawableIds {
    /**
     * The upper-case fields continue straight on from the lower-case run: drawableLowerZ is
     * 2131231021 and drawableA is 2131231022.
     */
    public static int drawableA = 2131231022;
    public static int drawableB = 2131231023;
    public static int drawableC = 2131231026;
    public static int drawableD = 2131231033;
    public static int drawableE = 2131231035;
    public static int drawableF = 2131231039;
    public static int drawableG = 2131231140;
    public static int drawableH = 2131231151;
    public static int drawableI = 2131231152;
    public static int drawableJ = 2131231203;
    public static int drawableK = 2131231204;
    /**
     * drawableL through drawableQ form an unbroken run from 2131231206 to 2131231211, each one
     * apart from the next.
     */
    public static int drawableL = 2131231206;
    public static int drawableM = 2131231207;
    public static int drawableN = 2131231208;
    public static int drawableO = 2131231209;
    public static int drawableP = 2131231210;
    public static int drawableQ = 2131231211;
    public static int drawableR = 2131231221;
    public static int drawableS = 2131231233;
    /**
     * The lower-case run begins at 2131230833, the smallest value in the class, and ascends to
     * drawableLowerZ.
     */
    public static int drawableLowerA = 2131230833;
    public static int drawableLowerB = 2131230844;
    public static int drawableLowerC = 2131230846;
    public static int drawableLowerD = 2131230854;
    public static int drawableLowerE = 2131230861;
    public static int drawableLowerF = 2131230878;
    public static int drawableLowerG = 2131230880;
    public static int drawableLowerH = 2131230881;
    public static int drawableLowerI = 2131230935;
    public static int drawableLowerJ = 2131230964;
    public static int drawableLowerK = 2131230990;
    public static int drawableLowerL = 2131230991;
    public static int drawableLowerM = 2131230992;
    public static int drawableLowerN = 2131230995;
    public static int drawableLowerO = 2131230997;
    public static int drawableLowerP = 2131230998;
    public static int drawableLowerQ = 2131231000;
    public static int drawableLowerR = 2131231007;
    public static int drawableLowerS = 2131231012;
    public static int drawableLowerT = 2131231014;
    public static int drawableLowerU = 2131231015;
    public static int drawableLowerV = 2131231016;
    public static int drawableLowerW = 2131231017;
    public static int drawableLowerX = 2131231019;
    public static int drawableLowerY = 2131231020;
    public static int drawableLowerZ = 2131231021;
}
