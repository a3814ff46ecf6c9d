/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package torlevio.com.ntpc02.Whee;

public class TabDetails {
}
