/*
 * Holds the fields of one track call. Counter and kingdom are fixed when the object is built, and
 * the other fields are filled in afterwards through setters and read back through getters.
 * toString prints all eight fields.
 */
package com.meldelix.sdk.mobileads.model;

/**
 * The fields of one track call: counter, kingdom, phylum, class, family, genus, value and
 * milestone. The kingdom is the app id the call is made for.
 */
public class TrackContext {

  /**
   * Counter and kingdom are final and assigned once by the constructor; the remaining fields are
   * mutable and stay null until a setter assigns them.
   */
  private final String mCounter;
  private final String mKingdom;
  private String mPhylum;
  private String mClazz;
  private String mFamily;
  private String mGenus;
  private String mValue;
  private String mMilestone;

  public TrackContext(String counter, String appId) {
    mCounter = counter;
    mKingdom = appId;
  }

  public String getCounter() {
    return mCounter;
  }

  public String getKingdom() {
    return mKingdom;
  }

  public String getPhylum() {
    return mPhylum;
  }

  public void setPhylum(String phylum) {
    mPhylum = phylum;
  }

  public String getClazz() {
    return mClazz;
  }

  public void setClazz(String clazz) {
    mClazz = clazz;
  }

  public String getFamily() {
    return mFamily;
  }

  public void setFamily(String family) {
    mFamily = family;
  }

  public String getGenus() {
    return mGenus;
  }

  public String getValue() {
    return mValue;
  }

  public void setValue(String value) {
    mValue = value;
  }

  public String getMilestone() {
    return mMilestone;
  }

  public void setMilestone(String milestone) {
    mMilestone = milestone;
  }

  @Override
  public String toString() {
    // Concatenation prints unset fields as the text "null", so a fresh TrackContext("c", "a")
    // shows counter=c, kingdom=a and null for the other six; mClazz is labelled "class".
    return "TrackContext{counter=" + mCounter + ", kingdom=" + mKingdom + ", phylum=" + mPhylum
        + ", class=" + mClazz + ", family=" + mFamily + ", genus=" + mGenus + ", value=" + mValue
        + ", milestone=" + mMilestone + "}";
  }
}
