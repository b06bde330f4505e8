/*
 * Enumerates jurisdictions by two-letter code: fifty states, the District of Columbia and five
 * other US territories, then thirteen Canadian provinces and territories. Each constant stores a
 * full name and a Country. The one-argument constructor sets Country.USA, so only the constants
 * that pass a second argument are Canadian.
 */
package com.solnonia.model.impl;

public enum IftaState {

    AL("Alabama"),
    AK("Alaska"),
    AZ("Arizona"),
    AR("Arkansas"),
    CA("California"),
    CO("Colorado"),
    CT("Connecticut"),
    DE("Delaware"),
    FL("Florida"),
    GA("Georgia"),
    HI("Hawaii"),
    ID("Idaho"),
    IL("Illinois"),
    IN("Indiana"),
    IA("Iowa"),
    KS("Kansas"),
    KY("Kentucky"),
    LA("Louisiana"),
    ME("Maine"),
    MD("Maryland"),
    MA("Massachusetts"),
    MI("Michigan"),
    MN("Minnesota"),
    MS("Mississippi"),
    MO("Missouri"),
    MT("Montana"),
    NE("Nebraska"),
    NV("Nevada"),
    NH("New Hampshire"),
    NJ("New Jersey"),
    NM("New Mexico"),
    NY("New York"),
    NC("North Carolina"),
    ND("North Dakota"),
    OH("Ohio"),
    OK("Oklahoma"),
    OR("Oregon"),
    PA("Pennsylvania"),
    RI("Rhode Island"),
    SC("South Carolina"),
    SD("South Dakota"),
    TN("Tennessee"),
    TX("Texas"),
    UT("Utah"),
    VT("Vermont"),
    VA("Virginia"),
    WA("Washington"),
    WV("West Virginia"),
    WI("Wisconsin"),
    WY("Wyoming"),

    // The territories:
    AS("American Samoa"),
    DC("District of Columbia"),
    GU("Guam"),
    MP("Commonwealth of the Northern Mariana Islands"),
    PR("Puerto Rico"),
    VI("United States Virgin Islands"),

    // The provinces:
    AB("Alberta", Country.Canada),
    BC("British Columbia", Country.Canada),
    MB("Manitoba", Country.Canada),
    NB("New Brunswick", Country.Canada),
    NL("Newfoundland and Labrador", Country.Canada),
    NS("Nova Scotia", Country.Canada),
    ON("Ontario", Country.Canada),
    PE("Prince Edward Island", Country.Canada),
    QC("Quebec", Country.Canada),
    SK("Saskatchewan", Country.Canada),
    NU("Nunavut", Country.Canada),
    YT("Yukon", Country.Canada),
    NT("Northwest Territories", Country.Canada);

    private String stateName;
    private Country country;

    /**
     * Defaults the country to USA, which is why the US constants omit it; a new Canadian constant
     * must use the two-argument form or it will report USA.
     */
    IftaState(String stateName) {
        this.stateName = stateName;
        this.country = Country.USA;
    }

    /**
     * Used only by the Canadian constants.
     */
    IftaState(String stateName, Country country) {
        this.stateName = stateName;
        this.country = country;
    }

    public String getStateName() {return stateName;}

    public Country getCountry() {return country;}

}
