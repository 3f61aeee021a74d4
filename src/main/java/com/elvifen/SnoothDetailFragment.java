/*
 * Lets the details activity push loaded wine details into each of its pages.
 */
package com.elvifen;

public interface SnoothDetailFragment {
    void setSnoothDetails(SnoothWineDetails snoothWineDetails);
}
