/*
 * Immutable pair of country and state, constructed only by code in this package such as
 * IftaStateLocator.locate. getStateCode returns the state's name, and toString prints the state
 * and then the country.
 */
package com.solnonia.ifta;

import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.IftaState;

public class IftaResult {
    private final Country country;
    private final IftaState state;

    IftaResult(Country country, IftaState state) {
        this.country = country;
        this.state = state;
    }

    public Country getCountry() {
        return country;
    }

    public IftaState getState() {
        return state;
    }

    public String getStateCode() {
        return state.getStateName();
    }

    @Override
    public String toString() {
        return state + ", " + country;
    }
}
