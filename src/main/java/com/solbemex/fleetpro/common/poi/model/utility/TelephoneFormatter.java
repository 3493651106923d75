/*
 * Checks a raw phone string once, at construction, and keeps a display form. checkValidity sets
 * isValid first, then formatNumber strips every character that is not a letter, digit or
 * underscore and groups what is left by its length; an invalid input is stored as "--" instead.
 * Both results are fixed after construction and read only through the getters.
 */
package com.solbemex.fleetpro.common.poi.model.utility;

public class TelephoneFormatter
{
    private boolean isValid;
    public boolean getIsValid() { return isValid; }

    private String rawNumber;

    private String formattedNumber;

    public String getFormattedNumber() { return formattedNumber; }

    public TelephoneFormatter(String rawNumber)
    {
        this.rawNumber = rawNumber;
        checkValidity();

        // checkValidity must run first, because formatNumber calls replaceAll on rawNumber and
        // would throw on a null input that this check turns away.
        if (isValid)
            formatNumber();
        else
            this.formattedNumber = "--";
    }

    private void formatNumber()
    {
        String rawBuffer = this.rawNumber.replaceAll("\\W", "");
        // For example, "1 (800) 555-1234" strips to "18005551234" (11 characters) and becomes
        // "1-(800) 555-1234". Any length other than 11, 10 or 7 keeps the stripped text as it is.
        if (rawBuffer.length() == 11) // Add 2-part (CC-local) format.
        {
            this.formattedNumber = String.format("%s-(%s) %s-%s",
                rawBuffer.substring(0, 1),
                rawBuffer.substring(1, 4),
                rawBuffer.substring(4, 7),
                rawBuffer.substring(7, 11));
        }
        else if (rawBuffer.length() == 10) // Add (area code) local format.
        {
            this.formattedNumber = String.format("(%s) %s-%s",
                rawBuffer.substring(0, 3),
                rawBuffer.substring(3, 6),
                rawBuffer.substring(6, 10));
        }
        else if (rawBuffer.length() == 7) // Add local format.
        {
            this.formattedNumber = String.format("%s-%s",
                rawBuffer.substring(0, 3),
                rawBuffer.substring(3, 7));
        }
        else
            this.formattedNumber = rawBuffer;
    }

    private void checkValidity()
    {
        // Validate.
        if (rawNumber == null)
            this.isValid = false;
        else
        {
            // Raw input available. Trim surrounding whitespace and then verify length.
            if (this.rawNumber.trim().length() == 0)
                this.isValid = false;
            else
            {
                // Lastly, if value is all "0" characters then it's invalid.
                String bufferString = this.rawNumber.replace('0', ' ');
                // Zeros were turned into spaces, so trim leaves nothing only when the input is
                // zeros and whitespace alone. "0000" is invalid, but "00-00" stays valid because
                // the dash remains.
                if (bufferString.trim().length() == 0)
                    this.isValid = false;
                else
                    this.isValid = true;
            }
        }
    }
}
