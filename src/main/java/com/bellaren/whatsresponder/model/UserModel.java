/*
 * Plain user record; maxRules starts at -1 and profile_pic_url empty.
 */
package com.bellaren.whatsresponder.model;

public class UserModel {

    public int id;
    public String name;
    public String email;
    public String profile_pic_url = "";
    public int maxRules = -1;
}
