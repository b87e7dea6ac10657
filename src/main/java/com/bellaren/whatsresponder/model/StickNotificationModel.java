/*
 * Carries one pushed notification's id, texts and URLs; is_sticky defaults to 1 (ongoing).
 */
package com.bellaren.whatsresponder.model;

import java.io.Serializable;

public class StickNotificationModel implements Serializable {

    public int id;
    public String name;
    public String description;
    public String redirect_url;
    public String image_url;
    public int is_sticky = 1;
}
