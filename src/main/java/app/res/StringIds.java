/*
 * Holds named int values in public static, non-final fields of an abstract class. Callers read one
 * shared copy by class and field name, and each read sees the current value.
 */
package app.res;

public abstract class StringIds {
    /**
     * Values ascend from stringA at 2131755041 to stringY at 2131755209.
     */
    public static int stringA = 2131755041;
    public static int stringB = 2131755050;
    public static int stringC = 2131755051;
    public static int stringD = 2131755052;
    public static int stringE = 2131755053;
    public static int stringF = 2131755075;
    public static int stringG = 2131755076;
    public static int stringH = 2131755138;
    public static int stringI = 2131755139;
    public static int stringJ = 2131755140;
    public static int stringK = 2131755141;
    public static int stringL = 2131755154;
    public static int stringM = 2131755155;
    public static int stringN = 2131755160;
    public static int stringO = 2131755161;
    public static int stringP = 2131755169;
    /**
     * stringQ through stringW hold consecutive values, from 2131755176 to 2131755182.
     */
    public static int stringQ = 2131755176;
    public static int stringR = 2131755177;
    public static int stringS = 2131755178;
    public static int stringT = 2131755179;
    public static int stringU = 2131755180;
    public static int stringV = 2131755181;
    public static int stringW = 2131755182;
    public static int stringX = 2131755197;
    public static int stringY = 2131755209;
}
