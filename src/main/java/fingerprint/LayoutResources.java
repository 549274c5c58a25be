/*
 * Layout resource id for the fingerprint dialog container, held in a static field that callers can
 * reassign.
 */
package fingerprint;

public abstract class LayoutResources {
  public static int layoutId = R.layout.fingerprint_dailog_container;
}
