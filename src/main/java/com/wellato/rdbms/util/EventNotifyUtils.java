/*
 * Sends backend request and response events to a data adapter notifier, tagged with the request id
 * and service id read from the context. A null notifier makes both calls do nothing. The request
 * event carries the SQL text as its detail, and the response event carries the response object.
 */
package com.wellato.rdbms.util;

import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.event.DataAdapterEventType;
import com.wellato.adapter.event.detail.DefaultEventDetail;
import com.wellato.adapter.model.Context;

import java.sql.Statement;

public final class EventNotifyUtils {

    private EventNotifyUtils() {
    }

    public static void notifyRequest(final DataAdapterEventNotifier notifier, final Context context, final Statement statement, final String sqlStatementAsString) {
        if (notifier != null) {
            DataAdapterEvent requestEvent = new DataAdapterEvent(DataAdapterEventType.BackendRequest);
            // The casts need String values under these keys, or ClassCastException is thrown
            // before any event is sent.
            String requestId = (String) context.get("X-Kony-RequestId");
            String serviceId = (String) context.get("current_serviceID");
            requestEvent.setRequestId(requestId);
            requestEvent.setServiceID(serviceId);
            requestEvent.addEventDetails("Request", new DefaultEventDetail(sqlStatementAsString));
            notifier.notify(requestEvent);
        }
    }

    public static void notifyResponse(final DataAdapterEventNotifier notifier, final Context context, final Object response) {
        if (notifier != null) {
            DataAdapterEvent responseEvent = new DataAdapterEvent(DataAdapterEventType.BackendResponse);
            String requestId = (String) context.get("X-Kony-RequestId");
            String serviceId = (String) context.get("current_serviceID");
            responseEvent.setRequestId(requestId);
            responseEvent.setServiceID(serviceId);
            // A null response still sends the event, just without a Response detail.
            if (response != null) {
                responseEvent.addEventDetails("Response", new DefaultEventDetail(response));
            }
            notifier.notify(responseEvent);
        }
    }

}
