package com.elvifen;

/**
 * Defines an interface to a object that can respond when user clicks a thumbnail.
 */
public interface ThumbnailClickListener
{
   /**
    * Receives the tasting whose thumbnail was clicked.
    */
   public void onDisplayFullSizeImage(WsTasting tasting);
}
