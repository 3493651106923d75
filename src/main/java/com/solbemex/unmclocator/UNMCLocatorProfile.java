/*
 * Fills the framework's AppProfile with this app's settings when it is built: identifiers, network
 * and external system names, and feature switches such as invoices off and card-name parsing on.
 * UNMCLocatorApp installs it first thing in onCreate.
 */
package com.solbemex.unmclocator;

import com.solbemex.fleetpro.common.AppProfile;

public class UNMCLocatorProfile extends AppProfile {

    public UNMCLocatorProfile() {
        this.setAppSupportUrl("/unmc-0105b940-dc7a-11e3-9c1a-0800200c9a66");
        this.setAppVersion("FUELMAN_UNMC");
        this.setAppId("YOUR_APP_ID");
        this.setAppSecrete("YOUR_APP_SECRET");
        this.setAppPoiNetworkName("FDN");
        this.setExternalSystem("ComData");
        this.setInvoiceAvaialble(false);
        this.setEmailPtnLogin(false);
        this.setCardNameNeedParse(true);
        this.setCardNumber(true);
        this.enableCardAccountInfo(false);

        this.setFlurryID("YOUR_FLURRY_ID");

        this.setNetwork("FDN");
        this.setEnableCustomerIds(false);
    }
}
