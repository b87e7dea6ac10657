/*
 * Holds two boolean switches, both on by default, with no logic.
 */
package com.bellaren.whatsresponder.model;

public class SettingsModel {

    public boolean whatsApp = true;
    public boolean whatsAppBusiness = true;
}
