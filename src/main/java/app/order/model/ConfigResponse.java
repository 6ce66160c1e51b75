/*
 * Carries the result of a card-payment settings request in mutable fields that are set one by one:
 * a success flag read back through isSuccess, an error message, the integer cid and a settings
 * cipher string.
 */
package app.order.model;

/**
 * The card-payment settings the payment page returns.
 */
public class ConfigResponse
{
    private String errorMessage;
    private boolean successful;
    private int cid;
    private String settingsCipher;

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    /**
     * Returns the flag that setSuccessful stores; false until it is set.
     */
    public boolean isSuccess()
    {
        return successful;
    }

    public void setSuccessful(boolean successful)
    {
        this.successful = successful;
    }

    public int getCid()
    {
        return cid;
    }

    public void setCid(int cid)
    {
        this.cid = cid;
    }

    public String getSettingsCipher()
    {
        return settingsCipher;
    }

    public void setSettingsCipher(String settingsCipher)
    {
        this.settingsCipher = settingsCipher;
    }
}
