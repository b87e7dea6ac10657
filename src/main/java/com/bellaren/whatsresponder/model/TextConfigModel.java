/*
 * Plain holder for a code, a text and a title string.
 */
package com.bellaren.whatsresponder.model;

public class TextConfigModel {

    public String code;
    public String text;
    public String title;
}
