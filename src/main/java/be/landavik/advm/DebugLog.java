/*
 * Both overloads have empty bodies, so logging calls do nothing.
 */
package be.landavik.advm;

public class DebugLog {
	public static void log( Object str ) {
	}
	public static void log( Exception e ) {
	}
}
