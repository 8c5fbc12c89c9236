// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.annotations.binary;

import java.io.InputStream;
import java.math.BigInteger;

/** A binary column's content, whole or a byte range of it. */
public class BinaryData {
    private InputStream inputStream;
    private boolean empty;
    private long totalBytes;
    private long bytesServed;
    private BigInteger startPosition;
    private BigInteger endPosition;
    private String name;
    private String mimeType;

    public BinaryData(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public InputStream getInputStream() { return inputStream; }
    public void setInputStream(InputStream inputStream) { this.inputStream = inputStream; }
    public boolean isEmpty() { return empty; }
    public void setEmpty(boolean empty) { this.empty = empty; }
    public long getTotalBytes() { return totalBytes; }
    public void setTotalBytes(long totalBytes) { this.totalBytes = totalBytes; }
    public long getBytesServed() { return bytesServed; }
    public void setBytesServed(long bytesServed) { this.bytesServed = bytesServed; }
    public BigInteger getStartPosition() { return startPosition; }
    public void setStartPosition(BigInteger startPosition) { this.startPosition = startPosition; }
    public BigInteger getEndPosition() { return endPosition; }
    public void setEndPosition(BigInteger endPosition) { this.endPosition = endPosition; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
}