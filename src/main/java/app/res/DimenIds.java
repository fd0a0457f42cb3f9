/*
 * Nine named int values in static, non-final fields, ascending from dimenA at 2131165337 to dimenI
 * at 2131165422.
 */
package app.res;

public abstract class DimenIds {
    public static int dimenA = 2131165337;
    public static int dimenB = 2131165376;
    public static int dimenC = 2131165378;
    public static int dimenD = 2131165386;
    public static int dimenE = 2131165387;
    public static int dimenF = 2131165388;
    public static int dimenG = 2131165397;
    public static int dimenH = 2131165400;
    public static int dimenI = 2131165422;
}
