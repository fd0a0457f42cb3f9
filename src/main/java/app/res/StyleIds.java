/*
 * Stores named int values as public static, non-final fields of an abstract class, so every reader
 * shares one copy and loads it at run time.
 */
package app.res;

public abstract class StyleIds {
    /**
     * Values ascend from styleA at 2131820870 to styleQ at 2131821780.
     */
    public static int styleA = 2131820870;
    public static int styleB = 2131821170;
    public static int styleC = 2131821450;
    public static int styleD = 2131821457;
    public static int styleE = 2131821458;
    public static int styleF = 2131821572;
    public static int styleG = 2131821625;
    public static int styleH = 2131821672;
    public static int styleI = 2131821680;
    public static int styleJ = 2131821694;
    public static int styleK = 2131821704;
    public static int styleL = 2131821705;
    public static int styleM = 2131821712;
    public static int styleN = 2131821713;
    public static int styleO = 2131821737;
    public static int styleP = 2131821772;
    public static int styleQ = 2131821780;
}
