/*
 * Holds named int values in public static fields that other code reads through the class name; the
 * class has no methods or instance state. Being abstract, the class cannot be instantiated
 * directly, and being static, each field has one copy shared by every reader. The fields are not
 * final, so they are not compile-time constants: readers load the current value at run time, and
 * the names cannot serve as switch case labels.
 */
package app.res;

public abstract class AttrIds {
    public static int attrA = 2130903946;
    public static int attrB = 2130903951;
    public static int attrC = 2130903952;
    public static int attrD = 2130903954;
    public static int attrE = 2130903974;
    public static int attrF = 2130903991;
    public static int attrG = 2130904090;
    public static int attrH = 2130904101;
    public static int attrI = 2130904136;
    public static int attrJ = 2130904165;
    public static int attrK = 2130904166;
    public static int attrL = 2130904266;
    public static int attrM = 2130904300;
    public static int attrN = 2130904430;
    /**
     * The lower-case fields ascend from here to attrLowerZ at 2130903945, which is one below attrA
     * at 2130903946.
     */
    public static int attrLowerA = 2130903165;
    public static int attrLowerB = 2130903167;
    public static int attrLowerC = 2130903253;
    public static int attrLowerD = 2130903319;
    public static int attrLowerE = 2130903335;
    public static int attrLowerF = 2130903342;
    public static int attrLowerG = 2130903410;
    public static int attrLowerH = 2130903488;
    public static int attrLowerI = 2130903489;
    public static int attrLowerJ = 2130903490;
    public static int attrLowerK = 2130903492;
    public static int attrLowerL = 2130903695;
    public static int attrLowerM = 2130903696;
    public static int attrLowerN = 2130903856;
    public static int attrLowerO = 2130903857;
    public static int attrLowerP = 2130903871;
    public static int attrLowerQ = 2130903879;
    public static int attrLowerR = 2130903882;
    public static int attrLowerS = 2130903892;
    public static int attrLowerT = 2130903899;
    public static int attrLowerU = 2130903922;
    public static int attrLowerV = 2130903936;
    public static int attrLowerW = 2130903940;
    public static int attrLowerX = 2130903942;
    public static int attrLowerY = 2130903944;
    public static int attrLowerZ = 2130903945;
}
