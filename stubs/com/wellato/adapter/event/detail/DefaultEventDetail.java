// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.event.detail;

public class DefaultEventDetail {
    private final Object detail;

    public DefaultEventDetail(Object detail) {
        this.detail = detail;
    }

    public Object getDetail() { return detail; }
}