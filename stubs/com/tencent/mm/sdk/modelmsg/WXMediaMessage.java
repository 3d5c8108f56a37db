package com.tencent.mm.sdk.modelmsg;

/** Stand-in for the WeChat SDK's message. */
public class WXMediaMessage {
    /**
     * This interface is empty in this stub, whereas the WeChat SDK's IMediaObject declares methods
     * such as serialize and checkArgs.
     */
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
    public String title;
    public String description;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
