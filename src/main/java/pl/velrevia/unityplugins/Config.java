/*
 * Holds the single log tag that both plugin classes write with.
 */
package pl.velrevia.unityplugins;

public class Config {
    public static String TAG = "playground";
}
