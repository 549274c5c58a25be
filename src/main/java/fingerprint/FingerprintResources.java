/*
 * Android view ids for the fingerprint dialog's icon, title, subtitle, description and cancel
 * button, held in static fields that callers can reassign.
 */
package fingerprint;

public abstract class FingerprintResources {
  public static int fingerprintIconRes = R.id.ic_fingerprint_white;
  public static int titleRes = R.id.title;
  public static int subtitleRes = R.id.subtitle;
  public static int descriptionRes = R.id.description;
  public static int cancelButtonRes = R.id.cancel_button;
}
