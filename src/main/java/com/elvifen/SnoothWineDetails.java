/*
 * Serializable holder for one wine's extra detail fields and its review and recipe arrays, passed
 * to detail fragments through argument bundles.
 */
package com.elvifen;

import java.io.Serializable;

// fields are from the Snooth API results keys
public class SnoothWineDetails implements Serializable {
  private static final long serialVersionUID = 1L;
  public String acidity;
  public String sugar;
  public String alcohol;
  public String ph;
  public String wineMakersNotes;
  public String wineryTastingNotes;
  public Snooth.SnoothReview[] review;
  public Snooth.SnoothRecipe[] recipe;
}
