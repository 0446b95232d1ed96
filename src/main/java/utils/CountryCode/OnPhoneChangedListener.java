/*
 * Callback interface with one method that receives a selected country as a string.
 */
package utils.CountryCode;

public interface OnPhoneChangedListener {
  public void onPhoneChanged(String selectedCountry);
}
