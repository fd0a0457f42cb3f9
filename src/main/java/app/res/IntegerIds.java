/*
 * Six named int values in static, non-final fields, ascending from 2131034201 to 2131035046.
 */
package app.res;

public abstract class IntegerIds {
    public static int integerA = 2131034201;
    public static int integerB = 2131034990;
    public static int integerC = 2131035015;
    public static int integerD = 2131035042;
    public static int integerE = 2131035043;
    public static int integerF = 2131035046;
}
