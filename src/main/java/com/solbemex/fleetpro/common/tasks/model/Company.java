/*
 * Serializable holder for a company's name, external system string, remote-auth-disabled flag and
 * admin record, read and written through plain accessors.
 */
package com.solbemex.fleetpro.common.tasks.model;

import java.io.Serializable;

public class Company implements Serializable
{
    /**
     * Defaults to false; its setter is remoteAuthDisabled(boolean), which has no set prefix.
     */
    private boolean remoteAuthDisabled;
    private String companyName;
    private String externalSystem;
    /**
     * Java serialization writes this field along with the company, so a non-null CompanyAdmin must
     * itself be serializable for the company to serialize.
     */
    private CompanyAdmin companyAdmin;

    public String getCompanyName()
    {
        return companyName;
    }

    public void setCompanyName(String companyName)
    {
        this.companyName = companyName;
    }


    public String getExternalSystem()
    {
        return externalSystem;
    }

    public void setExternalSystem(String externalSystem)
    {
        this.externalSystem = externalSystem;
    }

    public boolean isRemoteAuthDisabled()
    {
        return remoteAuthDisabled;
    }

    public void remoteAuthDisabled(boolean remoteAuthDisabled)
    {
        this.remoteAuthDisabled = remoteAuthDisabled;
    }

    public CompanyAdmin getCompanyAdmin()
    {
        return companyAdmin;
    }

    public void setCompanyAdmin(CompanyAdmin companyAdmin)
    {
        this.companyAdmin = companyAdmin;
    }
}
