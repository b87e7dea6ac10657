/*
 * Describes one reply rule as a serializable record: incoming text, reply, match mode, sender
 * filter and enabled flag, plus a stored local file path, a flag for that feature, optional nested
 * webhook settings and options for contacts, time, delay and multiple replies. The nested types
 * are also Serializable, so a whole rule with its settings serializes as one object graph.
 * isADuplicate compares two rules by content rather than by reference.
 */
package com.bellaren.whatsresponder.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RuleModel implements Serializable {
    public long id;
    public String incoming = "";
    public String reply = "";
    public String match = "exact";
    public String sender = "both";
    public boolean enabled = true;
    public String dialogFlowFileLocalPath = "";

    //Dialogflow Configuration
    public boolean dialogFlowEnabled = false;

    //Webhook Configuration
    public WebServerConfig serverInfo = null;

    //Contact, time, delay and multi reply options
    public Options options = null;

    /**
     * Returns serverInfo as stored; it stays null unless assigned.
     */
    public WebServerConfig getServerInfo(){
        try{
            return serverInfo;
        }catch (Exception e){
            return null;
        }
    }

    public Options getOptions(){
        try{
            return options;
        }catch (Exception e){
            return null;
        }
    }

    public static class WebServerConfig implements Serializable{
        public String serverUrl;
        public String basicAuthUsername;
        public String basicAuthPassword;

        /**
         * Each map in the list is one set of header name and value strings.
         */
        public List<Map<String, String>> headers;
    }

    public static class Options implements Serializable{
        public String specificContacts;
        public String ignoredContacts;
        public String specificTime;
        public String delayMax;
        public String delayMin;

        public MultiReply multiReply;

        /**
         * Returns multiReply as stored; it stays null unless assigned.
         */
        public MultiReply getMultiReply(){
            try{
                return multiReply;
            }catch (Exception e){
                return null;
            }
        }

        public static class MultiReply implements Serializable {
            /**
             * Starts as an empty list, so a new MultiReply never has a null replies list.
             */
            public List<String> replies = new ArrayList<>();
            public boolean random = false;
            public String delayMin;
            public String delayMax;
        }
    }

    /**
     * Two rules with the same id are never duplicates, so comparing a rule with itself returns
     * false. Otherwise incoming, reply, match and sender must all be equal ignoring case; for
     * example "Hi" and "hi" count as equal. Enabled, options and the other fields are not
     * compared. Each of the four fields must be non-null in both rules.
     */
    public boolean isADuplicate(RuleModel rule){

        if(rule.id != id){

            if(rule.incoming.toLowerCase().compareTo(incoming.toLowerCase()) == 0
                    && rule.reply.toLowerCase().compareTo(reply.toLowerCase()) == 0
                    && rule.match.toLowerCase().compareTo(match.toLowerCase()) == 0
                    && rule.sender.toLowerCase().compareTo(sender.toLowerCase()) == 0){

                return true;
            }
        }

        return false;
    }
}
