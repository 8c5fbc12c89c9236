// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.event;

import java.util.LinkedHashMap;
import java.util.Map;

import com.wellato.adapter.event.detail.DefaultEventDetail;

/** A request to or a response from the back end, told to the host's notifier. */
public class DataAdapterEvent {
    private final DataAdapterEventType eventType;
    private final Map<String, DefaultEventDetail> eventDetails = new LinkedHashMap<>();
    private String requestId;
    private String serviceID;

    public DataAdapterEvent(DataAdapterEventType eventType) {
        this.eventType = eventType;
    }

    public DataAdapterEventType getEventType() { return eventType; }
    public String getRequestId() { return requestId; }
    public void setRequestId(String requestId) { this.requestId = requestId; }
    public String getServiceID() { return serviceID; }
    public void setServiceID(String serviceID) { this.serviceID = serviceID; }
    public void addEventDetails(String key, DefaultEventDetail detail) { eventDetails.put(key, detail); }
    public Map<String, DefaultEventDetail> getEventDetails() { return eventDetails; }
}