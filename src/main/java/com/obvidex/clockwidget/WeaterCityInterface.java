/*
 * Callback that receives a selected city name together with its code.
 */
package com.obvidex.clockwidget;

public interface WeaterCityInterface {
    public void onCitiySelected(String city,String code);
}
