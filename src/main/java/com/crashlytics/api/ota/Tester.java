/*
 * Holds a tester's identity, invitation and devices, built either from explicit values or from a
 * json-simple object. The JSON constructor reads each field by its JSON_ key and turns the devices
 * array into Device objects through parseDevices before delegating to the explicit constructor.
 */
package com.crashlytics.api.ota;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Tester {

    public static String JSON_EMAIL_STATUS="email_status";
    public static String JSON_INVITATION_ID="invitation_id";
    public static String JSON_EMAIL="email";
    public static String JSON_ID="id";
    public static String JSON_NAME="name";
    public static String JSON_DEVICES="devices";
    public static String JSON_EVENTS="events";

    public final String emailStatus;
    public final Long invitationId;
    public final String email;
    public final Long id;
    public final String name;
    public final List<Device> devices;

    /**
     * Keeps the devices list exactly as passed, without copying or wrapping it.
     */
    public Tester(String emailStatus, Long invitationId, String email, Long id, String name, List<Device> devices){
        this.emailStatus = emailStatus;
        this.invitationId = invitationId;
        this.email = email;
        this.id = id;
        this.name = name;
        this.devices = devices;
    }

    public Tester(JSONObject json) {
        // Absent keys give null fields, and the ids are kept as Long objects, so a missing id
        // causes no error here.
        this(
             (String)json.get(JSON_EMAIL_STATUS),
             (Long)json.get(JSON_INVITATION_ID),
             (String)json.get(JSON_EMAIL),
             (Long)json.get(JSON_ID),
             (String)json.get(JSON_NAME),
             parseDevices((JSONArray)json.get(JSON_DEVICES))
         );
    }

    private static ArrayList<Device> parseDevices(JSONArray array) {
        ArrayList<Device> devices = new ArrayList<Device>();
        // A missing devices key yields an empty, modifiable list rather than null; elements are
        // read by index in array order.
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                devices.add(new Device((JSONObject) array.get(i)));
            }
        }
        return devices;
    }

}
